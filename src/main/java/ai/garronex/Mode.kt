package ai.garronex

/** Processing modes. */
enum class Mode { RAW, FOCUS, FOCUS_PRINT, SPOT, SPOT_PRINT }
