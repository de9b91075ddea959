/*
 * Wraps a native resampler between two rates, which are passed to the native side as doubles.
 * Pushes are synchronized, and close or finalization frees the handle through resamplerFree.
 */
package ai.garronex

/** Resample streaming audio. */
class Resampler @JvmOverloads constructor(inRate: Int, outRate: Int, aligned: Boolean = false) : AutoCloseable {
    private val handle: Handle

    init {
        Garronex.native()
        handle = Handle(Native.resamplerNew(inRate.toDouble(), outRate.toDouble(), aligned), Native::resamplerFree)
    }

    /** Resample a chunk. */
    @JvmOverloads
    @Synchronized
    fun push(pcm: FloatArray, n: Int = pcm.size): FloatArray = Native.resamplerPush(handle.value, pcm, n)

    @Synchronized
    override fun close() = handle.close()

    protected fun finalize() = handle.close()
}
