package com.ixvirel.calredor

/** 诊断项的状态等级。 */
enum class LatLevel { OK, WARN, BAD, NA }
