/*
 * Renders the chat feature with Jetpack Compose: a conversation list, a single-conversation
 * screen, and shared pieces such as a circular avatar and a message bubble. Data comes from
 * RallyCrewApp.repository as flows that are remembered per key and collected into state starting
 * from null or a default, with catch turning failures into an empty or default value. ChatScreen
 * owns the mutable UI state (draft, menu, dialogs, sending flag, image preview) and passes those
 * state holders to the top bar, input bar and content composables, which read and write them
 * directly. Profile photo URLs are fetched once per uid and kept in a module-level map shared by
 * every caller of rememberPhotoUrl.
 */
package com.evtato.rallycrew.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.data.BlockState
import com.evtato.rallycrew.data.ChatMessage
import com.evtato.rallycrew.data.formatTime
import com.evtato.rallycrew.ui.ConfirmDialog
import com.evtato.rallycrew.ui.EmptyState
import com.evtato.rallycrew.ui.Loading
import com.evtato.rallycrew.ui.ReportDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Chat: lista delle conversazioni (tab) e schermata della chat singola.
 */

// Cache fotoUrl per uid.
private val photoCache = mutableMapOf<String, String>()

/**
 * Draws initials inside a primary-coloured circle and, when photoUrl is not blank, lays the image
 * over them at the same size, so the initials stay visible wherever the image draws nothing.
 */
@Composable
fun Avatar(name: String, size: Int = 48, photoUrl: String = "", modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center
    ) {
        // Takes the first letter of at most the first two space-separated words, upper-cased:
        // "anna maria rossi" gives "AM", one word gives one letter, and a blank name gives an
        // empty string. Filtering blank words keeps first() from ever seeing an empty word.
        val initials = name.split(" ").filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.first().uppercase() }
        // Text size steps with the avatar size: 80 and up uses headlineMedium, 48 to 79 uses
        // titleMedium (the default 48 lands here), and anything below 48 uses labelLarge.
        val style = when {
            size >= 80 -> MaterialTheme.typography.headlineMedium
            size >= 48 -> MaterialTheme.typography.titleMedium
            else -> MaterialTheme.typography.labelLarge
        }
        Text(
            text = initials,
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
            style = style
        )
        // Box children draw in order, so the image comes after the Text and, sized by
        // matchParentSize, covers the initials. Crop fills the circle without distortion.
        if (photoUrl.isNotBlank()) {
            AsyncImage(
                model = photoUrl,
                contentDescription = name,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Composable
fun rememberPhotoUrl(uid: String): String {
    // Seeding from the cache lets a uid fetched earlier show its photo on the first frame. Keying
    // on uid gives a new uid fresh state instead of the previous photo.
    val state = remember(uid) { mutableStateOf(photoCache[uid] ?: "") }
    LaunchedEffect(uid) {
        // Any cached entry, including "", stops further fetches for that uid for as long as the
        // map keeps it. A blank uid never fetches and stays "".
        if (uid.isNotBlank() && !photoCache.containsKey(uid)) {
            // A thrown error or a null profile both end up as "", and that is what gets cached. A
            // cancelled fetch caches nothing, so the avatar fetches again when it comes back.
            val url = runCatching { RallyCrewApp.repository.getProfile(uid)?.photoUrl }
                .onFailure { if (it is CancellationException) throw it }.getOrDefault("")
            photoCache[uid] = url ?: ""
            state.value = url ?: ""
        }
    }
    // Reading state.value during composition is what makes the caller recompose when the effect
    // later sets the URL.
    return state.value
}

// ----------------------- Lista conversazioni -----------------------

@Composable
fun ChatListTab(uid: String, contentPadding: PaddingValues, onOpenChat: (String) -> Unit) {
    val repo = RallyCrewApp.repository
    // The flow is remembered per uid, so recompositions keep a single collection. The null initial
    // value shows Loading, and a failing flow emits an empty list, which shows the empty state.
    val chats by remember(uid) { repo.observeChats(uid).catch { emit(emptyList()) } }
        .collectAsState(initial = null)

    Box(Modifier.fillMaxSize().padding(contentPadding), contentAlignment = Alignment.TopStart) {
        when (val list = chats) {
            null -> Loading()
            else -> if (list.isEmpty()) {
                EmptyState("Nessuna conversazione.\nApri un annuncio e tocca \"Scrivi in chat\".")
            } else {
                LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                    // Chat ids are the item keys, so they must be unique within the list.
                    // ChatListItem receives the whole list and the index rather than a single
                    // item.
                    items(list.size, key = { list[it].id }) { i ->
                        ChatListItem(list, i, uid, onOpenChat)
                    }
                }
            }
        }
    }
}

// ----------------------------- Schermata chat -----------------------------

@Composable
fun ChatScreen(
    chatId: String,
    myUid: String,
    initialDraft: String,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit
) {
    val repo = RallyCrewApp.repository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each flow is remembered per chatId, so it is created once per chat. A failing chat flow
    // emits null, the same value as before loading, which leaves iAmParticipant true and the title
    // empty.
    val chatState = remember(chatId) { repo.observeChat(chatId).catch { emit(null) } }.collectAsState(initial = null)
    val chat by chatState
    val messagesState = remember(chatId) { repo.observeMessages(chatId).catch { emit(emptyList()) } }.collectAsState(initial = null)
    val messages by messagesState
    // This state is not keyed, so the draft is taken from initialDraft only on first composition.
    // It survives later recompositions even if initialDraft changes.
    val draft = remember { mutableStateOf(initialDraft) }
    val menuOpen = remember { mutableStateOf(false) }
    val reportOpen = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val confirmBlock = remember { mutableStateOf(false) }
    val imagePreviewState = remember { mutableStateOf<String?>(null) }
    var imagePreview by imagePreviewState
    val listState = rememberLazyListState()

    // Membro se sono tra i partecipanti; finché la chat non è caricata vale true.
    val iAmParticipant = chat?.participants?.contains(myUid) ?: true
    // Members see the other person's name. A non-member sees every participant joined with " ↔ ",
    // with "?" for a uid missing from names: participants [a, b] and names {a: "Anna"} give "Anna
    // ↔ ?".
    val title = chat?.let {
        if (iAmParticipant) it.otherName(myUid) else it.participants.joinToString(" ↔ ") { uid -> it.names[uid] ?: "?" }
    } ?: ""
    // The other uid is read from the chat id itself, split on "_": for "u1_u2" with myUid "u2" it
    // yields "u1". If no part differs from myUid, it is "".
    val otherUid = chatId.split("_").firstOrNull { it != myUid } ?: ""
    // Stato di blocco verso l'altro partecipante.
    val blocked = remember(otherUid) { repo.observeBlock(otherUid).catch { emit(BlockState()) } }
        .collectAsState(initial = BlockState())

    // The picker returns a single content Uri, or null when cancelled.
    val photoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        uri?.let {
            // A null uri means the picker was cancelled and nothing happens. Otherwise the flag is
            // raised before the upload starts, and sendPhoto lowers it.
            sending.value = true
            // The upload runs in the screen's coroutine scope, so leaving the screen cancels it.
            scope.launch { sendPhoto(repo, chatId, context, it, sending) }
        }
    }

    // Segna questa chat come quella aperta; alla chiusura torna a null.
    DisposableEffect(chatId) {
        // This runs on entry and on every chatId change. The value built by ChatOpenIdReset() is
        // the effect's dispose result, which runs before the next chatId is applied and when the
        // screen leaves composition.
        RallyCrewApp.openChatId.value = chatId
        ChatOpenIdReset()
    }

    // Scroll in fondo quando arrivano nuovi messaggi.
    LaunchedEffect(messages?.size) {
        // Marca letti anche i messaggi che arrivano mentre la chat è aperta.
        if (iAmParticipant) repo.markChatRead(chatId)
        // The effect restarts whenever the message count changes and cancels any unfinished
        // scroll. With 5 messages it animates to index 4, and with none or not yet loaded it does
        // not scroll. Because iAmParticipant is true until the chat loads, markChatRead also runs
        // on the first pass.
        val n = messages?.size ?: 0
        if (n > 0) listState.animateScrollToItem(n - 1)
    }

    // Both bars receive the state holders themselves rather than their values, so they can read
    // and change the draft, sending, menu and dialog flags. ChatScreenContent returns a function,
    // which is then invoked with the Scaffold's inner padding.
    Scaffold(
        topBar = {
            ChatTopBar(
                otherId = otherUid, onOpenProfile = onOpenProfile, otherName = title,
                isMember = iAmParticipant, onBack = onBack, menuOpen = menuOpen,
                block = blocked, scope = scope,
                repo = repo, confirmBlock = confirmBlock,
                report = reportOpen
            )
        },
        bottomBar = {
            ChatInputBar(
                isMember = iAmParticipant, blockState = blocked, scope = scope,
                repo = repo, otherId = otherUid, pickPhoto = photoLauncher,
                chatId = chatId, context = context, sendingState = sending, draftState = draft
            )
        }
    ) { padding ->
        ChatScreenContent(
            listState = listState, isMember = iAmParticipant,
            myUid = myUid, chat = chatState, otherId = otherUid, messages = messagesState,
            viewImage = imagePreviewState
        )(padding)
    }

    // The dialog stays on screen while confirmBlock is true. The block request runs in the screen
    // scope, and the second callback is the one that clears the flag.
    if (confirmBlock.value) ConfirmDialog(
        "Bloccare $title?", "Non potrà più scriverti in chat e tu non potrai scrivere a lui. Puoi sbloccarlo quando vuoi.", "Blocca",
        { scope.launch { blockUser(repo, otherUid) } }, { confirmBlock.value = false }
    )

    // Anteprima a schermo intero della foto (tap per chiudere).
    imagePreview?.let { url ->
        Dialog(
            onDismissRequest = { imagePreview = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // usePlatformDefaultWidth = false lets the black box span the full screen width. A tap
            // anywhere, or onDismissRequest, clears imagePreview, which removes the Dialog on the
            // next composition.
            Box(
                Modifier.fillMaxSize().background(Color.Black).clickable { imagePreview = null },
                contentAlignment = Alignment.Center
            ) {
                // Fit shows the whole photo letterboxed, unlike the Crop used for the bubble
                // thumbnail.
                AsyncImage(
                    model = url, contentDescription = "Foto",
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit
                )
            }
        }
    }

    if (reportOpen.value) {
        // The reason chosen in the dialog is passed to reportChat in the screen scope, and the
        // second callback clears reportOpen.
        ReportDialog(
            { reason -> scope.launch { reportChat(context, repo, chatId, reason) } },
            { reportOpen.value = false }
        )
    }
}

// -------------------------------- Componenti -------------------------------

@Composable
internal fun Bubble(msg: ChatMessage, mine: Boolean, read: Boolean = false, onImage: (String) -> Unit = {}) {
    // Own messages are pushed to the end side and others to the start side.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        // RoundedCornerShape takes topStart, topEnd, bottomEnd and bottomStart in that order. The
        // 4dp corner therefore sits bottom-end for own messages and bottom-start for others.
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(18.dp, 18.dp, if (mine) 4.dp else 18.dp, if (mine) 18.dp else 4.dp),
            color = if (mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHighest
        ) {
            val fg = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
            // When there is an image, a 4dp inset frames the 240dp thumbnail inside the bubble.
            // Text-only bubbles rely on the inner padding alone.
            Column(Modifier.padding(if (msg.imageUrl.isNotEmpty()) 4.dp else 0.dp)) {
                if (msg.imageUrl.isNotEmpty()) {
                    // Tapping the thumbnail passes its URL to onImage, whose default does nothing.
                    AsyncImage(
                        model = msg.imageUrl, contentDescription = "Foto",
                        modifier = Modifier.size(240.dp).clip(RoundedCornerShape(14.dp)).clickable { onImage(msg.imageUrl) },
                        contentScale = ContentScale.Crop
                    )
                }
                Column(Modifier.padding(horizontal = 14.dp, vertical = if (msg.imageUrl.isNotEmpty()) 4.dp else 8.dp)) {
                    // Empty text is skipped, so a photo-only message shows just the image and the
                    // time. The spacer and the time row are always present.
                    if (msg.text.isNotEmpty()) Text(msg.text, color = fg, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.size(2.dp))
                    Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            formatTime(msg.createdAt), color = fg.copy(alpha = 0.75f),
                            style = MaterialTheme.typography.labelSmall
                        )
                        // Spunta per i messaggi miei: singola = inviato, doppia azzurra = letto.
                        if (mine) {
                            // The icon and its content description switch together between read
                            // and sent. Read ticks get a fixed colour instead of the faded
                            // foreground.
                            Icon(
                                if (read) Icons.Filled.DoneAll else Icons.Filled.Done,
                                contentDescription = if (read) "Letto" else "Inviato",
                                modifier = Modifier.padding(start = 4.dp).size(16.dp),
                                tint = if (read) Color(0xFF7FE0FF) else fg.copy(alpha = 0.75f)
                            )
                        }
                    }
                }
            }
        }
    }
}
