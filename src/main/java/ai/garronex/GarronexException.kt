package ai.garronex

/** Typed SDK error with a [code]. */
public class GarronexException(public val code: String, message: String) : Exception(message) {
  /**
   * Takes the form "code\nmessage". Without a newline, the whole string is the code and the
   * message is empty.
   */
  public constructor(packed: String)
    : this(packed.substringBefore('\n'), packed.substringAfter('\n', ""))
}
