/*
 * An IOException that carries a numeric protocol error code, which connect rethrows unchanged.
 */
package com.ixvirel.calredor.link

import java.io.IOException

class MmLinkException(
    val code: Int,
    msg: String,
) : IOException(msg)
