/*
 * Chip classes returned by ChipRule.classify and tested by ChipRule.limited.
 */
package com.ixvirel.calredor

enum class ChipTier { SD8G3_PLUS, SNAPDRAGON_LOWER, MEDIATEK, OTHER, UNKNOWN }
