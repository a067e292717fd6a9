package com.evtato.rallycrew.ui.screens

import androidx.compose.material3.SelectableDates
import com.evtato.rallycrew.data.todayUtcMillis

/**
 * Allow the picker to grey-out / disable dates before today (in UTC).
 */
class TodaySelectableDates : SelectableDates {
    /**
     * Inclusive: a value equal to todayUtcMillis() stays selectable, and only earlier ones are
     * disabled.
     */
    override fun isSelectableDate(utcTimeMillis: Long): Boolean =
        utcTimeMillis >= todayUtcMillis()
}
