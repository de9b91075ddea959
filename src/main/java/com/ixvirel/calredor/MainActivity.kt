/*
 * Hosts the app's Compose UI in one Activity and controls how it starts. onCreate first asks
 * CrashGuard whether to open the crash prompt instead. Otherwise it keeps the splash until the
 * first frame is drawn, with an 800 ms limit. It then initializes logging, language and LinkHub,
 * handles a cold-start intent and checks for updates. The composed MainViewModel is kept in vmRef
 * so onResume can refresh its state. Shared or opened files are passed to the UI through SharedIn.
 * The foreground flag AppFg.fg is switched in onResume and onPause.
 */
package com.ixvirel.calredor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.animation.AccelerateInterpolator

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.core.content.IntentCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.viewmodel.compose.viewModel

import com.ixvirel.calredor.link.LinkHub
import com.ixvirel.calredor.ui2.V2App
import com.ixvirel.calredor.update.Updater

/**
 * 单 Activity 承载 Compose 主 UI。
 *
 * 启动：
 * - splash 通过 setKeepOnScreenCondition 保持到首帧画完（最多 800ms）；
 * - 自定义退出动画：180ms 淡出后移除 splash。
 *
 * 启动保险网：
 * - onCreate 起笔先 [CrashGuard.onLaunch] 判断是否需要进入崩溃提示。
 * - 首帧后调用 [CrashGuard.onFirstFrame]。
 */
class MainActivity : ComponentActivity() {
    // 首帧是否画完（在 LaunchedEffect(Unit){withFrameNanos{}} 后设置），
    // splash 是否继续显示的依据。volatile 跨线程读写。
    @Volatile private var firstFrame = false
    // Activity 存活期内持有 vm 引用，供 onResume 刷新各项状态
    private var vmRef: MainViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // 安全模式判定先于 splash 安装：需要时直接转到 CrashActivity，不进入主界面。
        if (CrashGuard.onLaunch(applicationContext)) {
            // The platform requires super.onCreate even when the Activity finishes at once.
            super.onCreate(savedInstanceState)
            CrashActivity.open(this, "prompt"); finish(); return
        }
        // condition 以首帧为准；800ms 兜底防首帧迟迟不来卡启动。
        val splash = installSplashScreen()
        // installSplashScreen must run before super.onCreate, which is why it comes first.
        super.onCreate(savedInstanceState)
        val start = SystemClock.uptimeMillis()
        splash.setKeepOnScreenCondition {
            // The splash stays while this returns true: until firstFrame is set or 800 ms have
            // passed since start.
            !firstFrame && SystemClock.uptimeMillis() - start < 800
        }
        // 退出时淡出，动画结束后移除 splash view
        splash.setOnExitAnimationListener { it.view.animate().alpha(0f)
            .setDuration(180).setInterpolator(AccelerateInterpolator())
            .withEndAction { it.remove() }.start()
        }
        enableEdgeToEdge()
        L.init(applicationContext)
        I18n.init(applicationContext)   // 首帧前初始化语言
        LinkHub.init(applicationContext)   // 传音配置与已存设备，onResume 的自动连接要用
        // 冷启动携带 intent（分享 / 通知点击）
        if (savedInstanceState == null) handleIntent(intent)
        // 启动时检查更新
        Updater.check(applicationContext, true)

        setContent {
            val vm: MainViewModel = viewModel()
            // viewModel() returns the Activity-scoped instance, so recomposition stores the same
            // object again.
            vmRef = vm
            V2App(vm)
            // 首帧画完后：标 firstFrame（splash 下来）+ 通知 CrashGuard
            LaunchedEffect(Unit) {
                // Suspends until the next frame, so the lines after it run only once a frame has
                // been produced.
                withFrameNanos { }
                firstFrame = true
                CrashGuard.onFirstFrame(applicationContext)
            }
        }
        // 安全模式下给一次提示
        if (CrashGuard.safeMode) {
            android.widget.Toast.makeText(this,
                tr("安全模式：本次未加载插件与实验功能、未自动连接。下次正常打开即恢复。"),
                android.widget.Toast.LENGTH_LONG).show()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /** 收 ACTION_SEND(_MULTIPLE) 或 ACTION_VIEW 分享 / 打开的文件，写入 SharedIn 单例供 UI 处理。
     *  经 SfxImport 入口（intent.component 以 .SfxImport 结尾）进来时标记为导入音效包。*/
    private fun handleIntent(i: Intent?) {
        // open_update 附加参数 → 开应用内更新弹窗
        if (i?.getBooleanExtra("open_update", false) == true) Updater.dialog.value = true
        // A null intent or any other action gives no URIs, so SharedIn is left unchanged.
        val uris: List<Uri> = if (i == null) emptyList() else when (i.action) {
            Intent.ACTION_SEND_MULTIPLE -> IntentCompat.getParcelableArrayListExtra(i, Intent.EXTRA_STREAM, Uri::class.java) ?: emptyList()
            Intent.ACTION_VIEW      -> listOfNotNull(i.data)
            Intent.ACTION_SEND      -> listOfNotNull(IntentCompat.getParcelableExtra(i, Intent.EXTRA_STREAM, Uri::class.java))
            else -> emptyList()
        }
        if (uris.isNotEmpty()) {
            val isSfxImport = i?.component?.className?.endsWith(".SfxImport") == true
            L.i("收到分享/打开 ${uris.size} 个文件 type=${i?.type}" +
                if (isSfxImport) "（导入音效包）" else "")
            // toSfx is set before uris.value so anything observing uris already sees the right
            // flag.
            SharedIn.toSfx = isSfxImport
            SharedIn.uris.value = uris
            // The same Intent object can reach handleIntent again; with no action it yields no
            // URIs the second time.
            i?.action = null       // 清掉 action，避免重复处理
        }
    }

    /** 回到前台：刷新各项状态；非安全模式下通知 LinkHub。 */
    override fun onResume() {
        super.onResume()
        AppFg.fg = true
        // The safe calls skip these refreshes while vmRef is still null, before the content lambda
        // has run.
        vmRef?.refreshQqWatchState()
        vmRef?.refreshInjectState()
        vmRef?.refreshFloatingState()
        vmRef?.refreshLiveFloat()
        // 安全模式下不自动连接
        if (!CrashGuard.safeMode) LinkHub.onForeground()
    }

    /** 切到后台：延迟统计按后台计 */
    override fun onPause() {
        super.onPause()
        AppFg.fg = false
    }
}
