package ai.garronex

/**
 * One processed part: its [start], [audio], the [speech] found in it, the [diag]nostics,
 * an optional [trace], and its [wakes].
 */
public class Part(
    public val start: Double,
    public val audio: FloatArray,
    public val speech: List<Speech>,
    public val diag: List<Event.Diag>,
    public val trace: Map<String, Any?>?,
    public val wakes: List<Wake>,
)
