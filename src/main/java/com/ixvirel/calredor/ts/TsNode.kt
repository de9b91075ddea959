/*
 * Defines the String-based API over the embedded node, with typed status and no byte arrays.
 * TsException is declared for node operations and JSONException where status JSON is parsed. Its
 * methods cover starting, stopping, exposing ports, dialing hosts, logging and logout.
 */
package com.ixvirel.calredor.ts

import org.json.JSONException

/**
 * Facade over the embedded node.
 */
interface TsNode {
    @Throws(TsException::class, JSONException::class)
    fun start(stateDir: String, hostname: String, authKey: String? = null,
              controlUrl: String? = null, ephemeral: Boolean = false, waitMs: Int = 15_000): String?
    @Throws(TsException::class)
    fun stop()
    @Throws(JSONException::class)
    fun status(withPeers: Boolean = false): TsStatus
    /**
     * localPort defaults to port, so by default the same port number is used on both sides.
     */
    @Throws(TsException::class)
    fun expose(port: Int, udp: Boolean, localPort: Int = port)
    @Throws(TsException::class)
    fun unexpose(port: Int, udp: Boolean)
    @Throws(TsException::class)
    fun dial(host: String, port: Int, udp: Boolean): Int   // returns local listen port
    @Throws(TsException::class)
    fun undial(localPort: Int, udp: Boolean)
    @Throws(TsException::class)
    fun setLogFile(path: String?)
    /**
     * The default is computed by TsInterfaces.currentJson() anew on each call that omits json.
     */
    @Throws(TsException::class)
    fun setInterfaces(json: String = TsInterfaces.currentJson())
    @Throws(TsException::class)
    fun logout(wipe: Boolean = true)
    val pluginVersion: String
}
