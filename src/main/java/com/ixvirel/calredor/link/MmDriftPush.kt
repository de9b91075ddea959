/*
 * Compensates clock drift on a stream of fixed-size PCM16 frames by asking ctl, once per frame,
 * whether to pass the frame through, add samples or drop samples. To drop samples from voiced
 * audio, one frame is held and later joined to the next frame with an MmStretch cross-fade. To add
 * samples, the last output (prev) is spliced with the new frame at a negative shift. Quiet frames,
 * or a missing history, fall back to dropping or inserting a whole frame. held, prev and havePrev
 * carry state between calls, so frames must arrive in order, and reset clears that state.
 */
package com.ixvirel.calredor.link

/**
 * 时钟漂移补偿：按 ctl 的判断原样输出、补样本或丢样本，
 * 有声音时用 WSOLA 交叉淡化拼接，静音时直接插入或丢弃整帧。
 */
class MmDriftPush(val ctl: MmDriftCtl, private val frame: Int = 480) {
    /**
     * A voiced frame waiting to be shortened; while it is set, the next process call consumes it
     * and skips ctl.decide for that frame.
     */
    private var held: ShortArray? = null
    private var havePrev = false                       // prev 是否有旧可用
    private val prev = ShortArray(frame)              // 最近输出的 frame 个样本
    /**
     * Holds two frames back to back (960 samples at the default 480), so a shift can search across
     * the frame boundary.
     */
    private val work = ShortArray(frame shl 1)         // WSOLA 缓存区
    var insertedSamples = 0L; private set              // 累计插入样本
    var droppedSamples = 0L; private set               // 累计丢弃样本

    fun reset() {
        held = null
        havePrev = false
        // The history is cleared together with ctl so that no later splice joins audio from across
        // a discontinuity.
        ctl.reset()
    }

    /** 输出样本并把末尾 frame 个样本记入 prev；空数组不送出。 */
    private fun out(samples: ShortArray, emit: (ShortArray) -> Unit) {
        // Once havePrev is set, prev always ends with the newest frame samples emitted. A short
        // block shifts prev left by its length and appends itself. While havePrev is false, a
        // short block leaves prev unfilled.
        if (samples.size >= frame) {
            System.arraycopy(samples, samples.size - frame, prev, 0, frame)
            havePrev = true
        } else if (havePrev) {
            System.arraycopy(prev, samples.size, prev, 0, frame - samples.size)   // prev 移位
            System.arraycopy(samples, 0, prev, frame - samples.size, samples.size) // 末尾补上新样本
        }
        if (samples.isNotEmpty()) emit(samples)
    }

    /** 每帧调用一次：先由 ctl 判断，再原样输出、补样本或丢样本，结果经 emit 送出。 */
    fun process(f: ShortArray, emit: (ShortArray) -> Unit) {
        // 上一帧被扣下：与本帧拼接后用 WSOLA 去掉 d 个样本
        held?.let { prev2 ->
            held = null
            // Both the held frame and f must hold at least frame samples, or arraycopy throws.
            System.arraycopy(prev2, 0, work, 0, frame)
            System.arraycopy(f, 0, work, frame, frame)
            // Capping at 2*frame-OV keeps the fade source work[d, d+OV) inside work.
            val maxS = Math.min(MmStretch.MAX_SHIFT, (frame shl 1) - MmStretch.OV)
            val d = MmStretch.bestShift(work, 0, MmStretch.MIN_SHIFT, maxS)
            // The output loses d samples: with frame 480 and d 100, two frames (960 samples)
            // become 860.
            val outs1 = ShortArray((frame shl 1) - d)
            MmStretch.xfade(work, 0, work, d, outs1, 0)
            // After the first OV output samples, the rest is copied straight from work starting at
            // d+OV.
            System.arraycopy(work, d + MmStretch.OV, outs1, MmStretch.OV, (frame shl 1) - d - MmStretch.OV)
            droppedSamples += d
            out(outs1, emit)
            return
        }
        // -1 means drop samples, 1 means add samples; any other value passes the frame through
        // unchanged.
        val dec = ctl.decide(f)
        if (dec == -1) {
            if (ctl.lastQuiet) droppedSamples += frame          // 静音帧直接丢弃
            else held = f.copyOf()                              // 留到下一帧再拼接
            return
        }

        if (dec == 1) {                                        // 需要补样本
            // With no history there is nothing to splice, so exactly frame zero samples are
            // emitted ahead of f.
            if (ctl.lastQuiet || !havePrev) {
                insertedSamples += frame
                out(ShortArray(frame), emit)                    // 插入一帧静音
                out(f, emit)
                return
            }
            // 前一帧 + 本帧，以负移位交叉淡化，多出 -shift 个样本
            System.arraycopy(prev, 0, work, 0, frame)
            System.arraycopy(f, 0, work, frame, frame)
            val maxS = Math.min(MmStretch.MAX_SHIFT, frame)
            // The shift is negative, so the fade reads back into prev, which was already emitted,
            // and part of it repeats. For example, shift -120 gives 600 output samples for a
            // 480-sample frame.
            val shift = MmStretch.bestShift(work, frame, -maxS, -MmStretch.MIN_SHIFT)
            val outs = ShortArray(frame - shift)
            MmStretch.xfade(work, frame, work, frame + shift, outs, 0)
            System.arraycopy(work, frame + shift + MmStretch.OV, outs, MmStretch.OV, frame - shift - MmStretch.OV)
            // Because shift is negative, -shift is the positive number of samples added.
            insertedSamples += -shift
            out(outs, emit)
            return
        }

        // 正常：原样输出
        out(f, emit)
    }
}
