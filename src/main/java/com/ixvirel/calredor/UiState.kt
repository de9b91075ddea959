package com.ixvirel.calredor

/** 主界面状态：[MainViewModel.state] 的一帧。 */
data class UiState(
    val liveOn: Boolean = false,          // 实时变声进行中
    val status: String = "",              // 状态行
    val error: String? = null,
    val voices: List<String> = emptyList(),   // 已装音色 id（ModelStore.voices）
    val baseMissing: Boolean = false,         // 缺基础模型（ModelStore.required）
    val floatPerm: Boolean = false,           // 有悬浮窗权限
    val dlProgress: Float = 0f,               // 下载进度 0..1
    val dlName: String = "",                  // 下载状态文字
    val sounds: List<SoundBoard.Sound> = emptyList(),  // 音效板
    val soundsMsg: String = "",
    val progressMsg: String = "",             // 导入进行中的提示
    val importDone: Int = 0,                  // 已导入个数
)
