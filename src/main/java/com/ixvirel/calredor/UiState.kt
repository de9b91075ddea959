package com.ixvirel.calredor

import com.ixvirel.calredor.inject.FxChain
import com.ixvirel.calredor.repo.ModelRepo

import java.io.File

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
    // ── 音效板与预设 ──
    val sfxGain: Float = 1f,                  // 音效外放与试听的音量 0..1
    val sfxLoop: Boolean = false,             // 外放时循环，直到停止
    val sfxPreview: String? = null,           // 正在试听的声音 id
    val presets: List<UserPreset> = emptyList(),  // 我的预设（prefs user_presets_<模式>）
    val dlId: String? = null,                 // 正在下载的条目：音色 id、"file"、"tts"、"pitch"、音效 id；null = 没在下载
    val repos: List<MainViewModel.Repo> = emptyList(),  // 已添加的模型仓库
    val repoUrl: String = "",                 // 第一个启用的仓库地址；空 = 没有启用的仓库
    val repoLoading: Boolean = false,         // 正在拉清单
    val repoMsg: String = "",                 // 拉清单的错误
    val repoCheck: ModelRepo.Check? = null,   // 验仓库的结果
    val repoChecking: Boolean = false,
    val manifest: ModelRepo.Manifest? = null, // 启用仓库合并后的清单
    val repoTtsSize: Long = 0,                // 清单里 TTS 包的总字节数
    val npuMsg: String = "",                  // NPU 运行库下载 / 校验 / 删除的结果
    // ── 文字转语音 ──
    val importing: Boolean = false,           // TTS 模型导入中（已导入个数见 importDone）
    val importTotal: Int = 0,                 // 从安装包释放的总个数
    val importFile: String = "",             // 正在导入 / 释放的文件
    val ttsReady: Boolean = false,            // 模型就绪（TtsAssetStore.ready）
    val ttsMissing: List<String> = emptyList(),     // 还缺的模型文件
    val ttsRefsReady: List<String> = emptyList(),   // 有参考特征的语气
    val ttsModelItems: List<String> = emptyList(),  // TTS 目录里的文件
    val ttsText: String = "",
    val ttsEmotion: String = RefFeatureStore.EMOTIONS.first(),
    val ttsSpeed: Float = 1f,
    val ttsAdvanced: Boolean = false,
    val ttsTemperature: Float = 1f,
    val ttsTopK: Int = 30,
    val ttsTopP: Float = 0.8f,
    val ttsRepetition: Float = 1.1f,
    val ttsBusy: Boolean = false,             // 合成中
    val ttsProgress: Float = 0f,              // 合成进度 0..1
    val ttsStage: String = "",                // 合成阶段
    val ttsResultFile: File? = null,          // 最近一次合成结果
    val ttsResultSeconds: Float = 0f,
    val ttsElapsedMs: Long = 0,               // 最近一次合成用时
    val library: List<TtsLibrary.Entry> = emptyList(),  // 常用语音
    // ── 变声 ──
    val voice: String? = null,                // 当前音色（ModelStore.currentVoice）
    val pitchSemis: Float = 0f,               // 音调（半音）：录播 AI / 效果、文件变声共用
    val gainDb: Float = 0f,                   // 输入增益 dB（GAIN_MIN..GAIN_MAX），录音时套用
    val aiTier: Int = 0,                      // 档位：0 自动、1 标准 0.3s、2 省电 0.5s、3 高级 0.25s
    val aiGate: Float = -60f,                 // 静音门阈值 dB
    val aiFeatTh: Int = 0,                    // 特征段线程，0 = 自动
    val aiSynTh: Int = 0,                     // 合成段线程，0 = 自动
    val fx: List<Float> = FxChain.neutral().toList(),  // 效果链 17 个槽位
    val useIndex: Boolean = true,             // 文件变声用检索索引
    val indexRate: Float = 0.5f,
    val protect: Float = 0.33f,
    val sid: Int = 0,                         // 句级模型的说话人
    val overlap: Int = 64,                    // 分段推理两侧重叠（10 ms 帧）
    val srcName: String? = null,              // 正在转换的源文件名
    val converting: Boolean = false,
    val convertFrac: Float = 0f,
    val convertName: String = "",
    val lastResultFile: File? = null,         // 最近一次文件变声的结果
    val lastResultName: String? = null,
    val lastResultDuration: Float = 0f,
    val lastConvertMs: Long = 0,
    val playingResult: Boolean = false,
    val clipRecording: Boolean = false,       // 录播：正在录
    val clipRaw: File? = null,                // 录好的原声
    val clipConverting: Boolean = false,
    val clipFile: File? = null,               // 转好的录播
    val clipSec: Float = 0f,
    val hint: String = "",                    // 录播转换的阶段文字
    val prog: Float = 0f,                     // 录播转换进度 0..1
    val calibrating: Boolean = false,         // 测速中
    val calReport: String = "",               // 测速报告
    // ── 实时变声 ──
    val liveMode: Int = 0,                    // 实时模式：0 AI 音色、1 普通音色、2 声卡
    val liveStarting: Boolean = false,        // 正在加载模型、开麦克风
    val fxCard: List<Float> = FxChain.neutral().toList(),  // 声卡效果链 17 个槽位
    val aiPostFx: Int = 0,                    // AI 后期效果：AiPostFx.NONE / NORMAL / CARD
    val showLatNum: Boolean = true,           // 状态行显示延迟数字；否则「流畅 / 偏慢」
    val liveLatMs: Long = 0,                  // 实时变声的估计延迟
    val liveRtf: Float = -1f,                 // 实时率；< 0 = 没在 AI 变声
    // ── 声纹 ──
    val vpMode: Int = 0,                      // 0 关、1 声纹门限、2 声纹聚焦（Garronex）
    val vpThr: Float = SpeakerGate.DEFAULT_THR,   // 声纹门限的放行阈值
    val vpEnrolling: Boolean = false,         // 录入中
    val vpProgress: Float = 0f,               // 录入进度 0..1
    val vpMsg: String = "",                   // 录入状态 / 进度文字
) {
    /** 文件变声的音调：与 [pitchSemis] 同一个值 */
    val pitchShift: Float get() = pitchSemis
}
