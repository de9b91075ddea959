/*
 * Lowercases the model, hardware and board strings and tests them in a fixed priority. An sm code
 * picks the Snapdragon tier by its number, then exact codenames decide, then MediaTek markers,
 * then other vendor keywords; anything else is UNKNOWN.
 */
package com.ixvirel.calredor

/** Classifies the SoC into a [ChipTier] from its build properties. */
object ChipRule {
    private val SM_MODEL_PATTERN = Regex("sm(\\d{4})")
    private val MTK_MODEL_PATTERN = Regex("mt\\d{4}")

    fun classify(
        socManufacturer: String?,
        socModel: String?,
        hardware: String?,
        board: String?,
    ): ChipTier {
        val parts = listOf(socModel, hardware, board)
            .map { (it ?: "").trim().lowercase() }
        val joined = parts.joinToString(" ")
        // Only the first sm match in the joined text counts: sm8650 gives SD8G3_PLUS, while
        // sm8550, sm8635 or sm9000 give SNAPDRAGON_LOWER.
        SM_MODEL_PATTERN.find(joined)?.groupValues?.get(1)?.toIntOrNull()?.let { code ->
            return if (code >= 8650 && code !in SM_EXCLUDE && code < 9000)
                ChipTier.SD8G3_PLUS
            else
                ChipTier.SNAPDRAGON_LOWER
        }
        // Codenames must equal a whole field, not a substring, so each part is checked on its own.
        for (code in parts) {
            if (code in HIGH_CODE) return ChipTier.SD8G3_PLUS
        }
        for (code in parts) {
            if (code in LOW_CODE) return ChipTier.SNAPDRAGON_LOWER
        }
        val mfg = (socManufacturer ?: "").lowercase()
        if (MTK_MODEL_PATTERN.containsMatchIn(joined) ||
            mfg.contains("mediatek") ||
            mfg == "mtk" ||
            "mediatek" in joined
        ) {
            return ChipTier.MEDIATEK
        }
        val others = listOf(
            "exynos", "s5e", "tensor", "gs101", "gs201", "zuma",
            "kirin", "hi36", "unisoc", "spreadtrum", "ums",
            "samsung", "google", "hisilicon",
        )
        for (key in others) {
            if (key in joined || key in mfg) return ChipTier.OTHER
        }
        return ChipTier.UNKNOWN
    }

    /**
     * SD8G3_PLUS is never limited; UNKNOWN is limited only when a measured rtf is at least 0.85;
     * every other tier is always limited.
     */
    fun limited(tier: ChipTier, rtf: Float?): Boolean = when (tier) {
        ChipTier.SD8G3_PLUS -> false
        ChipTier.UNKNOWN -> rtf != null && rtf >= 0.85f
        else -> true
    }

    private val HIGH_CODE = setOf("pineapple", "sun", "canoe")
    private val LOW_CODE = setOf(
        "kalama", "taro", "lahaina", "kona", "msmnile", "sdm845",
        "cape", "ukee", "cliffs", "crow", "parrot",
        "volcano", "pitti", "lito", "holi", "blair", "yupik",
        "bengal", "trinket",
        "atoll", "sm6150",
        "sdm710", "khaje",
        "monaco", "niobe",
    )
    private val SM_EXCLUDE = setOf(8635)
}
