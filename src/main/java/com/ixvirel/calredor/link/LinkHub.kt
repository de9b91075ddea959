package com.ixvirel.calredor.link

/**
 * 传音中枢：发送、接收、发现与配对的状态都归这里（[LinkState]）。
 */
object LinkHub {
    /** App 回到前台（MainActivity.onResume，安全模式下不调）：自动连接在这里接上。 */
    fun onForeground() {}

    /** 为对方变声的引擎（本机 RVC，[com.ixvirel.calredor.VcEngineAdapter]）：对方的音频经 feed 进，结果交给 start 的 out。 */
    interface VcEngine {
        val voice: String
        /** 每块的来路位置与时刻：(起, 止, 开算 ms, 推出 ms, 截断, 推出起点) */
        var onBlock: ((Long, Long, Long, Long, Boolean, Long) -> Unit)?
        val blockMs: Int
        val lagMs: Int
        fun start(onStage: (String) -> Unit, out: (ShortArray) -> Unit)
        fun feed(pcm: ShortArray, endPos: Int)
        fun stop()
        fun configure(denoise: Boolean, gateOn: Boolean, vp: MmVcVp?): String
    }
}
