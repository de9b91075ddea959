/*
 * Implements TsNode by sending each call over Binder to a service in a separate process and
 * blocking until it replies. connect binds the service, waits up to ten seconds for its binder,
 * then registers a death link. Every call writes the interface token and its arguments, and reads
 * back a status int and a string. A failed transact or a binder death marks the node dead, unbinds
 * and fires onDied, and later calls fail at once. pluginVersion reads "?" until load returns.
 */
package com.ixvirel.calredor.link

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import com.ixvirel.calredor.ts.TsException
import com.ixvirel.calredor.ts.TsNode
import com.ixvirel.calredor.ts.TsPlugin
import com.ixvirel.calredor.ts.TsStatus
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** 经 Binder 把 [TsNode] 方法转发到插件进程（同步阻塞调用）。
 *  进程死亡（linkToDeath 或 transact 失败）时解绑并回调 [onDied]。 */
class RemoteTsNode private constructor(
    private val ctx: Context,
    private val conn: ServiceConnection,
    private val binder: IBinder,
    private val onDied: () -> Unit,
) : TsNode {

    /**
     * The field is volatile so that a death notice delivered on a Binder thread is seen by callers
     * on other threads.
     */
    @Volatile var dead = false
        private set
    @Volatile private var ver: String = "?"
    override val pluginVersion: String get() = ver

    private fun died() {
        // Repeat reports return early, so a failed transact after the death link has fired does
        // not unbind or notify again.
        if (dead) return
        dead = true
        runCatching { ctx.unbindService(conn) }
        onDied()
    }

    /** 同步远程调用。对端返回非零状态 → 抛 TsException（带对端消息）；Binder 死亡 → 回调+抛。 */
    private fun call(code: Int, w: (Parcel) -> Unit = {}): String? {
        if (dead) throw TsException("插件进程已退出")
        val data = Parcel.obtain(); val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(TsService.DESC)
            w(data)
            try {
                binder.transact(code, data, reply, 0)
            } catch (e: RemoteException) {
                died()
                throw TsException("插件进程已退出（可能崩溃）")
            }
            // The reply is an int status, where 0 means success, followed by a string carrying
            // either the result or the peer's error message.
            val ok = reply.readInt()
            val s = reply.readString()
            if (ok != 0) throw TsException(s ?: "error")
            return s
        } finally {
            // Parcels come from a pool and go back to it here, even when an exception is thrown.
            data.recycle(); reply.recycle()
        }
    }

    /** 把插件文件信息发给插件进程加载，返回插件版本。 */
    fun load(inst: TsPlugin.Installed): String {
        val s = call(TsService.LOAD) {
            it.writeString(inst.version); it.writeString(inst.platform)
            it.writeString(inst.sha256)
            it.writeString(inst.file.absolutePath)
        }
        // A null result is stored as "?", the same value shown before any load.
        ver = s ?: "?"
        return ver
    }

    /** 通知插件进程退出并解绑。 */
    fun kill() { runCatching { call(TsService.KILL) }; dead = true; runCatching { ctx.unbindService(conn) } }

    // —— TsNode 方法转发 ——
    override fun start(stateDir: String, hostname: String, authKey: String?, controlUrl: String?,
                       ephemeral: Boolean, waitMs: Int): String? =
        call(TsService.START) { it.writeString(stateDir); it.writeString(hostname); it.writeString(authKey)
            it.writeString(controlUrl); it.writeInt(if (ephemeral) 1 else 0); it.writeInt(waitMs) }

    /**
     * A null reply is parsed as an empty JSON object.
     */
    override fun status(withPeers: Boolean) =
        TsStatus.parse(call(TsService.STATUS) { it.writeInt(if (withPeers) 1 else 0) } ?: "{}")

    override fun expose(port: Int, udp: Boolean, localPort: Int) =
        run { call(TsService.EXPOSE) { it.writeInt(port); it.writeInt(if (udp) 1 else 0); it.writeInt(localPort) } ; Unit }

    override fun unexpose(port: Int, udp: Boolean) =
        run { call(TsService.UNEXPOSE) { it.writeInt(port); it.writeInt(if (udp) 1 else 0) } ; Unit }

    /**
     * The reply string is parsed as a decimal Int.
     */
    override fun dial(host: String, port: Int, udp: Boolean): Int =
        call(TsService.DIAL) { it.writeString(host); it.writeInt(port); it.writeInt(if (udp) 1 else 0) }!!.toInt()

    override fun undial(localPort: Int, udp: Boolean) =
        run { call(TsService.UNDIAL) { it.writeInt(localPort); it.writeInt(if (udp) 1 else 0) } ; Unit }

    override fun stop() { run { call(TsService.STOP) }; Unit }
    override fun logout(wipe: Boolean) { run { call(TsService.LOGOUT) { it.writeInt(if (wipe) 1 else 0) } }; Unit }
    override fun setInterfaces(json: String) { run { call(TsService.IFACES) { it.writeString(json) } }; Unit }
    override fun setLogFile(path: String?) { run { call(TsService.LOGFILE) { it.writeString(path) } }; Unit }

    companion object {
        /** 绑定插件进程；10s 内未连上则解绑并抛 TsException。 */
        fun connect(ctx: Context, onDied: () -> Unit): RemoteTsNode {
            val app = ctx.applicationContext
            // got is written in the connection callback and read after the latch wait, and the
            // latch makes that write visible here. Service callbacks arrive on the main thread, so
            // calling connect there would wait out the full ten seconds.
            val latch = CountDownLatch(1); var got: IBinder? = null
            val conn = object : ServiceConnection {
                override fun onServiceConnected(n: ComponentName?, b: IBinder?) { got = b; latch.countDown() }
                override fun onServiceDisconnected(n: ComponentName?) {}
            }
            val intent = Intent(app, TsService::class.java)
            // BIND_AUTO_CREATE starts the service if needed. BIND_IMPORTANT raises the service
            // process's priority to match the caller.
            val flags = Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT
            if (!app.bindService(intent, conn, flags)) throw TsException("cannot bind plugin host process")
            if (!latch.await(10, TimeUnit.SECONDS) || got == null) {
                runCatching { app.unbindService(conn) }
                throw TsException("plugin host process did not start")
            }
            val node = RemoteTsNode(app, conn, got!!, onDied)
            // linkToDeath fails when the binder is already dead. In that case the node is marked
            // dead and onDied fires before the node is returned.
            runCatching { got!!.linkToDeath({ node.died() }, 0) }.onFailure { node.died() }
            return node
        }
    }
}
