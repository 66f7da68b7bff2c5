/*
 * Shows a fullscreen, page-by-page image guide of 15 numbered pictures that are fetched over HTTP
 * and paged with the D-pad or on-screen arrows. The screen keeps only the current page index, and
 * rememberUrlImageState2 reloads whenever the file name for that index changes. Each load builds
 * an ordered list of candidate URLs from every host template and file-extension variant, then
 * downloads them one by one on the IO dispatcher until one decodes. The first URL that decodes
 * becomes the page image; if none decodes, the screen shows an error panel naming the last URL
 * attempted.
 */
package com.callalor.tv.erictvinstaller

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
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
import androidx.compose.runtime.State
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Base hosts that the URL templates below combine with fixed paths; each base ends with a slash,
 * so the templates append paths without one.
 */
private const val APK_BASE = "https://www.apk.tvhost.example/"

private const val APK_BASE_NO_WWW = "https://apk.tvhost.example/"
private const val GUIDES_BASE = "https://guides.tvhost.example/"

/**
 * Downloads and decodes a guide image. Any failure (network, HTTP status, empty body, decoding) yields null.
 */
internal fun downloadImageBitmap2(url: String): ImageBitmap? {
    // runCatching wraps the request, the body read and the decode, so any exception falls through
    // to the final null instead of reaching the caller.
    runCatching {
        val req = Request.Builder().url(url).build()
        mytvGuideImageClient.newCall(req).execute().use { resp ->
            if (resp.isSuccessful) {
                // This return leaves the whole function from inside use, so the response is still
                // closed.
                val body = resp.body ?: return null
                val bytes = body.bytes()
                if (bytes.isNotEmpty()) {
                    val bmp: Bitmap? =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // The decoder has its own runCatching because ImageDecoder throws on
                            // unreadable data, whereas BitmapFactory below returns null.
                            runCatching {
                                val src = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                                ImageDecoder.decodeBitmap(src) { decoder, _, _ ->
                                    decoder.isMutableRequired = false
                                }
                            }.getOrNull()
                        } else {
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        }
                    return bmp?.asImageBitmap()
                }
            }
        }
    }
    return null
}

/**
 * One lazily built client is shared by every download. callTimeout caps each attempt at 15
 * seconds, so a page with many unreachable candidates can take a multiple of that before the error
 * panel appears.
 */
private val mytvGuideImageClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
}

@Composable
internal fun MyTVOnline3GuideScreen(onClose: () -> Unit) {

    // The page list never changes, so remember only avoids re-reading it; the index starts at 0
    // and is not clamped, because the key and arrow handlers keep it between 0 and
    // pages.lastIndex.
    val pages = remember { mytvGuideFiles }
    var index by remember { mutableIntStateOf(0) }

    // getOrNull yields null for an out-of-range index, and the loader turns null into the error
    // state instead of throwing.
    val fileName = pages.getOrNull(index)
    val img by rememberUrlImageState2(fileName)

    // This handler is disabled, so system back is not intercepted here; closing is driven by the
    // Key.Back branch of the key handler below.
    BackHandler(enabled = false, onBack = onClose)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Left and Right return true even at the first or last page, so the event is
                // consumed without moving focus elsewhere. Only KeyDown is handled, so one press
                // moves one page.
                when (e.key) {
                    Key.DirectionLeft -> {
                        if (index > 0) index -= 1
                        true
                    }
                    Key.DirectionRight -> {
                        if (index < pages.lastIndex) index += 1
                        true
                    }
                    // The Back key calls onClose directly and consumes the event.
                    Key.Back -> {
                        onClose()
                        true
                    }
                    else -> false
                }
            }
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier
                .padding(24.dp)
                .fillMaxWidth(0.94f),
            shape = RoundedCornerShape(18.dp),
            tonalElevation = 2.dp, shadowElevation = 8.dp
        ) {
            Column(
                modifier = Modifier
                    .background(Color(0xFF0E2237))
                    .padding(18.dp)
            ) {
                // Header: title (left) + back button and page counter (right)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column {
                        Text(
                            "Mode d'emploi – MyTVOnline 3",
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Spacer(Modifier.height(2.dp))
                    }

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        LauncherRetourBlock()
                        Spacer(Modifier.size(12.dp, 0.dp))
                        Text(
                            "${index + 1}/${pages.size}",
                            color = Color(0xFFE8F1FF),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }

                Spacer(Modifier.height(14.dp))

                // Three display states: loading shows a spinner, a decoded bitmap shows the page
                // with arrows, and anything else shows the error panel.
                if (img.loading) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(420.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xFF0A1625)),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(44.dp), color = Color.White)
                    }
                } else if (img.bitmap != null) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(520.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .border(1.dp, Color(0x66FFFFFF), RoundedCornerShape(14.dp)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The non-null assertion holds because this branch runs only after the
                        // bitmap was checked against null.
                        Image(
                            bitmap = img.bitmap!!,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize()
                        )

                        // The arrows show only when an image has loaded, and only in a direction
                        // that has another page, so a click cannot move the index out of range.
                        if (index > 0) {
                            GuideNavArrowButton(
                                "◀",
                                modifier = Modifier
                                    .align(Alignment.CenterStart)
                                    .padding(start = 10.dp),
                                onClick = { index -= 1 }
                            )
                        }
                        if (index < pages.lastIndex) {
                            GuideNavArrowButton(
                                "▶",
                                modifier = Modifier
                                    .align(Alignment.CenterEnd)
                                    .padding(end = 10.dp),
                                onClick = { index += 1 }
                            )
                        }
                    }
                } else {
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
                                "Impossible de charger le guide.",
                                color = Color.White,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "Vérifie les liens des images sur le serveur.",
                                color = Color(0xFFB9D1E8),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // This holds the last candidate URL, which is the final one tried when
                            // all of them fail; if no URL was tried, the lines below are skipped.
                            val tried = img.lastTriedUrl
                            if (!tried.isNullOrBlank()) {
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    "Dernier lien testé :",
                                    color = Color(0x99FFFFFF),
                                    style = MaterialTheme.typography.bodySmall
                                )
                                Text(
                                    tried,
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
 * Produces "01.webp" through "15.webp"; the page counter shows this list's size, for example
 * "1/15".
 */
private val mytvGuideFiles: List<String> = (1..15).map { i -> "%02d.webp".format(i) }

/**
 * Ordered URL templates (absolute) tried for each guide image.
 */
private val mytvGuideUrlTemplates: List<(String) -> String> = listOf(
    { f -> GUIDES_BASE + "mytvonline3/images/" + f },
    { f -> GUIDES_BASE + "mytvonline3/" + f },
    { f -> APK_BASE + "guides/mytvonline3/images/" + f },
    { f -> APK_BASE + "mytvonline3/images/" + f },
    { f -> APK_BASE_NO_WWW + "guides/mytvonline3/images/" + f },
    { f -> APK_BASE_NO_WWW + "mytvonline3/images/" + f }
)

/**
 * Build a list of filename variants to try for each URL template.
 * Example: "08.webp" -> ["08.webp", "08.png", "08.jpg"]
 */
private fun buildFileNameVariants2(fileName: String): List<String> {
    val dot = fileName.lastIndexOf('.')
    // A name without a usable extension is returned as is: "guide" has no dot, ".webp" has its dot
    // at 0, and "a." ends with the dot; each gives a one-element list.
    if (dot <= 0 || dot >= fileName.length - 1) return listOf(fileName)

    val base = fileName.substring(0, dot)
    val ext = fileName.substring(dot + 1)

    // Start by the requested file, then try common alternates for WebP sources.
    return buildList {
        add(fileName)
        // Only WebP names get alternates, so "03.PNG" gives just ["03.PNG"]. The extension check
        // ignores case, but the alternates always use lower-case png and jpg.
        if (ext.equals("webp", ignoreCase = true)) {
            add("$base.png")
            add("$base.jpg")
        }
    }.distinct()
}

/**
 * Build candidates in a stable order: preferred template first, then the other templates.
 */
private fun buildCandidateUrls2(fileName: String): List<Pair<Int, String>> {
    // If the preferred index is outside the template indices, no template is moved first, and the
    // loop below adds all six in their declared order.
    val preferred = MyTVGuideUrlResolver.preferredTemplateIndex
    val order = buildList {
        if (preferred in mytvGuideUrlTemplates.indices) add(preferred)
        // For example, with preferred 2 the order is [2, 0, 1, 3, 4, 5], so each template is tried
        // exactly once.
        for (i in mytvGuideUrlTemplates.indices) if (i != preferred) add(i)
    }

    // Variants vary faster than templates: every extension is tried on one host path before moving
    // to the next template, giving up to 6 × 3 = 18 base URLs before fallback expansion.
    val variants = buildFileNameVariants2(fileName)

    // The LinkedHashSet drops repeated URLs and keeps first-seen order, so the earlier template
    // keeps the pair for any shared URL.
    val seen = LinkedHashSet<String>()
    val out = mutableListOf<Pair<Int, String>>()

    for (tplIndex in order) {
        val urlBuilder = mytvGuideUrlTemplates[tplIndex]
        for (v in variants) {
            val u = urlBuilder(v)
            // Each URL can expand into several fallback candidates; duplicates are skipped.
            for (cand in UrlFallback.candidates(u)) {
                if (seen.add(cand)) out.add(tplIndex to cand)
            }
        }
    }
    // Each URL is paired with its template index; the loader in this file ignores that index and
    // uses only the URL.
    return out
}

@Composable
private fun rememberUrlImageState2(fileName: String?): State<UrlImageState2> =
    produceState(initialValue = UrlImageState2(loading = true), fileName) {
        // Resets to loading at each restart so the spinner replaces the previous page's image or
        // error while the new page loads.
        value = UrlImageState2(loading = true)
        if (fileName.isNullOrBlank()) {
            value = UrlImageState2(loading = false, error = true)
            return@produceState
        }

        val candidatesWithTpl = buildCandidateUrls2(fileName)
        // Downloads run sequentially on the IO dispatcher because downloadImageBitmap2 blocks on
        // the network; the loop stops at the first URL that decodes.
        val result = withContext(Dispatchers.IO) {
            var found: Pair<ImageBitmap, String>? = null
            for ((_, u) in candidatesWithTpl) {
                val bmp = downloadImageBitmap2(u)
                if (bmp != null) {
                    found = bmp to u
                    break
                }
            }
            found
        }

        value = if (result == null) {
            // On failure the last candidate is reported; with an empty candidate list lastOrNull
            // gives null, which hides the URL line in the error panel.
            UrlImageState2(loading = false, error = true, lastTriedUrl = candidatesWithTpl.lastOrNull()?.second)
        } else {
            // On success lastTriedUrl holds the URL that actually worked, not the last one in the
            // list.
            UrlImageState2(bitmap = result.first, loading = false, error = false, lastTriedUrl = result.second)
        }
    }
