package com.ixvirel.calredor.link

import com.ixvirel.calredor.ts.TsPeer

/** Tailscale 的界面状态：开关与状态字。 */
data class TsUi(
  val enabled: Boolean = false,
  val phase: Int = 0,
  val message: String = "",
  val progress: Float = -1f,
  val loginUrl: String? = null,
  val ips: List<String> = emptyList(),
  val selfName: String = "",
  val tailnet: String = "",
  val peers: List<TsPeer> = emptyList(),
  val pluginVersion: String = "",
  /** 健康提示列表 */
  val health: List<String> = emptyList(),
  /** 提示消息，空串表示无 */
  val notice: String = "",
)
