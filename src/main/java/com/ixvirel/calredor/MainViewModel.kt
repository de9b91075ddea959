package com.ixvirel.calredor

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.ixvirel.calredor.link.OverlayPerm
import com.ixvirel.calredor.repo.DownloadNetHint
import com.ixvirel.calredor.repo.DownloadService
import com.ixvirel.calredor.repo.ModelRepo
import com.ixvirel.calredor.repo.RepoRefreshGate
import com.ixvirel.calredor.repo.RepoShare
import com.ixvirel.calredor.repo.VoicePreview

import org.json.JSONArray
import org.json.JSONObject

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 输入增益范围常量（dB）：[-24, +24]。
const val GAIN_MIN = -24f
/**
 * Symmetric limits, so 0 dB sits at the midpoint.
 */
const val GAIN_MAX = 24f

/**
 * 主界面的 ViewModel：界面状态 [state]（[UiState]）与各功能的动作。
 * 各功能的协程体、扩展放在同包的文件里（ClipConvert、Convert、Download*Action …），经 [_state] 改状态。
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    val ctx: Application = app
    val prefs: SharedPreferences = Prefs.main(app)

    val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    private val main = Handler(Looper.getMainLooper())
    private val repoGate = RepoRefreshGate()     // 仓库刷新防抖

    init {
        refreshModels()
        _state.value = _state.value.copy(repos = loadRepos()).let { it.copy(repoUrl = it.repos.firstOrNull { r -> r.on }?.url ?: "") }
        // 启动时自动拉一次清单：音色页下方列出仓库音色
        if (_state.value.repoUrl.isNotEmpty()) refreshRepo()
    }

    /** 主线程弹一条 Toast（可在任意线程调用） */
    fun toast(msg: String) {
        main.post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
    }

    /** 停掉正在进行的变声（恢复备份前等）。 */
    fun stopAll() {
        _state.value = _state.value.copy(liveOn = false)
    }

    /** 重读已装音色与基础模型：音色页据此显示空音色卡、缺基础模型提示。 */
    fun refreshModels() {
        _state.value = _state.value.copy(
            voices = ModelStore.voices(ctx),
            baseMissing = ModelStore.required.any { ModelStore.locate(ctx, it) == null },
        )
    }

    /** 分享进来的音频导入“本地音频”。 */
    fun shareAudioToLocal(uris: List<Uri>) {
        viewModelScope.launch { shareAudioToLocalSuspend(uris) }
    }

    /** 经「导入音效包」入口分享进来的 .mim3 音效包（不是包的按单个音效导入）。 */
    fun importSfxPacks(uris: List<Uri>) {
        viewModelScope.launch {
            val n = withContext(Dispatchers.IO) {
                uris.sumOf { u ->
                    runCatching { SoundBoard.importMim3Uri(ctx, u).size }.onFailure { L.e("导入音效包失败", it) }.getOrDefault(0)
                }
            }
            _state.value = _state.value.copy(sounds = SoundBoard.list(ctx), soundsMsg = tr("已导入 {0} 个音效", n))
        }
    }

    /** 回到前台时重查悬浮窗权限（用户可能刚从系统设置回来）。 */
    fun refreshFloatingState() {
        _state.value = _state.value.copy(floatPerm = OverlayPerm.granted(ctx, "resume", tryAdd = false))
    }

    fun refreshQqWatchState() {}
    fun refreshInjectState() {}
    fun refreshLiveFloat() {}

    // ── 模型仓库 ────────────────────────────────────────────────────────────

    /** 一个已添加的模型仓库；[on] = 刷新时拉它的清单 */
    data class Repo(val name: String, val url: String, val on: Boolean = true)

    /** Prefs "repos"：[{name, url, on}] */
    private fun loadRepos(): List<Repo> = runCatching {
        val a = JSONArray(prefs.getString("repos", "[]"))
        (0 until a.length()).map { a.getJSONObject(it).let { o -> Repo(o.optString("name"), o.getString("url"), o.optBoolean("on", true)) } }
    }.getOrDefault(emptyList())

    private fun saveRepos(rs: List<Repo>) {
        prefs.edit().putString("repos", JSONArray(rs.map { JSONObject().put("name", it.name).put("url", it.url).put("on", it.on) }).toString()).apply()
        _state.value = _state.value.copy(repos = rs, repoUrl = rs.firstOrNull { it.on }?.url ?: "")
        refreshRepo(RepoRefreshGate.Kind.FORCE)
    }

    /** 添加仓库：地址先归一化，已有的不重复加 */
    fun addRepo(name: String, url: String) {
        val u = ModelRepo.normalizeInput(url)
        if (u.isEmpty()) return
        if (_state.value.repos.any { it.url == u }) return toast(tr("这个仓库已经添加过了"))
        saveRepos(_state.value.repos + Repo(name.trim(), u))
    }

    fun removeRepo(r: Repo) = saveRepos(_state.value.repos - r)

    fun toggleRepo(r: Repo) = saveRepos(_state.value.repos.map { if (it == r) it.copy(on = !it.on) else it })

    /** 粘贴的文字（分享块或仓库链接）→ 要填进输入框的名称和地址；已添加过的给 Exists */
    fun pasteRepo(text: String?): RepoShare.Fill = RepoShare.clipFill(text, _state.value.repos.map { it.url })

    /** 验仓库：只拉清单、报告问题，结果放进 [UiState.repoCheck] */
    fun checkRepoUrl(url: String) {
        _state.value = _state.value.copy(repoCheck = null, repoChecking = true)
        viewModelScope.launch {
            val c = withContext(Dispatchers.IO) { checkRepo(ModelRepo, url, ModelRepo.manifestUrl(ModelRepo.normalizeInput(url))) }
            _state.value = _state.value.copy(repoCheck = c, repoChecking = false)
        }
    }

    /** 拉所有启用仓库的清单并合并；[kind] 决定防抖（手动刷新有冷却，增删仓库强制重拉） */
    fun refreshRepo(kind: RepoRefreshGate.Kind = RepoRefreshGate.Kind.AUTO) {
        val urls = _state.value.repos.filter { it.on }.map { it.url }
        if (urls.isEmpty()) {
            _state.value = _state.value.copy(manifest = null, repoTtsSize = 0, repoMsg = tr("没有启用的模型仓库"))
            return
        }
        when (val d = repoGate.request(System.currentTimeMillis(), kind)) {
            is RepoRefreshGate.Decision.Cooldown -> return toast(tr("刚刷新过，{0} 秒后再试", d.secondsLeft))
            RepoRefreshGate.Decision.Start -> {}
            else -> return
        }
        _state.value = _state.value.copy(repoLoading = true, repoMsg = "")
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { refreshManifests(urls) }
            r.onFailure { L.w("模型仓库刷新失败：${it.message}") }
            val man = r.getOrNull()
            _state.value = _state.value.copy(repoLoading = false, manifest = man, repoTtsSize = man?.ttsSize ?: 0,
                repoMsg = r.fold({ it.errors.joinToString("\n") }, { tr("模型仓库刷新失败：{0}", it.message ?: "?") }))
            if (repoGate.finish(System.currentTimeMillis())) refreshRepo(RepoRefreshGate.Kind.FORCE)
        }
    }

    /** 下载音色（连同缺的基础模型）；[onlyMissing] = 只补本机缺的文件 */
    fun downloadModel(m: ModelRepo.RModel, onlyMissing: Boolean = false) =
        download(m.id, m.name) { downloadRepoModelAction(this, it, m, onlyMissing) }

    fun downloadFileModel() = download("file", tr("句级模型")) { downloadFileModelAction(this, it) }

    fun downloadTts() = download("tts", tr("TTS 模型")) { downloadTtsAction(it, this) }

    fun downloadPitch() = download("pitch", FcpeStore.FILE) { man ->
        runCatching { FcpeStore.download(ctx, man) { onDlProgress(it, FcpeStore.FILE) } }
    }

    fun downloadSound(s: ModelRepo.RSound) = download(s.id, s.name) {
        runCatching { ModelRepo.downloadSound(ctx, s) }.map { _state.value = _state.value.copy(sounds = SoundBoard.list(ctx)) }
    }

    /** 下载进度同时给界面和前台通知 */
    private fun onDlProgress(f: Float, s: String) {
        _state.value = _state.value.copy(dlProgress = f, dlName = s)
        DownloadService.progress(ctx, f, s)
    }

    /** 同一时刻只下一样：前台服务保活，下完刷新已装模型并报结果 */
    private fun download(id: String, what: String, job: (ModelRepo.Manifest) -> Result<Unit>) {
        val man = _state.value.manifest ?: return toast(tr("先在「设置 → 模型仓库」添加并刷新仓库"))
        if (_state.value.dlId != null) return toast(tr("已有下载在进行"))
        _state.value = _state.value.copy(dlId = id, dlProgress = 0f, dlName = "")
        DownloadService.start(ctx, what)
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { job(man) }
            DownloadService.stop(ctx)
            r.onFailure { L.e("下载失败 $what", it); DownloadNetHint.failed(it) }
            refreshModels()
            _state.value = _state.value.copy(dlId = null, status = r.fold(
                { tr("{0} 下载完成", what) }, { tr("{0} 下载失败：{1}", what, it.message ?: it.javaClass.simpleName) }))
        }
    }

    /** 删除一个仓库条目（音色或句级模型）在本机的文件 */
    fun deleteModel(m: ModelRepo.RModel) {
        viewModelScope.launch {
            val b = withContext(Dispatchers.IO) {
                var n = 0L
                for (f in m.files) for (d in ModelStore.candidateDirs(ctx))
                    File(d, f.name).takeIf { it.isFile }?.let { n += it.length(); it.delete() }
                n
            }
            if (m.id == "file") refreshAfterDelete(this@MainViewModel, b)
            else { refreshModels(); _state.value = _state.value.copy(status = tr("已删除 {0}", m.name)) }
        }
    }

    /** 试听音色片段：先下到缓存（按 sha256 核对），再播放 */
    fun previewVoice(id: String?, key: String, clip: VoicePreview.Clip) {
        viewModelScope.launch {
            val f = VoicePreview.cacheFile(File(ctx.cacheDir, "previews"), id, key)
            withContext(Dispatchers.IO) { runCatching { VoicePreview.ensure(f, clip) { _, dst -> ModelRepo.downloadPreview(clip, dst) } } }
                .mapCatching { VoicePreviewPlayer.play(f, {}, { e -> L.w("试听失败 $e") }) }
                .onFailure { L.e("试听失败", it); toast(tr("试听失败")) }
        }
    }
}
