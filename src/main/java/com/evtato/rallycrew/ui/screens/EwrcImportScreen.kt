/*
 * Finds an eWRC driver or co-driver profile in a WebView and reads a summary from it by running
 * the EXTRACT_JS script in the page. The script returns a JSON string, which parseEwrc decodes
 * into EwrcData only when ewrcKindOf accepts the page URL as a profile. readEwrcInBackground does
 * this without any UI, using an unattached WebView, timed retries and a timeout. EwrcImportScreen
 * lets the user browse, starting from a name search, and import the page they are on. It then asks
 * for confirmation before passing the result to onResult.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evtato.rallycrew.data.EwrcKind
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Script eseguito nella pagina del profilo: restituisce il riepilogo come
 * stringa JSON (name, starts, firstYear, url).
 */
const val EXTRACT_JS = """
(function(){
  var h = document.querySelector('h1');
  var name = h ? h.innerText.trim() : document.title;
  var now = new Date().getFullYear();
  // 1) gare = link distinti alle pagine dei risultati di un evento
  var ids = {}, years = [];
  var links = document.querySelectorAll('a[href]');
  for (var i = 0; i < links.length; i++) {
    var href = links[i].getAttribute('href') || '';
    var m = href.match(/\/(?:final|results|entries|stages|event)\/(\d+)/);
    if (!m || ids[m[1]]) continue;
    ids[m[1]] = 1;
    var row = links[i].closest('tr') || links[i].closest('li') || (links[i].parentElement && links[i].parentElement.parentElement) || links[i];
    var ym = (row.innerText || '').match(/\b(19[5-9]\d|20[0-9]\d)\b/g) || [];
    for (var j = 0; j < ym.length; j++) { var y = +ym[j]; if (y <= now) years.push(y); }
  }
  var starts = Object.keys(ids).length;
  // 2) in alternativa: i numeri di gara ("#12"), uno per ogni partenza
  if (starts === 0) {
    var all = document.querySelectorAll('td, span, div, a');
    for (var k = 0; k < all.length; k++) {
      if (all[k].children.length === 0 && /^#\s?\d{1,4}$/.test((all[k].innerText || '').trim())) starts++;
    }
  }
  // 3) anni: se non trovati nelle righe, gli anni elencati nelle intestazioni di stagione
  if (years.length === 0) {
    var hs = document.querySelectorAll('h2, h3, h4, th, .season, .year');
    for (var n = 0; n < hs.length; n++) {
      var t = (hs[n].innerText || '').trim();
      if (/^(19[5-9]\d|20[0-9]\d)$/.test(t) && +t <= now) years.push(+t);
    }
  }
  var first = years.length ? Math.min.apply(null, years) : 0;
  return JSON.stringify({ name: name, starts: starts, firstYear: first, url: location.href });
})()
"""

/** Classifica un URL di profilo eWRC (approssimativa; null = non è un profilo). */
fun ewrcKindOf(url: String): EwrcKind? {
    val u = url.lowercase()
    if (!u.contains("ewrc-results.com")) return null
    return when {
        u.contains("/coprofile/") || u.contains("/coprofile.php") -> EwrcKind.NAVIGATORE
        u.contains("/profile/") || u.contains("/profile.php") -> EwrcKind.PILOTA
        else -> null
    }
}

/**
 * Returns null on any parse error or when the summary's URL is not a profile; a missing name falls
 * back to an empty string, and missing counts fall back to 0.
 */
internal fun parseEwrc(raw: String?, fallbackUrl: String): EwrcData? {
    return try {
        // evaluateJavascript restituisce la stringa JSON già codificata come valore JSON
        val json = """{"v":$raw}"""
        val inner = JSONObject(json).getString("v")
        val o = JSONObject(inner)
        // The script always sets url to location.href, so fallbackUrl is used only if that key is
        // absent.
        val url = o.optString("url", fallbackUrl)
        // The kind is taken from the URL the page actually ended on, so a redirect away from a
        // profile yields null even if the requested link was a profile.
        val kind = ewrcKindOf(url) ?: return null
        EwrcData(
            url = url,
            name = o.optString("name"),
            starts = o.optInt("starts"),
            firstYear = o.optInt("firstYear"),
            kind = kind,
        )
    } catch (e: Exception) {
        null
    }
}

/**
 * Legge un profilo eWRC (link salvato) in background, senza mostrare nulla.
 * Ritorna null se scade il tempo o se la pagina non è un profilo eWRC.
 * La WebView viene distrutta anche se chi aspetta annulla.
 */
suspend fun readEwrcInBackground(context: Context, url: String): EwrcData? =
    withTimeoutOrNull(40_000) {
        // withTimeoutOrNull cancels this block after 40 s. The cancellation handler registered
        // below then destroys the WebView, and the caller receives null.
        suspendCancellableCoroutine { cont ->
            val wv = WebView(context)
            wv.settings.javaScriptEnabled = true
            wv.settings.domStorageEnabled = true
            // Removes the "; wv" marker that WebView adds to its default user agent, so the site
            // receives the same agent string as from the regular browser.
            wv.settings.userAgentString = wv.settings.userAgentString.replace("; wv", "")
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
            // The WebView is never attached to a window, and a detached view holds its own posts
            // until attach, so the delayed reads go through a main-thread Handler instead.
            val handler = android.os.Handler(android.os.Looper.getMainLooper())
            // attempts and finished are shared by every extract chain, including those started by
            // repeated onPageFinished calls, so the total of four reads counts across all of them.
            var attempts = 0
            var finished = false
            // Idempotent: the first call wins, whether it comes from success, the fourth attempt
            // or cancellation, and later calls return at once.
            fun finish(data: EwrcData?) {
                if (finished) return
                finished = true
                // Dropping pending callbacks stops queued extract runs from touching the WebView
                // after destroy.
                handler.removeCallbacksAndMessages(null)
                wv.stopLoading()
                wv.destroy()               // distrugge sempre (anche a scadenza/cancellazione)
                // Resumes only if the coroutine is still active, so a cancelled waiter is not
                // resumed a second time.
                if (cont.isActive) cont.resume(data) { }
            }
            fun extract() {
                wv.evaluateJavascript(EXTRACT_JS) { raw ->
                    val data = parseEwrc(raw, url)
                    attempts++
                    if (data != null && data.starts != 0) {
                        finish(data)
                        return@evaluateJavascript
                    }
                    // After the fourth read, the last result is returned even if it has zero
                    // starts or is null. The minimum wait is 3 s for the first read plus 3 × 3 s
                    // for the retries.
                    if (attempts >= 4) {
                        finish(data)
                        return@evaluateJavascript
                    }
                    // niente trovato: si riprova tra qualche secondo
                    handler.postDelayed({ extract() }, 3_000)
                }
            }
            // Extraction is scheduled 3 s after each finished load rather than at once, giving
            // client-side content time to appear.
            wv.webViewClient = object : WebViewClient() {
                override fun onPageFinished(v: WebView, url: String?) {
                    CookieManager.getInstance().flush()
                    handler.postDelayed({ extract() }, 3_000)
                }
            }
            wv.loadUrl(url)
            // Registered after loadUrl; if the coroutine is cancelled before this line runs,
            // kotlinx invokes the handler immediately.
            cont.invokeOnCancellation { finish(null) }
        }
    }

/**
 * Schermata di importazione di un profilo eWRC, aperto in una WebView.
 *
 * Dalla pagina si legge SOLTANTO il JSON di riepilogo
 * (nome, numero di gare, prima gara) tramite JS.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EwrcImportScreen(
    searchName: String,
    wanted: EwrcKind,
    onResult: (EwrcData) -> Unit,
    onClose: () -> Unit,
) {
    // Holds the view built in the AndroidView factory, so that the back handler, the import action
    // and the paste dialog can all drive it.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var currentUrl by remember { mutableStateOf("") }
    // Starts true and is cleared by onPageFinished; nothing here sets it back to true on later
    // navigations.
    var loading by remember { mutableStateOf(true) }
    var found by remember { mutableStateOf<EwrcData?>(null) }
    var readError by remember { mutableStateOf(false) }
    var showPaste by remember { mutableStateOf(false) }

    // Recomputed on every recomposition from currentUrl, which changes only when a page finishes
    // loading.
    val kind = ewrcKindOf(currentUrl)
    val goodPage = kind == wanted

    // Indietro con il tasto di sistema: prima torna indietro nella pagina.
    BackHandler {
        // Walks back through the WebView history first; the screen closes only when there is no
        // page to return to.
        val wv = webView
        if (wv != null && wv.canGoBack()) wv.goBack() else onClose()
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { Text(if (wanted == EwrcKind.PILOTA) "Profilo pilota" else "Profilo navigatore") },
                    navigationIcon = {
                        IconButton(onClick = onClose) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Chiudi")
                        }
                    },
                    actions = {
                        TextButton(onClick = {
                            // Fallback: incolla qui il link del profilo.
                            showPaste = true
                        }) { Text("Incolla link") }
                    },
                )
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
        bottomBar = {
            // Barra in basso: quando la pagina è il profilo giusto, estrai i dati.
            when {
                // The first matching case wins. On a profile of the wanted kind, an import bar is
                // shown; on a profile of the other kind, a warning is shown; on any other page,
                // nothing is shown.
                goodPage -> Snackbar(
                    modifier = Modifier.padding(12.dp),
                    action = {
                        TextButton(onClick = {
                            val wv = webView ?: return@TextButton
                            wv.evaluateJavascript(EXTRACT_JS) { result ->
                                val data = parseEwrc(result, currentUrl)
                                // A parsed result is accepted even with zero starts. In that case
                                // the confirmation dialog says that only the profile link will be
                                // saved, and "Salva profilo" clears found before calling onResult.
                                if (data != null) found = data else readError = true
                            }
                        }) { Text("Importa questo profilo") }
                    },
                ) { Text("Profilo ${if (wanted == EwrcKind.PILOTA) "pilota" else "navigatore"}: premi per leggere") }
                // Shown, for example, when wanted is PILOTA but the URL contains "/coprofile/".
                kind != null && kind != wanted -> Snackbar(
                    modifier = Modifier.padding(12.dp),
                ) {
                    Text(
                        if (wanted == EwrcKind.PILOTA)
                            "Questo è il profilo del navigatore. Vai sul profilo del PILOTA."
                        else
                            "Questo è il profilo del pilota. Vai sul profilo del NAVIGATORE (coprofile)."
                    )
                }
            }
        },
    ) { pad ->
        AndroidView(
            modifier = Modifier.fillMaxSize().padding(pad),
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    settings.userAgentString = settings.userAgentString
                        .replace("; wv", "")
                    // Cookie accettati, anche di terze parti.
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    // onPageFinished is the only place where currentUrl is updated, so the bottom
                    // bar follows what the page finally loaded.
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(v: WebView, url: String?) {
                            loading = false
                            currentUrl = url ?: ""
                            CookieManager.getInstance().flush()
                        }
                    }
                    // Uri.encode escapes the trimmed name for the query; for example, "ab cd"
                    // becomes "ab%20cd". A blank name opens the site's home page instead.
                    val start = if (searchName.isNotBlank()) {
                        // ewrc-results: ricerca per nome
                        "https://www.ewrc-results.com/search/?find=" +
                            Uri.encode(searchName.trim())
                    } else {
                        "https://www.ewrc-results.com/"
                    }
                    loadUrl(start)
                    // Assigned inside the factory, which runs once per view creation, so later
                    // recompositions reuse the same WebView.
                    webView = this
                }
            },
            onRelease = { view ->
                // distruggi per rilasciare sessione/memoria dopo l'uso
                CookieManager.getInstance().flush()
                view.destroy()
            },
        )
    }

    // incolla un link a mano
    if (showPaste) {
        // Declared inside the if block, so the text is forgotten when the dialog closes and starts
        // empty each time it reopens.
        var pasted by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showPaste = false },
            title = { Text("Incolla il link del profilo") },
            text = {
                Column {
                    Text(
                        "Es. https://www.ewrc-results.com/coprofile/12345-nome-cognome/",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = pasted,
                        onValueChange = { pasted = it.trim() },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        singleLine = true,
                    )
                    // "Apri" is enabled for a profile of either kind; if the kind is wrong, the
                    // warning bar appears after the page loads.
                    if (pasted.isNotEmpty() && ewrcKindOf(pasted) == null) {
                        Text(
                            "Non sembra un link a un profilo eWRC.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = ewrcKindOf(pasted) != null,
                    onClick = {
                        showPaste = false
                        // apri nella WebView così poi si può comunque leggere/importare
                        webView?.loadUrl(if (pasted.startsWith("http")) pasted else "https://$pasted")
                    },
                ) { Text("Apri") }
            },
            dismissButton = { TextButton(onClick = { showPaste = false }) { Text("Annulla") } },
        )
    }

    // conferma prima del salvataggio
    found?.let { d ->
        AlertDialog(
            onDismissRequest = { found = null },
            title = { Text("Profilo trovato") },
            text = {
                Text(
                    if (d.starts > 0)
                        "${d.name}\n\n${d.starts} gare trovate.\n\nControlla i dati prima di salvare il profilo."
                    else
                        "${d.name}\n\nNon sono riuscito a leggere le gare da questa pagina: salverò solo il collegamento al profilo eWRC."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    found = null
                    onResult(d)
                }) { Text("Salva profilo") }
            },
            dismissButton = { TextButton(onClick = { found = null }) { Text("Annulla") } },
        )
    }

    // Set only when the manual import's parse returns null; dismissing the dialog just clears the
    // flag, and the user can press import again.
    if (readError) {
        AlertDialog(
            onDismissRequest = { readError = false },
            title = { Text("Qualcosa non va") },
            text = {
                Text(
                    "Non sono riuscito a leggere il profilo. Verifica di essere sulla pagina del profilo " +
                    "(il titolo deve essere il nome) e riprova tra qualche secondo."
                )
            },
            confirmButton = { TextButton(onClick = { readError = false }) { Text("OK") } },
        )
    }
}
