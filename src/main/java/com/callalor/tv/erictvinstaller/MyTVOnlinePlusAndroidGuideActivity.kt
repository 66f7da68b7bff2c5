/*
 * Shows a full-screen, paged image guide of 16 pictures fetched over HTTP, navigated with D-pad
 * left/right, on-screen arrows or Back to close. The screen keeps only the current page index.
 * rememberUrlImageState3 reloads whenever that index changes: it builds an ordered list of
 * candidate URLs (URL layout templates × file-name variants × UrlFallback.candidates) and
 * downloads them one by one on the IO dispatcher until one decodes. The template index of the
 * first success is stored in MyTVOnlinePlusAndroidUrlResolver.preferredTemplateIndex, so later
 * pages try the working layout first.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Templates append file paths straight after this prefix, so the trailing slash is required.
 */
private const val GUIDES_BASE2 = "https://guides.example/"

/**
 * Zero-padded two-digit names: 1 gives "01.webp", 16 gives "16.webp".
 */
private val mytvPlusAndroidFiles: List<String> = (1..16).map { "%02d.webp".format(it) }

/**
 * A template's position in this list is the value stored as the preferred template index, so
 * reordering or inserting entries changes what a stored index points to.
 */
private val mytvPlusAndroidUrlTemplates: List<(String) -> String> = listOf(
    // Preferred layout
    { file -> "${GUIDES_BASE2}mytvonline_plusandroid/images/$file" },
    // Fallback layout
    { file -> "${GUIDES_BASE2}mytvonline_plusandroid/$file" },
)

/**
 * Built lazily on the first download and shared by every page load; the 15 s call timeout bounds a
 * whole request, including connect, read and retries.
 */
private val mytvPlusAndroidClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
}

@Composable
internal fun MyTVOnlinePlusAndroidGuideScreen(
    onClose: () -> Unit,
) {
    val pages = remember { mytvPlusAndroidFiles }
    // Zero-based index into pages; every change re-keys the image loader below.
    var pageIndex by remember { mutableIntStateOf(0) }

    // Null only if the index is out of range, which the loader reports as an error.
    val currentFile = pages.getOrNull(pageIndex)
    // Keyed on the file name, so a page change cancels the running load and starts a new one.
    val state by rememberUrlImageState3(currentFile)

    // Route system Back to onClose.
    BackHandler(onBack = onClose)

    // Key handling runs in the preview pass, before children see the event, and only on KeyDown so
    // one press moves one page rather than reacting to both down and up. focusable lets this Box
    // hold focus so its key events arrive here.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false

                when {
                    // At the first or last page the index stays put, but the event is still
                    // consumed so focus does not jump elsewhere.
                    event.key == Key.DirectionLeft -> {
                        if (pageIndex > 0) pageIndex -= 1
                        true
                    }
                    event.key == Key.DirectionRight -> {
                        if (pageIndex < pages.lastIndex) pageIndex += 1
                        true
                    }
                    // The Back key is consumed here as well as by BackHandler, so it closes the
                    // screen whichever path delivers it.
                    event.key == Key.Back -> {
                        onClose()
                        true
                    }
                    else -> false
                }
            }
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier
                .padding(22.dp)
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.93f),
            shape = RoundedCornerShape(18.dp),
            tonalElevation = 2.dp,
            shadowElevation = 8.dp,
        ) {
            Column(
                modifier = Modifier
                    .background(Color(0xFF0E2237))
                    .padding(20.dp)
                    .fillMaxSize(),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column {
                        Text(
                            text = "Installation – MyTVOnline+ (Android)",
                            style = MaterialTheme.typography.titleLarge,
                            color = Color.White,
                        )
                        Spacer(Modifier.height(4.dp))
                    }

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        LauncherRetourBlock()
                        Spacer(modifier = Modifier.size(12.dp, 0.dp))
                        // Shown one-based: pageIndex 0 displays "1/16".
                        Text(
                            text = "${pageIndex + 1}/${pages.size}",
                            style = MaterialTheme.typography.titleMedium,
                            color = Color(0xFFE8F1FF),
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                val imgShape = RoundedCornerShape(14.dp)
                // weight(1f) gives the image area all height left in the Column after the header
                // and spacer.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(imgShape)
                        .background(Color(0xFF0A1625))
                        .border(1.dp, Color(0x66FFFFFF), imgShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Loading is tested first because a loading state has no bitmap and would
                    // otherwise fall through to the error panel.
                    when {
                        state.loading -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(44.dp),
                                color = Color.White,
                            )
                        }

                        state.bitmap != null -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                                Image(
                                    bitmap = state.bitmap!!,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(18.dp),
                                    contentScale = ContentScale.Fit,
                                )

                                // The arrow buttons appear only once an image is shown, and each
                                // is hidden at the end it cannot move past, matching the key
                                // clamps.
                                if (pageIndex > 0) {
                                    GuideNavArrowButton(
                                        label = "◀",
                                        modifier = Modifier
                                            .align(Alignment.CenterStart)
                                            .padding(start = 10.dp),
                                        onClick = { pageIndex -= 1 },
                                    )
                                }
                                if (pageIndex < pages.lastIndex) {
                                    GuideNavArrowButton(
                                        label = "▶",
                                        modifier = Modifier
                                            .align(Alignment.CenterEnd)
                                            .padding(end = 10.dp),
                                        onClick = { pageIndex += 1 },
                                    )
                                }
                            }
                        }

                        else -> {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(18.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = "Impossible de charger le guide.",
                                    style = MaterialTheme.typography.titleMedium,
                                    color = Color.White,
                                )
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    text = "Vérifie les liens des images sur le serveur.",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = Color(0xFFB9D1E8),
                                )
                                // On failure this is the last candidate in the list, which is the
                                // last one tried; with no candidates it is null and the line is
                                // hidden.
                                if (!state.lastTriedUrl.isNullOrBlank()) {
                                    Spacer(Modifier.height(12.dp))
                                    Text(
                                        text = "Dernier lien testé :",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Color(0x99FFFFFF),
                                    )
                                    Text(
                                        text = state.lastTriedUrl!!,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Color(0x99FFFFFF),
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

/**
 * Returns unique (template index, URL) pairs in try order: templates outermost, preferred one
 * first, then each file-name variant, then each UrlFallback candidate. With preferred index 1 and
 * "01.webp", the order is layout 1 for 01.webp, 01.png, 01.jpg, then layout 0 for the same three.
 * Duplicate URLs keep only their first position and its template index.
 */
private fun buildCandidateUrls3(fileName: String): List<Pair<Int, String>> {
    val preferredIdx = MyTVOnlinePlusAndroidUrlResolver.preferredTemplateIndex
    val orderedIdx = buildList {
        // A preferred index outside the template range is skipped, and the loop below then adds
        // every index in natural order.
        if (preferredIdx in mytvPlusAndroidUrlTemplates.indices) add(preferredIdx)
        mytvPlusAndroidUrlTemplates.indices.forEach { idx -> if (idx != preferredIdx) add(idx) }
    }

    val variants = buildFileNameVariants3(fileName)

    val out = ArrayList<Pair<Int, String>>()
    val seen = HashSet<String>()

    for (tIdx in orderedIdx) {
        val template = mytvPlusAndroidUrlTemplates[tIdx]
        for (v in variants) {
            val raw = template(v)

            for (c in UrlFallback.candidates(raw)) {
                // HashSet.add returns false for a URL already queued, so repeats produced by
                // different variants or templates are dropped.
                if (seen.add(c)) out.add(tIdx to c)
            }
        }
    }

    return out
}

/**
 * Keeps the original name first and, for a .webp name, adds .png and .jpg with the same base:
 * "01.webp" gives ["01.webp", "01.png", "01.jpg"]. The extension is compared lowercased, so
 * "01.WEBP" also expands, while the base keeps its case.
 */
private fun buildFileNameVariants3(fileName: String): List<String> {
    val list = ArrayList<String>()
    list.add(fileName)

    val dot = fileName.lastIndexOf('.')
    // No dot (-1), a leading dot as in ".webp" (0) or a trailing dot as in "01." leaves only the
    // original name.
    if (dot <= 0 || dot >= fileName.lastIndex) return list.distinct()

    val base = fileName.substring(0, dot)
    val ext = fileName.substring(dot + 1).lowercase()

    if (ext == "webp") {
        list.add("$base.png")
        list.add("$base.jpg")
    }

    return list.distinct()
}

/**
 * Exposes load progress and result as State; the producer coroutine restarts each time fileName
 * changes.
 */
@Composable
private fun rememberUrlImageState3(fileName: String?): State<UrlImageState3> {
    return produceState(initialValue = UrlImageState3(loading = true), key1 = fileName) {
        // produceState keeps the previous value across key changes, so without this reset the old
        // page's image would stay visible while the new one loads.
        value = UrlImageState3(loading = true)

        if (fileName.isNullOrBlank()) {
            value = UrlImageState3(loading = false, error = true)
            return@produceState
        }

        val candidates = buildCandidateUrls3(fileName)

        // Candidates are tried sequentially on the IO dispatcher because each download blocks; the
        // block yields the first decoded image with its URL, or null once every candidate has
        // failed.
        val bmp = withContext(Dispatchers.IO) {
            for ((tIdx, url) in candidates) {
                val img = downloadImageBitmap3(url)
                if (img != null) {
                    // Written from the IO thread into shared state, so the next page's candidate
                    // list starts with the layout that just worked.
                    MyTVOnlinePlusAndroidUrlResolver.preferredTemplateIndex = tIdx
                    return@withContext img to url
                }
            }
            null
        }

        // Failure keeps the last candidate URL for display; success keeps the URL that actually
        // loaded.
        value = if (bmp == null) {
            UrlImageState3(
                loading = false,
                error = true,
                lastTriedUrl = candidates.lastOrNull()?.second,
            )
        } else {
            val (img, usedUrl) = bmp
            UrlImageState3(
                bitmap = img,
                loading = false,
                error = false,
                lastTriedUrl = usedUrl,
            )
        }
    }
}

/**
 * Blocking fetch and decode that turns every failure into null: a non-2xx status, a missing or
 * empty body, undecodable bytes or any exception caught by runCatching. The bare returns inside
 * use are non-local returns from this function, and use still closes the response.
 */
private fun downloadImageBitmap3(url: String): ImageBitmap? {
    return runCatching {
        val req = Request.Builder().url(url).build()
        mytvPlusAndroidClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val bytes = resp.body?.bytes() ?: return null
            if (bytes.isEmpty()) return null

            val bitmap: Bitmap? = when {
                // On API 28 and later ImageDecoder decodes the bytes, and a decode exception
                // becomes null; older versions use BitmapFactory, which returns null for data it
                // cannot decode.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                    runCatching {
                        val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                        ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                            decoder.isMutableRequired = false
                        }
                    }.getOrNull()
                }
                else -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
            // A null Bitmap from either decoder passes through as a null result.
            bitmap?.asImageBitmap()
        }
    }.getOrNull()
}
