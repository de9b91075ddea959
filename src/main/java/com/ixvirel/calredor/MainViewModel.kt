package com.ixvirel.calredor

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.ixvirel.calredor.link.OverlayPerm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 输入增益范围常量（dB）：[-24, +24]。
const val GAIN_MIN = -24f
/**
 * Symmetric limits, so 0 dB sits at the midpoint.
 */
const val GAIN_MAX = 24f

/**
 * 主界面的 ViewModel：界面状态 [state]（[UiState]）与各功能的动作。
 * 各功能的协程体、扩展放在同包的文件里（ClipConvert、Convert、Download*Action …），经 [_state] 改状态。
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    val ctx: Application = app
    val prefs: SharedPreferences = Prefs.main(app)

    val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    private val main = Handler(Looper.getMainLooper())

    init { refreshModels() }

    /** 主线程弹一条 Toast（可在任意线程调用） */
    fun toast(msg: String) {
        main.post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
    }

    /** 停掉正在进行的变声（恢复备份前等）。 */
    fun stopAll() {
        _state.value = _state.value.copy(liveOn = false)
    }

    /** 重读已装音色与基础模型：音色页据此显示空音色卡、缺基础模型提示。 */
    fun refreshModels() {
        _state.value = _state.value.copy(
            voices = ModelStore.voices(ctx),
            baseMissing = ModelStore.required.any { ModelStore.locate(ctx, it) == null },
        )
    }

    /** 分享进来的音频导入“本地音频”。 */
    fun shareAudioToLocal(uris: List<Uri>) {
        viewModelScope.launch { shareAudioToLocalSuspend(uris) }
    }

    /** 经「导入音效包」入口分享进来的 .mim3 音效包（不是包的按单个音效导入）。 */
    fun importSfxPacks(uris: List<Uri>) {
        viewModelScope.launch {
            val n = withContext(Dispatchers.IO) {
                uris.sumOf { u ->
                    runCatching { SoundBoard.importMim3Uri(ctx, u).size }.onFailure { L.e("导入音效包失败", it) }.getOrDefault(0)
                }
            }
            _state.value = _state.value.copy(sounds = SoundBoard.list(ctx), soundsMsg = tr("已导入 {0} 个音效", n))
        }
    }

    /** 回到前台时重查悬浮窗权限（用户可能刚从系统设置回来）。 */
    fun refreshFloatingState() {
        _state.value = _state.value.copy(floatPerm = OverlayPerm.granted(ctx, "resume", tryAdd = false))
    }

    fun refreshQqWatchState() {}
    fun refreshInjectState() {}
    fun refreshLiveFloat() {}
}
