/*
 * Refreshes the synthesis model list, then reports b bytes as rounded megabytes.
 */
package com.ixvirel.calredor

fun deleteTtsModelsAction(model: MainViewModel, b: Long) {
    model.refreshTtsModels()
    model._state.value = model._state.value.copy(status = tr("已删除合成模型，释放 {0} MB", "%.0f".format(b / 1048576.0)))
}
