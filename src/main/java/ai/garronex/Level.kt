/*
 * Three detection strictness levels, declared from lenient to strict.
 */
package ai.garronex

/** Detection strictness. */
public enum class Level {
    LENIENT,
    BALANCED,
    STRICT,
}
