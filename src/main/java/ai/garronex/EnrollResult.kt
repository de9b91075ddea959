package ai.garronex

/** Our [Word] minted from the attempt's takes, plus the takes themselves and the warnings. */
data class EnrollResult(
    val word: Word,
    val takes: List<Take>,
    val warnings: List<Warning>,
)
