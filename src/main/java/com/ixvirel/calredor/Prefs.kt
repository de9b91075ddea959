package com.ixvirel.calredor

import android.content.Context
import android.content.SharedPreferences

/** 应用配置（SharedPreferences）。 */
object Prefs {
    /** 主配置文件 "calredor"：备份时按此名导出（BackupCodec.PREF_FILES） */
    fun main(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("calredor", Context.MODE_PRIVATE)
}
