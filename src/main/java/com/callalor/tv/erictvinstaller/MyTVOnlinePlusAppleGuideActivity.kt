/*
 * Shows a full-screen, remote-driven picture guide of fifteen pages whose images are fetched over
 * HTTP instead of being bundled with the app. The screen holds the current page index, and each
 * change of index restarts a loader. The loader builds an ordered list of candidate URLs,
 * downloads them one at a time on the IO dispatcher and decodes the first good response into a
 * bitmap. The index of the URL template that worked is written to MyTVPlusAppleUrlResolver and
 * read again when the next page's candidates are built, so later pages try the working layout
 * first. The UI shows a spinner, the image with arrows, or an error text naming the last URL
 * tried.
 */
package com.callalor.tv.erictvinstaller

import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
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
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Every URL template appends its path straight after this base, so the base has to end with a
 * slash.
 */
private const val GUIDES_BASE_APPLE =
    "https://guides.example/"

/**
 * Created on first use by downloadImageBitmapApple and then shared by every page load. callTimeout
 * caps a whole request at 15 seconds, so one dead candidate can delay the next one by up to that
 * long.
 */
private val mytvPlusAppleImageClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
}

/**
 * Zero-padded to two digits: index 1 gives "01.webp" and 15 gives "15.webp". The list size sets
 * the page count shown in the counter.
 */
private val mytvPlusAppleFiles: List<String> = (1..15).map { index ->
    "%02d.webp".format(index)
}

/**
 * The position in this list is the template index stored as the preference, so reordering the
 * entries changes which layout a saved preference points to.
 */
private val appleUrlTemplates: List<(String) -> String> = listOf(
    { file -> "${GUIDES_BASE_APPLE}mytvonline_plusapple/images/$file" },
    { file -> "${GUIDES_BASE_APPLE}mytvonline_plusapple/$file" }
)

@Composable
internal fun MyTVOnlinePlusAppleGuideScreen(onClose: () -> Unit) {
    // pageIndex stays within 0..pages.lastIndex because both the key handler and the arrow buttons
    // check the bounds before they move it.
    val pages = remember { mytvPlusAppleFiles }
    var pageIndex by remember { mutableIntStateOf(0) }
    // Reloads whenever pageIndex changes, because the file name is the key of the underlying
    // produceState.
    val imageState by rememberAppleUrlImageState(pages.getOrNull(pageIndex))

    BackHandler(enabled = false, onBack = onClose)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Left and Right return true even at the first or last page, so the key is
                // consumed there and does not move focus away from the guide. Keys not listed here
                // return false and carry on through normal handling.
                when (event.key) {
                    Key.DirectionLeft -> {
                        if (pageIndex > 0) pageIndex -= 1
                        true
                    }
                    Key.DirectionRight -> {
                        if (pageIndex < pages.lastIndex) pageIndex += 1
                        true
                    }
                    // Closing goes through this key branch, which calls onClose and consumes the
                    // event.
                    Key.Back -> { onClose(); true }
                    else -> false
                }
            }
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier
                .padding(22.dp)
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.93f),
            shape = RoundedCornerShape(18.dp),
            tonalElevation = 2.dp,
            shadowElevation = 8.dp
        ) {
            Column(
                modifier = Modifier
                    .background(Color(0xFF0E2237))
                    .padding(20.dp)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Guide d'installation – MyTVOnline+ (Apple)",
                            color = Color.White,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                    }

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        LauncherRetourBlock()
                        Spacer(modifier = Modifier.size(12.dp, 0.dp))
                        // Shows a one-based position, for example index 0 of 15 pages reads
                        // "1/15".
                        Text(
                            text = "${pageIndex + 1}/${pages.size}",
                            color = Color(0xFFE8F1FF),
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF0A1625))
                        .border(1.dp, Color(0x66FFFFFF), RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The branches are checked in order, so loading wins over a bitmap. The image
                    // branch is reached only when loading is false and a bitmap exists; otherwise
                    // the error view is shown.
                    when {
                        imageState.loading -> {
                            CircularProgressIndicator(modifier = Modifier.size(44.dp), color = Color.White)
                        }
                        imageState.bitmap != null -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.TopStart
                            ) {
                                Image(
                                    bitmap = imageState.bitmap!!,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(18.dp),
                                    contentScale = ContentScale.Fit
                                )
                                // The arrows appear only while an image is shown and hide at
                                // either end. They change the same pageIndex as the D-pad keys.
                                if (pageIndex > 0) {
                                    GuideNavArrowButton(
                                        label = "◀",
                                        modifier = Modifier
                                            .align(Alignment.CenterStart)
                                            .padding(start = 10.dp)
                                    ) { pageIndex -= 1 }
                                }
                                if (pageIndex < pages.lastIndex) {
                                    GuideNavArrowButton(
                                        label = "▶",
                                        modifier = Modifier
                                            .align(Alignment.CenterEnd)
                                            .padding(end = 10.dp)
                                    ) { pageIndex += 1 }
                                }
                            }
                        }
                        else -> {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(18.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = "Impossible de charger le guide.",
                                    color = Color.White,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Spacer(modifier = Modifier.height(10.dp))
                                Text(
                                    text = "Vérifie les liens des images sur le serveur.",
                                    color = Color(0xFFB9D1E8),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                // A blank file name produces no URL, so this part is left out in
                                // that case.
                                if (!imageState.lastTriedUrl.isNullOrBlank()) {
                                    Spacer(modifier = Modifier.height(12.dp))
                                    Text(
                                        text = "Dernier lien testé :",
                                        color = Color(0x99FFFFFF),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    Text(
                                        text = imageState.lastTriedUrl!!,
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
}

// The last template that worked is tried first, then the others in order.
private fun buildCandidateAppleUrls(fileName: String): List<Pair<Int, String>> {
    // This value is shared across page loads and is written by rememberAppleUrlImageState when a
    // download succeeds.
    val preferredIndex = MyTVPlusAppleUrlResolver.preferredTemplateIndex
    // With two templates and a preference of 1 the order is [1, 0]. A preference outside the valid
    // range, such as -1, is skipped and the order stays [0, 1].
    val indexes = buildList {
        if (preferredIndex in appleUrlTemplates.indices) add(preferredIndex)
        for (i in appleUrlTemplates.indices) if (i != preferredIndex) add(i)
    }
    // The set drops a URL already produced by an earlier template, file variant or fallback, while
    // the list keeps first-seen order and the template index that built each URL.
    val urls = LinkedHashSet<String>()
    val out = ArrayList<Pair<Int, String>>()
    val files = buildFileNameVariantsApple(fileName)
    // Templates form the outer loop, so every file variant is tried under the preferred template
    // before any other template. For "01.webp" with preference 0 that gives template 0 with .webp,
    // .png and .jpg, then template 1 with the same three, each expanded by UrlFallback.candidates.
    for (templateIndex in indexes) {
        val builder = appleUrlTemplates[templateIndex]
        for (f in files) {
            val url = builder(f)
            for (cand in UrlFallback.candidates(url)) {
                if (urls.add(cand)) out.add(templateIndex to cand)
            }
        }
    }
    return out
}

// A .webp name also yields .png and .jpg alternatives.
private fun buildFileNameVariantsApple(fileName: String): List<String> {
    val out = ArrayList<String>()
    out.add(fileName)
    val dot = fileName.lastIndexOf('.')
    // Requiring dot > 0 leaves out names that start with a dot, and dot < length - 1 leaves out
    // names with nothing after the dot. Such names yield only themselves.
    if (dot > 0 && dot < fileName.length - 1) {
        val base = fileName.substring(0, dot)
        val ext = fileName.substring(dot + 1)
        // "03.webp" yields ["03.webp", "03.png", "03.jpg"], while "03.png" yields only ["03.png"].
        // The original name always comes first.
        if (ext.equals("webp", ignoreCase = true)) {
            out.add(base + ".png")
            out.add(base + ".jpg")
        }
    }
    return out.distinct()
}

@Composable
private fun rememberAppleUrlImageState(fileName: String?): State<UrlImageStateApple> {
    // produceState keeps its value when the key changes and cancels the previous loader, so a new
    // page would otherwise keep showing the old bitmap.
    return produceState(initialValue = UrlImageStateApple(loading = true), fileName) {
        // Resetting to loading here makes each new page show the spinner until its own download
        // finishes.
        value = UrlImageStateApple(loading = true)
        if (fileName.isNullOrBlank()) {
            value = UrlImageStateApple(loading = false, error = true)
            return@produceState
        }
        val candidates = buildCandidateAppleUrls(fileName)
        val result = withContext(Dispatchers.IO) {
            // Candidates are tried one after another, never in parallel, and the first decodable
            // image stops the loop.
            for ((templateIndex, url) in candidates) {
                val bmp = downloadImageBitmapApple(url)
                if (bmp != null) {
                    // The preference is written from the IO thread as soon as an image decodes,
                    // before the state value is updated.
                    MyTVPlusAppleUrlResolver.preferredTemplateIndex = templateIndex
                    return@withContext bmp to url
                }
            }
            null
        }
        value = if (result == null) {
            UrlImageStateApple(
                bitmap = null,
                loading = false,
                error = true,
                lastTriedUrl = candidates.lastOrNull()?.second
            )
        } else {
            UrlImageStateApple(
                bitmap = result.first,
                loading = false,
                error = false,
                lastTriedUrl = result.second
            )
        }
    }
}

/**
 * This call blocks while it waits on the network, so callers must keep it off the main thread, as
 * the withContext(Dispatchers.IO) block does. Any exception from building the request, the network
 * or reading the body becomes null through the outer runCatching.
 */
private fun downloadImageBitmapApple(url: String): ImageBitmap? = runCatching {
    val request = Request.Builder().url(url).build()
    // use closes the response on every path, including the early returns of null below.
    mytvPlusAppleImageClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) return null
        val bytes = response.body?.bytes() ?: return null
        if (bytes.isEmpty()) return null
        // API 28 and above decode through ImageDecoder, and a decode failure there gives null
        // through the inner runCatching. Older devices use BitmapFactory, which returns null for
        // bytes it cannot decode.
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
            runCatching {
                // Asking for an immutable bitmap lets the decoder skip producing a mutable copy,
                // which is enough here since the bitmap is only drawn.
                ImageDecoder.decodeBitmap(source) { decoder, _, _ -> decoder.isMutableRequired = false }
            }.getOrNull()
        } else {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
        bitmap?.asImageBitmap()
    }
}.getOrNull()
