package ai.garronex

/** Microphone events. */
enum class MicState { MUTED, UNMUTED, LOST, REOPENED, DENIED }
