package io.nekohasekai.sagernet.ui

import androidx.activity.result.contract.ActivityResultContracts

/** Asks the user where to save a new document of [mime]; the result is its Uri, or null. */
class SaveDocument(mime: String) : ActivityResultContracts.CreateDocument(mime)
