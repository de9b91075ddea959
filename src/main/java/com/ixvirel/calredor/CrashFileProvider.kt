package com.ixvirel.calredor

import androidx.core.content.FileProvider

/** FileProvider subclass giving crash-file sharing its own provider entry. */
class CrashFileProvider : FileProvider()
