/*
 * Turns launch intents into pending routes and drives the app's top-level screens. handleIntent
 * writes a chat id or a route into the shared StateFlows in RallyCrewApp. AppRoot shows a sequence
 * of gates: onboarding first, then sign-in, then a profile check, and only then MainNav. MainNav
 * collects the pending flows, navigates to each pending target and resets the flow to null. That
 * is why a notification or deep link that arrives before sign-in still opens its target once the
 * user reaches MainNav. openChatWith is the shared way to obtain a chat id from the repository and
 * navigate to it.
 */
package com.evtato.rallycrew

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.monetization.Monetization
import com.evtato.rallycrew.push.registerCurrentToken
import com.evtato.rallycrew.ui.Loading
import com.evtato.rallycrew.ui.screens.AuthScreen
import com.evtato.rallycrew.ui.screens.EditProfileScreen
import com.evtato.rallycrew.ui.screens.OnboardingScreen
import com.evtato.rallycrew.ui.screens.setTutorialDone
import com.evtato.rallycrew.ui.screens.tutorialDone
import com.evtato.rallycrew.ui.theme.RallyCrewTheme
import com.evtato.rallycrew.ui.theme.isAppInDarkTheme
import com.evtato.rallycrew.util.checkNewTestVersion
import com.evtato.rallycrew.util.openUrl
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Single activity that hosts the whole Compose UI and receives notification and deep-link intents.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bordo a bordo: l'app disegna dietro status bar e nav bar.
        enableEdgeToEdge()
        // Se l'apertura arriva da una notifica o da un deep link, salva chat/route in attesa.
        // Dopo una rotazione l'intent è lo stesso, già consumato: non si rinavigano.
        if (savedInstanceState == null) handleIntent(intent)
        // Richiesta del consenso e avvio della pubblicità.
        Monetization.requestConsentAndStartAds(this)
        setContent {
            // La barra di stato segue il tema effettivo dell'app (toggle light/dark).
            val dark = isAppInDarkTheme()
            // Keyed on dark, so the effect runs again on every theme toggle and reapplies the bar
            // style; there is nothing to undo, so onDispose is empty.
            DisposableEffect(dark) {
                val style = if (dark) {
                    SystemBarStyle.dark(Color.TRANSPARENT)
                } else {
                    // For the light style both the light and dark scrim are transparent, so the
                    // content shows through the bars in every case.
                    SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                }
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
                onDispose {}
            }
            RallyCrewTheme { AppRoot() }
        }
    }
    // Intent ricevuto con l'app già aperta.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // There is no savedInstanceState check here, because each new intent is fresh and must
        // always be routed.
        handleIntent(intent)
    }

    /**
     * The route extra is read first and a matching deep link is read second, so the deep link
     * overwrites it. For example, data path /c/ABC sets pendingRoute to "ad/ABC" and /g/XYZ sets
     * it to "event/XYZ". Paths with fewer than two segments, or with any other first segment,
     * leave both flows as they are. Any segments after the second are ignored.
     */
    private fun handleIntent(intent: Intent?) {
        intent?.getStringExtra("chatId")?.let { RallyCrewApp.pendingChatId.value = it }
        intent?.getStringExtra("route")?.let { RallyCrewApp.pendingRoute.value = it }
        // Deep link /c/<code> → annuncio, /g/<code> → evento.
        intent?.data?.pathSegments?.takeIf { it.size >= 2 }?.let { seg ->
            when (seg[0]) {
                "c" -> RallyCrewApp.pendingRoute.value = "ad/${seg[1]}"
                "g" -> RallyCrewApp.pendingRoute.value = "event/${seg[1]}"
            }
        }
    }
}

@Composable
fun AppRoot() {
    val repo = RallyCrewApp.repository
    val uid by repo.currentUserId.collectAsState()
    val context = LocalContext.current
    // remember has no key, so the stored flag is read once when AppRoot enters composition. After
    // that only the lambda below changes it.
    var showOnboarding by remember { mutableStateOf(!tutorialDone(context)) }
    if (showOnboarding) {
        // The persisted flag is written before the local state flips, so onboarding is not shown
        // again on the next launch.
        OnboardingScreen { setTutorialDone(context); showOnboarding = false }
        return
    }
    // Recomposes with the new uid as soon as repo.currentUserId emits after a sign-in. It returns
    // to AuthScreen if the flow goes back to null.
    if (uid == null) {
        AuthScreen()
        return
    }
    // Sessione attiva: se il profilo non c'e' ancora, forza la creazione prima di entrare.
    var hasProfile by remember(uid) { mutableStateOf<Boolean?>(null) }
    // Any failure while fetching the profile counts as "no profile", so a network error sends the
    // user to profile creation rather than leaving the screen on Loading.
    LaunchedEffect(uid) {
        hasProfile = runCatching { repo.getProfile(uid!!) != null }.getOrElse { false }
    }
    when (hasProfile) {
        null -> Loading()
        // The callback sets hasProfile to true, which switches this same composition straight to
        // MainNav without fetching the profile again.
        false -> EditProfileScreen(uid!!, true, { hasProfile = true }, null)
        true -> MainNav(uid!!)
    }
}

@Composable
fun MainNav(uid: String) {
    val nav = rememberNavController()
    val repo = RallyCrewApp.repository
    val demo = repo.isDemo
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val askPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* esito non gestito */ }
    // Android 13+: chiede il permesso notifiche; poi registra/aggiorna il token FCM appena l'utente entra.
    LaunchedEffect(uid) {
        // The permission request is only launched and not awaited, so the token is registered
        // whatever the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) askPerm.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        registerCurrentToken()
    }
    // Chat in sospeso: naviga alla chat indicata, poi resetta.
    val pendingChat by RallyCrewApp.pendingChatId.collectAsState()
    // Keyed on the value: resetting to null runs the effect again with null, which does nothing.
    // Because of the reset, the same chat id arriving later changes the value again and reopens
    // the chat.
    LaunchedEffect(pendingChat) {
        pendingChat?.let { nav.navigate("chat/$it"); RallyCrewApp.pendingChatId.value = null }
    }
    val pendingRoute by RallyCrewApp.pendingRoute.collectAsState()
    LaunchedEffect(pendingRoute) {
        // Routes built by handleIntent, such as "ad/ABC", match the "ad/{id}" destination declared
        // in the NavHost below.
        pendingRoute?.let { nav.navigate(it); RallyCrewApp.pendingRoute.value = null }
    }
    // Lega la sessione ai crash report (non in demo).
    LaunchedEffect(uid) {
        // runCatching keeps a Crashlytics failure from reaching the composition.
        if (!demo) runCatching { FirebaseCrashlytics.getInstance().setUserId(uid) }
    }
    // All'avvio, se c'e' una versione di test piu' recente, la segnala.
    var newVersion by remember { mutableStateOf<String?>(null) }
    // The Unit key runs the check once each time MainNav enters composition.
    LaunchedEffect(Unit) { if (!demo) newVersion = checkNewTestVersion() }
    // Every path out of the dialog, whether a button or dismissing it, clears newVersion and so
    // removes it.
    newVersion?.let { v ->
        AlertDialog(
            onDismissRequest = { newVersion = null },
            confirmButton = {
                TextButton({
                    newVersion = null
                    openUrl(context, "https://apps.example/latest.apk")
                }) { Text("Scarica") }
            },
            dismissButton = { TextButton({ newVersion = null }) { Text("Dopo") } },
            title = { Text("E' disponibile una nuova versione") },
            text = { Text("È uscita RallyCrew $v. Scaricala e installala sopra a questa: non perdi nessun dato.") }
        )
    }
    val unreadFlow = remember(uid) {
        // Counts chats with any unread message, not messages: unread counts of 2, 0 and 5 give 2.
        // On error it emits 0 and the flow ends, so the badge stays at 0.
        repo.observeChats(uid).map { chats -> chats.count { it.unreadFor(uid) > 0 } }.catch { emit(0) }
    }
    // The State object itself is passed to the screens rather than its value, so they read the
    // current count when they recompose.
    val unread = unreadFlow.collectAsState(0)

    // Stato admin dell'utente; in caso di errore vale false.
    val isAdminFlow = remember(uid) { repo.observeIsAdmin(uid).catch { emit(false) } }
    val isAdmin = isAdminFlow.collectAsState(false)

    // Each route helper returns a content lambda that is invoked at once with the composable scope
    // and the NavBackStackEntry.
    NavHost(navController = nav, startDestination = "home") {
        composable("home") { MainNavScreenContent(demo, unread, nav, uid, isAdmin)(this, it) }
        composable("event/{id}") { EventDetailRoute(nav, isAdmin)(this, it) }
        // id is an optional query argument: "editEvent" with no id reaches the route with id null.
        composable("editEvent?id={id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType; nullable = true; defaultValue = null })
        ) { EditEventRoute(nav)(this, it) }
        composable("ad/{id}") { AdDetailRoute(uid, nav, scope, repo, context, isAdmin)(this, it) }
        composable("user/{id}") { UserProfileRoute(nav, scope, repo, context, isAdmin)(this, it) }
        // draft defaults to "", so a plain "chat/<id>" from a notification matches this
        // destination too.
        composable("chat/{id}?draft={draft}",
            arguments = listOf(navArgument("draft") { type = NavType.StringType; defaultValue = "" })
        ) { ChatRoute(uid, nav)(this, it) }
        // Both query arguments default to "", so "newAd" alone is a valid route.
        composable("newAd?event={event}&type={type}",
            arguments = listOf(
                navArgument("event") { type = NavType.StringType; defaultValue = "" },
                navArgument("type") { type = NavType.StringType; defaultValue = "" }
            )
        ) { NewAdRoute(uid, nav)(this, it) }
        composable("editProfile") { EditProfileRoute(uid, nav)(this, it) }
        composable("settings") { SettingsRoute(uid, nav)(this, it) }
        composable("tutorial") { OnboardingRoute(nav)(this, it) }
        composable("credits") { CreditsRoute(nav)(this, it) }
        composable("admin") { AdminRoute(nav)(this, it) }
    }
}

/** Apre la chat con [otherUid] passando un [draft] di messaggio. */
fun openChatWith(
    scope: CoroutineScope,
    repo: Repository,
    nav: NavHostController,
    context: Context,
    otherUid: String,
    draft: String = ""
) {
    // Runs in the caller's scope. repo.openChat supplies the chat id, and any exception, including
    // one thrown by navigate, is shown as a long Toast carrying its message.
    scope.launch {
        try {
            val cid = repo.openChat(otherUid)
            // Uri.encode keeps characters such as spaces, & and ? from breaking the route. For
            // example, "Ciao & grazie" becomes "Ciao%20%26%20grazie".
            nav.navigate("chat/$cid?draft=${Uri.encode(draft)}")
        } catch (e: Exception) {
            Toast.makeText(context, "Impossibile aprire la chat: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
