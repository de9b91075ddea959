package com.ixvirel.calredor.link

class ConnectMsg(val sessionId: Long, val platform: String, val transport: String)
