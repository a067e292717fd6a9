/*
 * Encodes the cropped bitmap and, if present, the source bitmap to JPEG bytes.
 */
package com.evtato.rallycrew.ui.screens

import android.graphics.Bitmap
import com.evtato.rallycrew.util.toJpeg

internal fun uploadJpegs(cropped: Bitmap, source: Bitmap?): Pair<ByteArray, ByteArray?> {
    val main = cropped.toJpeg()
    // Passes 88 to toJpeg; stays null without a source.
    val src = source?.toJpeg(88)
    return main to src
}
