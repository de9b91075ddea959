/*
 * Implements TsNode by passing UTF-8 byte arrays to TsNative and turning its results into values
 * or TsException. Most calls return an int code that must be zero. On any other code, the message
 * comes from TsNative.lastError. JSON and version text come back as byte arrays that are decoded,
 * and a null array becomes an empty string.
 */
package com.ixvirel.calredor.ts

import kotlin.text.Charsets

/** The real [TsNode], a thin wrapper over [TsNative]. */
class NativeTsNode : TsNode {

    override val pluginVersion: String
        get() = TsNative.version().decode()

    override fun start(
        stateDir: String,
        hostname: String,
        authKey: String?,
        controlUrl: String?,
        ephemeral: Boolean,
        waitMs: Int,
    ): String? {
        // The last native argument is always false here, and a nonzero code throws before any
        // status is read.
        check(
            TsNative.start(
                stateDir.bytes(), hostname.bytes(), authKey.bytes(), controlUrl.bytes(),
                ephemeral, false,
            ),
            "start",
        )
        // A running node returns null; any other state returns loginUrl, which may itself be null.
        val status = TsStatus.parse(TsNative.waitJson(waitMs).decode())
        return if (status.running) null else status.loginUrl
    }

    override fun status(withPeers: Boolean) =
        TsStatus.parse(TsNative.statusJson(withPeers).decode())

    override fun expose(port: Int, udp: Boolean, localPort: Int) =
        check(TsNative.expose(port, localPort, udp), "expose")

    override fun unexpose(port: Int, udp: Boolean) =
        check(TsNative.unexpose(port, udp), "unexpose")

    override fun dial(host: String, port: Int, udp: Boolean): Int {
        val localPort = TsNative.dial(host.bytes(), port, udp)
        // dial signals failure with a port of zero or less rather than a nonzero code, so it does
        // not go through check.
        if (localPort <= 0) throw TsException("dial: ${TsNative.lastError().decode()}")
        return localPort
    }

    override fun undial(localPort: Int, udp: Boolean) =
        check(TsNative.undial(localPort, udp), "undial")

    override fun stop() = check(TsNative.stop(), "stop")

    override fun logout(wipe: Boolean) = check(TsNative.logout(wipe), "logout")

    override fun setInterfaces(json: String) =
        check(TsNative.setInterfaces(json.bytes()), "setInterfaces")

    override fun setLogFile(path: String?) =
        check(TsNative.setLogFile(path.bytes()), "setLogFile")

    /**
     * For example, rc 1 from expose throws TsException with the text "expose: " followed by the
     * lastError text.
     */
    private fun check(rc: Int, what: String) {
        if (rc != 0) throw TsException("$what: ${TsNative.lastError().decode()}")
    }

    /**
     * A null string stays null, so optional arguments such as authKey reach the native side as
     * null arrays.
     */
    private fun String?.bytes(): ByteArray? = this?.toByteArray(Charsets.UTF_8)
    private fun ByteArray?.decode(): String = this?.let { String(it, Charsets.UTF_8) } ?: ""
}
