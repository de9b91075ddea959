/*
 * Holds the main screen's state as one immutable UiState in a MutableStateFlow and turns each UI
 * action into a new copy of it. Slow work runs in viewModelScope on IO or Default, and the result
 * is copied back into the state. Several init blocks run in declaration order, each filling its
 * own feature's fields from SharedPreferences or from the stores, so any property an init block
 * reads must be declared above that block. Settings are written to prefs and mirrored into state.
 * Live voice-change settings are also pushed to MicInjector while it reports liveOn. Downloads
 * share one slot (dlId), and long jobs stop through volatile flags (fileCancel, calCancel,
 * vpCancel) that are checked between steps.
 */
package com.ixvirel.calredor

import ai.garronex.CallProcessor
import ai.garronex.Models

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.ixvirel.calredor.inject.MicInjector
import com.ixvirel.calredor.link.LinkHub
import com.ixvirel.calredor.link.OverlayPerm
import com.ixvirel.calredor.ui2.ClipPlayer
import com.ixvirel.calredor.repo.DownloadNetHint
import com.ixvirel.calredor.repo.DownloadService
import com.ixvirel.calredor.repo.ModelRepo
import com.ixvirel.calredor.repo.RepoRefreshGate
import com.ixvirel.calredor.repo.RepoShare
import com.ixvirel.calredor.repo.VoicePreview

import org.json.JSONArray
import org.json.JSONObject

import java.io.File

import calredor.core.CpuTopology
import calredor.core.RvcConfig
import calredor.core.Wav
import calredor.core.parseCpus
import calredor.core.readCpuTopology

import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.pow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 输入增益范围常量（dB）：[-24, +24]。
const val GAIN_MIN = -24f
const val GAIN_MAX = 24f

/**
 * 主界面的 ViewModel：界面状态 [state]（[UiState]）与各功能的动作。
 * 各功能的协程体、扩展放在同包的文件里（ClipConvert、Convert、Download*Action …），经 [_state] 改状态。
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The Application rather than an Activity context, so it stays usable for the whole ViewModel
     * lifetime and can be captured by background jobs.
     */
    val ctx: Application = app
    val prefs: SharedPreferences = Prefs.main(app)

    /**
     * Public so the same-package helper files can write it too. Every change assigns a whole new
     * copy, and collectors of state see each assignment.
     */
    val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * Main-looper handler used only by toast, so toast can be called from IO, Default or the
     * recording thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Decides per request whether a manifest refresh starts now, is refused with a cooldown, or is
     * dropped; see refreshRepo.
     */
    private val repoGate = RepoRefreshGate()     // 仓库刷新防抖

    /**
     * First init block: installed voices first, then the saved repos, whose first enabled entry
     * becomes repoUrl.
     */
    init {
        refreshModels()
        // For example, repos [A(on=false), B(on=true)] give repoUrl = B.url. With no enabled repo,
        // repoUrl is "" and the startup refresh below is skipped.
        _state.value = _state.value.copy(repos = loadRepos()).let { it.copy(repoUrl = it.repos.firstOrNull { r -> r.on }?.url ?: "") }
        // 启动时自动拉一次清单：音色页下方列出仓库音色
        if (_state.value.repoUrl.isNotEmpty()) refreshRepo()
    }

    /** 主线程弹一条 Toast（可在任意线程调用） */
    fun toast(msg: String) {
        // Posted rather than shown directly, because Toast must run on the main thread and callers
        // may be on any thread.
        main.post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
    }

    /** 停掉正在进行的变声（恢复备份前等）。 */
    fun stopAll() {
        // Stops the injector before clearing liveOn, so the UI never shows "off" while audio is
        // still being injected.
        MicInjector.stop()
        _state.value = _state.value.copy(liveOn = false)
    }

    /** 重读已装音色与基础模型：音色页据此显示空音色卡、缺基础模型提示。 */
    fun refreshModels() {
        // baseMissing is true as soon as any file in ModelStore.required cannot be located in any
        // of the store's places.
        _state.value = _state.value.copy(
            voices = ModelStore.voices(ctx), voice = ModelStore.currentVoice(ctx),
            baseMissing = ModelStore.required.any { ModelStore.locate(ctx, it) == null },
        )
    }

    /** 分享进来的音频导入“本地音频”。 */
    fun shareAudioToLocal(uris: List<Uri>) {
        // The suspend body lives in another file of this package; launching here only ties it to
        // viewModelScope.
        viewModelScope.launch { shareAudioToLocalSuspend(uris) }
    }

    /** 经「导入音效包」入口分享进来的 .mim3 音效包（不是包的按单个音效导入）。 */
    fun importSfxPacks(uris: List<Uri>) {
        viewModelScope.launch {
            // Each uri is imported on its own. A failing one is logged and counts as 0, so the
            // others still go in. For example, three packs with 4 sounds, a failure and 2 sounds
            // give n = 6.
            val n = withContext(Dispatchers.IO) {
                uris.sumOf { u ->
                    runCatching { SoundBoard.importMim3Uri(ctx, u).size }.onFailure { L.e("导入音效包失败", it) }.getOrDefault(0)
                }
            }
            // The list is re-read after the import, so the board also shows sounds added by packs
            // that only partly imported.
            _state.value = _state.value.copy(sounds = SoundBoard.list(ctx), soundsMsg = tr("已导入 {0} 个音效", n))
        }
    }

    // ── 音效板：内置效果包、导入、外放与试听、送麦、音效包、改名删除；用户预设 ──────────

    init {
        // Second init block: sfx gain defaults to 1 and loop to off when never saved. The presets
        // come from both mode keys.
        _state.value = _state.value.copy(sfxGain = prefs.getFloat("sfx_gain", 1f), sfxLoop = prefs.getBoolean("sfx_loop", false),
            presets = loadPresets())
        // 首启播种内置效果包（要解码，放 IO），之后列出音效板
        viewModelScope.launch {
            // withContext suspends until seeding ends, so refreshSounds below runs on the main
            // dispatcher only after the built-ins are on disk.
            withContext(Dispatchers.IO) { SoundBoard.installBuiltins(ctx) }
            // Lists the board even if seeding threw nothing useful; an empty board simply shows
            // nothing.
            refreshSounds()
        }
    }

    /**
     * A plain re-read of the store; other actions call it after any change to the board.
     */
    fun refreshSounds() { _state.value = _state.value.copy(sounds = SoundBoard.list(ctx)) }

    /** 导入选中的文件：[fx] = 按音效包导入（只收 .mim3，其余跳过），否则解码进「本地」 */
    fun importSounds(uris: List<Uri>, fx: Boolean) {
        if (uris.isEmpty()) return
        // In pack mode a uri is kept when its content is detected as .mim3 or its name ends in
        // .mim3, case ignored. The difference in counts is passed on as "skipped": 5 picked with 3
        // packs gives 2 skipped, while non-pack mode always passes 0.
        val ok = if (fx) uris.filter { SoundBoard.isMim3(ctx, it) || nameOf(it).endsWith(".mim3", ignoreCase = true) } else uris
        viewModelScope.launch { importSoundsTask(ok, uris.size - ok.size, fx) }
    }

    /**
     * An empty pick starts no job.
     */
    fun importToGroup(uris: List<Uri>, group: String) {
        if (uris.isNotEmpty()) viewModelScope.launch { importToGroupTask(uris, group) }
    }

    /** 外放一个声音（音效音量、循环按当前设置） */
    fun playSfx(s: SoundBoard.Sound) { viewModelScope.launch { playSoundSfx(s) } }

    /**
     * Stops only speaker playback; sounds sent to the mic go through MicInjector instead.
     */
    fun stopSfx() = SpeakerSfx.stop()

    /** 试听；再点正在试听的那个 = 停止 */
    fun preview(s: SoundBoard.Sound) {
        // Tapping the sound already in preview stops it and clears sfxPreview. Any other sound
        // becomes the marked one before its playback coroutine starts, so the UI highlights it
        // right away.
        if (_state.value.sfxPreview == s.id) { SoundPreview.stop(); _state.value = _state.value.copy(sfxPreview = null); return }
        _state.value = _state.value.copy(sfxPreview = s.id)
        viewModelScope.launch { previewSound(s, s.id) }
    }

    /**
     * Persisted before the state copy, so the next launch starts with the same value the UI shows.
     */
    fun setSfxGain(g: Float) {
        prefs.edit().putFloat("sfx_gain", g).apply()
        _state.value = _state.value.copy(sfxGain = g)
    }

    fun setSfxLoop(on: Boolean) {
        prefs.edit().putBoolean("sfx_loop", on).apply()
        _state.value = _state.value.copy(sfxLoop = on)
    }

    /** 送麦：找到这个声音，把它的 PCM 交给注入引擎 MicInjector，由它送进正在录音的应用的麦克风（与变声叠加） */
    fun playSound(id: String) {
        // toast returns Unit, so `return toast(...)` both reports a missing sound and ends the
        // call without starting a job.
        val s = SoundBoard.find(ctx, id) ?: return toast(tr("找不到这个声音"))
        // Decoding the file to PCM happens on IO. Playing works whether or not live voice change
        // is on, and the sound is mixed with it.
        viewModelScope.launch(Dispatchers.IO) {
            MicInjector.play(SpeakerSfx.pcm(s.file))
            // Duration in seconds with one decimal, for example durMs = 1500 shows "1.5".
            _state.value = _state.value.copy(soundsMsg = tr("送麦：{0}（{1} 秒）", s.name, "%.1f".format(s.durMs / 1000f)))
        }
    }

    /** 文件 → 音效板里的一个声音（进「本地」，以 [title] 为名）；送麦先走这一步 */
    fun sendFileWork(title: String, src: File): SoundBoard.Sound = SoundBoard.importFile(ctx, src, SoundBoard.PACK_LOCAL, title)

    /** 把一个分组导出成 .mim3（下载/CalreDor） */
    fun exportGroup(group: String) = soundsJob({ tr("导出失败：{0}", it) }) { tr("已导出到 {0}", SoundBoard.exportGroup(ctx, group)) }

    /** 新建音效包：选好的音频原样打进 .mim3（下载/CalreDor） */
    fun buildPack(group: String, author: String, desc: String, items: List<SoundBoard.PackItem>) =
        soundsJob({ tr("打包失败：{0}", it) }) { tr("已打包到 {0}", SoundBoard.buildMim3(ctx, group, author, desc, items)) }

    /** 音效板在 IO 上的一件事：结果（失败时 [fail] 带上原因）写进 soundsMsg */
    private fun soundsJob(fail: (String) -> String, job: () -> String) {
        // Shared by export and pack building: the job's returned string becomes soundsMsg on
        // success. On failure, fail receives the exception message or, when that is null, the
        // exception class name.
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { runCatching(job) }
            // Failures are logged here once; callers only supply the wording.
            r.onFailure { L.e("音效包", it) }
            _state.value = _state.value.copy(soundsMsg = r.getOrElse { fail(it.message ?: it.javaClass.simpleName) })
        }
    }

    /**
     * rename returns false when the new name clashes. The list is refreshed either way, so the UI
     * never keeps a stale name.
     */
    fun renameSound(s: SoundBoard.Sound, name: String) {
        if (!SoundBoard.rename(s, name)) toast(tr("改名失败：已有同名的声音"))
        refreshSounds()
    }

    /**
     * No confirmation or result check here; the list is simply re-read.
     */
    fun deleteSound(s: SoundBoard.Sound) {
        SoundBoard.delete(s)
        refreshSounds()
    }

    /** 我的预设：prefs user_presets_<模式>，各是一个 JSON 数组 */
    private fun loadPresets(): List<UserPreset> = (1..2).flatMap { m ->
        runCatching { JSONArray(prefs.getString("user_presets_$m", "[]")).let { a -> (0 until a.length()).map { UserPreset.fromJson(a.getJSONObject(it)) } } }
            .getOrDefault(emptyList())
    }

    /**
     * Rewrites both keys on every save, each holding only the presets of its mode. A preset with a
     * mode other than 1 or 2 stays in state but is written to neither key.
     */
    private fun savePresets(ps: List<UserPreset>) {
        prefs.edit().apply { for (m in 1..2) putString("user_presets_$m", JSONArray(ps.filter { it.mode == m }.map { it.toJson() }).toString()) }.apply()
        _state.value = _state.value.copy(presets = ps)
    }

    /** 加进我的预设，同名的换掉 */
    private fun addPreset(p: UserPreset) = savePresets(_state.value.presets.filter { it.name != p.name } + p)

    /** 当前的音调与在改的那条效果链存成预设：声卡链为模式 2，普通音色链为模式 1 */
    fun savePreset(name: String) {
        // Reads one snapshot, so the name, mode, pitch and chain all come from the same moment.
        val st = _state.value
        // The preset's mode follows the chain being edited: 2 for the card chain, 1 for the normal
        // one.
        val card = fxEdited(st) == AiPostFx.CARD
        // The name is trimmed and cut to 24 characters. If it is empty, a numbered default is
        // used: with 3 presets saved it becomes number 4. addPreset drops any preset of the same
        // name and appends this one at the end.
        addPreset(UserPreset(name.trim().take(24).ifEmpty { tr("预设 {0}", st.presets.size + 1) }, if (card) 2 else 1,
            st.pitchSemis, if (card) st.fxCard else st.fx))
        toast(tr("已保存预设"))
    }

    /** 应用预设：它那条效果链与音调（变声中即时生效），再换到它的模式 */
    fun applyPreset(p: UserPreset) {
        // The chain is written first, so that setPitch below, when live, pushes a chain built from
        // the new values.
        prefs.edit().putString(if (p.mode == 2) "fx_card" else "fx", p.fx.joinToString(",")).apply()
        _state.value = _state.value.let { if (p.mode == 2) it.copy(fxCard = p.fx) else it.copy(fx = p.fx) }
        // setPitch also persists ai_semis and, while live, updates MicInjector with the chain and
        // pitch together.
        setPitch(p.semis)
        // Only stores the mode. A running session is not restarted here, so a session in another
        // mode keeps its own chain.
        setLiveMode(p.mode)
        toast(tr("已应用预设「{0}」", p.name))
    }

    /**
     * List minus removes the first element equal to p.
     */
    fun deletePreset(p: UserPreset) = savePresets(_state.value.presets - p)

    /** 粘贴的分享码 → 加进我的预设 */
    fun pastePreset(text: String?) {
        // Null text and text that fromShareCode cannot parse end the same way: a toast and no
        // change.
        val p = text?.let(UserPreset::fromShareCode) ?: return toast(tr("剪贴板里没有预设分享码"))
        addPreset(p)
        toast(tr("已导入预设「{0}」", p.name))
    }

    /** 回到前台时重查悬浮窗权限（用户可能刚从系统设置回来）。 */
    fun refreshFloatingState() {
        // tryAdd = false asks only for the permission state, without trying to add a window.
        _state.value = _state.value.copy(floatPerm = OverlayPerm.granted(ctx, "resume", tryAdd = false))
    }

    // QQ 监听与实时悬浮窗在这份代码里没有实现：回到前台时无可刷新
    fun refreshQqWatchState() {}

    /** 回到前台：变声状态按注入引擎对齐（在后台时可能已停下），补上离开前要的回调（电池优化设置回来后重测） */
    fun refreshInjectState() {
        // The injector can stop while the app is in the background, so its flag is treated as the
        // truth here.
        if (_state.value.liveOn != MicInjector.liveOn) _state.value = _state.value.copy(liveOn = MicInjector.liveOn)
        // Taken and cleared before it is invoked, so a pending callback runs once even if resume
        // happens again.
        afterResume?.also { afterResume = null }?.invoke()
    }

    fun refreshLiveFloat() {}

    // ── 模型仓库 ────────────────────────────────────────────────────────────

    /** 一个已添加的模型仓库；[on] = 刷新时拉它的清单 */
    data class Repo(val name: String, val url: String, val on: Boolean = true)

    /** Prefs "repos"：[{name, url, on}] */
    private fun loadRepos(): List<Repo> = runCatching {
        /**
         * The whole list is parsed inside one runCatching. A single entry without "url" makes
         * getString throw, and then all repos load as empty. name defaults to "" and on defaults
         * to true.
         */
        val a = JSONArray(prefs.getString("repos", "[]"))
        (0 until a.length()).map { a.getJSONObject(it).let { o -> Repo(o.optString("name"), o.getString("url"), o.optBoolean("on", true)) } }
    }.getOrDefault(emptyList())

    /**
     * Each save also recomputes repoUrl and forces a refresh, so adding, removing or toggling a
     * repo is never blocked by the cooldown.
     */
    private fun saveRepos(rs: List<Repo>) {
        prefs.edit().putString("repos", JSONArray(rs.map { JSONObject().put("name", it.name).put("url", it.url).put("on", it.on) }).toString()).apply()
        _state.value = _state.value.copy(repos = rs, repoUrl = rs.firstOrNull { it.on }?.url ?: "")
        refreshRepo(RepoRefreshGate.Kind.FORCE)
    }

    /** 添加仓库：地址先归一化，已有的不重复加 */
    fun addRepo(name: String, url: String) {
        // Duplicates are compared after normalization, so two spellings of the same address count
        // as one repo.
        val u = ModelRepo.normalizeInput(url)
        // Input that normalizes to empty is ignored without any message.
        if (u.isEmpty()) return
        if (_state.value.repos.any { it.url == u }) return toast(tr("这个仓库已经添加过了"))
        saveRepos(_state.value.repos + Repo(name.trim(), u))
    }

    /**
     * Removal by equality; a repo whose flag changed meanwhile would no longer match.
     */
    fun removeRepo(r: Repo) = saveRepos(_state.value.repos - r)

    /**
     * Flips on for the matching entry only; the other entries are copied unchanged.
     */
    fun toggleRepo(r: Repo) = saveRepos(_state.value.repos.map { if (it == r) it.copy(on = !it.on) else it })

    /** 粘贴的文字（分享块或仓库链接）→ 要填进输入框的名称和地址；已添加过的给 Exists */
    fun pasteRepo(text: String?): RepoShare.Fill = RepoShare.clipFill(text, _state.value.repos.map { it.url })

    /** 验仓库：只拉清单、报告问题，结果放进 [UiState.repoCheck] */
    fun checkRepoUrl(url: String) {
        // The previous result is cleared first, so the UI shows "checking" instead of an old
        // report.
        _state.value = _state.value.copy(repoCheck = null, repoChecking = true)
        viewModelScope.launch {
            // The raw url goes into checkRepo and its normalized manifest url goes along with it,
            // so the report can refer to what the user typed.
            val c = withContext(Dispatchers.IO) { checkRepo(ModelRepo, url, ModelRepo.manifestUrl(ModelRepo.normalizeInput(url))) }
            _state.value = _state.value.copy(repoCheck = c, repoChecking = false)
        }
    }

    /** 拉所有启用仓库的清单并合并；[kind] 决定防抖（手动刷新有冷却，增删仓库强制重拉） */
    fun refreshRepo(kind: RepoRefreshGate.Kind = RepoRefreshGate.Kind.AUTO) {
        // Only enabled repos are fetched; their manifests are merged by refreshManifests.
        val urls = _state.value.repos.filter { it.on }.map { it.url }
        if (urls.isEmpty()) {
            // With nothing enabled, the old manifest is dropped, so downloads report that a repo
            // must be added first.
            _state.value = _state.value.copy(manifest = null, repoTtsSize = 0, repoMsg = tr("没有启用的模型仓库"))
            return
        }
        // Cooldown answers with a toast, Start goes on, and any other decision returns silently.
        when (val d = repoGate.request(System.currentTimeMillis(), kind)) {
            is RepoRefreshGate.Decision.Cooldown -> return toast(tr("刚刷新过，{0} 秒后再试", d.secondsLeft))
            RepoRefreshGate.Decision.Start -> {}
            else -> return
        }
        // repoMsg is cleared before the fetch, so messages from an earlier refresh do not linger.
        _state.value = _state.value.copy(repoLoading = true, repoMsg = "")
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { refreshManifests(urls) }
            r.onFailure { L.w("模型仓库刷新失败：${it.message}") }
            val man = r.getOrNull()
            // On success repoMsg lists the per-repo errors of the merged result, one per line, and
            // is "" when there are none. On failure the manifest becomes null and the message
            // carries the exception text.
            _state.value = _state.value.copy(repoLoading = false, manifest = man, repoTtsSize = man?.ttsSize ?: 0,
                repoMsg = r.fold({ it.errors.joinToString("\n") }, { tr("模型仓库刷新失败：{0}", it.message ?: "?") }))
            // finish is told the end time. When it returns true, one more refresh runs with FORCE
            // and reads the repo list from the current state.
            if (repoGate.finish(System.currentTimeMillis())) refreshRepo(RepoRefreshGate.Kind.FORCE)
        }
    }

    /** 下载音色（连同缺的基础模型）；[onlyMissing] = 只补本机缺的文件 */
    fun downloadModel(m: ModelRepo.RModel, onlyMissing: Boolean = false) =
        download(m.id, m.name) { downloadRepoModelAction(this, it, m, onlyMissing) }

    /**
     * Downloads go through the single-slot download below, identified by the fixed id "file".
     */
    fun downloadFileModel() = download("file", tr("句级模型")) { downloadFileModelAction(this, it) }

    /**
     * The TTS model list is refreshed right after the action, still inside the IO job.
     */
    fun downloadTts() = download("tts", tr("TTS 模型")) { downloadTtsAction(it, this).also { refreshTtsModels() } }

    /**
     * Wrapped in runCatching because download expects a Result; progress goes to both the UI and
     * the notification.
     */
    fun downloadPitch() = download("pitch", FcpeStore.FILE) { man ->
        runCatching { FcpeStore.download(ctx, man) { onDlProgress(it, FcpeStore.FILE) } }
    }

    /**
     * On success the sound board is re-read, inside the job, so the new sound appears without a
     * manual refresh.
     */
    fun downloadSound(s: ModelRepo.RSound) = download(s.id, s.name) {
        runCatching { ModelRepo.downloadSound(ctx, s) }.map { _state.value = _state.value.copy(sounds = SoundBoard.list(ctx)) }
    }

    /** 下载进度同时给界面和前台通知 */
    private fun onDlProgress(f: Float, s: String) {
        // Called from the IO download thread; both the state and the foreground notification get
        // the same fraction and name.
        _state.value = _state.value.copy(dlProgress = f, dlName = s)
        DownloadService.progress(ctx, f, s)
    }

    /** 同一时刻只下一样：前台服务保活，下完刷新已装模型并报结果 */
    private fun download(id: String, what: String, job: (ModelRepo.Manifest) -> Result<Unit>) {
        // Downloads resolve files from the merged manifest, so nothing starts before a refresh has
        // produced one.
        val man = _state.value.manifest ?: return toast(tr("先在「设置 → 模型仓库」添加并刷新仓库"))
        // A non-null dlId means a download is running; only one runs at a time.
        if (_state.value.dlId != null) return toast(tr("已有下载在进行"))
        _state.value = _state.value.copy(dlId = id, dlProgress = 0f, dlName = "")
        // The foreground service starts before the job and stops after it whatever the outcome,
        // keeping the process alive while it runs.
        DownloadService.start(ctx, what)
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { job(man) }
            DownloadService.stop(ctx)
            // DownloadNetHint gets every failure, after it has been logged.
            r.onFailure { L.e("下载失败 $what", it); DownloadNetHint.failed(it) }
            // Models are re-read even on failure, because a partial download may already have
            // installed some files.
            refreshModels()
            _state.value = _state.value.copy(dlId = null, status = r.fold(
                { tr("{0} 下载完成", what) }, { tr("{0} 下载失败：{1}", what, it.message ?: it.javaClass.simpleName) }))
        }
    }

    /** 删除一个仓库条目（音色或句级模型）在本机的文件 */
    fun deleteModel(m: ModelRepo.RModel) {
        // Deletes every file of the entry from every candidate directory, so copies in more than
        // one place all go.
        viewModelScope.launch {
            val b = withContext(Dispatchers.IO) {
                var n = 0L
                for (f in m.files) for (d in ModelStore.candidateDirs(ctx))
                    // A file's length is added before its delete call, so b counts every file
                    // found even if a delete fails. For example, two matching files of 10 and 20
                    // bytes give b = 30.
                    File(d, f.name).takeIf { it.isFile }?.let { n += it.length(); it.delete() }
                n
            }
            // The sentence-level model ("file") has its own refresh and message. Voices refresh
            // the installed list and report by name.
            if (m.id == "file") refreshAfterDelete(this@MainViewModel, b)
            else { refreshModels(); _state.value = _state.value.copy(status = tr("已删除 {0}", m.name)) }
        }
    }

    /** 试听音色片段：先下到缓存（按 sha256 核对），再播放 */
    fun previewVoice(id: String?, key: String, clip: VoicePreview.Clip) {
        viewModelScope.launch {
            // The cache file path comes from the voice id and key, so each clip of each voice is
            // cached once.
            val f = VoicePreview.cacheFile(File(ctx.cacheDir, "previews"), id, key)
            // ensure downloads only when the cached file is not usable. Playback runs after it on
            // the main dispatcher, and a failure in either step ends in a log and a toast.
            withContext(Dispatchers.IO) { runCatching { VoicePreview.ensure(f, clip) { _, dst -> ModelRepo.downloadPreview(clip, dst) } } }
                .mapCatching { VoicePreviewPlayer.play(f, {}, { e -> L.w("试听失败 $e") }) }
                .onFailure { L.e("试听失败", it); toast(tr("试听失败")) }
        }
    }

    // ── 文字转语音 ──────────────────────────────────────────────────────────

    /** 重读 TTS 模型目录：缺的文件、有参考特征的语气、能不能合成 */
    fun refreshTtsModels() {
        // Every file under the model directory is listed by its path relative to it, for example
        // "sub/model.onnx".
        val dir = TtsAssetStore.dir(ctx)
        _state.value = _state.value.copy(ttsMissing = TtsAssetStore.missing(ctx), ttsRefsReady = TtsAssetStore.refs(ctx),
            ttsReady = TtsAssetStore.ready(ctx), ttsModelItems = dir.walk().filter { it.isFile }.map { it.relativeTo(dir).path }.toList())
    }

    fun refreshLibrary() {
        _state.value = _state.value.copy(library = TtsLibrary.list(ctx))
    }

    /** 导入 TTS 模型文件或 zip：只收 [TtsAssetStore.names] 里的文件 */
    fun importTtsFiles(uris: List<Uri>) {
        // An empty pick changes nothing, not even the importing flag.
        if (uris.isEmpty()) return
        _state.value = _state.value.copy(importing = true, importDone = 0)
        viewModelScope.launch {
            // Only files named in TtsAssetStore.names are accepted; the success value is the count
            // that was taken.
            val r = withContext(Dispatchers.IO) { importTtsFilesRes(uris, TtsAssetStore.names) }
            r.onFailure { L.e("TTS 导入失败", it) }
            // The flag is cleared and the models are re-read on both success and failure, so the
            // UI reflects whatever was imported before an error.
            _state.value = _state.value.copy(importing = false)
            refreshTtsModels()
            toast(r.fold({ tr("已导入 {0} 个文件", it) }, { tr("导入失败：{0}", it.message ?: it.javaClass.simpleName) }))
        }
    }

    /**
     * These setters change state only, without writing prefs, so TTS text and parameters reset
     * when the ViewModel is recreated.
     */
    fun setTtsText(s: String) { _state.value = _state.value.copy(ttsText = s) }
    fun setTtsEmotion(e: String) { _state.value = _state.value.copy(ttsEmotion = e) }
    fun setTtsSpeed(v: Float) { _state.value = _state.value.copy(ttsSpeed = v) }
    fun setTtsAdvanced(on: Boolean) { _state.value = _state.value.copy(ttsAdvanced = on) }
    fun setTtsTemperature(v: Float) { _state.value = _state.value.copy(ttsTemperature = v) }
    fun setTtsTopK(k: Int) { _state.value = _state.value.copy(ttsTopK = k) }
    fun setTtsTopP(v: Float) { _state.value = _state.value.copy(ttsTopP = v) }
    fun setTtsRepetition(v: Float) { _state.value = _state.value.copy(ttsRepetition = v) }

    /** 语速和高级参数回到默认（[UiState] 的初值） */
    fun resetTtsParams() = UiState().let { d ->
        _state.value = _state.value.copy(ttsSpeed = d.ttsSpeed, ttsTemperature = d.ttsTemperature, ttsTopK = d.ttsTopK,
            ttsTopP = d.ttsTopP, ttsRepetition = d.ttsRepetition)
    }

    /** 合成当前文字：模型就绪才交给合成器，结果放进常用语音 */
    fun synthesizeTts() {
        // The snapshot s is taken before launch, so text and parameters edited during synthesis do
        // not affect this run.
        val s = _state.value
        // A second tap while busy is ignored.
        if (s.ttsBusy) return
        // Progress and stage are reset so the bar does not start from the previous run's value.
        _state.value = s.copy(ttsBusy = true, ttsProgress = 0f, ttsStage = "")
        val t0 = System.currentTimeMillis()
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching {
                    // require throws IllegalArgumentException with this message, which reaches the
                    // toast below through runCatching.
                    require(TtsAssetStore.ready(ctx)) { tr("合成模型未就绪") }
                    // The progress callback runs on the IO thread and copies the newest state, so
                    // other changes made meanwhile are kept.
                    val audio = TtsEngine.synthesize(TtsAssetStore.dir(ctx), s.ttsText, s.ttsEmotion, s.ttsSpeed, s.ttsTemperature,
                        s.ttsTopK, s.ttsTopP, s.ttsRepetition) { f, stage -> _state.value = _state.value.copy(ttsProgress = f, ttsStage = stage) }
                    TtsLibrary.add(ctx, audio, s.ttsText, s.ttsEmotion)
                }
            }
            r.onFailure { L.e("合成失败", it); toast(tr("合成失败：{0}", it.message ?: it.javaClass.simpleName)) }
            // The library is re-read and busy is cleared on both outcomes.
            val st = _state.value.copy(ttsBusy = false, library = TtsLibrary.list(ctx))
            // The result file, its length and the elapsed time are set only on success; on failure
            // the previous result stays shown.
            _state.value = r.getOrNull()?.let { st.copy(ttsResultFile = it.file, ttsResultSeconds = it.seconds,
                ttsElapsedMs = System.currentTimeMillis() - t0) } ?: st
        }
    }

    /** 常用语音用了一次（试听、送麦） */
    fun touchLibrary(e: TtsLibrary.Entry) {
        // Touching updates the entry's use record and then reloads the list, so its order in the
        // list can change.
        TtsLibrary.touch(ctx, e)
        refreshLibrary()
    }

    /** 删一条常用语音；删的是当前结果就一并收起 */
    fun deleteLibrary(e: TtsLibrary.Entry) {
        // If the deleted entry is the current result, ttsResultFile becomes null and the result
        // panel closes; any other result stays.
        TtsLibrary.delete(ctx, e)
        _state.value = _state.value.let { it.copy(library = TtsLibrary.list(ctx), ttsResultFile = it.ttsResultFile?.takeIf { f -> f != e.file }) }
    }

    /** TTS 模型目录占的字节 */
    fun ttsModelBytes(): Long = TtsAssetStore.dir(ctx).walk().filter { it.isFile }.sumOf { it.length() }

    /** 删掉 TTS 模型（常用语音不动） */
    fun deleteTtsModels() {
        // Bytes are measured before the recursive delete, so the action can report how much space
        // was freed.
        viewModelScope.launch {
            val b = withContext(Dispatchers.IO) { ttsModelBytes().also { TtsAssetStore.dir(ctx).deleteRecursively() } }
            deleteTtsModelsAction(this@MainViewModel, b)
        }
    }

    // ── 变声：音色、音调与音量、文件变声、录播、检索索引、测速 ─────────────────

    /** 文件变声被取消（[fileCancel]）时 [convertSegmented] 抛出 */
    class FileVcCancelled : Exception()

    /** 文件变声的取消标记：前台服务通知或界面的「取消」置位，分段之间检查 */
    @Volatile var fileCancel = false
    /** 录播 AI 变声复用的引擎与它的音色 */
    var clipEngine: LiveRvc? = null
    /**
     * Voice id the cached clipEngine was built for, kept beside it so the engine can be rebuilt
     * when the voice changes.
     */
    var clipEngineVoice: String? = null
    /** 最近一次转换成功的录播签名（原声时刻:模式:音色:音调） */
    var clipSigDone: String? = null
    /** 转好待外放的录播 */
    private var pendingClip: File? = null
    /**
     * Starts from the saved tier, default 0. It holds a tier chosen during live voice change until
     * commitAiTune applies it.
     */
    private var tierEdit = RvcTierEdit(prefs.getInt("ai_tier", 0))
    /**
     * Volatile because the recording thread reads it in its loop while stopClip writes it from the
     * main thread.
     */
    @Volatile private var recording = false
    /**
     * Volatile for the same reason: the benchmark polls it from Default while calibrate sets it
     * from the main thread.
     */
    @Volatile private var calCancel = false
    /** 结果与录播的试听：同一时刻只放一段 */
    val player = ClipPlayer()

    /**
     * Third init block: pitch and input gain default to 0, and the tier shown is the one tierEdit
     * has applied.
     */
    init {
        _state.value = _state.value.copy(pitchSemis = prefs.getFloat("ai_semis", 0f), gainDb = prefs.getFloat("in_gain", 0f),
            aiTier = tierEdit.applied)
        // 传音里为对方变声：用本机当前音色的引擎（没有音色时引擎启动报缺模型，节点照常停下）
        LinkHub.engineMaker = {
            val voice = ModelStore.currentVoice(ctx) ?: ""
            val st = _state.value
            VcEngineAdapter(voice, LiveRvc(voiceModels(voice)).also {
                // Tuned the same way as the local AI engine: tier, gate and thresholds, vocoder
                // choice, pitch, index rate and protect.
                it.tune(st.aiTier, st.aiGate, st.aiFeatTh, st.aiSynTh); it.setVocoder(aiTuneVoc())
                it.semis = st.pitchSemis; it.indexRate = aiIndex(); it.protect = aiProtect()
            }, st, this)
        }
    }

    /** 引擎按默认音色的文件名要模型：换成 [voice] 的同名文件 */
    private fun voiceModels(voice: String): (String) -> File? =
        { n -> ModelStore.locate(ctx, if (n.startsWith("atri48_stream")) ModelStore.voiceFile(voice, n) else n) }

    /**
     * Getters read prefs on every call, so engines built later pick up the newest saved values.
     */
    fun aiIndex(): Float = prefs.getFloat("ai_index", 0.5f)
    fun aiProtect(): Float = prefs.getFloat("ai_protect", 0.33f)
    /** 声码器：0 自动、1 ORT、2 NEON、3 NPU */
    fun aiTuneVoc(): Int = prefs.getInt("ai_voc", 0)
    fun aiRms(): Float = prefs.getFloat("ai_rms", 0f)
    fun aiFormant(): Float = prefs.getFloat("ai_formant", 0f)
    fun aiPhaseLock(): Boolean = prefs.getBoolean("ai_phase_lock", false)

    /**
     * The choice is persisted in ModelStore; only voice is copied into state.
     */
    fun setVoice(v: String) {
        ModelStore.setCurrentVoice(ctx, v)
        _state.value = _state.value.copy(voice = v)
    }

    /** 音调（半音）：录播 AI（ai_semis）、效果变声与文件变声共用 */
    fun setPitch(semis: Float) {
        // Persisted first. While live, the chain is rebuilt from the current state and sent
        // together with the new pitch, so both change at once.
        prefs.edit().putFloat("ai_semis", semis).apply()
        _state.value = _state.value.copy(pitchSemis = semis)
        if (MicInjector.liveOn) MicInjector.update(liveChain(_state.value), semis)
    }

    /** 输入增益 dB */
    fun setGain(db: Float) {
        // Not pushed to a running session; startClip and liveSetup read gainDb when they start.
        prefs.edit().putFloat("in_gain", db).apply()
        _state.value = _state.value.copy(gainDb = db)
    }

    /** 选档：实时变声进行中先记下，[commitAiTune] 时生效；否则立即生效 */
    fun setAiTune(t: Int) { tierEdit = tierEdit.choose(t, _state.value.liveOn, ::applyTier) }
    /**
     * Applies a tier that was held back during live voice change; applyTier persists it and
     * updates state.
     */
    fun commitAiTune() { tierEdit = tierEdit.commit(::applyTier) }
    private fun applyTier(t: Int) {
        prefs.edit().putInt("ai_tier", t).apply()
        _state.value = _state.value.copy(aiTier = t)
    }

    suspend fun clipConvertResult(raw: String, mode: Int, state: UiState) =
        com.ixvirel.calredor.clipConvertResult(raw, mode, this, state)

    /**
     * Stores the file that playPendingNow plays; a later call replaces it.
     */
    fun armQqPending(file: File) { pendingClip = file }

    /** 外放待发的录播 */
    fun playPendingNow() { player.toggle(ctx, "pending", pendingClip ?: error(tr("没有待外放的录播"))) }

    /** 播放 / 停止最近一次文件变声的结果 */
    fun playResult() { _state.value.lastResultFile?.let { player.toggle(ctx, "result", it) } }

    /**
     * No result means nothing to export. The export helper runs on IO with this ViewModel and the
     * file.
     */
    fun exportResult(m4a: Boolean) {
        val f = _state.value.lastResultFile ?: return
        viewModelScope.launch(Dispatchers.IO) { exportResultAction(m4a, this@MainViewModel, f) }
    }

    /**
     * For file: uris the name comes from the path, and path must not be null. Other schemes ask
     * SoundBoard for the display name.
     */
    private fun nameOf(uri: Uri) = if (uri.scheme == "file") File(uri.path!!).name else SoundBoard.displayName(ctx, uri)

    /** 文件变声：解码选中的音频（48 kHz）→ 降到 16 kHz → [convertAudio] */
    fun convertFile(uri: Uri) {
        // One file conversion at a time; the flag is cleared on every exit path below.
        if (_state.value.converting) return
        val name = nameOf(uri)
        // Cleared before each run, so a cancel from an earlier run cannot stop this one.
        fileCancel = false
        _state.value = _state.value.copy(converting = true, convertFrac = 0f, convertName = name, srcName = name, error = null)
        viewModelScope.launch(Dispatchers.Default) {
            val audio = runCatching {
                // The decoded samples are 16-bit and are scaled into [-1, 1) by 1/32768, for
                // example 16384 becomes 0.5.
                val pcm = ctx.contentResolver.openFileDescriptor(uri, "r")!!.use { SoundBoard.decode(it.fileDescriptor, null) }
                LiveDecimator().process(FloatArray(pcm.size) { pcm[it] / 32768f })
            }.getOrElse { e ->
                L.e("转换失败", e)
                // A decode failure clears converting and sets both error and a toast, and no
                // conversion starts.
                _state.value = _state.value.copy(converting = false, convertName = "", error = tr("转换失败：{0}", e.message))
                toast(tr("转换失败：{0}", e.message))
                return@launch
            }
            // 解码时就点了取消：不再转换（转换开始后的取消由 convertSegmented 在段间处理）
            if (fileCancel) _state.value = _state.value.copy(converting = false, convertName = "", status = tr("已取消转换"))
            else convertAudio(this@MainViewModel, _state.value, audio)
        }
    }

    fun cancelConvert() { fileCancel = true }

    /**
     * 分段推理：16 kHz 输入按 10 s 切段，每段两侧带 [RvcConfig.overlapFrames] 帧上下文过句级模型，
     * 去掉上下文后拼接，输出 [RvcConfig.outSampleRate]。段与段之间看 [fileCancel]，取消时抛 [FileVcCancelled]。
     */
    fun convertSegmented(audio: FloatArray, cfg: RvcConfig): FloatArray {
        // A fresh engine per conversion, released in finally, so it is freed on success, on cancel
        // and on any exception.
        val e = LiveRvc { ModelStore.locate(ctx, it) }
        try {
            // seg = 160000 samples is 10 s at 16 kHz. pad is overlapFrames times 160 samples per
            // frame, taken on each side.
            val seg = 160_000; val pad = cfg.overlapFrames * 160
            // Output samples per input sample, for example 3 when outSampleRate is 48000.
            val per = cfg.outSampleRate / 16000f
            val out = FloatArray((audio.size * per).toInt())
            // One Random seeded from cfg is shared across all segments, so the same input and seed
            // give the same output.
            val rnd = java.util.Random(cfg.seed)
            var p = 0
            while (p < audio.size) {
                // Checked once per segment, so a cancel takes effect after the segment in progress
                // ends.
                if (fileCancel) throw FileVcCancelled()
                // The context window is clamped to the input. With 250000 samples and pad 1600,
                // the first window is [0, 161600) and the second is [158400, 250000).
                val a = maxOf(0, p - pad); val b = minOf(audio.size, p + seg + pad)
                val y = e.sentence(audio.copyOfRange(a, b), cfg, rnd)
                // at is where this segment starts in the output; from skips the left context in
                // the model output. In the second window above, with per = 3, at = 480000 and from
                // = 4800.
                val at = (p * per).toInt(); val from = ((p - a) * per).toInt()
                // The copy length is capped by the segment, the room left in out and what the
                // model returned. In the example the last segment gives min(270000, 270000, y.size
                // - 4800).
                val n = minOf((minOf(seg, audio.size - p) * per).toInt(), out.size - at, y.size - from)
                if (n > 0) y.copyInto(out, at, from, from + n)
                p += seg
                // Progress is the share of input consumed, capped at 1: 160000 of 250000 gives
                // 64%, and the next step gives 100%.
                val frac = minOf(1f, p / audio.size.toFloat())
                _state.value = _state.value.copy(convertFrac = frac)
                FileVcService.update(ctx, tr("已转换 {0}%", (frac * 100).toInt()), frac)
            }
            return out
        } finally { e.release() }
    }

    /** 录播：开始录麦克风（48 kHz，套输入增益），最长 60 秒，[stopClip] 停 */
    fun startClip() {
        // A second tap while recording is ignored; stopClip ends the recording.
        if (recording) return
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            return toast(tr("没有麦克风权限"))
        val f = File(ctx.cacheDir, "clip_raw.wav")
        // dB to linear amplitude: +6 dB gives about 2.0, −24 dB about 0.063.
        val gain = 10f.pow(_state.value.gainDb / 20f)
        // Set before the thread starts, so a fast stopClip right after this call still stops the
        // loop.
        recording = true
        _state.value = _state.value.copy(clipRecording = true, status = tr("录音中…"))
        thread(name = "clip-rec") {
            val sr = 48000
            // The buffer holds at most 60 s at 48 kHz (2,880,000 samples); the loop stops when it
            // is full.
            val out = FloatArray(sr * 60); var n = 0
            val r = runCatching {
                // The internal buffer is at least 9600 bytes, 100 ms of mono 16-bit audio, or the
                // platform minimum if that is larger.
                val ar = AudioRecord(MediaRecorder.AudioSource.MIC, sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), sr / 5))
                // Reads in 960-sample chunks, 20 ms each, so stopClip takes effect within about
                // one chunk.
                val buf = ShortArray(sr / 50)
                try {
                    ar.startRecording()
                    while (recording && n < out.size) {
                        val k = ar.read(buf, 0, minOf(buf.size, out.size - n))
                        // A read error or zero result ends the recording with the samples read so
                        // far.
                        if (k <= 0) break
                        // Gain is applied per sample and the result clamped to [-1, 1], so a boost
                        // cannot overflow the WAV.
                        for (i in 0 until k) out[n++] = (buf[i] / 32768f * gain).coerceIn(-1f, 1f)
                    }
                } finally { runCatching { ar.stop() }; ar.release() }
            }.onFailure { L.e("录音失败", it) }
            // The file is written even after a failure. The peak is the largest absolute sample,
            // or 1 when nothing was recorded.
            Wav.write(f, out.copyOf(n), sr, (0 until n).maxOfOrNull { abs(out[it]) } ?: 1f)
            recording = false
            // clipRaw is null when no sample was recorded. The status shows the error, or the
            // recorded length such as "2.5" seconds.
            _state.value = _state.value.copy(clipRecording = false, clipRaw = f.takeIf { n > 0 },
                status = r.exceptionOrNull()?.let { tr("录音失败：{0}", it.message ?: it.javaClass.simpleName) }
                    ?: tr("录好 {0} 秒，下面选转换方式", "%.1f".format(n / sr.toFloat())))
        }
    }

    fun stopClip() { recording = false }

    /** 录播转换：mode 0 = AI 变声（当前音色），其它 = 效果变声（变调 + 效果链） */
    fun convertClip(mode: Int) {
        val st = _state.value
        // Needs a finished recording; without one the call does nothing.
        val raw = st.clipRaw ?: return
        // The signature ties a result to this recording (its modification time), the mode, the
        // voice and the pitch.
        val sig = "${raw.lastModified()}:$mode:${st.voice}:${st.pitchSemis}"
        // again is true when the last successful conversion came from the same recording, whatever
        // its mode, voice or pitch. For example, done "123:0:v:0.0" and this recording's time 123
        // give true.
        val again = clipSigDone?.startsWith("${raw.lastModified()}:") == true
        _state.value = st.copy(clipConverting = true, prog = 0f, status = "")
        viewModelScope.launch { clipConvert(this@MainViewModel, raw.path, mode, _state.value, sig, autoPlay = false, again = again) }
    }

    /**
     * Toggles under the key "clip", so it shares the one-at-a-time player with result and pending
     * playback.
     */
    fun playClip() { _state.value.clipFile?.let { player.toggle(ctx, "clip", it) } }

    /** 导入 FAISS 索引：文件名里带已装音色名的归它，否则归当前音色 */
    fun importIndex(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val msg = runCatching {
                // A voice named in the file name wins; otherwise the current voice is used; with
                // neither, an error is thrown.
                val vid = IndexConvert.pickVoice(ctx, nameOf(uri), emptyList()) ?: ModelStore.currentVoice(ctx)
                    ?: error(tr("还没有音色，先在变声页下载"))
                val i = IndexConvert.run(ctx, uri, vid)
                // 引擎在加载时读索引：录播引擎下次重建
                clipEngine?.release(); clipEngine = null
                // Reports how many vectors were kept and their dimension.
                tr("已为 {0} 导入索引：保留 {1} 条 × {2} 维", vid, i.kept, i.d)
            }.getOrElse { L.e("索引导入失败", it); tr("索引导入失败：{0}", it.message) }
            _state.value = _state.value.copy(status = msg)
            toast(msg)
        }
    }

    /** 导入 .pth 音色：转换成标准、省电两档生成器入库，成为一个本地音色；进度在 [UiState.progressMsg] */
    fun importPth(uri: Uri) {
        // progressMsg is non-empty while importing; it is cleared at the end whatever the outcome.
        _state.value = _state.value.copy(progressMsg = tr("读取 .pth"))
        viewModelScope.launch(Dispatchers.Default) {
            // The converter's progress callback overwrites progressMsg with each step's text.
            val r = runCatching { PthConvert.run(ctx, uri, nameOf(uri)) { _state.value = _state.value.copy(progressMsg = it) } }
            r.onFailure { L.e("pth 导入失败", it) }
            // Models are re-read even on failure, so anything installed before the error shows up.
            refreshModels()
            val msg = r.fold({ tr("已导入音色 {0}", it) }, { tr("导入失败：{0}", it.message ?: it.javaClass.simpleName) })
            _state.value = _state.value.copy(progressMsg = "", status = msg)
            toast(msg)
        }
    }

    /** 本音色测速：快测 + 人声回放选出配置，按设备与模型记进缓存（rvc-profiles），报告显示在音色页；测速中再点 = 停止 */
    fun calibrate() {
        // While a calibration runs, a second tap only asks it to stop; the benchmark polls
        // calCancel.
        if (_state.value.calibrating) { calCancel = true; return }
        val voice = ModelStore.currentVoice(ctx) ?: return toast(tr("还没有音色，先在变声页下载"))
        // Cleared before each run, so a stop left over from an earlier run does not cancel this
        // one.
        calCancel = false
        _state.value = _state.value.copy(calibrating = true, calReport = "", status = tr("测速中…"))
        viewModelScope.launch(Dispatchers.Default) {
            val locate = voiceModels(voice)
            val report = runCatching {
                val models = calModels(locate)
                val topo = cpuTopology()
                val dir = ModelStore.internalDir(ctx)
                val semis = _state.value.pitchSemis
                // The same key as liveSetup uses, built from the installed tier models, the CPU
                // topology, the vocoder and phase lock.
                val key = calKey(models, topo)
                // Checkpoint record for this key and pitch, used by the benchmark to resume.
                val progress = RvcProfileCache.progress(dir, key, semis) { L.i(it) }
                val r = RvcTuner.benchmark(models, topo, false, {
                    // Each trial gets a new engine with the current pitch and phase-lock setting.
                    LiveRvc(locate).also { it.semis = semis; it.phaseLock = aiPhaseLock() }
                }, { calCancel }, { L.i(it) }, progress)
                // 跑完了：断点记录不再需要（中途停下的留着，下次接着测）
                progress.finish()
                // The cache is written only when the benchmark picked a winner.
                r.winner?.let { RvcTuner.writeCache(dir, key, it) }
                r.report
            }.getOrElse { L.e("测速失败", it); tr("测速失败：{0}", it.message) }
            // calReport holds the report, or the error text when the run threw.
            _state.value = _state.value.copy(calibrating = false, calReport = report, status = "")
        }
    }

    /** 本机 CPU 拓扑：进程可用核（/proc/self/status）与 sysfs 的频率、容量 */
    private fun cpuTopology(): CpuTopology {
        // Frequency and capacity files are read relative to this directory by the reader lambda
        // below.
        val root = File("/sys/devices/system/cpu")
        // allowed is null when /proc/self/status cannot be read or has no Cpus_allowed_list line;
        // that null is passed as it is to parseCpus.
        val allowed = runCatching {
            File("/proc/self/status").readLines().first { it.startsWith("Cpus_allowed_list:") }.substringAfter(':').trim()
        }.getOrNull()
        // The cpufreq directory listing becomes an empty list when it is missing. File reads
        // return null on failure, and the last reader always gives null.
        return readCpuTopology(parseCpus(allowed), File(root, "cpufreq").list()?.toList().orEmpty(),
            { runCatching { File(root, it).readText().trim() }.getOrNull() }, { null })
    }

    /** 测速与实时变声共用的配置缓存键：本音色装了的各档模型、CPU 拓扑、声码器与相位锁定 */
    private fun calModels(locate: (String) -> File?) = ModelStore.LIVE_NETG_ALL.mapNotNull { n -> locate(n)?.let { n to it } }.toMap()
    /**
     * The vocoder choice and phase lock are part of the key, so changing either makes the live
     * start look for a different cached profile.
     */
    private fun calKey(models: Map<String, File>, topo: CpuTopology) = RvcTuner.cacheKey(models, topo, "voc=${aiTuneVoc()} pl=${aiPhaseLock()}")

    // ── 实时变声：开关、模式、效果链与 AI 后期效果、延迟自检与调度 ─────────────────

    /** 离开去系统设置，回来（[refreshInjectState]）时要做的事 */
    private var afterResume: (() -> Unit)? = null

    /**
     * Fourth init block: the injector is attached and fault reports are hooked up before the saved
     * live settings are loaded.
     */
    init {
        MicInjector.attach(app)
        // A fault stops live voice change in state and shows the reason.
        MicInjector.onFault = { why -> _state.value = _state.value.copy(liveOn = false, status = tr("变声已停止：{0}", why)) }
        // A saved chain is used only if it parses to exactly 17 numbers. mapNotNull drops bad
        // entries, so one bad entry fails the size check and the UiState default is kept.
        val fx = prefs.getString("fx", null)?.split(',')?.mapNotNull { it.toFloatOrNull() }?.takeIf { it.size == 17 }
        val card = prefs.getString("fx_card", null)?.split(',')?.mapNotNull { it.toFloatOrNull() }?.takeIf { it.size == 17 }
        // The saved AI post-effect choice is passed through sanitize before it reaches state.
        _state.value = _state.value.let { it.copy(liveMode = prefs.getInt("live_mode", 0), fx = fx ?: it.fx, fxCard = card ?: it.fxCard,
            aiPostFx = AiPostFx.sanitize(prefs.getInt(AiPostFx.KEY, AiPostFx.NONE)), showLatNum = prefs.getBoolean("show_lat_num", true)) }
    }

    /** 开始 / 停止实时变声。没有麦克风权限时只提示（界面先申请权限） */
    fun toggleLive() {
        val st = _state.value
        // Ignores taps while a start is in progress.
        if (st.liveStarting) return
        // Either flag means running, so a session the injector still has can be stopped even if
        // state says otherwise.
        if (st.liveOn || MicInjector.liveOn) {
            MicInjector.stop()
            _state.value = _state.value.copy(liveOn = false, liveRtf = -1f, status = tr("已停止变声"))
            return
        }
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            return toast(tr("没有麦克风权限"))
        // st is captured before launch, so the session starts with the settings of this moment.
        _state.value = st.copy(liveStarting = true, error = null, status = tr("正在启动变声…"))
        viewModelScope.launch(Dispatchers.Default) {
            // The setup is built and started on Default, and status hints from the start go
            // straight into state.
            val r = runCatching { MicInjector.start(ctx, liveSetup(st)) { h -> _state.value = _state.value.copy(status = h) } }
            r.onFailure { L.e("变声启动失败", it) }
            // liveOn follows the start's success. On failure, the polling loop below is not
            // entered.
            _state.value = _state.value.copy(liveStarting = false, liveOn = r.isSuccess, status = r.fold(
                { tr("实时变声中（{0}）", liveLabel(st.liveMode)) }, { tr("变声启动失败：{0}", it.message ?: it.javaClass.simpleName) }))
            // 变声中每半秒取一次延迟与实时率给状态行
            while (MicInjector.liveOn) {
                _state.value = _state.value.copy(liveLatMs = MicInjector.perfEst, liveRtf = MicInjector.perfRtf)
                kotlinx.coroutines.delay(500)
            }
        }
    }

    /**
     * Any mode other than 0 and 1 is labelled as the card mode.
     */
    fun liveLabel(mode: Int) = when (mode) { 0 -> tr("AI 音色"); 1 -> tr("普通音色"); else -> tr("声卡") }

    /** AI 模式：当前音色的引擎（自动档时按测速记下的配置加载），后期效果链；效果模式：该模式的效果链。各模式先装声纹聚焦 */
    private fun liveSetup(st: UiState): MicInjector.Setup {
        // The focus processor is set up for every mode, before the early return below.
        applyFocus()
        // Effect modes need no engine: only mode, pitch, gain and that mode's chain.
        if (st.liveMode != 0) return MicInjector.Setup(st.liveMode, st.pitchSemis, st.gainDb, liveChain(st))
        val voice = ModelStore.currentVoice(ctx) ?: error(tr("还没有音色，先在变声页下载"))
        val locate = voiceModels(voice)
        // Only the automatic tier (0) loads a calibrated profile; a fixed tier never does.
        val profile = if (st.aiTier == 0) RvcTuner.readCache(ModelStore.internalDir(ctx), calKey(calModels(locate), cpuTopology())) else null
        val rvc = LiveRvc(locate).also {
            // Per-voice pick cache file, so each voice keeps its own record.
            it.pickCache = File(ctx.filesDir, "pick_live_$voice.txt")
            it.tune(st.aiTier, st.aiGate, st.aiFeatTh, st.aiSynTh); it.setVocoder(aiTuneVoc())
            // gateDb is set only when the post effect yields one; otherwise the engine keeps its
            // own value.
            AiPostFx.gateDb(st.aiPostFx, st.fx.toFloatArray(), st.fxCard.toFloatArray())?.let { g -> it.gateDb = g }
            it.indexRate = aiIndex(); it.protect = aiProtect(); it.rmsFollow = aiRms(); it.formant = aiFormant()
            it.phaseLock = aiPhaseLock()
            // configureTrial is called only when a profile was found for this key.
            profile?.let(it::configureTrial)
            applyVp(it)
        }
        // The Setup records whether a profile was used and its startup hold (0 without one), and
        // also whether the NETG_B50 model exists for this voice.
        return MicInjector.Setup(0, st.pitchSemis, st.gainDb, liveChain(st), rvc, aiSchedMode(), aiBacklog(),
            profile != null, profile?.startupHoldMs ?: 0, voice, st.aiTier, st.aiFeatTh, st.aiSynTh, locate(LiveRvc.NETG_B50) != null)
    }

    /** 正在（或将要）用的链：AI 模式为后期效果的合成链，效果模式为该模式的链 */
    private fun liveChain(st: UiState): FloatArray = when (st.liveMode) {
        // AI mode sends a chain composed from the post-effect choice, the saved ai_gain (default
        // 0) and both chains.
        0 -> AiPostFx.compose(st.aiPostFx, prefs.getFloat("ai_gain", 0f), st.fx.toFloatArray(), st.fxCard.toFloatArray())
        1 -> st.fx.toFloatArray()
        else -> st.fxCard.toFloatArray()
    }

    /** 效果参数改的是哪条链：声卡模式、或 AI 后期效果选了声卡时改声卡链，其余改普通音色链 */
    fun fxEdited(st: UiState): Int =
        if (st.liveMode == 2 || (st.liveMode == 0 && st.aiPostFx == AiPostFx.CARD)) AiPostFx.CARD else AiPostFx.NORMAL

    /**
     * Mode is saved and shown only; a running session is not switched here.
     */
    fun setLiveMode(m: Int) {
        prefs.edit().putInt("live_mode", m).apply()
        _state.value = _state.value.copy(liveMode = m)
    }

    /** 改效果链的一个槽位；变声中改的正是在用的链时即时生效 */
    fun setFx(slot: Int, v: Float) {
        val st = _state.value
        val mode = fxEdited(st)
        val card = mode == AiPostFx.CARD
        // slot must be a valid index of the chain, or the set throws.
        val chain = (if (card) st.fxCard else st.fx).toMutableList().also { it[slot] = v }
        prefs.edit().putString(if (card) "fx_card" else "fx", chain.joinToString(",")).apply()
        // Both prefs and state get the edited chain, which is the card chain or the normal one as
        // fxEdited decides.
        val now = if (card) st.copy(fxCard = chain) else st.copy(fx = chain)
        _state.value = now
        // Pushed only while live and only when the edited chain is in use: either the live mode's
        // own chain, or one AiPostFx.follows says the AI post effect uses.
        if (MicInjector.liveOn && (st.liveMode == mode || AiPostFx.follows(true, st.liveMode, st.aiPostFx, mode)))
            MicInjector.update(liveChain(now), now.pitchSemis)
    }

    /** AI 后期效果：无 → 普通音色 → 声卡 → 无；记住最近选的非「无」档 */
    fun cycleAiPostFx() {
        val st = _state.value
        // Moves the choice one step in the cycle. nextLast decides what is saved under KEY_LAST
        // from the new choice and the last saved one.
        val src = AiPostFx.cycle(st.aiPostFx)
        prefs.edit().putInt(AiPostFx.KEY, src).putInt(AiPostFx.KEY_LAST, AiPostFx.nextLast(src, prefs.getInt(AiPostFx.KEY_LAST, AiPostFx.NORMAL))).apply()
        _state.value = st.copy(aiPostFx = src)
        L.i("AI 后期效果 → ${AiPostFx.logLabel(src)}")
        // Only AI mode uses the post effect, so effect modes are not updated.
        if (MicInjector.liveOn && st.liveMode == 0) MicInjector.update(liveChain(_state.value), st.pitchSemis)
    }

    /** 延迟自检：采集、判定，记进日志；在 IO 线程调（要睡 500 ms） */
    fun latencyCheck(): Pair<LatencySnapshot, LatencyReport> = LatencyProbe.run(ctx, _state.value.aiTier, MicInjector.backend)

    /**
     * Saved and shown; nothing in the running session changes.
     */
    fun setShowLatNum(on: Boolean) {
        prefs.edit().putBoolean("show_lat_num", on).apply()
        _state.value = _state.value.copy(showLatNum = on)
    }

    /** 调度方案与积压档位：打包存在 "ai_sched"（RvcSched.pack）；没存过时按本机的默认路径 */
    private fun sched() = RvcSched.unpack(prefs.getInt("ai_sched", 0))
    /**
     * Mode, backlog and a third field are packed into one saved int. When unpack gives null, each
     * getter falls back to its default.
     */
    fun aiSchedMode(): Int = sched()?.first ?: RvcSched.AUTO
    /**
     * The default backlog depends on the mode and on whether the injector reports a MediaTek
     * device.
     */
    fun aiBacklog(): Int = sched()?.second ?: RvcSched.defaultBacklog(RvcSched.usePr3(aiSchedMode(), MicInjector.mediaTek))
    /**
     * Changing the mode keeps the backlog as aiBacklog reports it now, which may be the default
     * for the old mode.
     */
    fun setAiSchedMode(m: Int) = saveSched(m, aiBacklog())
    fun setAiBacklog(b: Int) = saveSched(aiSchedMode(), b)
    private fun saveSched(mode: Int, backlog: Int) {
        // The saved third field is kept; if nothing was saved, the default for this mode is used.
        val grey = sched()?.third ?: RvcSched.defaultNpuGrey(RvcSched.usePr3(mode, MicInjector.mediaTek))
        prefs.edit().putInt("ai_sched", RvcSched.pack(mode, backlog, grey)).apply()
        // The log shows backlog + 1 blocks, so a saved 0 reads as 1 block.
        L.i("调度 ${RvcSched.label(mode)}，积压 ${backlog + 1} 块（下次开始变声生效）")
    }

    /** 打开系统的电池优化设置；回到 App 时调 [onDone] */
    fun addBatteryWhitelist(onDone: () -> Unit) {
        // Set before leaving the app, so refreshInjectState can run it on return.
        afterResume = onDone
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK is needed because ctx is the Application, not an Activity.
            ctx.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { afterResume = null; toast(tr("打不开电池优化设置")) }
    }

    /** 清除实时变声的切换记录，结果提示出来 */
    fun clearSwitchRecords() {
        viewModelScope.launch(Dispatchers.IO) {
            // Runs on IO. The toast shows the helper's message, or the failure reason.
            toast(clearSwitchRecordsResult(this@MainViewModel).getOrElse { tr("清除失败：{0}", it.message ?: it.javaClass.simpleName) })
        }
    }

    // ── 声纹：声纹门限（CAM++，Voiceprint / SpeakerGate）与声纹聚焦（Garronex） ─────────────

    @Volatile private var vpCancel = false

    /**
     * Fifth init block: the voiceprint mode, threshold and status text are loaded into state.
     */
    init {
        _state.value = _state.value.copy(vpMode = vpMode(), vpThr = vpThr(), vpMsg = vpStatus())
    }

    /** 声纹模式：0 关、1 声纹门限、2 声纹聚焦（Garronex） */
    fun vpMode(): Int = Voiceprint.mode(ctx)
    /**
     * Only writes prefs; setVpMode and syncVp bring the state up to date.
     */
    fun saveVpMode(mode: Int) { prefs.edit().putInt("vp_mode", mode).apply() }
    /** 声纹门限的放行阈值 */
    fun vpThr(): Float = Voiceprint.thr(ctx)

    /** 切换声纹模式（挂起体在 MainViewModelSetVpMode.kt）：门限与聚焦先确保模型；关掉不要模型 */
    fun setVpMode(want: Int, done: (Int) -> Unit = {}) {
        // Turning off needs no model, so it is handled at once and done(0) is called right away.
        if (want == 0) { saveVpMode(0); syncVp(); return done(0) }
        viewModelScope.launch { setVpModeSuspend(want, done) }
    }

    fun setVpThr(t: Float) {
        // The threshold is clamped before saving, for example 0.99 is stored as 0.95.
        prefs.edit().putFloat("vp_thr", t.coerceIn(0.05f, 0.95f)).apply()
        // syncVp reloads the threshold from prefs into state and pushes it to a running engine.
        syncVp()
    }

    /** 一键采用建议阈值：按录入后实测的相似度（SpeakerGate.calibNow）由 VpSuggest 推出 */
    fun adoptVpSuggest() {
        // suggest returns null when there are too few similarity samples; the toast then states
        // the required count.
        val r = VpSuggest.suggest(SpeakerGate.calibNow())
            ?: return toast(tr("实测相似度不足 {0} 次：开着声纹门限变声说一会儿话再试", VpSuggest.MIN_SAMPLES))
        setVpThr(r.thr)
        toast(tr("已采用建议阈值 {0}（实测 {1} 次，低分位 {2}）", "%.2f".format(r.thr), r.n, "%.2f".format(r.low)))
    }

    /** 声纹设置推给正在跑的 AI 引擎（声纹门限开、已录入时拦他人的声音）与麦克风（声纹聚焦）；界面状态随之刷新 */
    fun syncVp() {
        _state.value = _state.value.copy(vpMode = vpMode(), vpThr = vpThr(), vpMsg = vpStatus())
        // Only the running AI engine is updated, and only while live.
        MicInjector.setup?.rvc?.takeIf { MicInjector.liveOn }?.let(::applyVp)
        // Focus setup loads models, so it runs on Default.
        if (MicInjector.liveOn) viewModelScope.launch(Dispatchers.Default) { applyFocus() }
    }

    private fun applyVp(r: LiveRvc) {
        // The gate is on only in mode 1 and only after a voiceprint has been enrolled; its
        // embedding is passed when present.
        val d = Voiceprint.load(ctx)
        r.voiceprint(vpMode() == 1 && d != null, vpThr(), d?.emb)
    }

    /** 声纹聚焦的 Garronex 模型：加载（核对 sha256）成功一次，本进程各次变声共用 */
    private var focusModels: Models? = null

    /** 声纹聚焦开、已注册聚焦声纹时给麦克风装上 Garronex 的 CallProcessor，否则卸下；模型加载失败时本次不聚焦，变声照常 */
    @Synchronized
    private fun applyFocus() {
        // Synchronized because syncVp calls it from Default while liveSetup may call it at the
        // same time. Focus is set only in mode 2 with a stored print; otherwise it is set to null.
        MicInjector.focus = GarronexStore.loadPrint(ctx)?.takeIf { vpMode() == 2 }?.let { json ->
            runCatching {
                // Only model files that are present are passed to the loader; the loaded models
                // are kept for later calls.
                val m = focusModels ?: Models.load(listOf("focus", "cue"), files = GarronexStore.MODELS
                    .mapNotNull { s -> GarronexStore.modelFile(ctx, s)?.let { s.key to it } }.toMap()).also { focusModels = it }
                CallProcessor(m, ai.garronex.Voiceprint.fromJson(json))
            }.onFailure { L.w("声纹聚焦：Garronex 模型加载失败（${it.message}），本次不聚焦") }.getOrNull()
        }
    }

    /**
     * In mode 2 the status reflects the focus print; in the other modes it reflects the CAM++
     * voiceprint with its window count and consistency.
     */
    private fun vpStatus(): String = if (vpMode() == 2)
        GarronexStore.printTime(ctx)?.let { tr("聚焦声纹已注册") } ?: tr("还没有注册聚焦声纹")
    else Voiceprint.load(ctx)?.let { tr("声纹已录入：有效窗 {0} 个，自洽度 {1}", it.windows, "%.2f".format(it.consistency)) }
        ?: tr("还没有录入声纹")

    /** 声纹模型（CAM++）：没有就下载（核对 sha256 与大小） */
    suspend fun vpEnsureModel(): Boolean =
        Voiceprint.modelReady(ctx) || ensureModel("vp", tr("声纹模型")) { Voiceprint.download(ctx, it) }

    /** 声纹聚焦的 Garronex 模型：没有就下载 */
    suspend fun focusEnsureModels(): Boolean =
        GarronexStore.modelsReady(ctx) || ensureModel("focus", tr("声纹聚焦模型")) { GarronexStore.download(ctx, it) }

    /**
     * Like download but suspending and returning success, for callers that go on right after it.
     */
    private suspend fun ensureModel(id: String, what: String, job: ((Float) -> Unit) -> Unit): Boolean {
        // The same single download slot as download, so a model fetch never runs beside another
        // download.
        if (_state.value.dlId != null) { toast(tr("已有下载在进行")); return false }
        _state.value = _state.value.copy(dlId = id, dlProgress = 0f, dlName = what)
        DownloadService.start(ctx, what)
        val r = withContext(Dispatchers.IO) { runCatching { job { onDlProgress(it, what) } } }
        DownloadService.stop(ctx)
        r.onFailure { L.e("下载失败 $what", it); DownloadNetHint.failed(it); toast(tr("{0} 下载失败：{1}", what, it.message ?: it.javaClass.simpleName)) }
        // On failure the status is left as it was; the toast above already reported the error.
        _state.value = _state.value.copy(dlId = null, status = if (r.isSuccess) tr("{0} 下载完成", what) else _state.value.status)
        return r.isSuccess
    }

    /** 录入声纹（按模式：聚焦录 Garronex 声纹，其余录 CAM++ 声纹），先确保模型；录入中再点 = 停止 */
    fun vpEnroll() {
        // While enrolling, a second tap only asks it to stop; the recorders poll vpCancel.
        if (_state.value.vpEnrolling) { vpCancel = true; return }
        // Cleared before each run, so a stop left over from an earlier run does not cancel this
        // one.
        vpCancel = false
        val focus = vpMode() == 2
        _state.value = _state.value.copy(vpEnrolling = true, vpProgress = 0f, vpMsg = tr("准备录入…"))
        viewModelScope.launch {
            // If the needed model cannot be made ready, enrollment ends without recording.
            if (!(if (focus) focusEnsureModels() else vpEnsureModel())) {
                _state.value = _state.value.copy(vpEnrolling = false, vpMsg = vpStatus())
                return@launch
            }
            // Shared progress callback: seconds so far, a fraction and the current level in dB.
            val tick = { sec: Int, p: Float, db: Float ->
                _state.value = _state.value.copy(vpProgress = p, vpMsg = tr("录入中 {0} 秒 · {1} dB，请用平常的音量连续说话", sec, db.toInt()))
            }
            if (focus) {
                val r = withContext(Dispatchers.IO) { runCatching { GarronexStore.enroll(ctx, { vpCancel }, tick) } }
                // On success syncVp updates the status and applies focus to a running session.
                r.onFailure { L.e("声纹聚焦注册失败", it) }.onSuccess { syncVp() }
                toast(r.fold({ tr("聚焦声纹已注册") }, { tr("录入失败：{0}", it.message ?: it.javaClass.simpleName) }))
            } else {
                val r = withContext(Dispatchers.IO) {
                    // Progress is seconds recorded over Voiceprint.ENROLL_S, so halfway through
                    // the fraction is 0.5.
                    runCatching { Voiceprint.enroll(ctx, Voiceprint.record({ vpCancel }) { s, db -> tick(s, s / Voiceprint.ENROLL_S.toFloat(), db) }) }
                }
                r.onFailure { L.e("声纹录入失败", it) }
                // The handler shows the toast and calls syncVp only when enrollment succeeded.
                VpEnrollHandler(r, { if (it) syncVp() }, this@MainViewModel).handle()
            }
            // Cleared on both paths and on failure, with the status read again from storage.
            _state.value = _state.value.copy(vpEnrolling = false, vpMsg = vpStatus())
        }
    }

    /** 删除当前模式的声纹 */
    fun vpDelete() {
        // Deletes the print of the current mode only; the other mode's print stays.
        if (vpMode() == 2) GarronexStore.deletePrint(ctx) else Voiceprint.delete(ctx)
        syncVp()
        toast(tr("已删除声纹"))
    }

    override fun onCleared() {
        // Release failures are ignored, so clearing the ViewModel still completes.
        clipEngine?.let { runCatching { it.release() } }
        clipEngine = null
    }
}
