package ai.garronex

/** Speech and total seconds, and the noise removed in dB when known. */
public data class Stats(val speechSeconds: Double, val seconds: Double, val noiseRemovedDb: Double?)
