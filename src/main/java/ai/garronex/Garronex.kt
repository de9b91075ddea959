package ai.garronex

import android.content.Context
import android.os.Build
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Entry point: configuration, the native check, the shared load, and
 * the model cache.
 */
public object Garronex {
  /** SDK version. */
  @JvmStatic public val version: String get() = "0.5.0"

  /** Sample rate the engines expect, 16 kHz. */
  public const val RATE = 16000

  /**
   * Configure model sources from the host app: a base URL to download
   * from, a directory of models, or an assets dir of shipped models.
   * At most one of [dir]/[assets]; each entry of [models] must be a
   * File or a ByteArray.
   */
  @JvmStatic
  @JvmOverloads
  public fun configure(
    modelBaseUrl: String? = null,
    dir: File? = null,
    assets: String? = null,
    models: Map<String, Any> = emptyMap(),
  ) {
    // Rejected here so that a load never has to choose between a directory and an assets dir.
    require(dir == null || assets == null) { "dir or assets, not both" }
    for ((name, src) in models)
      // Checked when configuring, so a wrong entry type fails at this call and not later during a
      // load.
      require(src is ByteArray || src is File) { "models[\"$name\"]: a File or a ByteArray" }
    // toMap takes a copy, so later changes to the caller's map do not reach the config.
    config = ModelConfig(modelBaseUrl, dir, assets, models.toMap())
  }

  /**
   * Whether the native library is available on this device, unless
   * [supportedOverride] says otherwise.
   */
  @JvmStatic
  public val supported: Boolean get() = supportedOverride ?: loaded

  /**
   * Probed once per process. A missing library or class shows up as a link error, which counts as
   * unsupported.
   */
  private val loaded: Boolean by lazy {
    try {
      Native.info()
      true
    } catch (_: UnsatisfiedLinkError) {
      false
    } catch (_: NoClassDefFoundError) {
      false
    }
  }

  /** Override seam of [supported]. */
  internal var supportedOverride: Boolean? = null

  /**
   * Fails with engine.unsupported when the native library is missing.
   */
  internal fun native() {
    // The message lists the device ABIs next to the shipped ones.
    if (!supported) throw GarronexException(
      "engine.unsupported",
      "No native library for this device (${Build.SUPPORTED_ABIS.joinToString()}): " + "Garronex ships arm64-v8a and x86_64.",
    )
  }

  /**
   * Loads by model name: any number of callers of one name share one.
   */
  private val shared = HashMap<String, Deferred<Model>>()
  /**
   * SupervisorJob keeps one failed load from cancelling the other loads running in this scope.
   */
  private val loader = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * Volatile, so a configure on one thread is seen by loads started on other threads.
   */
  @Volatile
  internal var config: ModelConfig = ModelConfig(null, null, null, emptyMap())
    private set

  // Engine info, probed from the native library on first use.
  internal val info: Map<String, Any?> by lazy { native(); obj(Values.decode(Native.info())) }

  /**
   * Loads [names] once into one shared instance (concurrent callers
   * share one load, failures are not kept), or fails. Works from any
   * thread.
   */
  @JvmStatic
  public suspend fun models(
    context: Context,
    names: Collection<String>,
    onProgress: ((Progress) -> Unit)? = null,
  ): Models {
    // The load coroutine can outlive this call, so it keeps only the application context.
    val app = context.applicationContext
    val await = LinkedHashMap<String, Deferred<Model>>()
    // The lookup and the insert share one lock, so two callers of one name cannot both start a
    // load.
    synchronized(shared) {
      for (name in Models.withTimbre(names)) {
        // This runs in the loader scope, so cancelling one caller does not cancel a load that
        // others await.
        val d = shared[name] ?: loader.async {
          Models.configured(app, listOf(name), onProgress).model(name)
        }.also { shared[name] = it }
        await[name] = d
      }
    }
    // Records which load was being awaited, so a failure drops only that entry.
    var at = ""
    var attempted: Deferred<Model>? = null
    return try {
      Models(LinkedHashMap<String, Model>().also { m ->
        for ((name, d) in await) {
          at = name
          attempted = d
          m[name] = d.await()
        }
      }, false)
    } catch (error: Exception) {
      // A failed load is dropped so that the next call retries it.
      synchronized(shared) {
        // Removed only if it is still this same load and it has finished. A cancelled caller
        // leaves a running load to the others.
        if (shared[at] === attempted && attempted?.isCompleted == true) shared.remove(at)
      }
      throw error
    }
  }

  /**
   * Fetch a configuration into the cache without keeping it loaded:
   * later models() calls resolve it from disk instead of downloading.
   */
  @JvmStatic
  public suspend fun preload(
    context: Context,
    usage: Usage,
    voiceprint: Boolean = false,
    typedWords: Boolean = false,
    onProgress: ((Progress) -> Unit)? = null,
  ) {
    val app = context.applicationContext
    // Fetching blocks on I/O, so it moves off the caller's thread.
    withContext(Dispatchers.IO) {
      Models.fetchOnly(
        Models.remote(app, usage.names(voiceprint, typedWords)),
        Models.cacheDir(app),
        true,
        onProgress,
      )
    }
  }

  /**
   * Whether every model of this configuration is available locally, so
   * that no download is needed. False when the device is unsupported.
   */
  @JvmStatic
  @JvmOverloads
  public fun cached(
    context: Context,
    usage: Usage,
    voiceprint: Boolean = false,
    typedWords: Boolean = false,
  ): Boolean =
    supported && Models.local(
      context.applicationContext,
      usage.names(voiceprint, typedWords),
    )
}
