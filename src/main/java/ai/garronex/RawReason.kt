/*
 * Five RawReason constants, whose declared order fixes each ordinal.
 */
package ai.garronex

enum class RawReason { OFF, LOADING, FAILED, OVERLOAD, UNSUPPORTED }
