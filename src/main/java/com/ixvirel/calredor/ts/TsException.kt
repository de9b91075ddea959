package com.ixvirel.calredor.ts

/** A failure reported by the native plugin. */
class TsException(msg: String) : Exception(msg)
