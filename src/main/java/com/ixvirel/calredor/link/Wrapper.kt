package com.ixvirel.calredor.link

/**
 * 传输层消息外壳：音频、连接、保活与统计，各字段可空。
 *
 * [hasMute] 标记是否见到过 mute 字段。
 */
class Wrapper(
  val audio: AudioPkt? = null,
  val connect: ConnectMsg? = null,
  val ping: Long? = null,
  val pong: Long? = null,
  val stats: StatsMsg? = null,
  val hasMute: Boolean = false,
)
