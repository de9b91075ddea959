/*
 * Orders SavedDevice values by lastOk, newest first.
 */
package com.ixvirel.calredor.link

internal class LastOkDescending : Comparator<SavedDevice> {
    override fun compare(a: SavedDevice, b: SavedDevice): Int = b.lastOk.compareTo(a.lastOk)
}
