package com.ixvirel.calredor.link

/**
 * 传音中枢：发送、接收、发现与配对的状态都归这里（[LinkState]）。
 */
object LinkHub {
    /** App 回到前台（MainActivity.onResume，安全模式下不调）：自动连接在这里接上。 */
    fun onForeground() {}
}
