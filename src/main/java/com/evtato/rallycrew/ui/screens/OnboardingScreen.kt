/*
 * Records in private SharedPreferences whether the first-run tutorial has been seen, and shows
 * that tutorial as a horizontal pager over STEPS. Page content and the skip label come from
 * OnboardingSlots; this screen only drives the page index and the bottom buttons. It calls onDone
 * both on skip and on finishing the last page, and it does not call setTutorialDone itself.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.ui.theme.BrandNavy
import kotlinx.coroutines.launch

/**
 * The read and the write share PREFS and KEY, so renaming either makes an already finished
 * tutorial look unseen.
 */
private const val PREFS = "rallycrew_prefs"
private const val KEY = "tutorial_done"

/** Vero quando il tutorial iniziale è già stato visto. */
fun tutorialDone(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

fun setTutorialDone(context: Context) {
    // apply() updates the in-memory preferences at once and writes them to disk in the background,
    // so tutorialDone returns true right after this call.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, true).apply()
}

/** Tutorial a pagine: "Avanti" scorre, "Salta" o "Inizia" (ultima pagina) chiudono. */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val pager = rememberPagerState { STEPS.size }
    val scope = rememberCoroutineScope()
    // last is recomputed from currentPage on every recomposition, so the button switches to
    // "Inizia" once the pager reaches the final page.
    val last = pager.currentPage == STEPS.lastIndex
    Column(Modifier.fillMaxSize().background(BrandNavy).systemBarsPadding().padding(16.dp)) {
        HorizontalPager(pager, Modifier.weight(1f), pageContent = OnboardingSlots.pageContent)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onDone, content = OnboardingSlots.skipLabel)
            // With three STEPS, a tap on page 1 scrolls to page 2, which is the last page, so the
            // next tap calls onDone.
            Button(onClick = { if (last) onDone() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } }) {
                Text(if (last) "Inizia" else "Avanti")
            }
        }
    }
}
