package io.nekohasekai.sagernet.ui.iplist

/**
 * The model reads the stored list with this id.
 */
private fun startStored(model: IpListEditActivity.EditorModel, id: Long) =
        model.readStored(id)
