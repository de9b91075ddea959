/*
 * Declares the JNI entry points of a native node library: text values cross as nullable ByteArrays
 * and most calls return an Int code, so callers must encode strings and check results. @JvmStatic
 * makes each one a static method, which is what a Kotlin object needs for JNI binding.
 */
package com.ixvirel.calredor.ts

import kotlin.jvm.JvmStatic

/** JNI bindings of the native node. Strings cross as ByteArrays. */
object TsNative {
    @JvmStatic external fun version(): ByteArray?
    @JvmStatic external fun abiVersion(): Int
    @JvmStatic external fun lastError(): ByteArray?
    @JvmStatic external fun setInterfaces(json: ByteArray?): Int
    @JvmStatic external fun setLogFile(path: ByteArray?): Int
    @JvmStatic external fun start(stateDir: ByteArray?, hostname: ByteArray?, authKey: ByteArray?,
                                  controlUrl: ByteArray?, ephemeral: Boolean, uploadLogs: Boolean): Int
    @JvmStatic external fun stop(): Int
    @JvmStatic external fun logout(wipe: Boolean): Int
    @JvmStatic external fun statusJson(withPeers: Boolean): ByteArray?
    @JvmStatic external fun waitJson(timeoutMs: Int): ByteArray?
    @JvmStatic external fun expose(port: Int, localPort: Int, udp: Boolean): Int
    @JvmStatic external fun unexpose(port: Int, udp: Boolean): Int
    @JvmStatic external fun dial(host: ByteArray?, port: Int, udp: Boolean): Int
    @JvmStatic external fun undial(localPort: Int, udp: Boolean): Int
}
