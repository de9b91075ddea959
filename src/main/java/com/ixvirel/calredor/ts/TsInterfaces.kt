package com.ixvirel.calredor.ts

import java.net.Inet4Address
import java.net.NetworkInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device's network interfaces that are up, as the JSON array handed to
 * [TsNode.setInterfaces]: name, index, MTU, state and `ip/prefix` addresses of each.
 */
object TsInterfaces {
    fun currentJson(): String {
        val all = runCatching { NetworkInterface.getNetworkInterfaces()?.toList() }.getOrNull().orEmpty()
        return JSONArray().apply {
            for (nif in all) {
                val up = runCatching { nif.isUp }.getOrDefault(false)
                val loopback = runCatching { nif.isLoopback }.getOrDefault(false)
                // A down interface is left out.
                if (!up) continue

                put(JSONObject()
                    .put("name", nif.name)
                    .put("index", nif.index)
                    .put("mtu", runCatching { nif.mtu }.getOrDefault(1500))
                    .put("up", up)
                    .put("loopback", loopback)
                    .put("addrs", JSONArray().apply {
                        for (ifa in nif.interfaceAddresses) {
                            val host = ifa.address?.hostAddress?.substringBefore('%') ?: continue
                            val maxLen = if (ifa.address is Inet4Address) 32 else 128
                            put("$host/${ifa.networkPrefixLength.toInt().coerceIn(0, maxLen)}")
                        }
                    }))
            }
        }.toString()
    }
}
