/*
 * Static pages of the about section: the disclaimer text, the referenced projects listed in
 * AboutLinks, and a privacy page. AboutLinks also holds the release-page address and the
 * sponsor-list addresses. Each page is a scrolling column of cards padded with PagePad.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixvirel.calredor.BeaconHub
import com.ixvirel.calredor.tr

import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text

/** 关于页的外链。 */
object AboutLinks {
    /** 当前版本的发布页 */
    const val RELEASE_TAG = "https://github.com/example-dev/CalreDor/releases/tag/v2.1.4-alpha.2"
    /** 赞助名单 JSON 的备用地址，按顺序试 */
    val SPONSORS = listOf(
        "https://calredor.example/sponsors.json",
        "https://raw.githubusercontent.com/example-dev/CalreDor/main/sponsors.json",
    )
    /** 参考项目：名称 → 地址 */
    val REFS = listOf(
        "RVC" to "https://github.com/RVC-Project/Retrieval-based-Voice-Conversion-WebUI",
        "FCPE" to "https://github.com/CNChTu/FCPE",
        "ONNX Runtime" to "https://github.com/microsoft/onnxruntime",
        "Concentus" to "https://github.com/lostromb/concentus",
        "ZXing" to "https://github.com/zxing/zxing",
        "miuix" to "https://github.com/miuix-kotlin-multiplatform/miuix",
    )
}

/** 免责声明：版权归属、使用准则与隐私。 */
@Composable
fun DisclaimerPage() {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Card(Modifier.fillMaxWidth().padding(PagePad)) {
            // The two paragraphs are translated separately and joined with a blank line.
            Text(
                tr("音色模型的版权归其作者所有，请只使用有权使用的声音。不得用变声冒充他人、诈骗或骚扰；因此产生的后果由使用者自负。") +
                    "\n\n" + tr("变声、转换都在本机完成，录音不会上传。"),
                modifier = Modifier.padding(16.dp), fontSize = 14.sp, lineHeight = 22.sp,
            )
        }
    }
}

/** 参考项目：[AboutLinks.REFS]。 */
@Composable
fun RefsPage() {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Pairs destructure as (name, url), and list order is display order; the address is shown
        // as plain text, not as a clickable link.
        AboutLinks.REFS.forEach { (name, url) ->
            Card(Modifier.fillMaxWidth().padding(PagePad)) {
                Text(name, modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp))
                Text(url, color = summary, fontSize = 12.sp, modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp))
            }
        }
    }
}

/** 隐私说明：统计后台未启用时只说明这一点。 */
@Composable
fun PrivacyPage() {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The explanatory card appears only while BeaconHub is disabled.
        if (!BeaconHub.enabled) Card(Modifier.fillMaxWidth().padding(PagePad), content = ComposableSingletonsBeaconUiKt.lambda536039441)
    }
}
