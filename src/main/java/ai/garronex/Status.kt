/*
 * Names four lifecycle states, with no transitions defined between them.
 */
package ai.garronex

/** Lifecycle state. */
public enum class Status {
    STARTING,
    RUNNING,
    INTERRUPTED,
    CLOSED,
}
