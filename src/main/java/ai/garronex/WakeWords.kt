/*
 * Holds wake words, either typed text or compiled Words, with their languages; the constructor
 * checks them up front, check validates languages and compiled words, and compiled turns every
 * word into a Word.
 */
package ai.garronex

data class WakeWords @JvmOverloads constructor(val words: List<Any>, val lang: List<String> = emptyList(), val context: String = "pause") {
    @JvmOverloads constructor(words: List<Any>, lang: String, context: String = "pause") : this(words, listOf(lang), context)
    init {
        require(words.isNotEmpty()) { "wake.words is empty" }
        if (lang.isEmpty()) require(words.none { typed(it) }) { "wake.lang is needed for a typed word" }
    }
    internal fun check() { checkLangs(lang); words.filterNot { typed(it) }.forEach { Word.of(it) } }
    /**
     * Typed strings are compiled with all of lang and the optional lex; any other entry must
     * already be a Word or its JSON.
     */
    internal fun compiled(lex: Lex?): List<Word> = words.map { if (typed(it)) compile(it as String, lang, lex) else Word.of(it) }
}
