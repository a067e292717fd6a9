/*
 * Holds the app's shared reference lists, sample rally events and date helpers. Event dates are
 * epoch millis at UTC midnight: utcDay builds them, todayUtcMillis gives today on the same scale,
 * and formatDate, utcDate and formatEventDates read them back in UTC, so a date shows the same
 * calendar day in every device zone. Chat and message times are formatted in the device's zone
 * instead, by formatChatTime and formatTime. timestampMillis turns Firestore values into the
 * millis these helpers take.
 */
package com.evtato.rallycrew.data

import com.google.firebase.Timestamp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Not one of the ACI_LICENSES entries.
 */
const val LICENSE_OTHER = "Altro"

/** Sorgente del calendario rally. */
const val CALENDAR_SOURCE_URL =
    "https://www.rallylink.it/cms25/calendario-rally-italiani-2026"

val REGIONS =
    listOf(
        "Abruzzo",
        "Basilicata",
        "Calabria",
        "Campania",
        "Emilia-Romagna",
        "Friuli-Venezia Giulia",
        "Lazio",
        "Liguria",
        "Lombardia",
        "Marche",
        "Molise",
        "Piemonte",
        "Puglia",
        "Sardegna",
        "Sicilia",
        "Toscana",
        "Trentino-Alto Adige",
        "Umbria",
        "Valle d'Aosta",
        "Veneto",
        "Estero",
    )

/** Surface types a rally may run on. */
val SURFACES = listOf("Asfalto", "Terra", "Misto")

/**
 * These formatters use the Italian locale, so day and month names come out in Italian;
 * DateTimeFormatter is immutable, so one shared instance serves every call.
 */
private val dateFmt = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ITALIAN)
private val dayFmt = DateTimeFormatter.ofPattern("d", Locale.ITALIAN)
private val dayMonthFmt = DateTimeFormatter.ofPattern("d MMM", Locale.ITALIAN)
private val fullFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ITALIAN)
private val timeFmt = DateTimeFormatter.ofPattern("HH:mm", Locale.ITALIAN)
private val shortDateFmt = DateTimeFormatter.ofPattern("d MMM", Locale.ITALIAN)

/**
 * Reads the millis in UTC, so a value from utcDay formats as that same calendar day even on a
 * device whose zone is behind UTC.
 */
fun formatDate(utcMillis: Long): String =
    Instant
        .ofEpochMilli(utcMillis)
        .atZone(ZoneOffset.UTC)
        .toLocalDate()
        .format(dateFmt)

// --- ACI driver categories ---------------------------------------------------
val ACI_LICENSES = listOf(
    "INT C Circuit/Road",
    "NAZ C Circuit/Road",
    "INT D Circuit/Road",
    "NAZ D Circuit/Road",
    "INT B Circuit",
    "INT A Circuit",
    "NAZ D Italia Circuit/Road",
    "NAZ D Junior Circuit",
    "INT E Cross",
    "NAZ E Cross",
)

/** UTC-midnight millis for the current local calendar date. */
fun todayUtcMillis(): Long = LocalDate.now().toEpochDay() * 86_400_000L

/** Millis (UTC midnight) from a calendar date. */
fun utcDay(y: Int, m: Int, d: Int): Long = LocalDate.of(y, m, d).toEpochDay() * 86_400_000L

/**
 * Inverse of utcDay: utcDate(utcDay(2026, 11, 13)) gives 13 November 2026.
 */
private fun utcDate(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()

/** "21–22 dic 2025" / "30 gen – 2 feb 2026" / single date when same day. */
fun formatEventDates(
    startMs: Long,
    endMs: Long,
): String {
    // Zero means no start date, giving an empty label.
    if (startMs == 0L) return ""
    val s = utcDate(startMs)
    // An end before the start is replaced by the start, so the result falls into the single-date
    // case.
    val e = utcDate(if (endMs >= startMs) endMs else startMs)
    return when {
        s == e -> s.format(fullFmt)
        // Same month: only the start day, then an unspaced dash, e.g. 13 and 15 November 2026 give
        // "13–15 nov 2026".
        s.month == e.month && s.year == e.year -> "${s.format(dayFmt)}–${e.format(fullFmt)}"
        // Same year, different months: start day and month, a spaced dash, then the full end date.
        s.year == e.year -> "${s.format(dayMonthFmt)} – ${e.format(fullFmt)}"
        else -> "${s.format(fullFmt)} – ${e.format(fullFmt)}"
    }
}

/** Chat-list recency label: HH:mm if today, "ieri", else a short date. */
fun formatChatTime(millis: Long): String {
    if (millis == 0L) return ""
    // Uses the device zone, unlike the UTC event-date helpers.
    val z = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
    val today = LocalDate.now()
    // Any day other than today or yesterday, future days included, gets the short date.
    return when (z.toLocalDate()) {
        today -> z.format(timeFmt)
        today.minusDays(1) -> "ieri"
        else -> z.format(shortDateFmt)
    }
}

/** HH:mm in local time (empty for 0). */
fun formatTime(millis: Long): String {
    // Zero is treated as unset, as in formatChatTime.
    if (millis == 0L) return ""
    return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(timeFmt)
}

/** Firestore Timestamp or number → epoch millis (0 otherwise). */
fun timestampMillis(v: Any?): Long = when (v) {
    is Timestamp -> v.toDate().time
    is Number -> v.toLong()
    else -> 0L
}

// Seed rallies (dates as UTC midnight).
val SEED_EVENTS =
    listOf(
        RallyEvent(
            name = "61° Rally Coppa Città di Lucca",
            startDate = utcDay(2026, 11, 13),
            endDate = utcDay(2026, 11, 15),
            region = "Toscana",
            location = "Lucca",
            series = "Finale Nazionale Coppa Italia Rally ACI Sport",
            surface = "Asfalto",
            website = "https://www.coppacittadilucca.it",
            source = "rallylink",
        ),
        RallyEvent(
            name = "Rally del Brunello",
            startDate = utcDay(2026, 11, 26),
            endDate = utcDay(2026, 11, 29),
            region = "Toscana",
            location = "Montalcino (SI)",
            series = "CIRT (coeff. 1,5) · CIAR Junior",
            surface = "Terra",
            source = "rallylink",
        ),
    )
