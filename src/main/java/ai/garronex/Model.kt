package ai.garronex

/** One loaded neural network; several chains can share it. */
class Model(val name: String, bytes: ByteArray) : AutoCloseable {
  private val handle: Handle = run {
    Garronex.native()   // loads the native library before any handle
    Handle(Native.modelLoad(bytes), Native::modelFree)
  }
  /**
   * Synchronized with close so the pointer is not read while it is being freed.
   */
  internal val ptr: Long @Synchronized get() = handle.value
  @Synchronized
  override fun close() = handle.close()
  @Suppress("deprecation")
  protected fun finalize() = handle.close()
}
