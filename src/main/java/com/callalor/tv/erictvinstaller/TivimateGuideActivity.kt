/*
 * Shows a paged full-screen guide of fifteen images fetched over HTTP, one page at a time, with
 * left/right keys or on-screen arrows. TivimateGuideScreen holds the page index. Each index change
 * restarts rememberUrlImageState, which asks buildCandidateUrls for an ordered, de-duplicated list
 * of URLs and then calls downloadImageBitmap on each one, on the IO dispatcher, until one decodes.
 * The screen then shows a spinner, the image, or an error box with the last URL tried. All
 * downloads share one lazily built OkHttpClient.
 */
package com.callalor.tv.erictvinstaller

import android.os.Build
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

private const val APK_BASE = "https://www.downloads.example/"
// Variante sans "www" (au cas où)
private const val APK_BASE_NO_WWW = "https://downloads.example/"
/**
 * Only the first two entries of guideUrlTemplates use this base, so it is tried first unless a
 * preferred template index says otherwise.
 */
private const val GUIDES_BASE = "https://manuals.example/"

/**
 * Built on first use and shared by every download. Because callTimeout covers the whole call,
 * including the retries, one failing candidate URL costs at most about 15 seconds before the next
 * is tried.
 */
private val guideImageClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        // On reste simple mais robuste: quelques essais + timeouts raisonnables.
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
}

// Les guides installateur sont livrés en WebP.
internal val tivimateGuideFiles: List<String> = (1..15).map { String.format("%02d.webp", it) }

// Candidats (ordre de priorité) — on teste toutes les URLs sur chaque domaine.
private val guideUrlTemplates: List<(String) -> String> = listOf(
    // Le serveur de guides :
    { name -> GUIDES_BASE + "tivimate/images/" + name },
    { name -> GUIDES_BASE + "tivimate/" + name },

    // Fallbacks possibles (par sécurité)
    { name -> APK_BASE + "guides/tivimate/images/" + name },
    { name -> APK_BASE + "guides/tivimate/" + name },
    { name -> APK_BASE + "tivimate/images/" + name },
    { name -> APK_BASE + "tivimate/" + name },

    { name -> APK_BASE_NO_WWW + "guides/tivimate/images/" + name },
    { name -> APK_BASE_NO_WWW + "guides/tivimate/" + name },
    { name -> APK_BASE_NO_WWW + "tivimate/images/" + name },
    { name -> APK_BASE_NO_WWW + "tivimate/" + name }
)

/**
 * Draws the guide overlay. onClose is the only way out, and it is called from the Back key
 * handling below.
 */
@Composable
internal fun TivimateGuideScreen(onClose: () -> Unit) {
    val pages = remember { tivimateGuideFiles }
    // Zero-based index into pages. It is remembered for the whole time this screen stays in
    // composition.
    var pageIndex by remember { mutableIntStateOf(0) }

    // getOrNull gives null for an out-of-range index, and rememberUrlImageState turns that null
    // into the error state.
    val currentFile = pages.getOrNull(pageIndex)
    // Keyed on currentFile, so each page change starts a new load for that page.
    val imgState by rememberUrlImageState(currentFile)

    // With enabled = false this handler never fires. Back is closed through the Key.Back branch of
    // the key handler instead.
    BackHandler(enabled = false, onBack = onClose)

    // Only KeyDown is handled, so one press moves one page. Key-up and unlisted keys return false
    // and pass on. focusable() makes the Box able to hold focus so key events can reach it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown) {
                    // Returning true consumes the key even when the page cannot move, so edge
                    // presses do nothing visible.
                    when (keyEvent.key) {
                        Key.DirectionLeft -> {
                            // Clamped at the first page: on page 0, Left is swallowed and the
                            // index stays 0.
                            if (pageIndex > 0) pageIndex -= 1
                            true
                        }
                        Key.DirectionRight -> {
                            // With 15 pages, lastIndex is 14, so at index 14 Right leaves the
                            // index unchanged.
                            if (pageIndex < pages.lastIndex) pageIndex += 1
                            true
                        }
                        // On laisse les fleches HAUT/BAS libres (aucune action dans la page).
                        // Back (Android) = retour immediat au menu principal.
                        Key.Back -> {
                            // Closes on key-down without waiting for the key-up.
                            onClose()
                            true
                        }
                        else -> false
                    }
                } else false
            }
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier
                .padding(24.dp)
                .fillMaxWidth(0.94f),
            shape = RoundedCornerShape(18.dp),
            tonalElevation = 2.dp,
            shadowElevation = 8.dp
        ) {
            Column(
                modifier = Modifier
                    .background(Color(0xFF0E2237))
                    .padding(18.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column {
                        Text(
                            text = "Mode d'emploi – Tivimate",
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Spacer(Modifier.height(2.dp))
                    }
                    // Bloc aligne a droite : retour + compteur de pages.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        LauncherRetourBlock()
                        Spacer(Modifier.size(12.dp, 0.dp))
                        // Shown 1-based: index 0 reads "1/15" and index 14 reads "15/15".
                        Text(
                            text = "${pageIndex + 1}/${pages.size}",
                            color = Color(0xFFE8F1FF),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }

                Spacer(Modifier.height(14.dp))

                // Three exclusive states: loading first, then a decoded bitmap, otherwise the
                // error panel.
                if (imgState.loading) {
                    // Affichage pendant le chargement.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(420.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xFF0A1625)),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(44.dp),
                            color = Color.White
                        )
                    }
                } else if (imgState.bitmap != null) {
                    // Hauteur fixe, sans crop (ContentScale.Fit par défaut).
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(520.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .border(1.dp, Color(0x66FFFFFF), RoundedCornerShape(14.dp)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The !! rests on the bitmap != null check just above. imgState is a
                        // delegated property, so Kotlin cannot smart-cast it.
                        Image(
                            bitmap = imgState.bitmap!!,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize()
                        )
                        // Fleches visibles : seulement si on peut reculer / avancer.
                        if (pageIndex > 0) {
                            // The arrow conditions match the key-handler bounds, so an arrow
                            // appears only when its move would change the page.
                            GuideNavArrowButton(
                                label = "◀",
                                modifier = Modifier
                                    .align(Alignment.CenterStart)
                                    .padding(start = 10.dp),
                                onClick = { pageIndex -= 1 }
                            )
                        }
                        if (pageIndex < pages.lastIndex) {
                            GuideNavArrowButton(
                                label = "▶",
                                modifier = Modifier
                                    .align(Alignment.CenterEnd)
                                    .padding(end = 10.dp),
                                onClick = { pageIndex += 1 }
                            )
                        }
                    }
                } else {
                    // Reached when loading has finished without a bitmap: an index out of range,
                    // or every candidate URL failed.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(420.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xFF0A1625))
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                text = "Impossible de charger le guide.",
                                color = Color.White,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = "Vérifie les liens des images sur le serveur.",
                                color = Color(0xFFB9D1E8),
                                style = MaterialTheme.typography.bodyMedium
                            )

                            // On failure this is the final entry of the candidate list, because
                            // every candidate was tried before giving up.
                            val tried = imgState.lastTriedUrl
                            if (!tried.isNullOrBlank()) {
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    text = "Dernier lien testé :",
                                    color = Color(0x99FFFFFF),
                                    style = MaterialTheme.typography.bodySmall
                                )
                                Text(
                                    text = tried,
                                    color = Color(0x99FFFFFF),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Construit la liste des URLs candidates pour une page.
 * On teste les variantes de noms de fichiers dans CHAQUE domaine, puis on passe au domaine suivant.
 * Résultat: le loader commence toujours par le dossier/domaine préféré.
 */
internal fun buildCandidateUrls(fileName: String): List<Pair<Int, String>> {
    // The preferred index goes first only if it is a valid template index. An out-of-range value
    // keeps the natural order. Example: preferred 3 gives the order 3, 0, 1, 2, 4 … 9.
    val preferredIdx = TivimateGuideUrlResolver.preferredTemplateIndex
    val orderedTemplates = buildList {
        if (preferredIdx in guideUrlTemplates.indices) add(preferredIdx)
        for (i in guideUrlTemplates.indices) {
            if (i != preferredIdx) add(i)
        }
    }

    val nameVariants = buildFileNameVariants(fileName)
    val out = mutableListOf<Pair<Int, String>>()
    // Removes URLs already produced by an earlier template or variant. The first occurrence keeps
    // its template index in the returned pair.
    val seen = mutableSetOf<String>()

    // Templates form the outer loop and name variants the inner one. For "01.webp" with preferred
    // 0, the list starts with images/01.webp, images/01.png, images/01.jpg under GUIDES_BASE,
    // before any other folder. Ten templates times three variants give 30 URLs before UrlFallback
    // expansion.
    for (tIdx in orderedTemplates) {
        val tmpl = guideUrlTemplates[tIdx]
        for (v in nameVariants) {
            val u = tmpl(v)

            // Each built URL may expand to several candidates. Their order is kept as returned.
            for (cand in UrlFallback.candidates(u)) {
                if (!seen.add(cand)) continue
                out.add(tIdx to cand)
            }
        }
    }
    return out
}

/**
 * Always puts the requested name first, so the exact file is tried before any substitute.
 */
private fun buildFileNameVariants(fileName: String): List<String> {
    val out = mutableListOf<String>()
    out.add(fileName)

    // Si on demande *.webp, on tente aussi des variantes png/jpg.
    val dot = fileName.lastIndexOf('.')
    // dot > 0 skips names with no dot or a leading dot. dot < length - 1 skips a trailing dot.
    // Example: "01.webp" has dot 2, base "01" and ext "webp", giving ["01.webp", "01.png",
    // "01.jpg"].
    if (dot > 0 && dot < fileName.length - 1) {
        val base = fileName.substring(0, dot)
        val ext = fileName.substring(dot + 1)
        // Only a webp request gets png/jpg alternatives. Any other extension yields just the
        // original name.
        if (ext.equals("webp", ignoreCase = true)) {
            out.add("$base.png")
            out.add("$base.jpg")
        }
    }

    return out.distinct()
}

/**
 * produceState restarts its coroutine when fileName changes and cancels the load for the previous
 * page.
 */
@Composable
private fun rememberUrlImageState(fileName: String?) = produceState(
    initialValue = UrlImageState(loading = true),
    key1 = fileName
) {
    // The produced state is not reset when the key changes. Without this line the previous page's
    // image or error would stay on screen during the new load.
    value = UrlImageState(loading = true)

    // A null or blank name means no page exists for the index. It fails at once without any
    // network call.
    if (fileName.isNullOrBlank()) {
        value = UrlImageState(loading = false, error = true)
        return@produceState
    }

    // Les URLs à essayer (domaines + variantes de noms)
    val candidates = buildCandidateUrls(fileName)

    // execute() blocks, so requests run on IO. firstNotNullOfOrNull tries the candidates one after
    // another and stops at the first decoded image.
    val loaded = withContext(Dispatchers.IO) {
        // Première image téléchargée avec succès, avec l'URL utilisée.
        candidates.firstNotNullOfOrNull { (_, url) ->
            downloadImageBitmap(url)?.let { it to url }
        }
    }

    // The template index in each pair is ignored here. Only the URL is kept, for display.
    value = if (loaded == null) {
        UrlImageState(loading = false, error = true, lastTriedUrl = candidates.lastOrNull()?.second)
    } else {
        UrlImageState(loading = false, error = false, bitmap = loaded.first, lastTriedUrl = loaded.second)
    }
}

/**
 * Returns null on every failure: a non-2xx status, a missing or empty body, undecodable bytes, or
 * any exception, including timeouts. Callers treat null as "try the next URL".
 */
internal fun downloadImageBitmap(url: String): ImageBitmap? {
    return try {
        val req = Request.Builder().url(url).build()

        // Garantit la fermeture de la reponse pour eviter tout blocage/leak de socket.
        guideImageClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@use null

            // Reads the whole body into memory before decoding.
            val bytes = resp.body?.bytes() ?: return@use null
            if (bytes.isEmpty()) return@use null

            // ImageDecoder needs API 28 (P). Decode errors are turned into null by runCatching,
            // and a non-mutable bitmap is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val bmp = runCatching {
                    val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                    ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                        decoder.isMutableRequired = false
                    }
                }.getOrNull()
                bmp?.asImageBitmap()
            } else {
                // Below API 28, BitmapFactory returns null for bytes it cannot decode.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        }
    } catch (_: Throwable) {
        // Catching Throwable also covers exceptions from building the request and I/O failures
        // from execute().
        null
    }
}
