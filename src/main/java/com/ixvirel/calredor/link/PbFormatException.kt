package com.ixvirel.calredor.link

/** 解码遇到不支持的线型、截断或越界——坏帧。 */
class PbFormatException(msg: String) : Exception(msg)
