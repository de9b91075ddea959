package ai.garronex

/** The shared typed-value codec. */
public object Json {
    /** Serialize a typed value to JSON. */
    public fun stringify(v: Any?): String {
        // This runs before any Native call, and parse does the same.
        Garronex.native()
        // The bytes are read as UTF-8, matching the UTF-8 text that parse sends.
        return Native.jsonStringify(Values.encode(v)).toString(Charsets.UTF_8)
    }

    /** Parse JSON into a typed value. */
    public fun parse(text: String): Any? {
        Garronex.native()
        return Values.decode(Native.jsonParse(text.toByteArray(Charsets.UTF_8)))
    }
}
