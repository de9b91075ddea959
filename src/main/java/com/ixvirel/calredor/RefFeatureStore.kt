package com.ixvirel.calredor

/**
 * TTS 的语气：每种配一段参考原声的特征（TtsAssetStore 目录下 ref/<语气>.refbin），合成时模仿它的起伏和节奏。
 * [EMOTIONS] 是页面上的顺序，第一个是默认语气。
 */
object RefFeatureStore {
    val EMOTIONS = listOf("neutral", "happy", "sad", "angry")

    /** 语气 → 中文名 */
    val LABELS = mapOf("neutral" to "平静", "happy" to "开心", "sad" to "难过", "angry" to "生气")
}
