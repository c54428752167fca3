/*
 * Builds the account-management screen with one card per network (YouTube, Facebook, Instagram,
 * TikTok). Each card shows a status line, a note and either a connect button or the saved accounts
 * with per-network options. YouTube runs from the system account picker to Google authorization,
 * and on to a consent prompt only when Google asks for one. Facebook and Instagram share one
 * Facebook login launcher whose results arrive through a callback registered for as long as the
 * screen is shown. A version value collected from the store drives recomposition, so the account
 * lists are re-read whenever it changes.
 */
package com.ixmeto.app.ui

import android.accounts.AccountManager
import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.common.api.ApiException
import com.ixmeto.app.auth.GoogleAuth
import com.ixmeto.app.auth.MetaAuth
import com.ixmeto.app.auth.TikTokAuth
import com.ixmeto.app.data.AccountChoices
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.publish.Platform
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Explains, plainly, the state of every publishing account and lets the user
 * switch the active one per network.
 */
@Composable
fun AccountsScreen(activity: MainActivity, modifier: Modifier = Modifier) {
    // This scope belongs to the composition, so coroutines launched here for authorization or
    // token exchange are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val store = remember { AccountStore.get(activity) }
    // The store's change counter; every remembered account list below is keyed on it, so a new
    // value forces those lists to be read again.
    val version by store.changes.collectAsState()

    // Result of Google's consent prompt: on success the pending account is saved.
    var pendingEmail by remember { mutableStateOf<String?>(null) }
    // Receives the result of Google's consent screen; runCatching turns any exception thrown by
    // resultFromIntent into the failure toast instead of a crash.
    val googleConsent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { res ->
        runCatching { GoogleAuth.resultFromIntent(activity, res.data) }
            .onSuccess {
                // The consent result carries no account name, so the email saved by
                // authorizeYouTube before launching the prompt is what tells this callback which
                // account to add.
                val email = pendingEmail
                if (email != null) AccountChoices.addYouTube(activity, email) else store.youtubeConnected = true
                activity.toast("YouTube conectado")
            }
            .onFailure { activity.toast("YouTube: ${it.message}") }
    }

    /** Authorizes one account; shows Google's consent screen first when it is required. */
    fun authorizeYouTube(email: String?) = scope.launch {
        // Stored before authorizing so that, if a consent prompt is needed, the result callback
        // can still find the email after the round trip.
        pendingEmail = email
        try {
            val resolution = GoogleAuth.authorize(activity, email)
            val pi = resolution.pendingIntent
            // A resolution with a pending intent means the user must consent first, and saving is
            // left to the googleConsent callback. Otherwise access is already granted and the
            // account is saved right away.
            if (resolution.hasResolution() && pi != null) {
                googleConsent.launch(IntentSenderRequest.Builder(pi.intentSender).build())
            } else {
                // Same ending as the consent path: a known email adds that YouTube account, and a
                // null email only marks YouTube as connected.
                if (email != null) AccountChoices.addYouTube(activity, email) else store.youtubeConnected = true
                activity.toast("YouTube conectado")
            }
        } catch (e: Exception) {
            // An ApiException with status code 10 picks the not-registered message. Any other
            // exception, or a non-API one, shows its own message text.
            val notRegistered = (e as? ApiException)?.statusCode == 10
            activity.toast(
                if (notRegistered) "YouTube: la app aún no está registrada en Google Cloud"
                else "YouTube: ${e.message}",
            )
        }
    }

    // Account picker result → authorization for the chosen account.
    val chooseGoogle = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { res ->
        val email = res.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) ?: return@rememberLauncherForActivityResult
        // Reached only when the picker returned an account name. If the result has no data or no
        // name, the early return above skips authorization.
        authorizeYouTube(email)
    }

    // Created once per composition and shared between the login contract and the callback
    // registration below, so both must use this same instance.
    val callbackManager = remember { CallbackManager.Factory.create() }
    // Remembered so the launcher is built from the same contract object on every recomposition.
    val fbContract = remember { LoginManager.getInstance().createLogInActivityResultContract(callbackManager, null) }
    // The result lambda is empty on purpose: login outcomes are delivered through the callback
    // registered on callbackManager in the effect below.
    val fbLauncher = rememberLauncherForActivityResult(fbContract) {}

    // Registers the Facebook login callback while this screen is shown.
    DisposableEffect(Unit) {
        // DisposableEffect(Unit) registers this callback once when the screen enters composition
        // and does not register it again on recomposition.
        LoginManager.getInstance().registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(r: LoginResult) {
                    // The token exchange runs in the screen's scope, so the success toast appears
                    // only after loadPages returns without throwing; a failure shows its message.
                    scope.launch {
                        try {
                            MetaAuth.loadPages(activity, r.accessToken.token)
                            activity.toast("Facebook conectado")
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            activity.toast("Facebook: ${e.message}")
                        }
                    }
                }
                override fun onCancel() {}
                override fun onError(e: FacebookException) {}
            },
        )
        // Unregistering here stops the callback, which captures this screen's scope and activity,
        // from outliving the screen.
        onDispose { LoginManager.getInstance().unregisterCallback(callbackManager) }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Cuentas", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "Puedes guardar varias cuentas por red. La marcada es la que se usa al publicar; " +
                "también puedes cambiarla rápido con «Cambiar ▾» en la pestaña Publicar.",
            style = MaterialTheme.typography.bodySmall,
        )

        // YouTube is always configured. Both "Conectar" and "Añadir otra cuenta" open the account
        // picker, whose result flows through chooseGoogle and then authorizeYouTube.
        AccountCard(
            name = "YouTube",
            connected = store.isConnected(Platform.YOUTUBE),
            note = "Mientras Google no apruebe la app, solo pueden entrar los correos " +
                "autorizados en Google Cloud (hasta 100). Los videos quedan en privado hasta " +
                "que los hagas públicos en YouTube.",
            configured = true,
            onConnect = { chooseGoogle.launch(GoogleAuth.chooseAccountIntent()) },
            connectedContent = {
                AccountList(activity, Platform.YOUTUBE, version, multiple = true)
                TextButton(onClick = { chooseGoogle.launch(GoogleAuth.chooseAccountIntent()) }) { Text("Añadir otra cuenta") }
                Text("Privacidad en YouTube", style = MaterialTheme.typography.labelLarge)
                Chips(
                    listOf("public" to "Público", "unlisted" to "Oculto", "private" to "Privado"),
                    selected = store.ytPrivacy,
                    onSelect = { store.ytPrivacy = it },
                )
            },
        )

        val metaConnected = store.isConnected(Platform.FACEBOOK)
        AccountCard(
            name = "Facebook",
            connected = metaConnected,
            note = "Publica Reels en Páginas de Facebook que administres (no en el perfil personal).",
            configured = true,
            onConnect = { fbLauncher.launch(MetaAuth.PERMISSIONS) },
            connectedContent = {
                Text("Página donde publicar", style = MaterialTheme.typography.labelLarge)
                AccountList(activity, Platform.FACEBOOK, version, multiple = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { fbLauncher.launch(MetaAuth.PERMISSIONS) }) { Text("Reautorizar") }
                    // Logging out of Facebook before launching the login lets the user sign in
                    // with a different Facebook account. "Reautorizar" launches the login without
                    // logging out first.
                    TextButton(onClick = {
                        LoginManager.getInstance().logOut()
                        fbLauncher.launch(MetaAuth.PERMISSIONS)
                    }) { Text("Añadir otra cuenta") }
                }
                TextButton(onClick = {
                    LoginManager.getInstance().logOut()
                    store.disconnectMeta()
                }) { Text("Desconectar") }
            },
        )

        val fbConnected = store.isConnected(Platform.FACEBOOK)
        // Keyed on version so the note below uses the current list. For example, Facebook
        // connected with zero Instagram choices shows the linking instructions; any other case
        // shows the general note.
        val igChoices = remember(version) { AccountChoices.list(activity, Platform.INSTAGRAM) }
        AccountCard(
            name = "Instagram",
            connected = store.isConnected(Platform.INSTAGRAM),
            note = if (fbConnected && igChoices.isEmpty()) {
                "Ninguna de tus Páginas tiene una cuenta de Instagram profesional vinculada. " +
                    "En Instagram: Editar perfil → Página, y luego «Actualizar Páginas» en Facebook " +
                    "marcando tu Instagram."
            } else {
                "Se conecta con el inicio de sesión de Facebook. Solo cuentas profesionales " +
                    "(Creador/Empresa) vinculadas a una Página."
            },
            configured = true,
            onConnect = { fbLauncher.launch(MetaAuth.PERMISSIONS) },
            connectedContent = {
                Text("Cuenta de Instagram donde publicar", style = MaterialTheme.typography.labelLarge)
                AccountList(activity, Platform.INSTAGRAM, version, multiple = false)
                TextButton(onClick = {
                    LoginManager.getInstance().logOut()
                    fbLauncher.launch(MetaAuth.PERMISSIONS)
                }) { Text("Añadir otra cuenta") }
            },
        )

        // Unlike the other cards, availability comes from TikTokAuth.configured. When it is false,
        // AccountCard shows the red unavailable message and a disabled connect button.
        val ttConnected = store.isConnected(Platform.TIKTOK)
        AccountCard(
            name = "TikTok",
            connected = ttConnected,
            note = "En modo Sandbox solo entran las cuentas de prueba añadidas en TikTok for " +
                "Developers (hasta 10). Lo publicado directamente queda en privado; usa " +
                "«Enviar a borradores» para publicarlo desde TikTok.",
            configured = TikTokAuth.configured,
            onConnect = { TikTokAuth.start(activity) },
            connectedContent = {
                AccountList(activity, Platform.TIKTOK, version, multiple = true)
                TextButton(onClick = { TikTokAuth.start(activity) }) { Text("Añadir otra cuenta") }
                Text("Modo", style = MaterialTheme.typography.labelLarge)
                Chips(
                    listOf("direct" to "Publicar directo", "inbox" to "Enviar a borradores"),
                    selected = store.tiktokMode,
                    onSelect = { store.tiktokMode = it },
                )
                if (store.tiktokMode == "direct") {
                    // Privacy chips appear only in "direct" mode. Switching to "inbox" hides them
                    // but leaves the stored tiktokPrivacy value unchanged.
                    Text("Privacidad", style = MaterialTheme.typography.labelLarge)
                    Chips(
                        listOf(
                            "PUBLIC_TO_EVERYONE" to "Público",
                            "MUTUAL_FOLLOW_FRIENDS" to "Amigos",
                            "FOLLOWER_OF_CREATOR" to "Seguidores",
                            "SELF_ONLY" to "Solo yo",
                        ),
                        selected = store.tiktokPrivacy,
                        onSelect = { store.tiktokPrivacy = it },
                    )
                }
            },
        )

        Card {
            Column(Modifier.padding(16.dp)) {
                Text("Tip", fontWeight = FontWeight.SemiBold)
                Text(
                    "Si una red no está disponible, usa «Publicar en todas» en la pestaña Publicar: " +
                        "sube el video una sola vez y lo deja listo en todas tus cuentas automáticamente.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Shared by every status message on this screen; each toast uses the long duration.
 */
private fun Activity.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

/** Per-network list of saved accounts: tap one to use it, × to forget it. */
@Composable
private fun AccountList(activity: MainActivity, platform: Platform, version: Int, multiple: Boolean) {
    // Both reads are cached across recompositions and rerun only when version or platform changes.
    // The active radio therefore follows the store once its change counter moves.
    val choices = remember(version, platform) { AccountChoices.list(activity, platform) }
    val activeId = remember(version, platform) { AccountChoices.activeId(activity, platform) }
    choices.forEach { choice ->
        ChoiceRow(
            label = choice.label,
            selected = choice.id == activeId,
            onSelect = { AccountChoices.select(activity, platform, choice.id) },
            onRemove = if (!multiple) null else {
                {
                    // Facebook entries go through MetaAuth.removePage, while entries for every
                    // other platform are dropped with AccountChoices.remove. With multiple =
                    // false, as for Instagram, rows get no remove button at all.
                    if (platform == Platform.FACEBOOK) MetaAuth.removePage(activity, choice.id)
                    else AccountChoices.remove(activity, platform, choice.id)
                }
            },
        )
    }
}

/** A selectable account row with an optional remove button. */
@Composable
internal fun ChoiceRow(label: String, selected: Boolean, onSelect: () -> Unit, onRemove: (() -> Unit)?) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so the radio button only displays the state; taps anywhere on the row go
        // to the row's clickable and call onSelect.
        RadioButton(selected = selected, onClick = null)
        Text("  $label", modifier = Modifier.weight(1f))
        // The × button is drawn only when a remove action was passed, so single-account lists show
        // plain selectable rows.
        onRemove?.let { TextButton(onClick = it) { Text("×") } }
    }
}

/**
 * Shows a network's name, status and note, then either the caller's connected content or a connect
 * button that is enabled only when the network is configured.
 */
@Composable
private fun AccountCard(
    name: String,
    connected: Boolean,
    note: String,
    configured: Boolean,
    onConnect: () -> Unit,
    connectedContent: @Composable () -> Unit = {},
) {
    Card {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The order of the cases matters: an unconfigured network shows the unavailable text
            // even when connected is true. For example, configured = false and connected = false
            // gives the error-colored message and a disabled "Conectar".
            val status = when {
                !configured -> "Aún no disponible: esta red exige una app de desarrollador " +
                    "registrada a tu nombre. Mientras tanto publica con «Publicar en todas» en la " +
                    "pestaña Publicar."
                connected -> "✅ Conectado"
                else -> "No conectado"
            }
            Text(
                status,
                color = if (!configured) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
            Text(note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
            // When connected, the connect button is replaced entirely by the caller's content, so
            // re-connect or add-account actions must come from that content.
            if (connected) {
                connectedContent()
            } else {
                Button(onClick = onConnect, enabled = configured) { Text("Conectar") }
            }
        }
    }
}

/** A simple row of selectable filter chips. */
@Composable
private fun Chips(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each pair is (stored value, shown label). A chip is selected when its value equals
        // selected, and a tap passes back the value, not the label; for example, tapping "Oculto"
        // sends "unlisted".
        options.forEach { (value, label) ->
            FilterChip(
                selected = value == selected,
                onClick = { onSelect(value) },
                label = { Text(label) },
            )
        }
    }
}
