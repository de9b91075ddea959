package com.ixvirel.calredor.link

/** [MmSession] 的事件回调，全部默认空实现。 */
interface MmSessionListener {
    /**
     * Every callback defaults to a no-op, so a listener overrides only the events it needs.
     */
    fun onCaps(s: MmSession, peer: MmCaps) {}       // 收到对端 CAPS
    fun onPcm(s: MmSession, pcm: ShortArray) {}
    /** VC 状态。 */
    fun onVc(s: MmSession, st: MmVcStat) {}
    /** VC 表情权重。 */
    fun onVcVp(s: MmSession, vp: MmVcVp) {}
    /** VC 时序锚点。 */
    fun onVcMark(s: MmSession, m: MmVcMark) {}
    /** 监听音频，附 originTs。 */
    fun onMonitor(s: MmSession, pcm: ShortArray, originTs: Int) {}
    fun onClosed(s: MmSession, reason: String) {}
}
