/*
 * Runs the settings-page actions that download, verify and delete the QNN runtime for this
 * device's architecture, each reporting its outcome through npuMsg. All three do nothing when
 * deviceArch() returns null. The download uses the shared dlId/dlProgress/dlName fields, with dlId
 * "npu" marking it as the running one.
 */
package com.ixvirel.calredor

import android.os.Environment

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// 设置页「NPU 加速」的动作：本机芯片的 QNN 运行库下载、校验、删除（[QnnPack]），结果放进 [UiState.npuMsg]。

/** 自定义的 Maven 镜像（Prefs "qnn_mirror"）；空 = 用 [QnnPack.MIRRORS] */
fun MainViewModel.npuMirror(): String = prefs.getString("qnn_mirror", "")!!

/** 下载本芯片要的 .so：[mirror] 记下，非空时只从它下；下载中再点 = 取消 */
fun MainViewModel.downloadNpu(mirror: String) {
    val arch = QnnPack.deviceArch() ?: return
    // Calling again while this download runs only sets QnnPack.cancel. The running job then
    // reports the resulting InterruptedException as a cancellation.
    if (_state.value.dlId == "npu") { QnnPack.cancel = true; return }
    // Any other download holding dlId blocks this one.
    if (_state.value.dlId != null) return toast(tr("已有下载在进行"))
    // Trailing slashes and spaces are removed before the mirror is saved. An empty value means the
    // built-in mirror list is used.
    val m = mirror.trim().trimEnd('/')
    prefs.edit().putString("qnn_mirror", m).apply()
    _state.value = _state.value.copy(dlId = "npu", dlProgress = 0f, dlName = "", npuMsg = "")
    viewModelScope.launch(Dispatchers.IO) {
        // Progress is done/total. For example, 3 of 12 gives 0.25, and a total of 0 gives 0.
        val r = runCatching {
            QnnPack.download(QnnPack.appDir(ctx, arch), arch, null, { ctx.getExternalFilesDir(null) },
                { Environment.getExternalStorageState() }, if (m.isEmpty()) QnnPack.MIRRORS else listOf(m)) { p ->
                _state.value = _state.value.copy(dlProgress = if (p.total > 0) p.done.toFloat() / p.total else 0f, dlName = "${p.file} · ${p.mirror}")
            }
        }
        r.onFailure { L.e("NPU 运行库下载失败", it) }
        // dlId is cleared on both success and failure, so another download can start afterwards.
        _state.value = _state.value.copy(dlId = null, npuMsg = r.fold({ tr("NPU 运行库已装好：{0}", it.path) }, {
            if (it is InterruptedException) tr("已取消下载") else tr("NPU 运行库下载失败：{0}", it.message ?: it.javaClass.simpleName)
        }))
    }
}

/** 逐个算 SHA-256 比对钉死值 */
fun MainViewModel.verifyNpu() {
    val arch = QnnPack.deviceArch() ?: return
    viewModelScope.launch(Dispatchers.IO) {
        // A null result means every file matched, and any other result is the reason shown to the
        // user.
        val why = QnnPack.verifyFiles(QnnPack.appDir(ctx, arch), QnnPack.files(arch))
        _state.value = _state.value.copy(npuMsg = if (why == null) tr("校验通过：{0} 个文件与钉死的 SHA-256 一致", QnnPack.files(arch).size)
            else tr("校验不通过：{0}", why))
    }
}

/**
 * Unlike download and verify, this deletion runs on the calling thread.
 */
fun MainViewModel.deleteNpu() {
    val arch = QnnPack.deviceArch() ?: return
    val ok = QnnPack.deleteAll(QnnPack.appDirs(ctx, arch, false))
    _state.value = _state.value.copy(npuMsg = if (ok) tr("已删除 NPU 运行库") else tr("删除失败"))
}
