/*
 * Keeps the chosen theme mode in a StateFlow that the UI observes, and mirrors it in private
 * SharedPreferences under a fixed key. init loads the stored value, and set updates both the flow
 * and storage.
 */
package com.evtato.rallycrew.ui.theme

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

/** Preferenza di tema persistita su disco. Osservabile dall'UI. */
object ThemePrefs {
    private const val PREFS = "rallycrew_prefs"
    private const val KEY = "theme_mode"

    val mode = MutableStateFlow(ThemeMode.SISTEMA)

    fun init(context: Context) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val name = sp.getString(KEY, null)
        // A missing or unrecognised stored name falls back to SISTEMA.
        mode.value = ThemeMode.entries.firstOrNull { it.name == name } ?: ThemeMode.SISTEMA
    }

    fun set(context: Context, m: ThemeMode) {
        mode.value = m
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, m.name).apply()
    }
}
