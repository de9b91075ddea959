/*
 * Renders the remote-link settings section from `LinkTailscale.state`, which is re-read as Compose
 * state on every change: a switch, a phase label with optional percent, messages, a login button,
 * tailnet addresses and peers, and retry or logout buttons. Turning the switch on calls `enable()`
 * directly only when `LinkTailscale.consented` is already set. Otherwise it raises a local flag
 * that shows a terms dialog, and only that dialog's agree button records consent and then enables.
 * Devices where `supported()` is false see just the title and one line.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.ixvirel.calredor.link.LinkTailscale
import com.ixvirel.calredor.tr
import com.ixvirel.calredor.ts.TsLinkAdapter

import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.window.WindowDialog

/**
 * 传音页的 Tailscale 段：开关（头一次先同意条款）、状态、登录链接、本机 tailnet 地址与对方设备、重试 / 启动、登出。
 * 状态来自 [LinkTailscale.state]。
 */
@Composable
fun LinkTailscaleSection() {
    val ctx = LocalContext.current
    // `collectAsState` subscribes to the flow, so every new state value recomposes the whole
    // section; `.value` is the snapshot used for this pass.
    val ts = LinkTailscale.state.collectAsState().value
    // Local flag that is true only while the consent dialog should be shown; plain `remember` does
    // not survive configuration changes.
    var consent by remember { mutableStateOf(false) }
    SmallTitle(text = tr("Tailscale 远程"))
    // The early return skips everything below, including the dialog, so an unsupported device can
    // never reach `enable()` from here.
    if (!LinkTailscale.supported()) { Line(tr("这台设备没有 Tailscale 插件的版本")); return }
    // Switching off always disables. Switching on before consent leaves `ts.enabled` unchanged and
    // only opens the dialog.
    SwitchPreference(ts.enabled, { on ->
        if (!on) LinkTailscale.disable() else if (LinkTailscale.consented) LinkTailscale.enable() else consent = true
    }, tr("经 Tailscale 传音"), tr("不在同一局域网时，经 tailnet 连到对方"))
    // Any phase value not listed here, including the off state, falls through to the "关闭" label.
    val phase = when (ts.phase) {
        LinkTailscale.CHECKING -> tr("检查插件"); LinkTailscale.NOT_PUBLISHED -> tr("插件未发布")
        LinkTailscale.DOWNLOADING -> tr("下载插件"); LinkTailscale.STARTING -> tr("启动中")
        LinkTailscale.NEEDS_LOGIN -> tr("需要登录"); LinkTailscale.RUNNING -> tr("运行中")
        LinkTailscale.ERROR -> tr("出错"); LinkTailscale.PAUSED -> tr("已暂停")
        else -> tr("关闭")
    }
    // A negative progress hides the percentage. For example, 0.375 shows " 37%" because `toInt`
    // truncates.
    Line(tr("状态：{0}", phase) + if (ts.progress >= 0f) " ${(ts.progress * 100).toInt()}%" else "")
    Line(ts.message)
    Line(ts.notice)
    // The login button appears only while the state carries a non-null `loginUrl`.
    ts.loginUrl?.let { url -> TextButton(text = tr("在浏览器中登录"), colors = ButtonDefaults.textButtonColorsPrimary(),
        onClick = { openUrl(ctx, url) }, modifier = Modifier.padding(PagePad)) }
    // Own addresses and peer targets are listed only in the RUNNING phase. Peers are first mapped
    // by `TsLinkAdapter.targets` into name/host pairs.
    if (ts.phase == LinkTailscale.RUNNING) {
        Line(tr("本机 tailnet 地址 {0}（{1} · {2}）", ts.ips.joinToString(), ts.selfName, ts.tailnet))
        TsLinkAdapter.targets(ts.peers).forEach { (name, host) -> Line(tr("对方设备 {0}  {1}", name, host)) }
    }
    if (ts.pluginVersion.isNotEmpty()) Line(tr("插件 {0}", ts.pluginVersion))
    Row(Modifier.padding(PagePad), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One button serves two phases: it is labelled start when PAUSED and retry when ERROR, and
        // both call `enable()`. It is hidden while the switch is off.
        if (ts.enabled && (ts.phase == LinkTailscale.ERROR || ts.phase == LinkTailscale.PAUSED))
            TextButton(text = if (ts.phase == LinkTailscale.PAUSED) tr("启动") else tr("重试"), onClick = { LinkTailscale.enable() })
        // Logout-and-remove is offered whenever consent was given, whatever the current phase.
        if (LinkTailscale.consented) TextButton(text = tr("登出并删除插件"), onClick = { LinkTailscale.logoutAndRemove() })
    }
    // `show` is constant; the dialog exists only while `consent` is true, and dismissing it clears
    // the flag without enabling.
    if (consent) WindowDialog(show = true, title = tr("使用 Tailscale"), onDismissRequest = { consent = false },
        summary = tr("开启后会下载 Tailscale 插件，用你的 Tailscale 账号登录本机。Tailscale 的隐私政策与服务条款适用。")) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(text = tr("隐私政策"), onClick = { openUrl(ctx, LinkTailscale.PRIVACY) })
            TextButton(text = tr("服务条款"), onClick = { openUrl(ctx, LinkTailscale.TERMS) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(text = tr("取消"), onClick = { consent = false })
            // Order matters: close the dialog, persist consent, then enable, so later switch-ons
            // skip the dialog.
            TextButton(text = tr("同意并开启"), colors = ButtonDefaults.textButtonColorsPrimary(), onClick = {
                consent = false; LinkTailscale.consented = true; LinkTailscale.enable()
            })
        }
    }
}
