package com.ixvirel.calredor.link

import java.io.IOException

// 连接失败异常：kind 为连接方式，stage 为失败阶段。
internal class MmConnectFail(val kind: Int, val stage: Int, msg: String, cause: Throwable?) : IOException(msg, cause)
