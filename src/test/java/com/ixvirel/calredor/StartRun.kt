package com.ixvirel.calredor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.AudioFormat
import android.net.Uri
import android.os.Looper

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.core.content.IntentCompat

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

import calredor.core.Wav

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration

/**
 * The app's start under its host, Robolectric: `./start STEP...` runs the real MainActivity and acts as a user would.
 * Not a test: surefire leaves it out, and ./start runs it alone. Steps come from target/start/steps.txt.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    // START_DIR gives a second endpoint its own app files (and screenshots under it), so two runs can meet.
    private val out = File(System.getenv("START_DIR") ?: "target/start").absoluteFile
    private val shots = (System.getenv("START_DIR")?.let { File(it, "screens") } ?: File("target/screens")).absoluteFile
    private var controller: ActivityController<out Activity>? = null
    private val played = LinkedHashMap<Any, ByteArrayOutputStream>()
    private val playedFmt = HashMap<Any, AudioFormat>()
    private var toasts = 0
    private val started = ArrayList<String>()
    private var screen = 0

    @Test fun start() {
        val steps = File(out, "steps.txt").takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() } ?: emptyList()
        shots.mkdirs(); shots.listFiles()?.forEach { it.delete() }
        File(out, "screen.txt").delete()
        out.listFiles()?.filter { it.name.startsWith("played-") }?.forEach { it.delete() }
        val app = RuntimeEnvironment.getApplication()
        Host.media(File(out, "shared"))
        Robolectric.setupContentProvider(HostDocuments::class.java, HostDocuments.AUTHORITY)
        // The launcher icon, which a device hands to the app's own package (About shows it).
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, app.getDrawable(app.applicationInfo.icon))
        // The SoC a phone reports (Build.SOC_MODEL): a Snapdragon with an NPU, whose runtime 设置 › NPU 加速 fetches.
        ShadowBuild.setSystemOnChipModel("SM8650")
        // The app's files live under target/start/, so that they outlast the run (and a crash is seen next time).
        keep(app.filesDir, File(out, "files")); keep(app.getExternalFilesDir(null)!!, File(out, "external"))
        // Settings too; the app already opened them while starting, so they are read again from the kept folder.
        keep(File(app.dataDir, "shared_prefs"), File(out, "shared_prefs"))
        Context::class.java.getMethod("reloadSharedPreferences").invoke(app)
        Host.mediaPlayer()
        Host.tsProcess(app)
        mic(null)
        ShadowAudioTrack.addAudioDataListener { track, bytes, fmt ->
            synchronized(played) { played.getOrPut(track) { ByteArrayOutputStream() }.write(bytes); playedFmt[track] = fmt }
        }
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        settle(300)
        show("launch")
        // The app ending its own process (BackupManager.restart) ends the run there, as it ends the process on a device.
        val main = Thread.currentThread()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) { if (Thread.currentThread() == main) throw ProcessEnd() }
        })
        for (s in steps) {
            try { act(s); settle(300) } catch (e: ScreenError) { quit(); throw e } catch (e: Throwable) {
                if (generateSequence(e) { it.cause }.any { it is ProcessEnd }) {
                    File(out, "screen.txt").appendText("== $s: the app ended its process\n".also { print(it) }); break
                }
                // What the app throws on its main thread ends the process, as on a device: through the handler it installed.
                Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), e)
                throw e
            }
            show(s)
        }
        quit()
    }

    /** An orderly exit: what the app posts for later (CrashGuard's stable-launch mark) runs first. */
    private fun quit() {
        System.setSecurityManager(null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        savePlayed()
    }

    private class ProcessEnd : SecurityException()

    private fun keep(dir: File, to: File) {
        to.mkdirs()
        dir.listFiles()?.forEach { f -> if (!File(to, f.name).exists()) f.copyRecursively(File(to, f.name)) }
        dir.deleteRecursively()
        Files.createSymbolicLink(dir.toPath(), to.toPath())
    }

    private val activity get() = controller!!.get()

    /** Lets the main looper and the app's background work run for [ms] ms, following activities the app opens. */
    private fun settle(ms: Long) {
        var left = ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            follow()
            if (left <= 0) break
            Thread.sleep(20); left -= 20
        }
    }

    /** Moves to an activity of the app that the current one started (CrashActivity, back to MainActivity); notes other apps' ones. */
    private fun follow() {
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
        val cls = next.component?.className
        if (cls == null || !cls.startsWith("com.ixvirel.calredor")) { started += describe(next); browse(next); return }
        val c = Class.forName(cls).asSubclass(Activity::class.java)
        controller!!.pause().stop().let { if (activity.isFinishing) it.destroy() }
        controller = Robolectric.buildActivity(c, next).setup()
    }

    private fun act(step: String) {
        val verb = step.substringBefore(':'); val arg = step.substringAfter(':', "")
        when (verb) {
            "click" -> Screen.perform(Screen.find(arg))
            "long" -> Screen.perform(Screen.find(arg), SemanticsActions.OnLongClick.name)
            "type" -> Screen.type(arg.substringBefore('='), arg.substringAfter('=').replace("\\n", "\n"))
            "scroll" -> Screen.scrollTo(arg)
            "pick" -> {
                val req = shadowOf(activity).nextStartedActivityForResult ?: throw ScreenError("no pending file request")
                // A file to open comes from the documents provider; a file to create or a folder is the path given.
                val f = File(arg).absoluteFile
                val uri = if (req.intent.action in setOf(Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT_TREE)) Uri.fromFile(f) else HostDocuments.uri(f)
                shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            "intent" -> {
                val action = arg.substringBefore(':').let { if ('.' in it) it else "android.intent.action.$it" }
                val f = File(arg.substringAfter(':')).absoluteFile
                val uri = HostDocuments.uri(f); val type = HostDocuments.type(f)
                val i = Intent(action)
                if (action == Intent.ACTION_VIEW) i.setDataAndType(uri, type) else i.setType(type).putExtra(Intent.EXTRA_STREAM, uri)
                // As the system delivers it: to the app's entry whose manifest filter takes the action and the type.
                val to = activity.packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).firstOrNull()?.activityInfo
                    ?: throw ScreenError("no entry of the app takes $action $type")
                i.setClassName(to.packageName, to.name)
                // The running MainActivity (singleTask) gets it, through either entry.
                (controller as ActivityController<*>).newIntent(i)
            }
            "allow" -> {
                val req = shadowOf(activity).lastRequestedPermission ?: throw ScreenError("no pending permission request")
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*req.requestedPermissions)
                activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size))
            }
            "deny" -> {
                val req = shadowOf(activity).lastRequestedPermission ?: throw ScreenError("no pending permission request")
                activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                    IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            }
            // Absolute: the :ts process (in this JVM here) moves the working directory.
            "mic" -> mic(File(arg).absoluteFile)
            "back" -> (activity as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: activity.onBackPressed()
            "wait" -> settle(arg.toLong())
            else -> throw ScreenError("unknown step $step")
        }
    }

    /** The device's browser, for a page on this machine (the stand-in Tailscale node's login page): it is opened. */
    private fun browse(i: Intent) {
        val url = i.dataString?.takeIf { i.action == Intent.ACTION_VIEW && it.startsWith("http://127.0.0.1:") } ?: return
        Thread { runCatching { URL(url).readBytes() } }.start()
    }

    /** An intent as the started app would get it: action, data, type, shared file, package; a chooser's target after →. */
    private fun describe(i: Intent): String {
        val stream = IntentCompat.getParcelableExtra(i, Intent.EXTRA_STREAM, Uri::class.java)
        val inner = IntentCompat.getParcelableExtra(i, Intent.EXTRA_INTENT, Intent::class.java)
        return listOfNotNull(i.action, i.dataString, i.type, stream, i.`package`).joinToString(" ") + (inner?.let { " → " + describe(it) } ?: "")
    }

    private fun show(step: String) {
        Screen.layout()
        val lines = ArrayList<String>()
        lines += "== ${"%02d".format(screen)} $step  [${activity.javaClass.simpleName}]"
        // The activity's texts first, then a dialog's over it.
        Screen.roots().reversed().forEach { r ->
            fun walk(n: SemanticsNode) { Screen.texts(n).forEach { lines += "  $it" }; n.children.forEach { walk(it) } }
            walk(r.semanticsOwner.unmergedRootSemanticsNode)
        }
        val count = ShadowToast.shownToastCount()
        if (count > toasts) { lines += "  [toast] ${ShadowToast.getTextOfLatestToast()}"; toasts = count }
        started.forEach { lines += "  [started] $it" }; started.clear()
        println(lines.joinToString("\n"))
        File(out, "screen.txt").appendText(lines.joinToString("\n", postfix = "\n"))
        shoot()
        screen++
    }

    private fun shoot() {
        val decor = activity.window.decorView
        if (decor.width == 0) return
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        decor.draw(canvas)
        // Dialog windows are drawn centred over the activity, as the system shows them.
        Screen.windows().reversed().filter { it !== decor && it.width > 0 }.forEach { v ->
            canvas.save(); canvas.translate((bmp.width - v.width) / 2f, (bmp.height - v.height) / 2f); v.draw(canvas); canvas.restore()
        }
        File(shots, "%02d.png".format(screen)).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Feeds a WAV (read by the app's own [Wav]) to the microphone from now on; silence without one. */
    private fun mic(wav: File?) {
        val w = wav?.let { Wav.read(it.readBytes()) }
        Host.mic(w?.let { x -> ShortArray(x.samples.size) { (x.samples[it].coerceIn(-1f, 1f) * 32767f).toInt().toShort() } } ?: ShortArray(0),
            w?.sampleRate ?: 48000)
    }

    private fun savePlayed() = synchronized(played) {
        played.entries.forEachIndexed { i, (track, data) ->
            val fmt = playedFmt[track]!!
            val float = fmt.encoding == AudioFormat.ENCODING_PCM_FLOAT
            val bits = if (float) 32 else 16
            val ch = fmt.channelCount; val rate = fmt.sampleRate; val body = data.toByteArray()
            val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            h.put("RIFF".toByteArray()).putInt(36 + body.size).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort((if (float) 3 else 1).toShort()).putShort(ch.toShort()).putInt(rate)
                .putInt(rate * ch * bits / 8).putShort((ch * bits / 8).toShort()).putShort(bits.toShort())
                .put("data".toByteArray()).putInt(body.size)
            File(out, "played-$i.wav").outputStream().use { it.write(h.array()); it.write(body) }
        }
    }
}
