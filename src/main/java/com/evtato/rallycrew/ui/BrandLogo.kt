/*
 * Draws the app's brand logo in Jetpack Compose. BrandMark is a clipped square tile with a navy
 * gradient and the launcher foreground drawable. BrandLogo places that tile beside a two-colour
 * italic wordmark. Spacing and text size come from the same size value, so one Dp argument keeps
 * the proportions fixed. Wordmark colours are read from MaterialTheme, so they follow the
 * enclosing theme.
 */
package com.evtato.rallycrew.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtato.rallycrew.R
import com.evtato.rallycrew.ui.theme.BrandNavy
import com.evtato.rallycrew.ui.theme.BrandNavyDeep

// App logomark: a rounded dark gradient tile holding the launcher icon's
// foreground vector, scaled up to fill the tile.
@Composable
fun BrandMark(size: Dp = 34.dp) {
    // Corner radius is 26% of the side, so the default 34dp gives about 8.84dp. Clip comes before
    // background so the gradient and the image are both cut to the rounded shape.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.26f))
            .background(Brush.verticalGradient(listOf(BrandNavy, BrandNavyDeep))),
    ) {
        // The 1.35 scale draws the image past the Box bounds, and the clip above trims the
        // overflow. A null content description marks the image as decorative.
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer(scaleX = 1.35f, scaleY = 1.35f),
        )
    }
}

// Wordmark + mark. "Rally" in the theme's on-surface colour, "Crew" in the
// primary colour. [size] scales both the tile and the type.
@Composable
fun BrandLogo(size: Dp = 34.dp, modifier: Modifier = Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        BrandMark(size)
        // The gap is 28% of the tile, so 34dp gives 9.52dp.
        Spacer(Modifier.width(size * 0.28f))
        // The font size reuses the raw Dp number as sp, so 34dp gives 24.48sp. The text therefore
        // grows with the user's font scale while the tile does not.
        Text(
            buildAnnotatedString {
                // Both spans sit in one Text, so they share a baseline, weight and italic style
                // and differ only in colour.
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.onSurface)) { append("Rally") }
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) { append("Crew") }
            },
            fontWeight = FontWeight.Black,
            fontStyle = FontStyle.Italic,
            fontSize = (size.value * 0.72f).sp,
            letterSpacing = (-0.5).sp,
        )
    }
}
