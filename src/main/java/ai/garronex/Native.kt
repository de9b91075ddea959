/*
 * Binds the JVM side to the native garronex library through JNI, and every function here is an
 * external declaration with no Kotlin body. Native objects live behind Long handles: a New or Load
 * call returns one, and the other calls for that kind take it as their first argument. Each kind
 * has a matching Free call that the caller must make, because nothing here releases handles on its
 * own. Several constructors take other handles as arguments, and most options and results cross
 * the boundary as byte arrays.
 */
package ai.garronex

internal object Native {
    /**
     * Loads the library once, when the object is first accessed. If the library is missing or
     * fails to load, loadLibrary throws there and object initialization fails, so no external call
     * below can run before the native code is linked.
     */
    init {
        System.loadLibrary("garronex")
    }

    /**
     * JvmStatic makes each external a static method of the Native class, so JNI binds the native
     * symbols to static methods rather than to methods of the object's instance.
     */
    @JvmStatic
    external fun compile(lex: Long, args: ByteArray): ByteArray

    /**
     * Takes the whole model as one byte array and returns a handle that is released only by
     * modelFree.
     */
    @JvmStatic
    external fun modelLoad(bytes: ByteArray): Long

    @JvmStatic
    external fun modelFree(m: Long)

    @JvmStatic
    external fun lexNew(m: Long): Long

    @JvmStatic
    external fun lexFree(h: Long)

    @JvmStatic
    external fun lexPhonemize(h: Long, args: ByteArray): ByteArray

    @JvmStatic
    external fun timbreNew(m: Long): Long

    @JvmStatic
    external fun timbreFree(h: Long)

    /**
     * Audio calls pass a float sample array together with a separate Int count n, instead of
     * leaving the native side to rely on pcm.size alone.
     */
    @JvmStatic
    external fun timbreEmbed(h: Long, pcm: FloatArray, n: Int, args: ByteArray): ByteArray

    @JvmStatic
    external fun timbreWindows(h: Long, pcm: FloatArray, n: Int): ByteArray

    @JvmStatic
    external fun enrollerNew(spot: Long, args: ByteArray): Long

    @JvmStatic
    external fun enrollerFree(h: Long)

    @JvmStatic
    external fun enrollerPush(h: Long, pcm: FloatArray, n: Int): ByteArray

    @JvmStatic
    external fun enrollerResult(h: Long): ByteArray

    @JvmStatic
    external fun distance(args: ByteArray): Double

    @JvmStatic
    external fun info(): ByteArray

    @JvmStatic
    external fun voiceprint(op: ByteArray): ByteArray

    @JvmStatic
    external fun word(json: ByteArray): ByteArray

    @JvmStatic
    external fun jsonParse(text: ByteArray): ByteArray

    @JvmStatic
    external fun jsonStringify(value: ByteArray): ByteArray

    @JvmStatic
    external fun learnerNew(args: ByteArray): Long

    @JvmStatic
    external fun learnerFree(h: Long)

    @JvmStatic
    external fun learnerLearn(h: Long, timbre: Long, pcm: FloatArray, n: Int): ByteArray

    @JvmStatic
    external fun learnerForget(h: Long)

    @JvmStatic
    external fun learnerState(h: Long): ByteArray

    @JvmStatic
    external fun learnerVoiceprint(h: Long, raw: Boolean): ByteArray

    @JvmStatic
    external fun learnerOffer(h: Long, timbre: Long, pcm: FloatArray, n: Int): ByteArray

    @JvmStatic
    external fun coachNew(args: ByteArray): Long

    @JvmStatic
    external fun coachFree(h: Long)

    @JvmStatic
    external fun coachLearner(h: Long, args: ByteArray): Double

    @JvmStatic
    external fun coachWindow(h: Long, timbre: Long, pcm: FloatArray, n: Int, farQuietMs: Double, t: Double): ByteArray

    @JvmStatic
    external fun coachVerify(h: Long, timbre: Long, pcm: FloatArray, n: Int): ByteArray

    @JvmStatic
    external fun coachForget(h: Long)

    @JvmStatic
    external fun listenerNew(spot: Long, args: ByteArray): Long

    @JvmStatic
    external fun listenerFree(h: Long)

    @JvmStatic
    external fun listenerPush(h: Long, pcm: FloatArray, n: Int): ByteArray

    @JvmStatic
    external fun listenerWords(h: Long, args: ByteArray)

    /**
     * One-shot form that takes the same focus, cue, spot and timbre handles and options as
     * processorNew, plus a whole audio buffer at once. processorNew instead binds them to a
     * handle, which processorPush and processorEnd then work on.
     */
    @JvmStatic
    external fun process(
        focus: Long,
        cue: Long,
        spot: Long,
        timbre: Long,
        pcm: FloatArray,
        n: Int,
        options: ByteArray
    ): ByteArray

    @JvmStatic
    external fun processorNew(focus: Long, cue: Long, spot: Long, timbre: Long, options: ByteArray): Long

    @JvmStatic
    external fun processorFree(h: Long)

    @JvmStatic
    external fun processorPush(h: Long, pcm: FloatArray, n: Int): ByteArray

    @JvmStatic
    external fun processorEnd(h: Long): ByteArray

    @JvmStatic
    external fun chainNew(focus: Long, cue: Long, timbre: Long, options: ByteArray): Long

    @JvmStatic
    external fun chainFree(h: Long)

    /**
     * Takes a hop of input, caller-allocated out and events arrays and an optional focus array,
     * and returns an Int. The caller allocates and owns these arrays.
     */
    @JvmStatic
    external fun chainStep(h: Long, hop: FloatArray, out: FloatArray, events: DoubleArray, focus: FloatArray?): Int

    @JvmStatic
    external fun chainSetSample(h: Long, pcm: FloatArray)

    @JvmStatic
    external fun chainSetStrength(h: Long, s: Double)

    @JvmStatic
    external fun chainSetPrint(h: Long, print: FloatArray?)

    @JvmStatic
    external fun chainHold(h: Long, on: Boolean)

    @JvmStatic
    external fun chainListen(h: Long, on: Boolean)

    @JvmStatic
    external fun chainSetEnabled(h: Long, on: Boolean)

    @JvmStatic
    external fun chainGet(h: Long, what: Int): Double

    /**
     * Unlike most constructors here, it takes its settings as plain doubles rather than an options
     * byte array.
     */
    @JvmStatic
    external fun trackerNew(
        confidence: Double,
        exitConfidence: Double,
        startSecs: Double,
        stopSecs: Double,
        frameSecs: Double
    ): Long

    @JvmStatic
    external fun trackerPush(h: Long, p: Double, k: Long, out: DoubleArray): Int

    @JvmStatic
    external fun trackerGet(h: Long, what: Int): Boolean

    @JvmStatic
    external fun trackerReset(h: Long)

    @JvmStatic
    external fun trackerFree(h: Long)

    @JvmStatic
    external fun pipelineNew(focus: Long, cue: Long, spot: Long, timbre: Long, options: ByteArray): Long

    @JvmStatic
    external fun pipelineFree(h: Long)

    @JvmStatic
    external fun pipelineStep(h: Long, hop: FloatArray, farQuietMs: Double, out: FloatArray): Int

    @JvmStatic
    external fun pipelineRaw(h: Long, hop: FloatArray): Int

    @JvmStatic
    external fun pipelineGet(h: Long, what: Int): Double

    @JvmStatic
    external fun pipelineRecord(h: Long, seconds: Double)

    @JvmStatic
    external fun pipelineStats(h: Long): ByteArray

    @JvmStatic
    external fun pipelineOuts(h: Long): ByteArray

    @JvmStatic
    external fun pipelineRecent(h: Long): ByteArray

    @JvmStatic
    external fun pipelineVerified(h: Long, key: Int, same: Boolean, score: Double)

    @JvmStatic
    external fun pipelineSet(h: Long, change: ByteArray)

    @JvmStatic
    external fun pipelineSpot(h: Long, m: Long)

    /**
     * Live handles mirror the chain setters one for one: sample, strength, print, hold, listen and
     * enabled, plus a Get selected by an Int.
     */
    @JvmStatic
    external fun liveNew(focus: Long, cue: Long, timbre: Long, rate: Double, options: ByteArray): Long

    @JvmStatic
    external fun liveSetSample(h: Long, pcm: FloatArray)

    @JvmStatic
    external fun liveSetStrength(h: Long, s: Double)

    @JvmStatic
    external fun liveSetPrint(h: Long, print: FloatArray?)

    @JvmStatic
    external fun liveHold(h: Long, on: Boolean)

    @JvmStatic
    external fun liveListen(h: Long, on: Boolean)

    @JvmStatic
    external fun liveSetEnabled(h: Long, on: Boolean)

    @JvmStatic
    external fun liveGet(h: Long, what: Int): Double

    @JvmStatic
    external fun livePush(h: Long, pcm: FloatArray, n: Int, out: FloatArray): Long

    @JvmStatic
    external fun liveEvents(h: Long): DoubleArray

    @JvmStatic
    external fun liveFree(h: Long)

    /**
     * Resamples a whole buffer in one call. resamplerNew instead returns a handle that successive
     * resamplerPush calls share, and that handle is released by resamplerFree.
     */
    @JvmStatic
    external fun resample(pcm: FloatArray, n: Int, inRate: Double, outRate: Double): FloatArray

    @JvmStatic
    external fun resamplerNew(inRate: Double, outRate: Double, aligned: Boolean): Long

    @JvmStatic
    external fun resamplerPush(h: Long, pcm: FloatArray, n: Int): FloatArray

    @JvmStatic
    external fun resamplerFree(h: Long)

}
