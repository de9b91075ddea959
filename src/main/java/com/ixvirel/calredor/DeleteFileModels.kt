/*
 * Reloads the model list, then reports the freed bytes b as whole megabytes.
 */
package com.ixvirel.calredor

/**
 * 删除句级模型后刷新模型列表，并提示释放的空间。
 */
internal suspend fun refreshAfterDelete(model: MainViewModel, b: Long) {
    model.refreshModels()
    model._state.value = model._state.value.copy(
        status = tr("已删除句级模型，释放 {0} MB", String.format("%.0f", b / 1_048_576.0)))
}
