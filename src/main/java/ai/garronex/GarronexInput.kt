/*
 * Captures microphone audio and runs it through a native speech pipeline, publishing what it
 * produces as a flow of events. A dedicated mic thread reads 256-sample hops, runs closures queued
 * from other threads, and steps either the model pipeline or a model-free raw pipeline, draining
 * its outputs into events, utterances, recordings and background jobs. Models load on a coroutine
 * and reach the mic thread through the command queue, so the pipeline is driven from that thread,
 * while the timbre model and coach live on one background executor. Crashes, overloads and
 * microphone loss fall back to raw mode and retry with growing waits. start runs once to begin
 * capture; close stops the thread, frees native state and ends the event flow.
 */
package ai.garronex

import android.content.Context
import android.media.AudioDeviceInfo
import android.os.Build
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Subclasses supply the model names and pipeline options and may override the open hooks for raw
 * output, audio bytes, spotting words or learning; this class owns the microphone, the threads and
 * the native handles. close returns at once when already closed.
 */
abstract class GarronexInput(
    context: Context,
    private val echoCancellation: Boolean,
    private val device: AudioDeviceInfo?,
) : AutoCloseable {
    /**
     * The application context is kept, so the input does not hold on to a shorter-lived context.
     */
    protected val app: Context = context.applicationContext

    // Events flow out over a bounded channel: past the buffer, the oldest event
    // drops. An Utterance dropped that way leaves the held-audio budget here.
    private val channel =
        Channel<Event>(EVENTS, BufferOverflow.DROP_OLDEST) {
            if (it is Event.Utterance) heldAudio.addAndGet(-it.pcm.size.toLong())
        }
    /**
     * Taking an utterance out of the flow subtracts its bytes, so heldAudio counts only utterances
     * still buffered. With receiveAsFlow each event goes to one collector.
     */
    val events: Flow<Event> = channel.receiveAsFlow().onEach {
        if (it is Event.Utterance) heldAudio.addAndGet(-it.pcm.size.toLong())
    }

    /**
     * Current voiceprint, set by setVoiceprint, cleared by forgetVoiceprint and replaced by a
     * learned voiceprint event; read from several threads.
     */
    @Volatile internal var print: Voiceprint? = null

    /**
     * Recording behind a voiceprint made from audio; applySettings sends it alongside the print.
     */
    @Volatile internal var sample: FloatArray? = null

    val voiceprint: Voiceprint?
        get() = print

    @Volatile var mode: Mode = Mode.RAW
        private set
    /**
     * Null while a model mode shows, since showActive passes a reason only when disabled.
     */
    private var reason: RawReason? = RawReason.LOADING
    @Volatile var status: Status = Status.STARTING
        private set

    private val mic = Mic(app, echoCancellation, device)
    // Calls from other threads queue here and run on the mic thread between hops.
    private val commands = ConcurrentLinkedQueue<() -> Unit>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; close cancels the whole
     * scope, stopping model retries.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lock for finished, bg, bgClosed and the closed check, so queueing and shutdown cannot
     * interleave.
     */
    private val life = Any()
    @Volatile private var enabled = true
    /**
     * Whether the pipeline holds a print; it picks FOCUS_PRINT over FOCUS.
     */
    private var printed = false
    /**
     * Value of settings last sent to the pipeline; a gap means changes the pipeline has not seen.
     */
    private var built = 0
    /**
     * Bumped by each change; startModels snapshots it before building the pipeline.
     */
    @Volatile private var settings = 0
    @Volatile private var muted = false
    /**
     * listening and holding are remembered so startModels can replay them onto a pipeline built
     * later.
     */
    @Volatile private var listening = true
    @Volatile private var holding = false
    @Volatile private var closed = false
    /**
     * Set under life when the worker exits; from then on command runs orElse.
     */
    private var finished = false

    /**
     * Native handle of the model pipeline; 0 when none runs.
     */
    private var pipe: Long = 0
    /**
     * Exists only when rawOutput is non-null; freed once the models take over.
     */
    private var rawPipe: Long = 0
    /**
     * Time to rebuild the raw pipeline after a failure; 0 means no rebuild pending.
     */
    private var rawRetryAt = 0L
    /**
     * Only the first of consecutive raw failures is reported.
     */
    private var rawFailing = false
    /**
     * Samples read so far; activate uses it to line up the two clocks.
     */
    private var frames = 0L
    /**
     * Grows by 16 ms per quiet hop and resets to 0 while the far end is active; infinite until it
     * has ever been active.
     */
    private var farQuietMs = Double.POSITIVE_INFINITY
    // Set when the far end starts; cleared after the next hop.
    @Volatile private var farStarted = false
    // Bytes of utterance audio emitted and not yet taken from the channel.
    private val heldAudio = AtomicLong()
    /**
     * Only the first drop in a run of drops is reported.
     */
    private var dropped = false
    /**
     * Next overload wait, doubling from 10 s to at most 160 s.
     */
    private var retryMs = OVERLOAD_START
    /**
     * When the models last became active; overload restarts its wait after a minute of this.
     */
    private var activeSince = 0L
    /**
     * End of the overload wait; nonzero means the models are paused.
     */
    private var retryAt = 0L
    /**
     * Hops still to fail on purpose; set only through failNextHops.
     */
    private var failHops = 0
    /**
     * Pending record() result, completed by a record output, failed by crashed, cancelled when the
     * worker ends.
     */
    private var record: CompletableDeferred<ByteArray?>? = null
    // Capture time minus the engine's time, added to the times it reports.
    private var shift = 0.0
    /**
     * One hop is 256 samples, 16 ms at 16 kHz.
     */
    private val hop = FloatArray(32 * 8)
    private val out = FloatArray(32 * 8)
    /**
     * Slots: hop count, total ms, max ms and slow-hop count.
     */
    private var timing = DoubleArray(4)
    private var thread: Thread? = null
    private var hint: Hint? = null

    // Owned by the background executor.
    private var timbre: Timbre? = null
    /**
     * Native coach handle; 0 until the executor creates it, and background treats 0 as no coach.
     */
    private var coach = 0L
    private val bgMade = Mutex()
    private var bg: ExecutorService? = null
    /**
     * Set by close so a late makeBackground or background call sends nothing to a pool being shut
     * down.
     */
    private var bgClosed = false

    /**
     * Words and context that applyWords sends; when set, startModels also loads the spot model.
     */
    @Volatile private var spotWords: Map<String, Any?>? = null
    @Volatile private var spotModel = 0L
    /**
     * Lets one startLearning run proceed; reset when the background cannot be built.
     */
    private val learnStarted = AtomicBoolean(false)
    @Volatile internal var learning = false
    @Volatile internal var farCalled = false

    @Volatile private var farActive = false

    /**
     * When non-null, the output options of the raw pipeline; also lets step feed hops to
     * pipelineRaw.
     */
    internal open fun rawOutput(): Map<String, Any?>? = null

    /**
     * Gets 20 ms chunks only on the path for devices without the native library.
     */
    internal open fun rawChunk(pcm: FloatArray) {}

    /**
     * Gets the bytes of each audio output that drain finds.
     */
    internal open fun audio(chunk: ByteArray) {}

    internal open fun rawRate() = SAMPLE_RATE

    /**
     * A non-null reference picks SPOT_PRINT over SPOT and seeds the coach.
     */
    internal open fun reference(): Voiceprint? = null

    internal open fun spots() = false

    internal open fun wantsBackground() = false

    /**
     * Runs first in each load attempt; throwing counts as a failed load and is retried.
     */
    internal open suspend fun resolveVoice() {}

    /**
     * Names to load; startModels adds spot when words are set.
     */
    internal abstract fun models(): List<String>

    internal abstract fun pipelineOptions(): Map<String, Any?>

    /**
     * Queued so failHops changes on the mic thread; each forced failure then takes the same crash
     * or raw-failure path a real one would.
     */
    internal fun failNextHops(n: Int) {
        command { failHops = n }
    }

    /**
     * Loads its own timbre model, apart from the background one, and closes it after one
     * embedding.
     */
    internal suspend fun embedRecording(recording: FloatArray): Voiceprint {
        val models = Garronex.models(app, listOf("timbre"))
        return Timbre(models).use { it.embed(recording) }
    }

    /**
     * The raw pipeline is made before the mic opens, so output exists from the first hop. If
     * opening fails, the raw pipeline is freed, the error rethrown and status stays STARTING. Mode
     * stays RAW LOADING until the models activate.
     */
    internal fun start() {
        if (!Garronex.supported) {
            startUnsupported()
            return
        }
        printed = voiceprint != null
        makeRawPipe()
        try {
            mic.open(::silenced)
        } catch (e: Throwable) {
            if (rawPipe != 0L) Native.pipelineFree(rawPipe)
            throw e
        }
        setStatus(Status.RUNNING)
        setMode(Mode.RAW, RawReason.LOADING)
        scope.launch { startModels(MODEL_RETRY) }
        thread = Thread({ run() }, "garronex-mic").also { it.start() }
    }

    // A pipeline without models, only for a subclass that has a raw output.
    private fun makeRawPipe() {
        // Keeps at most one raw pipeline.
        if (rawPipe != 0L) return
        rawOutput()?.let {
            // All four model handles are 0 and the chain is null, so only the raw output runs.
            rawPipe = Native.pipelineNew(
                0, 0, 0, 0,
                Values.encode(mapOf("chain" to null, "output" to it)),
            )
        }
    }

    /**
     * No pipeline exists on this path: the mic runs at rawRate, each chunk goes to rawChunk and
     * mode stays RAW UNSUPPORTED. Commands still run, so queued calls get an answer.
     */
    private fun startUnsupported() {
        val mic = Mic(app, echoCancellation, device, rawRate())
        mic.open(::silenced)
        setStatus(Status.RUNNING)
        setMode(Mode.RAW, RawReason.UNSUPPORTED)
        val abis = Build.SUPPORTED_ABIS.joinToString()
        diag("engine.unsupported", "warn", mapOf("message" to "No native library for this device ($abis): raw microphone for this session."))
        thread = Thread({
            // 20 ms chunks at the raw rate.
            val buffer = FloatArray(maxOf(1, rawRate() / 50))
            try {
                Mic.urgent()
                // A failed read ends capture here; this path does not reopen the mic.
                while (!closed && mic.read(buffer) >= 0) {
                    if (closed) break
                    runCommands()
                    rawChunk(buffer)
                }
            } catch (e: Throwable) {
                diag("worker.error", "warn", mapOf("message" to (e.message ?: e.toString())))
            } finally {
                // Commands queued from now on run their orElse instead.
                synchronized(life) { finished = true }
                // Runs what was queued before finished was set.
                runCommands()
                mic.close()
            }
        }, "garronex-mic").also { it.start() }
    }

    /**
     * trySend does not suspend; with DROP_OLDEST it fails only on a closed channel, and then the
     * event is lost.
     */
    protected fun emit(e: Event) {
        channel.trySend(e)
    }

    private fun diag(code: String, level: String, data: Map<String, Any?> = emptyMap()) {
        emit(Event.Diag(code, level, data))
    }

    private fun failed(on: String, e: Throwable) {
        diag("worker.error", "warn", mapOf("message" to (e.message ?: e.toString()), "on" to on))
    }

    // Mode and reason change together, under one lock.
    @Synchronized
    private fun setMode(m: Mode, r: RawReason? = null) {
        // A repeat of the same pair emits nothing.
        if (mode == m && reason == r) return
        mode = m
        reason = r
        emit(Event.ModeChange(m, r))
    }

    @Synchronized
    private fun setStatus(s: Status) {
        if (status == s) return
        status = s
        emit(Event.StatusChange(s))
    }

    /**
     * Precedence: disabled, then spotting, then the print. For example enabled, spots() true and
     * no reference gives SPOT.
     */
    private fun activeMode(): Mode = when {
        !enabled -> Mode.RAW
        spots() -> if (reference() != null) Mode.SPOT_PRINT else Mode.SPOT
        printed -> Mode.FOCUS_PRINT
        else -> Mode.FOCUS
    }

    private fun showActive() = setMode(
        activeMode(),
        if (!enabled) RawReason.OFF else null,
    )

    // Queues c for the mic thread; once the worker has finished, runs orElse instead.
    private fun command(orElse: () -> Unit = {}, c: () -> Unit) {
        // Checking and adding under the lock that run's finally takes to set finished means each
        // closure either lands before the final drain or runs orElse, never lost between them.
        synchronized(life) { if (!finished) { commands.add(c); return } }
        orElse()
    }

    // Loads the models and hands the new pipeline to the mic thread. On failure
    // the microphone stays raw and the load is retried with a doubling wait.
    private suspend fun startModels(wait: Long) {
        // Each failed attempt calls itself after the wait: 5 s, 10, 20, 40, then 60 s at most.
        // delay is cancellable, so close ends the loop.
        if (closed) return
        try {
            resolveVoice()
            // A null from startWords is asked again on the next attempt.
            if (spotWords == null) spotWords = startWords()
            val models = Garronex.models(
                app,
                this.models() + if (spotWords != null) listOf("spot") else emptyList(),
            )
            if (models.contains("spot")) spotModel = models.ptr("spot")

            startLearning()

            if (wantsBackground()) makeBackground()

            // Snapshot taken before building; a change made during the build leaves settings above
            // built, so applySettings in the handoff sends the full state.
            val settings = this.settings
            val suppressed = print != null
            val pipeline = Native.pipelineNew(
                models.ptr("focus"),
                models.ptr("cue"),
                models.ptr("spot"),
                models.ptr("timbre"),
                Values.encode(pipelineOptions()),
            )
            // If the worker already finished, orElse frees the pipeline so the handle is not left
            // behind.
            command(orElse = { Native.pipelineFree(pipeline) }) {
                if (closed) {
                    Native.pipelineFree(pipeline)
                    return@command
                }
                pipe = pipeline
                built = settings
                printed = suppressed
                applySettings()
                // Listen and hold calls made before the pipeline existed.
                if (!listening || holding) Native.pipelineSet(
                    pipe,
                    Values.encode(
                        buildMap {
                            if (!listening) put("listen", false)
                            if (holding) put("hold", true)
                        },
                    ),
                )
                applyWords()
                // The raw pipeline is no longer needed once the models run.
                if (rawPipe != 0L) {
                    Native.pipelineFree(rawPipe)
                    rawPipe = 0
                }
                activate()
                modelsRan = true
                // Picks up learning that could not start before the models ran.
                if (learns() && !learnStarted.get()) scope.launch { startLearning() }
            }
        } catch (e: Exception) {
            // Cancellation from close passes through instead of counting as a failed load.
            if (e is CancellationException) throw e
            if (closed) return
            diag("models.failed", "warn", mapOf("message" to "Models not loaded, raw microphone; retry in ${wait / 1000} s.", "error" to (e.message ?: e.toString())))
            setMode(Mode.RAW, RawReason.FAILED)
            delay(wait)
            startModels(minOf(wait shl 1, 60_000L))
        }
    }

    // Builds the background executor that owns the timbre model and the coach.
    // The mutex keeps concurrent callers from building two.
    private suspend fun makeBackground() {
        // The bg check sits under life because close reads bg under the same lock.
        bgMade.withLock {
            synchronized(life) { if (bg != null) return }
            val models = Garronex.models(app, listOf("timbre"))
            val loaded = Timbre(models)
            val item = reference()?.value
            val task = Executors.newSingleThreadExecutor { task -> Thread(task, "garronex-background") }
            // The first task on the single-thread executor, so every later task there runs after
            // timbre and coach are set.
            task.execute {
                timbre = loaded
                coach = Native.coachNew(Values.encode(mapOf("reference" to item)))
            }
            synchronized(life) {
                // Closed while loading: free on the new executor and stop it.
                if (bgClosed) {
                    task.execute { freeBackground() }
                    task.shutdown()
                } else {
                    bg = task
                }
            }
        }
    }

    internal open suspend fun startWords(): Map<String, Any?>? = null

    internal open fun learns() = false

    /**
     * compareAndSet lets one caller through; on failure both flags reset so a later call can try
     * again. After that the learner starts from the current print and the pipeline is told to
     * learn.
     */
    internal suspend fun startLearning() {
        if (!learns()) return
        if (!learnStarted.compareAndSet(false, true)) return
        learning = true
        try {
            makeBackground()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            learning = false
            learnStarted.set(false)
            diag("models.failed", "warn", mapOf("message" to "Timbre not loaded: the print does not learn.", "error" to (e.message ?: e.toString())))
            return
        }
        val value = print?.value
        background("learner") { Native.coachLearner(coach, Values.encode(mapOf("start" to value))) }
        changed(mapOf("learn" to true))
    }

    @Volatile private var modelsRan = false

    /**
     * The hop start on the capture clock minus the engine's current time. For 48000 samples read
     * and engine time 0: (48000 − 256) / 16000 = 2.984 s. Also clears the overload and raw-retry
     * state; step calls it again when an overload wait ends.
     */
    private fun activate() {
        shift = (frames - 32L * 8) / SAMPLE_RATE.toDouble() - Native.pipelineGet(pipe, 0)
        activeSince = System.currentTimeMillis()
        retryAt = 0L
        rawRetryAt = 0L
        rawFailing = false
        showActive()
    }

    /**
     * Runs on the mic thread. lost blocks this loop while it reopens the mic, so queued commands
     * wait meanwhile.
     */
    private fun run() {
        try {
            Mic.urgent()
            hint = Hint.create(app, 4_000_000L)
            while (!closed) {
                val read = mic.read(hop)
                if (closed) break
                if (read < 0) { lost(read); continue }
                frames += hop.size
                runCommands()
                // A hop is 16 ms, so ten quiet hops add 160 ms; farStarted also resets it when the
                // far end turned on and off within one hop.
                farQuietMs = if (!farActive && !farStarted) farQuietMs + 16.0 else 0.0
                farStarted = false
                step()
            }
        } catch (e: Throwable) {
            failed("capture", e)
        } finally {
            // Commands queued from now on run their orElse instead.
            synchronized(life) { finished = true }
            runCommands()
            mic.close()
            if (pipe != 0L) Native.pipelineFree(pipe)
            if (rawPipe != 0L) Native.pipelineFree(rawPipe)
            pipe = 0
            rawPipe = 0
            // A caller still waiting in record() resumes with a cancellation.
            record?.cancel()
            hint?.close()
        }
    }

    /**
     * A failing closure is reported and the rest still run.
     */
    private fun runCommands() {
        while (true) commands.poll()?.let {
            try { it() } catch (e: Throwable) { failed("command", e) }
        } ?: break
    }

    private fun step() {
        val now = System.currentTimeMillis()
        if (retryAt != 0L && now >= retryAt && pipe != 0L) activate()
        // A raw rebuild happens only when neither pipeline exists.
        if (pipe == 0L && rawPipe == 0L && rawRetryAt != 0L && now >= rawRetryAt) {
            rawRetryAt = 0L
            try {
                makeRawPipe()
            } catch (e: Throwable) {
                rawRetryAt = now + RAW_RETRY
            }
        }
        // The models run unless an overload is waiting out its retry.
        val triggers = pipe != 0L && retryAt == 0L
        // During an overload the model pipeline stays selected; its raw path runs if rawOutput is
        // set.
        val active = if (pipe != 0L) pipe else rawPipe
        var n = 0
        try {
            if (failHops > 0 && active != 0L) {
                failHops -= 1
                throw IllegalStateException("a hop failed (test)")
            }
            if (triggers) {
                val t = System.nanoTime()
                n = Native.pipelineStep(pipe, hop, farQuietMs, out)
                val took = System.nanoTime() - t
                hint?.report(took)
                timed(took / 1_000_000.0)
            } else if (active != 0L && rawOutput() != null) {
                n = Native.pipelineRaw(active, hop)
            }
            if (n > 0) drain(active)
        } catch (e: Throwable) {
            // A failure with the model pipeline up counts as a crash; otherwise only the raw
            // pipeline is dropped.
            if (pipe != 0L) crashed(e) else rawFailed(e, now)
            return
        }
        // frames / 256 counts hops, so the backlog is checked every 8th hop, every 128 ms; at
        // frames = 2048 it is hop 8.
        if (triggers && frames / 256 % 8 == 0L) {
            mic.backlogMs()?.let { if (it > SLOW_MS) overload(it, now) }
        }
    }

    /**
     * Frees the raw pipeline and schedules a rebuild one second later.
     */
    private fun rawFailed(e: Throwable, now: Long) {
        if (!rawFailing) failed("raw", e)
        rawFailing = true
        if (rawPipe != 0L) Native.pipelineFree(rawPipe)
        rawPipe = 0
        rawRetryAt = now + RAW_RETRY
    }

    // Drops the engine, falls back to the raw pipeline and reloads the models later.
    private fun crashed(e: Throwable) {
        // Once the 5 s wait ends, startModels keeps its own doubling retries.
        diag("engine.crash", "warn", mapOf("message" to "The engine stopped: raw microphone; retry in ${MODEL_RETRY / 1000} s.", "error" to (e.message ?: e.toString())))
        setMode(Mode.RAW, RawReason.FAILED)
        if (pipe != 0L) Native.pipelineFree(pipe)
        pipe = 0
        record?.completeExceptionally(GarronexException("engine.failed", "The engine stopped during the recording."))
        record = null
        try {
            makeRawPipe()
        } catch (e: Throwable) {
            rawFailed(e, System.currentTimeMillis())
        }
        scope.launch { delay(MODEL_RETRY); startModels(MODEL_RETRY) }
    }

    /**
     * Waits grow 10, 20, 40, 80, then 160 s. OVERLOAD_START * 6 is 60 s after the models last
     * became active.
     */
    private fun overload(backlogMs: Double, now: Long) {
        // After a minute without an overload the wait starts over.
        if (now - activeSince > OVERLOAD_START * 6) retryMs = OVERLOAD_START
        retryAt = now + retryMs
        retryMs = minOf(retryMs shl 1, OVERLOAD_MAX)
        diag("overload", "warn", mapOf("message" to "The device is too slow for the models: raw microphone for a while.", "queueMs" to backlogMs.roundToLong()))
        setMode(Mode.RAW, RawReason.OVERLOAD)
    }

    // Counts hops, total and max time, and slow hops; reports every 125 hops.
    private fun timed(ms: Double) {
        timing[0] += 1
        timing[1] += ms
        timing[2] = maxOf(timing[2], ms)
        if (ms > PERIOD_MS) timing[3] += 1
        if (timing[0] < 125) return
        val awake = Native.pipelineGet(pipe, 4) == 1.0
        val bad = timing[3] > timing[0] / 10
        diag(
            "timing", if (bad) "warn" else "info", mapOf(
                "meanMs" to (timing[1] * 100 / timing[0]).roundToLong() / 100.0,
                "maxMs" to (timing[2] * 10).roundToLong() / 10.0,
                "slow" to timing[3].toInt(),
                "asleep" to (awake && Native.pipelineGet(pipe, 1) == 1.0),
                "gainDb" to if (awake) (Native.pipelineGet(pipe, 2) * 10).roundToLong() / 10.0 else 0.0,
                "queueMs" to (mic.backlogMs()?.roundToLong() ?: 0L),
                "adpf" to (hint != null),
            ),
        )
        timing = DoubleArray(4)
    }

    // Moves the engine's times onto the capture clock.
    private fun shifted(v: Map<String, Any?>): Map<String, Any?> {
        if (shift == 0.0) return v
        val map = LinkedHashMap(v)
        for (key in arrayOf("start", "end", "at")) {
            (map[key] as? Number)?.let { map[key] = it.toDouble() + shift }
        }
        val data = map["data"] as? Map<*, *>
        if (map["type"] == "diag" && data != null) {
            val inner = LinkedHashMap(data.obj())
            for (key in arrayOf("start", "end")) {
                (inner[key] as? Number)?.let { inner[key] = it.toDouble() + shift }
            }
            map["data"] = inner
        }
        return map
    }

    /**
     * Each output is a tagged array dispatched by its first element; unknown tags are ignored.
     * Window and verify work goes to the executor, and verify's verdict returns to the mic thread
     * through command.
     */
    private fun drain(h: Long) {
        var traces: MutableList<Map<String, Any?>>? = null
        val items = Values.decode(Native.pipelineOuts(h)).arr()
        for (o in items) {
            val item = o.arr()
            if (item[0] == "event") {
                val e = shifted(item[1].obj())
                // Traces of one hop go out as one event.
                if (e["type"] == "trace") (traces ?: mutableListOf<Map<String, Any?>>().also { traces = it }).add(e)
                else onEvent(e)
            } else if (item[0] == "window") {
                val audio = item[1] as FloatArray
                val s = item[2].num()
                val e = item[3].num()
                background("window") { coached(Native.coachWindow(coach, timbre!!.ptr, audio, audio.size, s, e)) }
            } else if (item[0] == "verify") {
                val id = item[1].num().toInt()
                val audio = item[2] as FloatArray
                background("verify") {
                    val verdict = Values.decode(Native.coachVerify(coach, timbre!!.ptr, audio, audio.size)).obj()
                    command { if (pipe != 0L) Native.pipelineVerified(pipe, id, verdict["same"] as Boolean, verdict["score"].num()) }
                }
            } else if (item[0] == "audio") audio(item[1] as ByteArray)
            else if (item[0] == "utterance") {
                // Times go onto the capture clock; the level is an optional fifth element.
                utterance(item[1] as ByteArray, item[2].num() + shift, item[3].num() + shift, levelOf((item.getOrNull(4) as Map<*, *>?)?.obj()))
            } else if (item[0] == "record") {
                record?.complete(item[1] as ByteArray)
                record = null
            }
        }
        traces?.let { emit(Event.Trace(it)) }
    }

    // Drops utterances while more than HELD_MAX bytes are held.
    private fun utterance(pcm: ByteArray, s: Double, e: Double, level: PhraseLevel?) {
        if (heldAudio.get() + pcm.size > HELD_MAX) {
            if (!dropped) diag(
                "utterance.dropped", "warn",
                mapOf("message" to "Utterances are not collected: dropped past ${HELD_MAX / 1_048_576} MB held."),
            )
            dropped = true
            return
        }
        dropped = false
        // Adding before sending keeps the subtraction in the flow from coming first.
        heldAudio.addAndGet(pcm.size.toLong())
        emit(Event.Utterance(pcm, s, e, level))
    }

    /**
     * Runs on the executor; a new print goes to the pipeline through the mic thread, and other
     * entries are handled as events.
     */
    private fun coached(bytes: ByteArray) {
        for (o in Values.decode(bytes).arr()) {
            val item = o.arr()
            if (item[0] == "print") {
                val embedding = item[1] as FloatArray
                command { if (pipe != 0L) Native.pipelineSet(pipe, Values.encode(mapOf("print" to embedding))) }
            } else onEvent(item[1].obj())
        }
    }

    /**
     * Called from the mic thread by drain and from the executor by coached.
     */
    private fun onEvent(e: Map<String, Any?>) {
        when {
            e["type"] == "learn" -> emit(
                Event.Learn(e["progress"].num()),
            )
            // A voiceprint that does not read emits nothing.
            e["type"] == "voiceprint" -> Voiceprint.read(e["json"])?.let {
                print = it
                emit(Event.VoiceprintLearned(it))
            }
            e["type"] == "heard" -> emit(
                Event.HeardScores(
                    e["speech"].num(),
                    e["scores"].arr().map {
                        val score = it.obj()
                        score.str("word") to score["score"].num()
                    },
                ),
            )
            e["type"] == "enrolled" -> emit(
                Event.Enrolled(
                    (e["word"] as Map<*, *>?)?.let { Word(it.obj()) },
                    (e["takes"] as List<*>?)?.map { Take.of(it.obj()) } ?: emptyList(),
                    (e["warnings"] as List<*>?)?.map { Warning.of(it) } ?: emptyList(),
                    e["audio"] as FloatArray?,
                    e["error"] as String?,
                ),
            )
            else -> eventOf(e)?.let {
                // A RAW mode is left alone, so a fallback or a disable is not overwritten.
                if (it is Event.Diag && it.code == "focus.print") {
                    printed = it.data["print"] == true
                    if (mode != Mode.RAW) showActive()
                }
                emit(it)
            }
        }
    }

    /**
     * Passed to mic.open; repeats of the same state emit nothing.
     */
    internal fun silenced(on: Boolean) {
        if (on == muted) return
        muted = on
        emit(Event.Mic(if (on) MicState.MUTED else MicState.UNMUTED))
    }

    // Reopens the microphone with a doubling wait; a denial closes the input.
    private fun lost(error: Int) {
        // Runs and blocks on the mic thread; waits go 5, 10, 20, 40, then 60 s at most, and
        // close's interrupt ends the sleep.
        emit(Event.Mic(MicState.LOST))
        diag("mic.lost", "warn", mapOf("error" to error))
        mic.close()
        var wait = 5_000L
        while (!closed) {
            try {
                Thread.sleep(wait)
            } catch (e: InterruptedException) {
                return
            }
            if (closed) return
            try {
                mic.open(::silenced)
                emit(Event.Mic(MicState.REOPENED))
                return
            } catch (e: GarronexException) {
                if (e.code == "mic.denied") {
                    emit(Event.Mic(MicState.DENIED))
                    // close is called from the mic thread here; it skips joining its own thread.
                    close()
                    return
                }
            } catch (e: Throwable) {
                failed("mic", e)
            }
            wait = minOf(wait shl 1, 60_000L)
        }
    }

    // Sends the settings changed since the pipeline was built.
    private fun applySettings() {
        // When the counter moved, enabled, print, sample and learn are all sent in one set.
        if (built == settings) return
        built = settings
        val sample = sample
        Native.pipelineSet(
            pipe,
            Values.encode(
                buildMap {
                    put("enabled", enabled)
                    put("print", print?.embedding)
                    if (sample != null) put("sample", sample)
                    if (learning) put("learn", true)
                },
            ),
        )
    }

    /**
     * The counter moves on the caller's thread. Without a pipeline the closure does nothing, and
     * the gap is later caught by applySettings in startModels.
     */
    private fun changed(change: Map<String, Any?>) {
        settings++
        command {
            if (pipe == 0L) return@command
            built = settings
            Native.pipelineSet(pipe, Values.encode(change))
        }
    }

    fun listen(on: Boolean) {
        // The flag lets startModels replay the call on a pipeline built later.
        listening = on
        command { if (pipe != 0L) Native.pipelineSet(pipe, Values.encode(mapOf("listen" to on))) }
    }

    fun hold() {
        holding = true
        command { if (pipe != 0L) Native.pipelineSet(pipe, Values.encode(mapOf("hold" to true))) }
    }

    fun release() {
        holding = false
        command { if (pipe != 0L) Native.pipelineSet(pipe, Values.encode(mapOf("hold" to false))) }
    }

    fun setEnabled(on: Boolean) {
        enabled = on
        changed(mapOf("enabled" to on))
        // Queued after the change from changed, so it runs second. Disabling shows RAW OFF;
        // enabling during an overload shows OVERLOAD; otherwise the active mode returns only if it
        // was OFF.
        command {
            if (!on) setMode(Mode.RAW, RawReason.OFF)
            else if (retryAt != 0L) setMode(Mode.RAW, RawReason.OVERLOAD)
            else if (pipe != 0L && reason == RawReason.OFF) showActive()
        }
    }

    fun setVoiceprint(p: Voiceprint?) {
        applyPrint(p, null)
    }

    fun setVoiceprint(recording: FloatArray) {
        // The embedding runs on an IO coroutine; on failure a diag is sent and the print stays as
        // it was.
        scope.launch {
            try {
                applyPrint(embedRecording(recording), recording)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                diag("voiceprint.reset", "warn", mapOf("message" to "A recording as the voiceprint: ${e.message ?: e}"))
            }
        }
    }

    private fun applyPrint(p: Voiceprint?, s: FloatArray?) {
        print = p
        sample = s
        changed(buildMap { put("print", p?.embedding); if (s != null) put("sample", s) })
        // A running learner restarts from the new print.
        if (learning) background("learner") { Native.coachLearner(coach, Values.encode(mapOf("start" to p?.value))) }
    }

    fun forgetVoiceprint() {
        print = null
        sample = null
        changed(mapOf("print" to null))
        background("forget") { Native.coachForget(coach) }
    }

    /**
     * farStarted marks a start even when the far end stops again within the same hop.
     */
    fun farEndActive(on: Boolean) {
        farActive = on
        if (on) farStarted = true
        // The first call starts learning once the models run.
        if (!farCalled) {
            farCalled = true
            if (modelsRan) scope.launch { startLearning() }
        }
    }

    suspend fun stats(): Stats? {
        val done = CompletableDeferred<Stats?>()
        // Null when no pipeline runs or the worker has finished; suspends until the mic thread
        // takes the closure.
        command(orElse = { done.complete(null) }) {
            done.complete(if (pipe != 0L) (Values.decode(Native.pipelineStats(pipe)) as Map<*, *>).obj()?.let {
                Stats(it["speechSeconds"].num(), it["seconds"].num(), (it["noiseRemovedDb"] as Number?)?.toDouble())
            } else null)
        }
        return done.await()
    }

    /**
     * The audio comes from a record output in drain; a crash fails it, the end of the worker
     * cancels it, and a newer call cancels it.
     */
    suspend fun record(seconds: Double): ByteArray? {
        val done = CompletableDeferred<ByteArray?>()
        val refused = { done.completeExceptionally(GarronexException("engine.failed", "The models are not running.")) }
        command(orElse = { refused() }) {
            if (pipe == 0L) { refused(); return@command }
            try {
                Native.pipelineRecord(pipe, seconds)
            } catch (e: Throwable) {
                done.completeExceptionally(e)
                return@command
            }
            // A newer recording replaces the one still waiting.
            record?.cancel()
            record = done
        }
        return done.await()
    }

    suspend fun recent(): ByteArray? {
        val done = CompletableDeferred<ByteArray?>()
        // Null when no pipeline runs or the worker has finished.
        command(orElse = { done.complete(null) }) { done.complete(if (pipe != 0L) Native.pipelineRecent(pipe) else null) }
        return done.await()
    }

    // Runs task on the background executor; runs orElse when there is no
    // executor, no coach, or the task fails.
    private fun background(on: String, orElse: () -> Unit = {}, task: () -> Unit) {
        // orElse runs on the executor when there is no coach or the task throws, and on the
        // caller's thread when no pool takes the task.
        val use = {
            if (coach == 0L) orElse()
            else try {
                task()
            } catch (e: Throwable) {
                failed(on, e)
                orElse()
            }
        }
        var live = true
        synchronized(life) {
            val pool = bg
            if (bgClosed || pool == null) live = false
            else try { pool.execute(use) } catch (_: RejectedExecutionException) { live = false }
        }
        if (!live) orElse()
    }

    /**
     * Runs on the executor that owns coach and timbre.
     */
    private fun freeBackground() {
        if (coach != 0L) Native.coachFree(coach)
        coach = 0
        timbre?.close()
    }

    internal fun applyWords() {
        val words = spotWords
        // Does nothing until pipeline, spot model and words all exist; startModels calls it again
        // after building.
        if (words != null && pipe != 0L && spotModel != 0L) {
            Native.pipelineSpot(pipe, spotModel)
            Native.pipelineSet(pipe, Values.encode(words))
        }
    }

    internal fun listenFor(words: List<Word>, context: String) {
        // Set first so a model load still in progress also loads spot.
        spotWords = mapOf("words" to words.map { it.value }, "context" to context)
        scope.launch {
            try {
                val models = Garronex.models(app, listOf("spot"))
                spotModel = models.ptr("spot")
                command(c = ::applyWords)
            } catch (e: Exception) {
                diag("models.failed", "warn", mapOf("message" to "Spot not loaded: no words.", "error" to (e.message ?: e.toString())))
            }
        }
    }

    override fun close() {
        // closed is set under life so only one call proceeds.
        synchronized(life) {
            if (closed) return
            closed = true
        }
        setStatus(Status.CLOSED)
        scope.cancel()
        // The interrupt wakes lost's sleep; the join waits at most 500 ms.
        thread?.takeIf { it !== Thread.currentThread() }?.let { it.interrupt(); it.join(500) }
        val pool = synchronized(life) { bgClosed = true; bg }
        // The coach and timbre are freed on the executor that owns them.
        pool?.execute(::freeBackground)
        pool?.shutdown()
        // Collectors finish after taking what is still buffered.
        channel.close()
    }

    companion object {
        const val EVENTS = 1024
        const val SAMPLE_RATE = 16_000
        /**
         * 16 MiB of utterance audio held at once.
         */
        const val HELD_MAX = 16 * 1024 * 1024
        const val OVERLOAD_START = 10_000L
        const val OVERLOAD_MAX = 160_000L
        const val RAW_RETRY = 1_000L
        const val MODEL_RETRY = 5_000L
        /**
         * A mic backlog above this pauses the models.
         */
        const val SLOW_MS = 250.0
        // One hop of 256 samples, in milliseconds.
        const val PERIOD_MS = 1_000.0 * 256 / SAMPLE_RATE
    }
}
