package ai.garronex

/**
 * The endpoint's answer to an enrollment: the enrolled [word] and, if there is one, its [voiceprint].
 */
data class Enrolled(
    val word: Word,
    val voiceprint: Voiceprint?,
)
