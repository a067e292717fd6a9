package com.evtato.rallycrew

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import com.evtato.rallycrew.monetization.AdBanner
import com.evtato.rallycrew.ui.BrandMark

/** Icone e etichette brevi della barra in basso, nell'ordine delle schede. */
private val TAB_ITEMS = listOf(
    Icons.Filled.Flag to "Gare",
    Icons.AutoMirrored.Filled.Chat to "Messaggi",
    Icons.Filled.Assignment to "Candidature",
    Icons.Filled.Person to "Profilo",
)

/** Titolo della scheda corrente; in demo un segno lo dice chiaramente. */
@Composable
internal fun MainNavTopBar(isDemo: Boolean, tabs: List<String>, tab: Int) {
    TopAppBar(title = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BrandMark(28.dp)
            Spacer(Modifier.width(10.dp))
            Text(tabs[tab.coerceIn(tabs.indices)])
            if (isDemo) {
                Spacer(Modifier.width(10.dp))
                AssistChip(onClick = {}, label = { Text("DEMO") })
            }
        }
    })
}

/** Banner pubblicitario sopra le quattro schede; "Messaggi" porta il numero di chat non lette. */
@Composable
internal fun MainNavBottomBar(tab: Int, unread: State<Int>, onSelect: (Int) -> Unit) {
    Column {
        AdBanner()
        NavigationBar {
            TAB_ITEMS.forEachIndexed { i, (icon, label) ->
                NavigationBarItem(
                    selected = tab == i,
                    onClick = { onSelect(i) },
                    // The bar hides the icon (and its badge) from accessibility when the label shows:
                    // the unread count is said again on the item.
                    modifier = if (i == 1 && unread.value > 0) Modifier.semantics { stateDescription = "${unread.value} non lette" } else Modifier,
                    icon = {
                        BadgedBox(badge = { if (i == 1 && unread.value > 0) Badge { Text("${unread.value}") } }) {
                            Icon(icon, contentDescription = null)
                        }
                    },
                    label = { Text(label) },
                )
            }
        }
    }
}
