// Stand-in for the miuix UI kit (top.yukonga.miuix.kmp, icon): the holder the icons of icon.extended hang on.
package top.yukonga.miuix.kmp.icon

object MiuixIcons
