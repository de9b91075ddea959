/*
 * Lists the possible tier step values: NONE, UNCROP and LARGER_MODEL.
 */
package com.ixvirel.calredor

enum class RvcTierStep {
    NONE,
    UNCROP,
    LARGER_MODEL,
}
