/*
 * Saves the service name that NSD actually registered into LinkHub.myServiceName, which discovery
 * uses to ignore itself. Registration failures are only logged, and unregistration events are
 * ignored.
 */
package com.ixvirel.calredor.link

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.ixvirel.calredor.L

internal class NsdRegistrationListener : NsdManager.RegistrationListener {
    override fun onServiceRegistered(s: NsdServiceInfo) { LinkHub.myServiceName = s.serviceName; L.i("传音：mDNS 已广播「${s.serviceName}」") }
    override fun onRegistrationFailed(s: NsdServiceInfo, e: Int) { L.w("传音：mDNS 广播失败 err=$e（对方可手动输入 IP）") }
    override fun onServiceUnregistered(s: NsdServiceInfo) {}
    override fun onUnregistrationFailed(s: NsdServiceInfo, e: Int) {}
}
