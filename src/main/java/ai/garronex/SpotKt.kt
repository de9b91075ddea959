/*
 * Validates the requested languages against Lex.langs, then compiles the text into a Word,
 * optionally through a lexicon.
 */
@file:JvmName("SpotKt")

package ai.garronex

/**
 * Throws on the first unsupported code, and an empty list passes.
 */
internal fun checkLangs(langs: List<String>) {
    for (lang in langs) {
        if (!Lex.langs.contains(lang)) {
            throw GarronexException("lang.unsupported", "No $lang: ${Lex.langs.joinToString()} only.")
        }
    }
}

@JvmOverloads
internal fun compile(text: String, lang: List<String> = emptyList(), lex: Lex? = null): Word {
    checkLangs(lang)
    val bytes = Values.encode(mapOf("text" to text, "lang" to lang))
    val result = if (lex == null) {
        Native.compile(0L, bytes)
    } else synchronized(lex) {
        Native.compile(lex.ptr, bytes)
    }
    val event = obj(Values.decode(result))
    return Word(obj(event["word"]), arr(event["warnings"]).map(Warning::of))
}
