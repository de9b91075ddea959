/*
 * Builds the voice-link screen from the LinkHub.state flow: protocol and monitoring choices, a
 * send form, saved and discovered devices, send options, the receive section, and serving voice
 * changing for a peer. User actions go straight to LinkHub, and the page redraws from the new
 * state. The page itself keeps only the typed address and code and which dialog is open. Discovery
 * runs only while the page is resumed. Protocol 0 is the protocol with pairing codes; any other
 * value hides the code field and the code-only options.
 */
package com.ixvirel.calredor.ui2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.ixvirel.calredor.link.LinkHub
import com.ixvirel.calredor.link.LinkState
import com.ixvirel.calredor.link.MicYou
import com.ixvirel.calredor.link.MmLink
import com.ixvirel.calredor.link.MmNet
import com.ixvirel.calredor.link.MmPairUri
import com.ixvirel.calredor.link.SavedDevice
import com.ixvirel.calredor.tr

import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.window.WindowDialog

/**
 * 传音页：协议与耳返；发送（已存设备、局域网里的接收端、地址加配对码、扫码、粘贴配对链接）；
 * 接收（配对码与二维码、本机地址、为对方变声）。状态来自 [LinkHub.state]。
 */
@Composable
fun LinkPage() {
    val ctx = LocalContext.current
    val ls = LinkHub.state.collectAsState()
    // st is this composition's snapshot. Callbacks built below capture it, so they see the state
    // as of the last redraw.
    val st = ls.value
    // Address and code survive activity recreation; the dialog selections use plain remember and
    // close on recreation.
    var addr by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var pending by remember { mutableStateOf<PendingConn?>(null) }
    var editing by remember { mutableStateOf<SavedDevice?>(null) }
    // Text that pollVcNode fills and the serving section shows; the State object itself is passed,
    // so the poll can update it.
    val load = remember { mutableStateOf("") }
    // Restarts, cancelling the previous poll, each time vcNode flips; ls is passed as the live
    // State rather than the snapshot.
    LaunchedEffect(st.vcNode) { pollVcNode(ls, load) }
    // 页面在前台时重读本机地址、搜局域网里的接收端；退到后台停搜
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer; the block returns the
    // result that Compose runs when the effect is disposed.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) { LinkHub.refreshIps(); LinkHub.discover() }
            if (e == Lifecycle.Event.ON_PAUSE) LinkHub.stopDiscovery()
        }
        owner.lifecycle.addObserver(obs)
        LifecycleObserverDisposable(owner, obs)
    }
    val toast = { msg: String -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
    // 粘贴或扫到的文字：配对链接填地址与配对码，否则当作地址
    val fill = { t: String? ->
        val u = MmPairUri.parse(t)
        if (u != null) { addr = MmNet.orderHosts(u.hosts, st.ips).first() + ":" + u.port; code = u.code }
        else if (t != null && MmNet.parseHostPort(t, MmLink.DEFAULT_PORT) != null) addr = t.trim()
        else toast(tr("没有可用的地址或配对链接"))
    }
    // The returned scanner starts a scan when called and is wired straight to the scan button.
    val scan = rememberQrScanner(onText = fill, onDenied = { toast(tr("没有相机权限，无法扫码")) })
    // Default port used when a typed address has none; it depends on the selected protocol.
    val defPort = if (st.proto == 0) MmLink.DEFAULT_PORT else MicYou.DEFAULT_PORT

    LazyColumn(Modifier.fillMaxSize()) {
        item {
            // The option index is the stored value, so "0" here is protocol 0; setOpts receives a
            // copy with one field changed.
            Choice(tr("协议"), listOf("CalreDor", "MicYou"), st.proto) { p -> LinkHub.setOpts { it.copy(proto = p) } }
            // Monitor mode 0 is off, 1 is automatic and 2 is remote only.
            Choice(tr("耳返"), listOf(tr("关"), tr("自动"), tr("仅远端")), st.monMode) { m -> LinkHub.setOpts { it.copy(monMode = m) } }
            if (st.monSrc.isNotEmpty()) Line(tr("耳返来源：{0} · 延迟 {1} ms", st.monSrc, st.monMs))
        }
        item(content = ComposableSingletonsLinkPageKt.lambda1102262555)
        // The status card stays up after sending stops while a status message remains.
        if (st.txOn || st.txStatus.isNotEmpty()) item { SendStatus(st) }
        item {
            Card(Modifier.fillMaxWidth().padding(PagePad)) {
                Column(Modifier.padding(12.dp)) {
                    Row {
                        TextField(addr, { addr = it }, Modifier.weight(1f), label = tr("地址（IP:端口 或配对链接）"), singleLine = true)
                        IconButton(onClick = {
                            val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
                            fill(clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString())
                        }, content = ComposableSingletonsLinkPageKt.lambda868967188)
                    }
                    // Only protocol 0 asks for a pairing code.
                    if (st.proto == 0) TextField(code, { code = it }, Modifier.fillMaxWidth(), label = tr("配对码（接收端显示的 6 位数）"), singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A pairing link in the address field wins, and its code replaces the
                        // typed one. Otherwise the text is read as host:port, and an address typed
                        // without a port gets defPort.
                        TextButton(text = tr("连接"), colors = ButtonDefaults.textButtonColorsPrimary(), onClick = {
                            val pu = MmPairUri.parse(addr)
                            val hp = pu?.let { u -> MmNet.orderHosts(u.hosts, st.ips).first() to u.port }
                                ?: MmNet.parseHostPort(addr, defPort)
                            if (hp == null) toast(tr("地址不对")) else LinkHub.startSend(hp.first, hp.second, pu?.code ?: code)
                        })
                        TextButton(text = tr("扫码"), onClick = scan)
                    }
                }
            }
        }
        // The "saved:" and "dev:" prefixes keep keys from the two lists distinct, because
        // LazyColumn keys must be unique.
        items(st.saved, key = { "saved:" + it.key }) { d ->
            DeviceRow(d.label, "${d.host}:${d.port}" + if (d.proto != 0) " · MicYou" else "", { LinkHub.connectSaved(d) }) {
                IconButton(onClick = { editing = d }, content = ComposableSingletonsLinkPageKt.lambda1473087354)
            }
        }
        // The header is empty, and Line then draws nothing, when no devices are found and no
        // search is running.
        item { Line(if (st.devices.isEmpty()) (if (st.discovering) tr("正在搜索局域网里的接收端…") else "") else tr("局域网里的接收端")) }
        items(st.devices, key = { "dev:" + it.name }) { d ->
            DeviceRow(d.name, "${d.host}:${d.port}", {
                // Uses the page's selected protocol, not the device's: protocol 0 first opens the
                // pairing-code dialog, and any other protocol connects at once with an empty code.
                if (st.proto == 0) pending = PendingConn(d.host, d.port, d.name, d.id) else LinkHub.startSend(d.host, d.port, "", d.name)
            }) {}
        }
        item {
            SwitchPreference(st.auto, { v -> LinkHub.setOpts { it.copy(auto = v) } }, tr("自动连接"), tr("回到应用时连回上次发送的设备"))
            SwitchPreference(st.tcpOnly, { v -> LinkHub.setOpts { it.copy(tcpOnly = v) } }, tr("只走 TCP"), tr("UDP 不通的网络用"))
            // These options only apply to protocol 0.
            if (st.proto == 0) {
                SwitchPreference(st.opus, { v -> LinkHub.setOpts { it.copy(opus = v) } }, tr("Opus 压缩"), tr("关掉则传 PCM 原始音频"))
                SwitchPreference(st.vcRemote, { v -> LinkHub.setOpts { it.copy(vcRemote = v) } }, tr("请对方代为变声"),
                    tr("对方用它的变声引擎处理我的声音再传回来"))
                SwitchPreference(st.plainOn, { v -> LinkHub.setOpts { it.copy(plainOn = v) } }, tr("隧道内不加密"),
                    tr("只在 VPN 隧道里、对方也允许时，音频不再加密"))
            }
        }
        item(content = ComposableSingletonsLinkPageKt.lambda2025959264)
        item(content = ComposableSingletonsLinkPageKt.lambda2082237981)
        item {
            // The switch starts or stops receiving directly, and its summary shows the receive
            // status.
            SwitchPreference(st.rxOn, { on -> if (on) LinkHub.startReceive() else LinkHub.stopReceive() }, tr("开启接收"), st.rxStatus)
            if (st.rxOn) Receive(st, defPort, ctx, toast)
        }
        // Serving voice changing for a peer exists only in protocol 0.
        if (st.proto == 0) item {
            SwitchPreference(st.vcAuto, { v -> LinkHub.setOpts { it.copy(vcAuto = v) } }, tr("为对方变声"),
                st.vcNodeLine.ifEmpty { tr("对方请求时，用本机的变声引擎处理对方的声音再传回去") })
            if (st.vcNode) {
                Line(tr("正在为「{0}」变声", st.vcServing))
                // Hidden while the polled load text is empty.
                Line(load.value)
            }
        }
        item(content = ComposableSingletonsLinkPageKt.lambda532046815)
    }

    // The dialog opens while a discovered device awaits its code, and the code field is reset for
    // each new device. Both buttons clear pending before acting.
    pending?.let { p ->
        var c by remember(p) { mutableStateOf("") }
        WindowDialog(show = true, title = tr("连接 {0}", p.label), summary = "${p.host}:${p.port}", onDismissRequest = { pending = null }) {
            TextField(c, { c = it }, Modifier.fillMaxWidth(), label = tr("配对码"), singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(text = tr("取消"), onClick = { pending = null })
                TextButton(text = tr("连接"), colors = ButtonDefaults.textButtonColorsPrimary(),
                    onClick = { pending = null; LinkHub.startSend(p.host, p.port, c, p.label) })
            }
        }
    }
    // The alias field starts from the saved alias; delete and save both close the dialog and act
    // by the device key.
    editing?.let { d ->
        var a by remember(d) { mutableStateOf(d.alias) }
        WindowDialog(show = true, title = d.label, summary = "${d.host}:${d.port}", onDismissRequest = { editing = null }) {
            TextField(a, { a = it }, Modifier.fillMaxWidth(), label = tr("备注名"), singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(text = tr("删除"), onClick = { editing = null; LinkHub.forget(d.key) })
                TextButton(text = tr("保存"), colors = ButtonDefaults.textButtonColorsPrimary(),
                    onClick = { editing = null; LinkHub.rename(d.key, a) })
            }
        }
    }
}

/** 标题加一排选项，选中的高亮。 */
@Composable
private fun Choice(title: String, items: List<String>, selected: Int, pick: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(PagePad), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, Modifier.padding(top = 10.dp), fontSize = 15.sp)
        // The button whose index equals selected uses the primary colours; pick receives the
        // tapped index.
        items.forEachIndexed { i, s ->
            TextButton(text = s, onClick = { pick(i) },
                colors = if (i == selected) ButtonDefaults.textButtonColorsPrimary() else ButtonDefaults.textButtonColors())
        }
    }
}

@Composable
internal fun Line(text: String) {
    // Empty text draws nothing, so callers can pass "" to hide a line.
    if (text.isNotEmpty()) Text(text, Modifier.padding(PagePad), color = summary, fontSize = 13.sp)
}

/** 一台设备：名称、地址，点这一行或「连接」发过去；[extra] 放右侧图标。 */
@Composable
private fun DeviceRow(name: String, sub: String, connect: () -> Unit, extra: @Composable () -> Unit) {
    // Tapping the row and tapping its connect button both call connect.
    Row(Modifier.fillMaxWidth().clickable(onClick = connect).padding(PagePad)) {
        Column(Modifier.weight(1f)) {
            Text(name, fontSize = 15.sp)
            Text(sub, fontSize = 12.sp, color = summary)
        }
        TextButton(text = tr("连接"), onClick = connect)
        extra()
    }
}

/** 发送状态：进度或错误、编码与传输、往返与对方丢包、加密；请对方变声时的回传计时；停止。 */
@Composable
private fun SendStatus(st: LinkState) {
    Card(Modifier.fillMaxWidth().padding(PagePad)) {
        Column(Modifier.padding(12.dp)) {
            Text(st.txStatus, fontSize = 14.sp)
            // The statistics line appears only while connected, and empty parts are dropped before
            // joining. Peer loss is a fraction clamped at 0 and shown with one decimal, so 0.0234
            // reads "2.3%".
            if (st.txConnected) Text(listOf(st.txCodec, st.txTransport, tr("往返 {0} ms", st.txRtt),
                tr("对方丢包 {0}%", "%.1f".format(st.txPeerLoss.coerceAtLeast(0f) * 100)), tr("{0} kbps", st.txKbps), st.txCrypto)
                .filter { it.isNotEmpty() }.joinToString(" · "), fontSize = 12.sp, color = summary)
            if (st.vcPeerMissing) Text(tr("对方不能代为变声（没开「为对方变声」或变声引擎未就绪）"), fontSize = 12.sp, color = summary)
            if (st.vcPeer.isNotEmpty()) Text(tr("对方音色：{0}", st.vcPeer), fontSize = 12.sp, color = summary)
            // A negative end-to-end time means there is no measurement, and the line is hidden.
            if (st.e2eMs >= 0) Text(tr("{0}：端到端 {1} ms", st.e2eSrc, st.e2eMs), fontSize = 12.sp, color = summary)
            if (st.vcSegLine.isNotEmpty()) Text(st.vcSegLine, fontSize = 12.sp, color = summary)
            if (st.txOn) TextButton(text = tr("停止发送"), onClick = { LinkHub.stopSend() })
        }
    }
}

/** 接收中：自有协议显示配对码、二维码与复制链接；MicYou 显示端口；本机地址与收包统计。 */
@Composable
private fun Receive(st: LinkState, port: Int, ctx: Context, toast: (String) -> Unit) {
    Card(Modifier.fillMaxWidth().padding(PagePad)) {
        Column(Modifier.padding(12.dp)) {
            if (st.proto == 0) {
                Text(tr("配对码 {0}", st.code), fontSize = 22.sp)
                // Read once per composition, so the QR code and the copied link carry the same
                // pairing data.
                val uri = LinkHub.pairUri()
                QrImage(uri.encodeQr(), Modifier.size(200.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(text = tr("换一个配对码"), onClick = { LinkHub.newCode() })
                    TextButton(text = tr("复制配对链接"), onClick = {
                        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("link", uri.encode()))
                        toast(tr("已复制配对链接"))
                    })
                }
            } else Text(tr("端口 {0}（TCP）/ {1}（UDP）", port, port + 1), fontSize = 15.sp)
            st.addrs.forEach { a -> Text("${a.ip}  ${a.iface} ${a.vpn}", fontSize = 12.sp, color = summary) }
            // Packet statistics appear only once a peer is set; jitter is shown with one decimal.
            if (st.rxPeer != null) Text(listOf(tr("收到 {0} 包", st.rxPackets), tr("丢 {0}", st.rxLost), tr("抖动 {0} ms", "%.1f".format(st.jitterMs)),
                st.rxCrypto).filter { it.isNotEmpty() }.joinToString(" · "), fontSize = 12.sp, color = summary)
        }
    }
}
