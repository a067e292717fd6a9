/*
 * Builds share links for ads and events, draws a 1080x1080 card bitmap and opens the system share
 * sheet with that image and a text message. shareAd and shareEvent assemble the text and card
 * fields, shareCard draws the card, and send writes it as a PNG in the cache and hands a
 * FileProvider URI to a chooser. downloadLogo blocks on network I/O on the calling thread, while
 * checkNewTestVersion switches to the IO dispatcher itself; both return null on any failure.
 */
package com.evtato.rallycrew.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import androidx.core.content.FileProvider

import com.evtato.rallycrew.BuildConfig
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.AdType
import com.evtato.rallycrew.data.RallyEvent
import com.evtato.rallycrew.data.formatDate

import java.io.File
import java.io.FileOutputStream
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

const val SHARE_HOST = "https://share-host.example"
fun adShareUrl(adId: String) = "$SHARE_HOST/c/$adId"
fun eventShareUrl(eventId: String) = "$SHARE_HOST/g/$eventId"

// ── Share del testo + immagine ────────────────────────────────────────────────

fun shareAd(context: Context, ad: Ad, event: RallyEvent?, logo: Bitmap? = null) {
    // Only NAVIGATORE_DISPONIBILE gets the "available" badge and wording; every other type gets
    // the "looking for a navigator" variant.
    val isNav = ad.type == AdType.NAVIGATORE_DISPONIBILE
    val badge = if (isNav) "NAVIGATORE DISPONIBILE" else "CERCASI NAVIGATORE"
    // Event fields win when an event is given; otherwise the ad's own name, date and region are
    // used.
    val rally = event?.name ?: ad.rallyName
    val dates = event?.dates ?: formatDate(ad.rallyDate)
    // Blank parts are dropped before joining, e.g. "Sanremo" and "Liguria" give "Sanremo ·
    // Liguria", and two blanks give a blank string that shareCard skips.
    val region = listOfNotNull(event?.location?.takeIf { it.isNotBlank() }, event?.region ?: ad.region)
        .filter { it.isNotBlank() }.joinToString(" · ")
    val link = adShareUrl(ad.id)
    // Keeps only the first word, so "Mario Rossi" becomes "Mario"; a blank name falls back to a
    // generic crew label.
    val firstName = ad.authorName.substringBefore(' ').ifBlank { "Un equipaggio" }
    val text = if (isNav) "$firstName è disponibile come navigatore per $rally ($dates). " +
        "Contattalo su RallyCrew: $link"
    else "$firstName cerca un navigatore per $rally ($dates). " +
        "Rispondi su RallyCrew: $link"
    val img = shareCard(badge, rally, dates, region, "Rispondi su RallyCrew", logo)
    send(context, img, text, "Condividi la candidatura")
}

fun shareEvent(context: Context, e: RallyEvent, navigators: Int, drivers: Int, logo: Bitmap? = null) {
    val link = eventShareUrl(e.id)
    val place = listOfNotNull(e.location.takeIf { it.isNotBlank() }, e.region)
        .filter { it.isNotBlank() }.joinToString(" · ")
    // Becomes the card footer, so the counts replace the call to action used for ads.
    val counts = "$navigators navigatori disponibili · $drivers piloti cercano"
    val text = "${e.name} (${e.dates}): cerchi equipaggio? Su RallyCrew ci sono " +
        "$navigators navigatori disponibili e $drivers piloti che cercano. $link"
    val img = shareCard(if (e.isHistoric) "RALLY STORICO" else "RALLY",
        e.name, e.dates, place, counts, logo)
    send(context, img, text, "Condividi la gara")
}

private fun send(context: Context, image: Bitmap, text: String, chooserTitle: String) {
    val dir = File(context.cacheDir, "share").apply { mkdirs() }
    // Pulizia: rimuove le immagini condivise in precedenza
    dir.listFiles()?.forEach { it.delete() }
    // The timestamp gives each share its own file name and URI.
    val file = File(dir, "rallycrew-${System.currentTimeMillis()}.png")
    // PNG is lossless, so the quality value has no effect.
    FileOutputStream(file).use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // getUriForFile throws if this authority or folder is not configured for the app's
    // FileProvider.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TEXT, text)
        // Without this grant the chosen app could not open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, chooserTitle))
}

// ── Generazione card (Bitmap 1080x1080) ───────────────────────────────────────

fun shareCard(
    headline: String,
    title: String,
    dates: String,
    place: String,
    footer: String,
    logo: Bitmap?,
): Bitmap {
    val size = 1080f
    val bmp = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    // 80px margins leave a 920px content width for all wrapped text.
    val px = 80f
    val content = size - px * 2

    // Sfondo: gradiente diagonale
    val bg = Paint().apply {
        shader = LinearGradient(
            0f, 0f, size, size,
            0xFF132236.toInt(), 0xFF050F1C.toInt(), Shader.TileMode.CLAMP
        )
    }
    c.drawRect(0f, 0f, size, size, bg)

    // Barra accent in alto
    val accent = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF6A00.toInt() }
    c.drawRect(0f, 0f, size, 18f, accent)

    // Wordmark
    val wordmark = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 44f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    c.drawText("RallyCrew", px, 110f, wordmark)

    // Logo della gara in un riquadro chiaro a destra
    val logoBox = 220f
    if (logo != null) {
        // Fits the logo inside the 220px box keeping its aspect ratio: a 440x220 logo gets scale
        // 0.5 and becomes 220x110.
        val scale = minOf(logoBox / logo.width, logoBox / logo.height)
        val w = logo.width * scale
        val h = logo.height * scale
        val card = RectF(size - px - logoBox, 60f, size - px, 60f + logoBox)
        val bgCard = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
        c.drawRoundRect(card, 28f, 28f, bgCard)
        val target = RectF(
            card.centerX() - w / 2, card.centerY() - h / 2,
            card.centerX() + w / 2, card.centerY() + h / 2
        )
        // Padding scales with the logo, so 220x110 loses 12px per side horizontally and 6px
        // vertically, giving 196x98 with the same ratio.
        target.inset(w * 12f / logoBox, h * 12f / logoBox)
        c.drawBitmap(logo, null, target, Paint(Paint.FILTER_BITMAP_FLAG))
    }

    // Badge
    val badgePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 40f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        letterSpacing = 0.08f
    }
    val pad = 28f
    // Pill width is the measured text plus 28px each side; corner radius 38 is half the 76px
    // height, so the ends are fully round.
    val badgeW = badgePaint.measureText(headline) + pad * 2
    val y0 = 286f
    c.drawRoundRect(RectF(px, y0, px + badgeW, y0 + 76f), 38f, 38f, accent)
    // drawText takes a baseline, so 54 places the text inside the 76px pill.
    c.drawText(headline, px + pad, y0 + 54f, badgePaint)

    // Titolo gara (fino a 3 righe)
    val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 76f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    var y = 396f
    // y moves down by the real height of the wrapped title, up to 3 lines, plus a 30px gap.
    y += drawWrapped(c, title, titlePaint, px, y, content, 3) + 30f

    // Date + luogo
    val meta = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFD7DDE3.toInt()
        textSize = 46f
    }
    y += drawWrapped(c, dates, meta, px, y, content, 1) + 14f
    // y is not advanced here because the divider and footer below sit at fixed offsets from the
    // bottom.
    if (place.isNotBlank()) drawWrapped(c, place, meta, px, y, content, 2)

    // Spartiacque + call to action
    val cta = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFF6A00.toInt()
        textSize = 44f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    val line = Paint().apply { color = 0x33FFFFFF }
    // A 4px translucent divider 150px above the bottom edge; the footer starts 30px below it.
    c.drawRect(px, size - 150f, size - px, size - 146f, line)
    drawWrapped(c, footer, cta, px, size - 120f, content, 1)

    return bmp
}

// Disegna testo su più righe (con ellissi) e ritorna l'altezza occupata
private fun drawWrapped(c: Canvas, text: String, paint: TextPaint, x: Float, y: Float, width: Float, maxLines: Int): Float {
    // Wraps to the given width and ends with an ellipsis once maxLines is reached; y is the top of
    // the block, not a baseline.
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width.toInt())
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setMaxLines(maxLines)
        .setEllipsize(TextUtils.TruncateAt.END)
        .build()
    // save and restore undo the translate so later drawing keeps the original origin.
    c.save(); c.translate(x, y); layout.draw(c); c.restore()
    return layout.height.toFloat()
}

// Scarica il logo (best-effort, null in caso di errore/offline → card senza logo)
fun downloadLogo(url: String): Bitmap? {
    // A blank URL returns null without touching the network.
    if (url.isBlank()) return null
    return runCatching {
        // Any exception gives null, and decodeStream itself returns null for data it cannot
        // decode.
        URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
}

/** Ritorna il versionName disponibile se sul server c'è una build test più recente, altrimenti null. */
suspend fun checkNewTestVersion(): String? = withContext(Dispatchers.IO) {
    runCatching {
        val json = URL("$SHARE_HOST/version.json").readText()
        val obj = JSONObject(json)
        // A missing or non-numeric versionCode reads as 0, so no version is reported.
        val serverCode = obj.optInt("versionCode")
        // Strictly greater: an equal code means this build is current and gives null.
        if (serverCode > BuildConfig.VERSION_CODE) obj.optString("versionName") else null
    }.getOrNull()
}
