package com.ixvirel.calredor.link

/**
 * 配对好的对端，跨会话持久化。
 * [role] 位掩码，决定这条记录在会话里的角色；bit0 = 回放/接收端。
 */
data class SavedDevice(
    val key: String,          // 持久化键
    val id: String,           // 目标 id
    val name: String,         // 上次看到的 instance/机器名，纯信息
    val alias: String,        // 用户自定义昵称，可选
    val host: String,
    val port: Int,
    val code: String,         // 该角色的访问码
    val proto: Int,           // 该角色的协议
    val role: Int,            // 角色位掩码
    val lastOk: Long,         // 上次成功连通的时间
    val phone: Boolean,       // 远端是否为手机
) {
    /** 展示名：昵称优先，其次机名，再退 host。 */
    val label: String get() = alias.ifEmpty { name.ifEmpty { host } }
    /** 是否是回放/接收端（role bit0）。 */
    val isTarget: Boolean get() = (role and 1) != 0
}
