/*
 * Handles the result of one queued resolve. It clears LinkHub.resolving, turns a usable result
 * into a LinkDevice in the shared state, and calls pumpResolve on both paths, so the queue moves
 * on even after a failure.
 */
package com.ixvirel.calredor.link

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

internal class PumpResolveListener(private val owner: LinkHub) : NsdManager.ResolveListener {
    override fun onResolveFailed(si: NsdServiceInfo, errorCode: Int) { LinkHub.resolving=false; owner.pumpResolve() }
    override fun onServiceResolved(si: NsdServiceInfo) {
        LinkHub.resolving=false
        val ip = si.host?.hostAddress
        // Only addresses containing '.' (IPv4 form) are used.
        if (ip != null && ip.contains('.')) {
            fun at(k: String): String? = runCatching { si.attributes[k]?.toString(Charsets.UTF_8) }.getOrNull()
            val type = si.serviceType ?: ""
            // 由服务类型或 TXT 记录（v/app/plat）识别 CalreDor 端
            val mm = type.contains("calredor") || (at("v") != null && at("app") == "calredor" && at("plat") != null)
            val name = si.serviceName
            // A CalreDor peer counts as Mac unless plat is "windows". Other peers count as Mac by
            // a name prefix or the app attribute.
            val isMac = if (mm) at("plat") != "windows" else (name.startsWith("CalreDor") || at("app")=="calredor")
            val port = si.port
            // pid keeps only lowercase hex digits; it is empty for non-CalreDor peers.
            val pid = if (mm) (at("id") ?: "").lowercase().filter{ it in "0123456789abcdef" } else ""
            // A CalreDor peer gets 0 and the caps integer (trimmed, or -1 if missing or not a
            // number). Any other peer gets 1 and -1.
            val d = LinkDevice(name, ip, port, isMac, if (mm) 0 else 1, pid, if (mm) (at("caps")?.trim()?.toIntOrNull() ?: -1) else -1)
            // Addresses that belong to this device are ignored.
            if (ip !in owner.localIps()) {
                owner.upd { st->
                    st.copy(devices = (st.devices.filter{ it.name!=d.name } + d).sortedBy{ it.name })
                }
                // Exceptions from the discovery hook are swallowed.
                runCatching { owner.onDiscovered(d) }
            }
        }
        owner.pumpResolve()
    }
}
