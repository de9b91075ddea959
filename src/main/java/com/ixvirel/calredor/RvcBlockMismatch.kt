package com.ixvirel.calredor

/** 测速快测时引擎实际块长与配置不符（如 b50 模型只能跑 500 ms 块）：[actualMs] 是实际块长。 */
class RvcBlockMismatch(val actualMs: Int, requestedMs: Int) :
    Exception("实际块长 $actualMs ms，配置为 $requestedMs ms")
