package io.nekohasekai.sagernet.ui.iplist

import android.net.Uri

// Imports the picked files and returns the model's report.
internal suspend fun reportAction(model: IpListsActivity.ListsModel, uris: List<Uri>) = model.importFiles(uris)
