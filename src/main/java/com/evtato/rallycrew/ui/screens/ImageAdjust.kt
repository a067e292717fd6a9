/*
 * Shows a full-screen dialog where a bitmap can be dragged and pinch-zoomed behind a fixed-aspect
 * frame, then crops what lies inside the frame. The first layout measures the frame, computes the
 * scale that just covers it and centres the image. Each gesture then updates scale and offset,
 * keeping them within bounds. The Canvas redraws from those two values. On confirm, the frame is
 * mapped back into bitmap pixels and passed to cropBitmap together with outMaxSide. A scale of 0
 * marks the not-yet-measured state, which holds back both drawing and the confirm button.
 */
package com.evtato.rallycrew.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.evtato.rallycrew.util.cropBitmap

/**
 * Pan+zoom manuale (niente librerie esterne). Il riquadro ha un rapporto
 * d'aspetto fisso ([ratio]): la foto si sposta con i gesti e si scala con
 * pinch, il riquadro resta fermo al centro e si esporta ciò che cade dentro.
 */
@Composable
fun ImageAdjustDialog(
    bitmap: Bitmap,
    ratio: Float,
    circle: Boolean,
    outMaxSide: Int,
    onConfirm: (Bitmap) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on bitmap, so the conversion is redone only when a different bitmap is passed in.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
    // Stays IntSize.Zero until the first measurement; the gesture handler ignores input until
    // then.
    var frame by remember { mutableStateOf(IntSize.Zero) }
    var scale by remember { mutableFloatStateOf(0f) } // 0 = non ancora inizializzato
    // Top-left corner of the scaled image relative to the frame's top-left, in pixels; after
    // clamping it is at most 0 on each axis, so x = -50 means 50 px of image are hidden on the
    // left.
    var offset by remember { mutableStateOf(Offset.Zero) }

    // Turning off the platform default width lets the dialog fill the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xF0101418))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                if (circle) "Sposta la foto profilo" else "Sposta la copertina",
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                "Trascina per spostare, allarga con due dita per ingrandire.",
                color = Color(0xFFCCCCCC),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 4.dp, bottom = 20.dp),
            )

            // The same shape feeds both clip and border, so the outline matches the visible area.
            val shape = if (circle) CircleShape else RoundedCornerShape(12.dp)
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (circle) 0.8f else 1f)
                    .aspectRatio(ratio)
                    .clip(shape)
                    .border(2.dp, Color.White, shape)
                    .onSizeChanged { size ->
                        if (size.width > 0 && (size != frame || scale == 0f)) {
                            // This runs on any change of size, for example after rotation, or
                            // while scale is still 0, and it resets zoom and pan. Example: a
                            // 1000x500 bitmap in a 300x300 frame gives minScale = max(0.3, 0.6) =
                            // 0.6, so the image is 600x300 and the offset is (-150, 0).
                            frame = size
                            val s = minScale(bitmap, size)
                            scale = s
                            offset = Offset(
                                x = (size.width - bitmap.width * s) / 2f,
                                y = (size.height - bitmap.height * s) / 2f,
                            )
                        }
                    }
                    .pointerInput(bitmap) {
                        // Keyed on bitmap, so gesture detection restarts for a new image.
                        detectTransformGestures { centroid, pan, zoom, _ ->
                            if (frame == IntSize.Zero) return@detectTransformGestures
                            val minS = minScale(bitmap, frame)
                            // Zoom is bounded between the cover scale and six times that scale.
                            val newScale = (scale * zoom).coerceIn(minS, minS * 6f)
                            // This uses the ratio actually applied after clamping, so once zoom
                            // hits a bound, factor is 1 and the image does not jump.
                            val factor = newScale / scale
                            // The image point under the centroid stays fixed: its distance from
                            // the offset is multiplied by factor, then pan is added. Example:
                            // centroid (100,100), offset (-50,-50) and factor 2 give 100 - 150*2 =
                            // -200 on each axis.
                            var newOffset = centroid - (centroid - offset) * factor + pan
                            // This clamps after zoom and pan, so the image never leaves empty
                            // edges inside the frame.
                            newOffset = clampOffset(bitmap, newOffset, newScale, frame)
                            scale = newScale
                            offset = newOffset
                        }
                    },
            ) {
                // Drawing is skipped until the first measurement has set a scale.
                if (scale > 0f) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // Position and size are truncated to whole pixels; anything outside the
                        // frame is cut off by the Box clip.
                        drawImage(
                            image = imageBitmap,
                            dstOffset = IntOffset(offset.x.toInt(), offset.y.toInt()),
                            dstSize = IntSize(
                                (bitmap.width * scale).toInt(),
                                (bitmap.height * scale).toInt(),
                            ),
                        )
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("Annulla") }
                // Enabled only once scale is positive, because onClick divides by it. Dividing by
                // scale turns frame pixels into bitmap pixels, and the negated offset is the crop
                // origin. With offset (-150, 0), scale 0.6 and a 300x300 frame, the crop is x 250,
                // y 0, size 500x500.
                Button(
                    enabled = scale > 0f,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        val cropX = -offset.x / scale
                        val cropY = -offset.y / scale
                        val cropW = frame.width / scale
                        val cropH = frame.height / scale
                        onConfirm(cropBitmap(bitmap, cropX, cropY, cropW, cropH, outMaxSide))
                    },
                ) { Text("Conferma") }
            }
        }
    }
}

/** Scala minima per coprire interamente il riquadro. */
private fun minScale(bitmap: Bitmap, frame: IntSize): Float =
    maxOf(frame.width.toFloat() / bitmap.width, frame.height.toFloat() / bitmap.height)

/** Tiene l'immagine sempre a coprire il riquadro (niente bordi vuoti). */
private fun clampOffset(bitmap: Bitmap, offset: Offset, scale: Float, frame: IntSize): Offset {
    val scaledW = bitmap.width * scale
    val scaledH = bitmap.height * scale
    // The range [frame - scaled, 0] keeps each image edge at or beyond the matching frame edge.
    // The lower bound is at most 0 because gestures never push scale below minScale. Example:
    // scaledW 600 and frame width 300 allow x from -300 to 0.
    return Offset(
        x = offset.x.coerceIn(frame.width - scaledW, 0f),
        y = offset.y.coerceIn(frame.height - scaledH, 0f),
    )
}
