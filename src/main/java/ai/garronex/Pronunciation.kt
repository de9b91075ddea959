package ai.garronex

/** One pronunciation, given in IPA. */
data class Pronunciation(val ipa: String, val p: Double)
