package com.ixvirel.calredor.link

/** 可插拔的 tsnet 桥接。 */
interface TsBridge {
    /** 返回到 host:port 的数据面路由；无路由则 null。 */
    fun route(host: String, port: Int): Route?

    /** 本机 tailnet 地址；无则返回空。 */
    fun tailnetAddrs(): List<String>

    /** 发布本机 [port] 的监听；不可用时返回 false。 */
    fun expose(port: Int): Boolean

    /** 撤销 [expose]。 */
    fun unexpose(port: Int)

    /** 桥接当前是否启用。 */
    val enabled: Boolean

    data class Route(val tcpHost: String, val tcpPort: Int, val udpHost: String?, val udpPort: Int)

    /**
     * current is volatile so a bridge swapped in on one thread is seen by others without locking.
     */
    companion object {
        /** 当前使用的桥接；默认 [None]。 */
        @Volatile var current: TsBridge = None
    }

    /**
     * This null object reports no routes and no addresses and refuses to expose, so callers need
     * no null checks.
     */
    object None : TsBridge {
        override fun route(host: String, port: Int): Route? = null
        override fun tailnetAddrs(): List<String> = emptyList()
        override fun expose(port: Int): Boolean = false
        override fun unexpose(port: Int) {}
        override val enabled: Boolean get() = false
    }
}
