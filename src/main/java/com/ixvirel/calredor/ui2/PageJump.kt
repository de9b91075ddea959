/*
 * go stores the target page, then increments req to signal observers.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.runtime.mutableIntStateOf

object PageJump { @Volatile var page = 0; val req = mutableIntStateOf(0); var done = 0; fun go(p: Int) { page = p; req.intValue++ } }
