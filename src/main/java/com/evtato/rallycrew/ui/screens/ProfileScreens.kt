/*
 * Renders user profiles: a shared header card with cover, overlapping avatar and profile facts,
 * contact buttons, a read-only screen for another user and the signed-in user's own tab. Both
 * screens load the profile from RallyCrewApp.repository into Compose state keyed by uid, and a
 * null profile means it is still loading or could not be read. On the own tab, image editing runs
 * edit → chooser dialog or system picker → bitmap decoded on the IO dispatcher → ImageAdjustDialog
 * via cropTarget → uploadFinal, which encodes, uploads and reloads the profile. The one uploading
 * flag covers both uploads and re-downloads, and while it is true the header blocks its edit
 * buttons.
 */
package com.evtato.rallycrew.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.data.EwrcKind
import com.evtato.rallycrew.data.UserProfile
import com.evtato.rallycrew.monetization.RemoveAdsCard
import com.evtato.rallycrew.ui.InfoRow
import com.evtato.rallycrew.ui.Loading
import com.evtato.rallycrew.ui.ReportDialog
import com.evtato.rallycrew.ui.VerifiedBadge
import com.evtato.rallycrew.ui.theme.BrandNavy
import com.evtato.rallycrew.ui.theme.BrandOrange
import com.evtato.rallycrew.util.callPhone
import com.evtato.rallycrew.util.openUrl
import com.evtato.rallycrew.util.openWhatsApp
import com.evtato.rallycrew.util.sendEmail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Passing null for onEditAvatar or onEditCover hides that camera button, so the same header is
 * read-only on another user's profile and editable on the own tab. The uploading flag blocks both
 * edit buttons and shows a small spinner next to the avatar.
 */
@Composable
fun ProfileHeader(
    p: UserProfile,
    onEditAvatar: (() -> Unit)? = null,
    onEditCover: (() -> Unit)? = null,
    uploading: Boolean = false,
) {
    // Layout:
    //  1) cover (aspect ratio 3:1) con bottone fotocamera in alto-a-destra
    //  2) avatar che sporge sotto la cover (offset) con bottone di modifica
    //  3) info sotto, con spazio riservato all'avatar e spinner upload.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        ),
    ) {
        // Zona cover + avatar sovrapposti.
        Box {
            // The gradient is painted as the box background, so it shows whenever there is no
            // cover image. With aspectRatio(3f), a 360dp-wide card gives a cover 120dp tall.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(3f)
                    .background(
                        Brush.linearGradient(listOf(BrandNavy, BrandOrange)),
                    ),
            ) {
                // A blank coverUrl skips the image entirely and leaves only the gradient.
                if (p.coverUrl.isNotBlank()) {
                    AsyncImage(
                        model = p.coverUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // Declared after the image inside the same Box, so it is drawn on top of the
                // cover; it is disabled while an upload or download is running.
                if (onEditCover != null) {
                    FilledTonalIconButton(
                        onClick = onEditCover,
                        enabled = !uploading,
                        modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                        content = ProfileCoverIconContent.content,
                    )
                }
            }
            // Avatar sovrapposto al BOTTOM-START della cover.
            Box(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .align(Alignment.BottomStart)
                    .offset(y = 44.dp),  // sporge a metà sotto la cover.
            ) {
                // The 4dp border uses the card's own container colour, which separates the avatar
                // from the cover it overlaps; the 88 here must match the 88 used in the reserved
                // row's start padding below.
                Avatar(
                    p.displayName,
                    88,
                    p.photoUrl,
                    Modifier.border(4.dp, MaterialTheme.colorScheme.surfaceContainerLow, CircleShape),
                )
                if (onEditAvatar != null) {
                    // The button stays enabled, but taps are ignored while uploading, so no second
                    // pick can start during an upload or download.
                    SmallFloatingActionButton(
                        onClick = { if (!uploading) onEditAvatar() },
                        modifier = Modifier.align(Alignment.BottomEnd).size(32.dp),
                        containerColor = MaterialTheme.colorScheme.primary,
                    ) { Icon(Icons.Filled.PhotoCamera, null, modifier = Modifier.size(16.dp)) }
                }
            }
        }

        // Top padding is zero because the following Row reserves the vertical space taken by the
        // avatar's 44dp overhang.
        Column(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp, top = 0.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Riga con spazio riservato per l'avatar che sporge sopra.
            // L'altezza compensa l'offset (44dp) dell'avatar → niente overlap col nome.
            Row(
                modifier = Modifier
                    .padding(top = 6.dp, start = (88 + 16).dp)
                    .height(44.dp),  // spazio riservato all'avatar
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                // Start padding 88 + 16 = 104dp equals the avatar width plus its 16dp inset, so
                // the spinner appears just to the right of the avatar.
                if (uploading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            // Nome e ruolo — a sinistra
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(p.displayName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // The role is shown through its label property, not its enum name.
                Text(p.role.label, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
            }

            // Badge di verifica del ruolo e della licenza.
            if (p.verified || p.licenseVerified) {
                // Each badge appears on its own, so a user with only licenseVerified shows just
                // the licence badge.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (p.verified) VerifiedBadge()
                    if (p.licenseVerified) VerifiedBadge("Licenza verificata", Icons.Filled.Badge)
                }
            }
            // The region is passed as is, with no blank check, unlike the other optional fields
            // below.
            InfoRow(Icons.Filled.Place, p.region)
            // Only the race count is collected: with racesCount = 12 the line reads "12 gare", and
            // with 0 the list is empty and the Text is skipped.
            val facts = buildList {
                if (p.racesCount > 0) add("${p.racesCount} gare")
            }
            // With one entry, joinToString adds no separator; the " · " only appears if more facts
            // are added to the list.
            if (facts.isNotEmpty()) Text(facts.joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
            // Licence type, bio and eWRC links are each shown only when they hold a value, so
            // sparse profiles stay compact.
            if (p.licenseType.isNotBlank()) {
                Text("Licenza: ${p.licenseType}", style = MaterialTheme.typography.bodyMedium)
            }
            if (p.bio.isNotBlank()) {
                Text(p.bio, style = MaterialTheme.typography.bodyLarge)
            }
            // link eWRC (solo quelli impostati).
            val ctx = LocalContext.current
            // Links appear in the declaration order of EwrcKind, and only kinds whose link reports
            // isSet get a button.
            for (kind in EwrcKind.entries) {
                val link = p.ewrc(kind)
                if (link.isSet) {
                    // Zero content padding aligns the link text with the other left-aligned rows
                    // of the column.
                    TextButton(
                        onClick = { openUrl(ctx, link.url) },
                        contentPadding = PaddingValues(0.dp),
                    ) { EwrcSourceLabel(kind, link) }
                }
            }
        }
    }
}

// ----- Pulsanti di contatto condivisi (profilo e prenotazione) -------------

@Composable
fun ContactButtons(p: UserProfile, subject: String, onChat: () -> Unit) {
    // The context is captured during composition so the click lambdas can start external apps.
    val ctx = LocalContext.current
    // Only the first word of the display name is used: "Mario Rossi" becomes "Mario", and a name
    // with no space is kept whole; subject is the caller's topic, such as "Info".
    val msg = "Ciao ${p.displayName.substringBefore(' ')}, ti scrivo da " +
        "RallyCrew per: $subject"
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // In-app chat is always offered, whatever contact details the user shares.
        Button(onClick = onChat, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Icon(Icons.Filled.Chat, null); Spacer(Modifier.width(8.dp)); Text("Scrivi in chat")
        }
        // Phone and email are offered only when the user has opted in with showPhone or showEmail
        // and the value is not blank.
        val hasPhone = p.showPhone && p.phone.isNotBlank()
        val hasEmail = p.showEmail && p.email.isNotBlank()
        // If neither is shared, the whole row is skipped rather than left empty.
        if (hasPhone || hasEmail) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every button has weight 1f, so phone plus email gives three equal thirds, and
                // phone alone gives two halves.
                if (hasPhone) {
                    OutlinedButton(onClick = { openWhatsApp(ctx, p.phone, msg) },
                        modifier = Modifier.weight(1f)) {
                        Icon(Icons.Filled.Chat, null); Spacer(Modifier.width(4.dp)); Text("WhatsApp")
                    }
                    OutlinedButton(onClick = { callPhone(ctx, p.phone) },
                        modifier = Modifier.weight(1f)) {
                        Icon(Icons.Filled.Call, null); Spacer(Modifier.width(4.dp)); Text("Chiama")
                    }
                }
                if (hasEmail) {
                    // The email subject gets a "RallyCrew: " prefix, and the body is the same
                    // greeting used for WhatsApp.
                    OutlinedButton(onClick = { sendEmail(ctx, p.email, "RallyCrew: $subject", msg) },
                        modifier = Modifier.weight(1f)) {
                        Icon(Icons.Filled.Email, null); Spacer(Modifier.width(4.dp)); Text("Mail")
                    }
                }
            }
        }
    }
}

/**
 * compact = true drops the Scaffold padding and page margins so a flat content fits inside a
 * dialog; isAdmin adds the admin actions to the full screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileScreen(
    uid: String,
    onBack: () -> Unit,
    onChat: (String) -> Unit,
    compact: Boolean = false,
    isAdmin: Boolean = false,
) {
    val repo = RallyCrewApp.repository
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // profile and missing together give three states: loading (null, false), not found (null,
    // true) and loaded.
    val profileState = remember { mutableStateOf<UserProfile?>(null) }
    var profile by profileState
    val missingState = remember { mutableStateOf(false) }
    var missing by missingState
    val reportState = remember { mutableStateOf(false) }
    var showReport by reportState
    // The fetch runs again whenever uid changes; a thrown error becomes null and is shown the same
    // way as a profile that does not exist.
    LaunchedEffect(uid) {
        profile = runCatching { repo.getProfile(uid) }.getOrNull()
        missing = profile == null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profilo") },
                navigationIcon = { BackNavigationIcon(onBack) },
                actions = { ReportIconButton(reportState) },
            )
        },
    ) { pad ->
        val p = profile
        // Before the fetch finishes, missing is still false, so the spinner shows instead of "not
        // found".
        if (p == null) {
            Box(Modifier.padding(pad)) { if (missing) Text("Profilo non trovato") else Loading() }
        } else {
            // Flat content for the compact layout; the full screen uses UserProfileScreenContent.
            val content: @Composable ColumnScope.() -> Unit = {
                ProfileHeader(p)
                if (p.bio.isNotBlank()) {
                    // Inside the card, the "Chi sono" heading and the bio are both shown only when
                    // the bio is not blank.
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (p.bio.isNotBlank()) Text("Chi sono")
                            if (p.bio.isNotBlank()) Text(p.bio)
                        }
                    }
                }
                ContactButtons(p, "Info") { onChat(uid) }
                Text(
                    "Il contatto passa sempre dalla Messaggistica con questo utente. " +
                        "Le azioni sensibili richiedono conferma.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The compact branch ignores pad, because inside a dialog the top bar spacing is not
            // applied.
            if (compact) {
                // Dentro un dialog: contenuto piatto adattivo.
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState())
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) { content() }
            } else {
                // The full screen: header, blocked notice, contacts and, for admins, the admin
                // actions.
                UserProfileScreenContent(profileState, missingState, onChat, uid, isAdmin, scope, repo)(pad)
            }
        }
    }
    // Placed outside the Scaffold so the dialog overlays the whole screen; here showReport is
    // reset only by onDismiss, not by onConfirm.
    if (showReport) {
        // The report is sent in the composition's coroutine scope, so leaving the screen cancels a
        // report that has not finished.
        ReportDialog(
            onConfirm = { reason -> scope.launch { reportUser(ctx, repo, uid, reason) } },
            onDismiss = { showReport = false },
        )
    }
}

@Composable
fun MyProfileTab(
    uid: String,
    contentPadding: PaddingValues,
    onEdit: () -> Unit,
    showUpgrade: Boolean = false,
    onUpgrade: () -> Unit = {},
    isAdmin: Boolean = false,
    onAdmin: () -> Unit = {},
    onSettings: () -> Unit = {},
) {
    val repo = RallyCrewApp.repository
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val profileState = remember { mutableStateOf<UserProfile?>(null) }
    var profile by profileState
    val feedbackState = remember { mutableStateOf(false) }
    var showFeedback by feedbackState
    // Unlike UserProfileScreen there is no missing flag: a failed read leaves profile null and the
    // tab stays on Loading.
    LaunchedEffect(uid) { profile = runCatching { repo.getProfile(uid) }.getOrNull() }

    // Upload avatar/cover.
    // - cropTarget: (tipo, bitmap, foto nuova) da regolare nella ImageAdjustDialog;
    //   per una foto nuova l'originale viene caricato insieme al ritaglio.
    // - uploading: spinner discreto durante la compressione + upload
    //   per dare feedback all'utente sui device lenti.
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState
    // A non-null value composes ImageAdjustDialog, and setting it back to null closes that dialog.
    val cropState = remember { mutableStateOf<Triple<String, android.graphics.Bitmap, Boolean>?>(null) }
    var cropTarget by cropState
    // A non-null value opens the dialog that asks whether to pick a new photo or reposition the
    // published one.
    var chooseFor by remember { mutableStateOf<String?>(null) }

    // A null uri means the user cancelled the picker, and nothing happens; decoding runs on IO and
    // only the result comes back to the main thread.
    val avatarPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) scope.launch {
            val bmp = withContext(Dispatchers.IO) { loadPickedBitmap(ctx, uri, "avatar") }
            if (bmp == null) {
                Toast.makeText(ctx, "Immagine non leggibile", Toast.LENGTH_LONG).show()
            } else {
                // true marks a freshly picked photo, so its full original bitmap is uploaded
                // together with the crop.
                cropTarget = Triple("avatar", bmp, true)
            }
        }
    }
    // There are separate launchers because the result callback has to know whether the pick was
    // for the avatar or the cover.
    val coverPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) scope.launch {
            val bmp = withContext(Dispatchers.IO) { loadPickedBitmap(ctx, uri, "cover") }
            if (bmp == null) {
                Toast.makeText(ctx, "Immagine non leggibile", Toast.LENGTH_LONG).show()
            } else {
                cropTarget = Triple("cover", bmp, true)
            }
        }
    }
    // ImageOnly limits the system picker to images, so videos cannot be selected.
    val mediaReq = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)

    // Comprime e carica l'immagine regolata, poi ricarica il profilo.
    fun uploadFinal(kind: String, croppedBmp: android.graphics.Bitmap, origBmp: android.graphics.Bitmap?) {
        // The flag is set before the coroutine starts, so the spinner and the blocked buttons take
        // effect right away.
        uploading = true
        scope.launch {
            try {
                // Encoding runs on IO; the returned pair is passed in order to uploadProfileImage.
                val pair = withContext(Dispatchers.IO) {
                    uploadJpegs(croppedBmp, source = origBmp)
                }
                repo.uploadProfileImage(kind, pair.first, pair.second)
                // The profile is read again so the header shows the new image URLs; a failed read
                // keeps the profile already shown.
                profile = runCatching { repo.getProfile(uid) }.getOrElse { profile }
            } catch (e: Exception) {
                // Any failure in encoding, uploading or reloading ends here, and uploading is
                // still reset on the next line.
                Toast.makeText(ctx, "Caricamento non riuscito: ${e.message}", Toast.LENGTH_LONG).show()
            }
            uploading = false
        }
    }

    // Cover crops use a 3:1 ratio to match the header's aspectRatio(3f); avatars are square with a
    // circular crop and a 640px output, and covers are 1600px.
    cropTarget?.let { (kind, bmp, isNew) ->
        val aspect = if (kind == "avatar") 1f else 3f
        // onConfirm clears cropTarget before uploading, so the dialog closes while upload progress
        // shows in the header; a reposition passes null as the original, so only the new crop is
        // sent.
        ImageAdjustDialog(
            bitmap = bmp,
            ratio = aspect,
            circle = kind == "avatar",
            outMaxSide = if (kind == "avatar") 640 else 1600,
            onConfirm = { result ->
                cropTarget = null
                uploadFinal(kind, result, if (isNew) bmp else null)
            },
            onDismiss = {
                cropTarget = null
            },
        )
    }

    // Con una foto già pubblicata chiede cosa fare, altrimenti apre subito il picker.
    fun edit(kind: String) {
        val current = if (kind == "avatar") profile?.photoUrl else profile?.coverUrl
        // A null or blank URL means nothing is published yet, so there is nothing to reposition
        // and the picker opens directly.
        if ((current ?: "").isNotBlank()) chooseFor = kind else pickNew(avatarPicker, coverPicker, mediaReq, kind)
    }

    // Scelta tra nuova foto e riposizionamento di quella pubblicata.
    chooseFor?.let { kind ->
        AlertDialog(
            onDismissRequest = { chooseFor = null },
            title = { Text(if (kind == "avatar") "Foto profilo" else "Copertina") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // chooseFor is cleared before the picker launches, so the chooser does not
                    // reappear when the result comes back.
                    TextButton(
                        onClick = { chooseFor = null; pickNew(avatarPicker, coverPicker, mediaReq, kind) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Filled.PhotoCamera, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Scegli nuova foto (galleria / Drive / posizione)")
                    }
                    TextButton(
                        onClick = {
                            chooseFor = null
                            repositionCurrent(scope, profileState, uploadingState, ctx, repo, cropState, kind)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Filled.PinDrop, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Sposta/ridimensiona foto pubblicata")
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { chooseFor = null }) { Text("Chiudi") } },
        )
    }

    // The crop and chooser dialogs are composed above this early return, so they stay on screen
    // even if a reload finds no profile and profile becomes null.
    val p = profile
    if (p == null) {
        Box(Modifier.padding(contentPadding)) { Loading() }
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(contentPadding)
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only this screen passes edit callbacks, so the camera buttons appear only on the user's
        // own profile.
        ProfileHeader(
            p,
            onEditAvatar = { edit("avatar") },
            onEditCover = { edit("cover") },
            uploading = uploading,
        )

        // The blocked flag only adds this banner; the rest of the tab still renders.
        if (p.blocked) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Text(
                    "Il tuo account è temporaneamente sospeso. Contatta RallyCrew per maggiori informazioni.",
                    modifier = Modifier.padding(16.dp),
                )
            }
        }

        // The upgrade button appears only when the caller passes showUpgrade = true.
        if (showUpgrade) {
            Button(
                onClick = onUpgrade,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.secondary),
            ) { Text("Diventa Pro + Verified · 24,90 €/anno") }
        }
        RemoveAdsCard()
        // The card has already synced the badge (syncVerifiedBadge) when it calls back, so the
        // profile is reloaded and the header shows the current status; a failed read keeps it.
        VerificationCard {
            scope.launch {
                profile = runCatching { repo.getProfile(uid) }.getOrElse { profile }
            }
        }
        Button(onClick = onEdit, modifier = Modifier.fillMaxWidth()) { Text("Modifica profilo") }
        // Solo per gli amministratori: apre il pannello admin.
        if (isAdmin) OutlinedButton(onClick = onAdmin, modifier = Modifier.fillMaxWidth(), content = ProfileAdminButtonContent.content)

        // The card only raises showFeedback; the dialog itself is composed after the column.
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)) {
            FeedbackColumn(ctx, feedbackState)
        }
        HorizontalDivider()
        // Riga "Impostazioni": apre la schermata Impostazioni.
        ListItem(
            leadingContent = {
                Icon(
                    Icons.Filled.Settings,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
            headlineContent = { Text("Impostazioni") },
            supportingContent = { Text("Lingua, notifiche, privacy, builder e altro") },
            trailingContent = {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
            },
            modifier = Modifier.clickableItem { onSettings() },
        )
    }
    // Composed after the column, so the feedback dialog sits above the whole tab.
    if (showFeedback) FeedbackDialog(uid, onDismiss = { showFeedback = false })
}

/**
 * A plain wrapper over clickable that keeps the ListItem call short; it adds no extra semantics.
 */
internal fun Modifier.clickableItem(onClick: () -> Unit): Modifier = clickable(onClick = onClick)
