/*
 * Lets the user pick a device type, then lists that type's install steps and keeps each step's
 * state up to date. The type is stored under device_type in the installer preferences, and its
 * steps come from blocksFor. refreshLocalMeta rebuilds the local maps (installed, files present,
 * source, status), and applyRemoteUpdates then lays server info and update flags over them, so it
 * has to run after any refresh. The manifest comes from updates.json on the candidate addresses,
 * or else from HEAD requests for each step's APK. runBlockAction downloads, installs, copies to
 * Downloads or opens a URI and then refreshes. maybeQueueUpdatePopup queues the update popup
 * unless the same manifest version and lines were already seen.
 */
package com.callalor.tv.erictvinstaller

import android.Manifest
import android.content.SharedPreferences
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.window.DialogProperties
import com.callalor.tv.erictvinstaller.install.ApkInstaller
import com.callalor.tv.erictvinstaller.net.downloadFirst
import com.callalor.tv.erictvinstaller.net.hasSpaceForCachedInternalApkInstall
import com.callalor.tv.erictvinstaller.net.hasSpaceForInternalApkDownload
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The installer: device-type picker (PICKER), then the list of install steps for that device
 * (BLOCKS), fed by the updates server's manifest.
 */
class MainActivity : OrbsmartScaledComponentActivity() {

    /**
     * Shared helpers keep the screen's state in MutableState maps keyed by step id, which the
     * composables pass in.
     */
    companion object {
        const val IDFILE_HINT = "Identifiant TiviMate"
        /**
         * The same store LauncherActivity uses to record the device type, so a type stored there
         * skips the picker here.
         */
        const val PREFS_NAME = "erictv_installer"
        const val UPDATES_JSON = AppUpdateManifestRepository.UPDATES_JSON_URL
        const val APK_BASE = ServerUpdateUrls.APK_CDN_BASE
        const val INSTALLER_FILE = "EricTVInstaller.apk"
        /**
         * The installer's own APK; its last path segment is the file name looked up in the
         * manifest.
         */
        const val INSTALLER_URL = APK_BASE + INSTALLER_FILE
        /**
         * Applies to both connect and read of each HEAD request, in milliseconds.
         */
        private const val HTTP_TIMEOUT_MS = 8_000

        /** The install steps of each device type. */
        fun blocksFor(type: DeviceType): List<Block> {
            // Defined once and reused: the Formuler list copies these with new ids, an OPTIONNEL
            // tag and the optional flag.
            val tivimate = Block(
                1, "Installer TiviMate", "Le lecteur IPTV",
                BlockAction.InstallApk("TiviMate.apk", packageNameHint = "ar.tvplayer.tv", remoteFileNameContains = "tivimate"),
            )
            // The {id} placeholder is replaced with the entered ID in runBlockAction.
            val restore = Block(
                2, "Restaurer la configuration TiviMate", "Télécharge ta sauvegarde <ID>.tmb dans Downloads",
                BlockAction.TivimateRestore(APK_BASE + "backups/{id}.tmb"),
            )
            // One device type gets its own order, where these two steps become optional ids 3 and
            // 4; every other type shares the list in the else branch.
            return when (type) {
                DeviceType.FORMULER_Z -> listOf(
                    Block(
                        1, "Mettre à jour MyTVOnline 3", "L'application IPTV du Formuler",
                        BlockAction.OpenUri("market://details?id=com.formuler.mytvonline3", fallbackUrl = APK_BASE + "MyTVOnline3.apk"),
                    ),
                    Block(
                        2, "Sauvegarde MyTVOnline 3", "Copie la sauvegarde dans Downloads",
                        BlockAction.DownloadBackup(APK_BASE + "backups/mytvonline3_backup.zip", "mytvonline3_backup.zip"),
                        isOptional = true,
                    ),
                    tivimate.copy(id = 3, topTag = "OPTIONNEL", isOptional = true),
                    restore.copy(id = 4, topTag = "OPTIONNEL", isOptional = true),
                )
                else -> listOf(
                    tivimate,
                    restore,
                    Block(
                        3, "Installer MyTVOnline+", "Un second lecteur IPTV",
                        BlockAction.InstallApk("MyTVOnlinePlus.apk", remoteFileNameContains = "mytvonline"),
                        topTag = "OPTIONNEL", isOptional = true,
                    ),
                    Block(
                        4, "Sauvegarde MyTVOnline+", "Copie la sauvegarde dans Downloads",
                        BlockAction.DownloadBackup(APK_BASE + "backups/mytvonlineplus_backup.json", "mytvonlineplus_backup.json"),
                        topTag = "OPTIONNEL", isOptional = true,
                    ),
                    Block(
                        5, "MyTVOnline+ sur iPhone / Apple TV", "Le même abonnement sur un appareil Apple",
                        BlockAction.OpenUri("https://apps.apple.com/search?term=MyTVOnline%2B"),
                        topTag = "OPTIONNEL", isOptional = true,
                    ),
                )
            }
        }

        /**
         * Plain accessors that read or write a MutableState for helpers that take the state
         * holders as parameters.
         */
        fun blocksScreenClientId(s: MutableState<String>): String = s.value
        fun blocksScreenSetClientId(s: MutableState<String>, v: String) { s.value = v }
        fun blocksScreenAlready(s: MutableState<Boolean>): Boolean = s.value
        fun blocksScreenSetAlready(s: MutableState<Boolean>, v: Boolean) { s.value = v }
        fun blocksScreenUpdatePopupLines(s: MutableState<List<String>>): List<String> = s.value
        fun blocksScreenSetShowUpdatePopup(s: MutableState<Boolean>, v: Boolean) { s.value = v }
        fun blocksScreenRemoteManifestVersion(s: MutableState<Long?>): Long? = s.value
        fun blocksScreenUpdatePopupSig(s: MutableState<Long?>): Long? = s.value
        fun blocksScreenInstallerHasUpdate(s: MutableState<Boolean>): Boolean = s.value
        fun blocksScreenUpdateById(s: MutableState<Map<Int, Boolean>>): Map<Int, Boolean> = s.value

        /** Closes the auto-help popup; autoHelpEffect shows the next queued block. */
        fun blocksScreenCloseAutoHelp(autoHelpQueue: MutableState<List<Block>>, autoHelpBlock: MutableState<Block?>) {
            autoHelpBlock.value = null
        }

        fun blocksScreenFocusBlockAfterDialog(
            blocks: List<Block>,
            scope: CoroutineScope,
            listState: LazyListState,
            focusRequesters: List<FocusRequester>,
            index: Int,
        ) {
            // An index outside the list does nothing.
            if (index !in blocks.indices) return
            scope.launch {
                // Scrolling first makes the row part of the composition, so its requester can be
                // attached. The 120 ms pause gives the row time to lay out before focus is
                // requested, and requestFocus throws if the requester is still not attached.
                listState.scrollToItem(index)
                delay(120)
                runCatching { focusRequesters.getOrNull(index)?.requestFocus() }
            }
        }

        /** HEAD request: the file's size, date and etag as the APK host announces them. */
        private fun httpHead(url: String, fileName: String): RemoteItem? = runCatching {
            // A connection per call; disconnect in finally releases it whatever the response.
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = "HEAD"
            c.connectTimeout = HTTP_TIMEOUT_MS
            c.readTimeout = HTTP_TIMEOUT_MS
            try {
                // Only a 200 counts. lastModified is 0 without a Last-Modified header and
                // contentLengthLong is -1 when the length is unknown, and the size check in
                // runBlockAction treats both as unknown because they are ≤ 0.
                if (c.responseCode != 200) null
                else RemoteItem(fileName, url, updatedAt = c.lastModified, size = c.contentLengthLong, etag = c.getHeaderField("ETag"))
            } finally {
                c.disconnect()
            }
        }.getOrNull()

        /** updates.json: `{"manifestVersion": n, "items": [{"fileName", "url", "packageName", ...}]}`. */
        fun parseRemoteManifest(body: String, baseUrl: String): RemoteManifest? = runCatching {
            // Malformed JSON throws inside runCatching and ends as null, so the caller tries the
            // next address.
            val root = JSONObject(body)
            // Without an items array the body is not a manifest, and the next candidate is tried.
            val arr = root.optJSONArray("items") ?: return null
            val items = LinkedHashMap<String, RemoteItem>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val fileName = o.optString("fileName").trim()
                // Entries without a file name are skipped.
                if (fileName.isEmpty()) continue
                // Keyed by lower-cased file name, so lookups ignore case, and a later entry with
                // the same name in another case replaces the earlier one. A blank url falls back
                // to baseUrl + fileName, blank strings become null and missing numbers become 0.
                items[fileName.lowercase()] = RemoteItem(
                    fileName = fileName,
                    url = o.optString("url").ifBlank { baseUrl + fileName },
                    packageName = o.optString("packageName").ifBlank { null },
                    versionName = o.optString("versionName").ifBlank { null },
                    versionCode = o.optLong("versionCode", 0L),
                    updatedAt = o.optLong("updatedAt", 0L),
                    size = o.optLong("size", 0L),
                    etag = o.optString("etag").ifBlank { null },
                )
            }
            // A manifest without manifestVersion reads as 0.
            RemoteManifest(root.optLong("manifestVersion", 0L), items)
        }.getOrNull()

        /** updates.json (CDN, then its legacy path); without it, each step's APK as the host announces it. */
        suspend fun fetchRemoteManifestAuto(
            activity: MainActivity,
            updatesJson: String,
            apkBase: String,
            blocks: List<Block>,
        ): RemoteManifest? = withContext(Dispatchers.IO) {
            // A fetch failure or an unparseable body moves on to the next address.
            for (url in ServerUpdateUrls.candidates(updatesJson)) {
                val body = AppUpdateManifestRepository.fetchText(url) ?: continue
                parseRemoteManifest(body, apkBase)?.let { return@withContext it }
            }
            // Fallback: each install step's file is probed by HEAD on its candidate addresses, and
            // a step with no answer is left out.
            val items = LinkedHashMap<String, RemoteItem>()
            for (b in blocks) {
                val a = b.action as? BlockAction.InstallApk ?: continue
                val item = ServerUpdateUrls.candidates(apkBase + a.localFileName)
                    .firstNotNullOfOrNull { httpHead(it, a.localFileName) } ?: continue
                items[a.localFileName.lowercase()] = item
            }
            // With no item at all there is no manifest. Otherwise the version is the newest
            // updatedAt, so items at 100 and 250 give 250.
            if (items.isEmpty()) null
            else RemoteManifest(items.values.maxOf { it.updatedAt }, items)
        }

        /**
         * An exact file-name match wins; otherwise the first item, in manifest order, whose name
         * contains the hint. Example: "Foo.apk" is missing and the hint is "foo", so "foo-2.1.apk"
         * is used.
         */
        internal fun remoteItemFor(action: BlockAction.InstallApk, manifest: RemoteManifest?): RemoteItem? {
            if (manifest == null) return null
            manifest.items[action.localFileName.lowercase()]?.let { return it }
            val hint = action.remoteFileNameContains?.lowercase() ?: return null
            return manifest.items.values.firstOrNull { it.fileName.lowercase().contains(hint) }
        }

        suspend fun applyRemoteUpdates(
            activity: MainActivity,
            blocks: List<Block>,
            updateById: MutableState<Map<Int, Boolean>>,
            remoteInfoById: MutableState<Map<Int, String>>,
            remoteManifestVersion: MutableState<Long>,
            prefs: SharedPreferences,
            existsById: MutableState<Map<Int, Boolean>>,
            infoById: MutableState<Map<Int, String>>,
            doneById: MutableState<Map<Int, Boolean>>,
            versionStatusById: MutableState<Map<Int, VersionStatus>>,
            fileStateById: MutableState<Map<Int, LocalFileState>>,
            sourceById: MutableState<Map<Int, SourceBadgeState>>,
            remoteManifest: RemoteManifest?,
        ) {
            // Without a manifest every map keeps what refreshLocalMeta wrote.
            if (remoteManifest == null) return
            val updates = HashMap<Int, Boolean>()
            val remoteInfo = HashMap<Int, String>()
            // Starts from the current statuses, so local "À jour" and "Non installé" stay wherever
            // no update is found.
            val versionStatus = HashMap(versionStatusById.value)
            for (b in blocks) {
                val a = b.action as? BlockAction.InstallApk ?: continue
                val item = remoteItemFor(a, remoteManifest) ?: continue
                // Example: versionName 1.2 and size 26,214,400 give "Serveur : v1.2 · 25.0 Mo"
                // (26,214,400 / 1,048,576 = 25.0), formatted in the default locale. With neither
                // value, the file name is shown.
                remoteInfo[b.id] = "Serveur : " + listOfNotNull(
                    item.versionName?.let { "v$it" },
                    item.size.takeIf { it > 0 }?.let { "%.1f Mo".format(it / 1_048_576.0) },
                ).joinToString(" · ").ifEmpty { item.fileName }
                val installed = a.packageNameHint?.let { activity.installedPackage(it) }
                // Installed: an update needs a positive server versionCode above the installed
                // one, so 120 against 118 is true and 0 is never an update. Not installed, but an
                // internal copy is present: an update needs a server date newer than the stored
                // download stamp.
                val update = when {
                    installed != null -> item.versionCode > 0 && item.versionCode > installed.longVersionCodeCompat()
                    // A server copy already downloaded is out of date when the server's file changed since.
                    fileStateById.value[b.id] == LocalFileState.SERVER ->
                        item.updatedAt > prefs.getLong("downloaded_at_${a.localFileName}", 0L)
                    else -> false
                }
                updates[b.id] = update
                // Only update steps get the alert status, with the server's version name when
                // there is one.
                if (update) versionStatus[b.id] = VersionStatus(
                    "Mise à jour disponible" + (item.versionName?.let { " : v$it" } ?: ""),
                    toneColor(StatusTone.ALERT),
                )
            }
            // Replaced wholesale, so steps that no longer match any item lose their flag and their
            // server line.
            updateById.value = updates
            remoteInfoById.value = remoteInfo
            versionStatusById.value = versionStatus
            remoteManifestVersion.value = remoteManifest.manifestVersion
        }

        /** True when the manifest announces a newer version of the installer itself. */
        suspend fun computeInstallerHasUpdate(activity: MainActivity, installerUrl: String): Boolean {
            // "…/EricTVInstaller.apk" gives "EricTVInstaller.apk".
            val fileName = installerUrl.substringAfterLast('/')
            // With no steps passed, the HEAD fallback probes nothing, so only a real updates.json
            // can report an installer update.
            val manifest = fetchRemoteManifestAuto(activity, UPDATES_JSON, APK_BASE, emptyList()) ?: return false
            // Looked up by file name first, then by the package name equal to this app's.
            val item = manifest.items[fileName.lowercase()]
                ?: manifest.items.values.firstOrNull { it.packageName == activity.packageName }
                ?: return false
            // A versionCode of 0 or one not above the running build is never an update.
            return item.versionCode > BuildConfig.VERSION_CODE
        }

        fun maybeQueueUpdatePopup(
            blocks: List<Block>,
            prefs: SharedPreferences,
            installerHasUpdate: MutableState<Boolean>,
            updateById: MutableState<Map<Int, Boolean>>,
            remoteManifestVersion: MutableState<Long>,
            pendingUpdatePopupLines: MutableState<List<String>>,
            pendingUpdatePopupVersion: MutableState<Long?>,
            pendingUpdatePopupSig: MutableState<Long?>,
        ) {
            // The installer's own line comes first, then one line per flagged step in list order.
            val lines = buildList {
                if (installerHasUpdate.value) add("• L'installateur (nouvelle version)")
                blocks.filter { updateById.value[it.id] == true }.forEach { add("• ${it.title}") }
            }
            if (lines.isEmpty()) return
            // The signature is the hash of the joined lines, so the same set of lines in the same
            // order always gives the same value.
            val sig = lines.joinToString("\n").hashCode().toLong()
            val version = remoteManifestVersion.value
            // Suppressed only when both the manifest version and the signature match the stored
            // ones. The -1 default never equals a manifest version here, which is 0 or more.
            if (prefs.getLong("last_seen_manifest_version", -1L) == version &&
                prefs.getLong("last_seen_update_sig", 0L) == sig
            ) return
            // Only queued: updatePopupEffect decides when the popup is actually shown.
            pendingUpdatePopupLines.value = lines
            pendingUpdatePopupVersion.value = version
            pendingUpdatePopupSig.value = sig
        }

        suspend fun refreshLocalMeta(
            blocks: List<Block>,
            activity: MainActivity,
            prefs: SharedPreferences,
            existsById: MutableState<Map<Int, Boolean>>,
            infoById: MutableState<Map<Int, String>>,
            doneById: MutableState<Map<Int, Boolean>>,
            versionStatusById: MutableState<Map<Int, VersionStatus>>,
            fileStateById: MutableState<Map<Int, LocalFileState>>,
            sourceById: MutableState<Map<Int, SourceBadgeState>>,
        ) = withContext(Dispatchers.IO) {
            // New maps each time, so a step's old values never survive a refresh.
            val exists = HashMap<Int, Boolean>()
            val info = HashMap<Int, String>()
            val done = HashMap<Int, Boolean>()
            val versionStatus = HashMap<Int, VersionStatus>()
            val fileState = HashMap<Int, LocalFileState>()
            val source = HashMap<Int, SourceBadgeState>()
            for (b in blocks) {
                when (val a = b.action) {
                    is BlockAction.InstallApk -> {
                        val installed = a.packageNameHint?.let { activity.installedPackage(it) }
                        // A copy in the internal apk directory counts as SERVER and takes priority
                        // over a copy in Downloads, which counts as EXTERNAL.
                        fileState[b.id] = when {
                            File(activity.apkDir(), a.localFileName).isFile -> LocalFileState.SERVER
                            activity.downloadsFileExists(a.localFileName) -> LocalFileState.EXTERNAL
                            else -> LocalFileState.NOT_PRESENT
                        }
                        // A file alone makes the step exist, but only an installed package marks
                        // it done.
                        exists[b.id] = installed != null || fileState[b.id] != LocalFileState.NOT_PRESENT
                        done[b.id] = installed != null
                        // The source badge reflects the package's installer, and is NOT_PRESENT
                        // while nothing is installed.
                        source[b.id] = if (installed == null) SourceBadgeState.NOT_PRESENT
                        else activity.installSource(installed.packageName)
                        if (installed != null) {
                            info[b.id] = "Installé : v${installed.versionName ?: "?"}"
                            // "À jour" is a baseline: applyRemoteUpdates replaces it when the
                            // server has a newer version.
                            versionStatus[b.id] = VersionStatus("À jour", toneColor(StatusTone.OK))
                        } else {
                            versionStatus[b.id] = VersionStatus("Non installé", toneColor(StatusTone.NEUTRAL))
                        }
                    }
                    is BlockAction.DownloadBackup -> {
                        // A backup counts as done once a file with its display name is in
                        // Downloads.
                        val present = activity.downloadsFileExists(a.displayName)
                        exists[b.id] = present
                        done[b.id] = present
                        source[b.id] = if (present) SourceBadgeState.SERVER else SourceBadgeState.NOT_PRESENT
                        if (present) info[b.id] = "Dans Downloads : ${a.displayName}"
                    }
                    is BlockAction.TivimateRestore -> {
                        // Uses the last ID saved by the ID dialog. A blank ID never counts as
                        // present.
                        val id = prefs.getString("tivi_last_id", "").orEmpty()
                        val present = id.isNotBlank() && activity.downloadsFileExists("$id.tmb")
                        exists[b.id] = present
                        done[b.id] = present
                        source[b.id] = if (present) SourceBadgeState.SERVER else SourceBadgeState.NOT_PRESENT
                        if (present) info[b.id] = "Dans Downloads : $id.tmb"
                    }
                    else -> {
                        // Steps that open a URI are done once runBlockAction has stored
                        // opened_<id>.
                        val opened = prefs.getBoolean("opened_${b.id}", false)
                        exists[b.id] = opened
                        done[b.id] = opened
                        source[b.id] = SourceBadgeState.NOT_PRESENT
                    }
                }
            }
            // All maps are published together after the loop, so the rows never show half of a
            // refresh.
            existsById.value = exists
            infoById.value = info
            doneById.value = done
            versionStatusById.value = versionStatus
            fileStateById.value = fileState
            sourceById.value = source
        }

        /**
         * Fixed colours for the three tones, shared by the status lines and the ID dialog's error.
         */
        internal fun toneColor(tone: StatusTone): Color = when (tone) {
            StatusTone.OK -> Color(0xFF4CD964)
            StatusTone.ALERT -> Color(0xFFFFB020)
            StatusTone.NEUTRAL -> Color(0xFF9FB2C9)
        }
    }

    /**
     * Lazy because getSharedPreferences needs the context, which is not ready when the activity is
     * constructed.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }

    /** Ticks at each resume, so the permission flow opens Settings at most once per resume. */
    private val permResumeTick = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every ON_RESUME counts, the first one included, so the tick is 1 after the first resume
        // and above 1 after coming back from Settings or another app.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) permResumeTick.intValue++
        })
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(secondary = Color(0xFF9FB2C9))) {
                Box(Modifier.fillMaxSize().background(Color(0xFF0B0F17))) { InstallerRoot() }
            }
        }
    }

    /**
     * French labels for the picker and for the system chip.
     */
    fun labelFor(type: DeviceType): String = when (type) {
        DeviceType.FIRE_TV -> "Fire TV"
        DeviceType.ANDROID_TV -> "TV Android"
        DeviceType.ANDROID_BOX -> "Boîtier Android"
        DeviceType.FORMULER_Z -> "Formuler Z"
    }

    /** Steps that have no help guide: the backups of MyTVOnline. */
    fun isNoGuideBlock(block: Block): Boolean = block.action is BlockAction.DownloadBackup

    /**
     * The guide screens that GuideOverlay can show.
     */
    internal enum class Guide { TIVIMATE, MYTVONLINE3, MYTVONLINE_PLUS_ANDROID, MYTVONLINE_PLUS_APPLE }

    /**
     * Restore steps map to their guide. Install steps are matched by package hint, then by a
     * file-name substring, and URI steps by a substring of the URI. Anything else has no guide.
     */
    internal fun guideFor(block: Block): Guide? = when (val a = block.action) {
        is BlockAction.TivimateRestore -> Guide.TIVIMATE
        is BlockAction.InstallApk -> when {
            a.packageNameHint == "ar.tvplayer.tv" -> Guide.TIVIMATE
            a.localFileName.contains("mytvonline", ignoreCase = true) -> Guide.MYTVONLINE_PLUS_ANDROID
            else -> null
        }
        is BlockAction.OpenUri -> when {
            a.uri.contains("mytvonline3") -> Guide.MYTVONLINE3
            a.uri.contains("apple") -> Guide.MYTVONLINE_PLUS_APPLE
            else -> null
        }
        else -> null
    }

    /** A step's guide, full screen; the help pill opens TiviMate's in its dialog variant. */
    @Composable
    private fun GuideOverlay(block: Block, fromHelpPill: Boolean, onClose: () -> Unit) {
        // usePlatformDefaultWidth = false lets the guide fill the screen instead of the dialog's
        // default width.
        Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().testTag("guide")) {
                when (guideFor(block)) {
                    // The same guide has a dialog variant for the help pill and a screen variant
                    // for the auto-help button.
                    Guide.TIVIMATE -> if (fromHelpPill) TivimateGuideDialog(onClose) else TivimateGuideScreen(onClose)
                    Guide.MYTVONLINE3 -> MyTVOnline3GuideScreen(onClose)
                    Guide.MYTVONLINE_PLUS_ANDROID -> MyTVOnlinePlusAndroidGuideScreen(onClose)
                    Guide.MYTVONLINE_PLUS_APPLE -> MyTVOnlinePlusAppleGuideScreen(onClose)
                    // A step without a guide shows a coming-soon screen instead of nothing.
                    null -> ComingSoonScreen(block.title, "Le mode d'emploi de cette étape arrive bientôt.", onClose)
                }
            }
        }
    }

    @Composable
    private fun TivimateGuideDialog(onDismiss: () -> Unit) {
        val requester = remember { FocusRequester() }
        val index = remember { mutableIntStateOf(0) }
        // Keyed by the page index, so each page change reloads.
        val bitmap = produceState<ImageBitmap?>(null, index.intValue) {
            // Cleared first so the previous page's image is not shown while the next one loads.
            value = null
            // The first candidate URL that loads gives the image, and its result's first element
            // is the bitmap.
            value = withContext(Dispatchers.IO) {
                loadFirstCandidateImage(buildCandidateUrls(tivimateGuideFiles[index.intValue]))?.first
            }
        }
        TivimateGuideDialogContent(requester, tivimateGuideFiles, onDismiss, index, bitmap.value)
        // requestDialogFocus can throw when the requester is not attached, and that is ignored.
        LaunchedEffect(Unit) { runCatching { requestDialogFocus(requester) } }
    }

    /** The installer's own update, with its live status. */
    @Composable
    private fun InstallerUpdateScreen(onBack: () -> Unit) {
        val status = remember { mutableStateOf("") }
        BackHandler(onBack = onBack)
        // Started once when the screen appears. Each status the update reports replaces the text
        // shown.
        LaunchedEffect(Unit) { startServerUpdate(this@MainActivity, null, { status.value = it }) { } }
        DialogFrame("Mise à jour de l'installateur", Modifier.testTag("installer_update")) {
            Text(status.value, color = Color.White, modifier = Modifier.testTag("installer_update_status"))
            Spacer(Modifier.height(12.dp))
            FocusButton("Retour", onClick = onBack)
        }
    }

    /** Runs a step: download + install, download to Downloads, or open its address. */
    private suspend fun runBlockAction(
        block: Block,
        clientId: String?,
        progressById: MutableState<Map<Int, Float>>,
        statusById: MutableState<Map<Int, String>>,
        refresh: suspend () -> Unit,
    ) {
        // A null text or null progress removes the step's entry. A progress of -1f is stored when
        // the total size is unknown.
        fun status(text: String?, progress: Float? = null) {
            statusById.value = if (text == null) statusById.value - block.id else statusById.value + (block.id to text)
            progressById.value = if (progress == null) progressById.value - block.id else progressById.value + (block.id to progress)
        }
        // Updates state only when the whole percent changes. Example: 5,000,000 of 20,000,000
        // bytes gives 25 and 0.25f, and a total of 0 or less gives -1.
        var lastPct = -1
        val onProgress = { done: Long, total: Long ->
            val pct = if (total > 0) (done * 100 / total).toInt() else -1
            if (pct != lastPct) {
                lastPct = pct
                status(if (pct >= 0) "Téléchargement… $pct %" else "Téléchargement…", if (pct >= 0) pct / 100f else -1f)
            }
        }
        // Downloads and restores are copied to the public Downloads folder.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        when (val a = block.action) {
            is BlockAction.InstallApk -> {
                val dir = apkDir()
                val file = File(dir, a.localFileName)
                // Fetches the manifest again for this step alone, so the HEAD fallback only probes
                // this step's file.
                val item = remoteItemFor(a, fetchRemoteManifestAuto(this, UPDATES_JSON, APK_BASE, listOf(block)))
                val stamp = "downloaded_at_${a.localFileName}"
                // The cached copy is reused only when it exists, a manifest item is known, the
                // download stamp is at least the item's date, and the size is unknown (≤ 0) or
                // equal. Example: stamp 500, updatedAt 480, size 0 reuses the file.
                val current = file.isFile && item != null && prefs.getLong(stamp, 0L) >= item.updatedAt &&
                    (item.size <= 0L || file.length() == item.size)
                if (current) {
                    // Even a cached copy needs room for the install before it is handed over.
                    if (!hasSpaceForCachedInternalApkInstall(dir.usableSpace, file.length())) return status("Espace de stockage insuffisant.")
                } else {
                    // The folder is created before the space check, because File.usableSpace is 0
                    // for a path that does not exist.
                    dir.mkdirs()
                    if (!hasSpaceForInternalApkDownload(dir.usableSpace, item?.size)) return status("Espace de stockage insuffisant.")
                    status("Téléchargement…", -1f)
                    // The URL comes from the manifest item, then the step's fallback, then the
                    // base address plus the file name, and each one expands to its candidate
                    // addresses.
                    val url = item?.url ?: a.fallbackUrl ?: (APK_BASE + a.localFileName)
                    // downloadFirst returns null when no candidate could be downloaded, and the
                    // step stops with a message.
                    withContext(Dispatchers.IO) { downloadFirst(ServerUpdateUrls.candidates(url), file, onProgress) }
                        ?: return status("Téléchargement impossible.")
                    // The stamp is the server's date when known, otherwise the file's modification
                    // time. applyRemoteUpdates and the cache check above both compare against it.
                    prefs.edit { putLong(stamp, item?.updatedAt ?: file.lastModified()) }
                }
                // Without permission to install unknown apps, the user is sent to Settings and has
                // to start the step again afterwards.
                if (!ApkInstaller.canInstallUnknownApps(this)) {
                    status("Autorise l’installation d’applications externes, puis recommence.")
                    ApkInstaller.openUnknownAppsSettings(this)
                    return
                }
                status("Installation de ${a.localFileName}…")
                // The installer is handed the file on the IO dispatcher.
                withContext(Dispatchers.IO) { ApkInstaller.installApk(this@MainActivity, file) }
            }
            is BlockAction.DownloadBackup -> {
                status("Téléchargement…", -1f)
                // Written under the display name, which replaces any earlier file with that name.
                withContext(Dispatchers.IO) { downloadFirst(ServerUpdateUrls.candidates(a.url), File(downloads, a.displayName), onProgress) }
                    ?: return status("Téléchargement impossible.")
                status("Copié dans Downloads : ${a.displayName}")
            }
            is BlockAction.TivimateRestore -> {
                // A blank ID returns silently; the ID dialog already refuses blank input.
                val id = clientId?.trim().orEmpty()
                if (id.isEmpty()) return
                status("Téléchargement…", -1f)
                withContext(Dispatchers.IO) {
                    // Only the first {id} placeholder matters for the template in blocksFor, which
                    // contains one.
                    downloadFirst(ServerUpdateUrls.candidates(a.urlTemplate.replace("{id}", id)), File(downloads, "$id.tmb"), onProgress)
                } ?: return status("Sauvegarde $id.tmb introuvable sur le serveur.")
                status("Copié dans Downloads : $id.tmb — restaure-le dans TiviMate.")
            }
            is BlockAction.OpenUri -> {
                // Tries the URI, then the fallback, and stops at the first one that opens; a
                // failure such as no matching activity counts as not opened.
                val opened = listOfNotNull(a.uri, a.fallbackUrl).any { uri ->
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }.isSuccess
                }
                if (!opened) return status("Impossible d'ouvrir ${a.uri}")
                // Recorded so refreshLocalMeta marks this step done from now on.
                prefs.edit { putBoolean("opened_${block.id}", true) }
                status(null)
            }
        }
        // Only the success paths reach the refresh; each early return leaves its message on the
        // row.
        refresh()
    }

    /**
     * Looks only at the top level of the public Downloads folder.
     */
    fun downloadsFileExists(fileName: String): Boolean =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName).isFile

    fun ensureLegacyWritePermission() {
        // Runtime write permission matters only up to Android 9 (API 28); later versions return
        // here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) return
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1001)
    }

    /**
     * Internal storage, where the SERVER file state comes from.
     */
    internal fun apkDir(): File = File(filesDir, "apk")

    /**
     * A missing package throws NameNotFoundException, which becomes null, so null means not
     * installed.
     */
    internal fun installedPackage(packageName: String): PackageInfo? = runCatching {
        if (Build.VERSION.SDK_INT >= 33) packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        else @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0)
    }.getOrNull()

    /**
     * The installer package name maps to the badge: this app means SERVER, the platform stores map
     * to their badges, and anything else (unknown or null) means OTHER.
     */
    internal fun installSource(packageName: String): SourceBadgeState {
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= 30) packageManager.getInstallSourceInfo(packageName).installingPackageName
            else @Suppress("DEPRECATION") packageManager.getInstallerPackageName(packageName)
        }.getOrNull()
        return when (installer) {
            this.packageName -> SourceBadgeState.SERVER
            "com.android.vending" -> SourceBadgeState.PLAY_STORE
            "com.amazon.venezia" -> SourceBadgeState.FIRETV_APPSTORE
            else -> SourceBadgeState.OTHER
        }
    }

    /**
     * The stored enum name maps back to its type, and an unknown name counts as nothing stored.
     */
    private fun storedDeviceType(): DeviceType? =
        prefs.getString("device_type", null)?.let { n -> DeviceType.entries.firstOrNull { it.name == n } }

    @Composable
    private fun InstallerRoot() {
        // The picker opens only when no type is stored, with the detected type preselected.
        val stored = remember { storedDeviceType() }
        val screen = remember { mutableStateOf(if (stored != null) Screen.BLOCKS else Screen.PICKER) }
        val deviceType = remember { mutableStateOf(stored ?: detectedDeviceType()) }
        when (screen.value) {
            // hadStored is read fresh, because a choice made in this session is already saved.
            Screen.PICKER -> PickerScreen(
                current = deviceType.value,
                hadStored = storedDeviceType() != null,
                onChosen = { type ->
                    prefs.edit { putString("device_type", type.name) }
                    deviceType.value = type
                    screen.value = Screen.BLOCKS
                },
                onBack = { if (storedDeviceType() != null) screen.value = Screen.BLOCKS else finish() },
            )
            Screen.BLOCKS -> InstallerBlocksScreen(
                type = deviceType.value,
                onChangeSystem = { screen.value = Screen.PICKER },
                onOpenInstallerUpdate = { screen.value = Screen.INSTALLER_UPDATE },
            )
            Screen.INSTALLER_UPDATE -> InstallerUpdateScreen(onBack = { screen.value = Screen.BLOCKS })
        }
    }

    /**
     * The detector's key must equal an enum name, and ANDROID_BOX is the fallback.
     */
    private fun detectedDeviceType(): DeviceType {
        val key = DeviceAutoDetector.detect(this).typeKey
        return DeviceType.entries.firstOrNull { it.name == key } ?: DeviceType.ANDROID_BOX
    }

    @Composable
    private fun PickerScreen(current: DeviceType, hadStored: Boolean, onChosen: (DeviceType) -> Unit, onBack: () -> Unit) {
        val selected = remember { mutableStateOf(current) }
        val confirmTarget = remember { mutableStateOf<DeviceType?>(null) }
        val frFire = remember { FocusRequester() }
        val frTv = remember { FocusRequester() }
        val frBox = remember { FocusRequester() }
        val frFormuler = remember { FocusRequester() }
        val frContinue = remember { FocusRequester() }
        BackHandler(onBack = onBack)
        DialogFrame("Quel est ton système ?", Modifier.testTag("picker")) {
            // Changing a stored type goes through a confirmation dialog, while a first choice or
            // the same type is applied at once.
            SystemPickerDialogContent(this@MainActivity, current, selected, frFire, frTv, frBox, frFormuler, { type ->
                if (hadStored && type != current) confirmTarget.value = type else onChosen(type)
            }, frContinue)
        }
        // Focuses the picker's buttons in turn and settles on the selected one.
        LaunchedEffect(Unit) { focusRequestSequence(frFire, frTv, frBox, frFormuler, selected) }
        confirmTarget.value?.let { target ->
            val frYes = remember { FocusRequester() }
            val frNo = remember { FocusRequester() }
            Dialog(onDismissRequest = { confirmTarget.value = null }) {
                DialogFrame("Changer de système", Modifier.testTag("confirm")) {
                    ConfirmSystemChangeDialogContent(this@MainActivity, current, target, { confirmTarget.value = null; onChosen(target) }, frYes, { confirmTarget.value = null }, frNo)
                }
            }
        }
    }

    @Composable
    private fun InstallerBlocksScreen(type: DeviceType, onChangeSystem: () -> Unit, onOpenInstallerUpdate: () -> Unit) {
        val activity = this
        // Rebuilt only when the type changes, and the focus requesters follow the list.
        val blocks = remember(type) { blocksFor(type) }
        val doneById = remember { mutableStateOf<Map<Int, Boolean>>(emptyMap()) }
        val existsById = remember { mutableStateOf<Map<Int, Boolean>>(emptyMap()) }
        val infoById = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
        val versionStatusById = remember { mutableStateOf<Map<Int, VersionStatus>>(emptyMap()) }
        val fileStateById = remember { mutableStateOf<Map<Int, LocalFileState>>(emptyMap()) }
        val sourceById = remember { mutableStateOf<Map<Int, SourceBadgeState>>(emptyMap()) }
        val remoteManifestVersion = remember { mutableStateOf(0L) }
        val remoteInfoById = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
        val updateById = remember { mutableStateOf<Map<Int, Boolean>>(emptyMap()) }
        val progressById = remember { mutableStateOf<Map<Int, Float>>(emptyMap()) }
        val statusById = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
        val prevDoneSnapshot = remember { mutableStateOf<Map<Int, Boolean>?>(null) }
        val autoHelpQueue = remember { mutableStateOf<List<Block>>(emptyList()) }
        val autoHelpBlock = remember { mutableStateOf<Block?>(null) }
        val helpBlock = remember { mutableStateOf<Block?>(null) }
        val initialHelpShown = remember { mutableStateOf(false) }
        val installerHasUpdate = remember { mutableStateOf(false) }
        val pendingUpdatePopupLines = remember { mutableStateOf<List<String>>(emptyList()) }
        val pendingUpdatePopupVersion = remember { mutableStateOf<Long?>(null) }
        val pendingUpdatePopupSig = remember { mutableStateOf<Long?>(null) }
        val showUpdatePopup = remember { mutableStateOf(false) }
        val updatePopupLines = remember { mutableStateOf<List<String>>(emptyList()) }
        val shownManifestVersion = remember { mutableStateOf<Long?>(null) }
        val updatePopupSig = remember { mutableStateOf<Long?>(null) }
        val dialogAction = remember { mutableStateOf<BlockAction?>(null) }
        val permSetupDone = remember { mutableStateOf(prefs.getBoolean("perm_setup_done", false)) }
        val permFlowInProgress = remember { mutableStateOf(false) }
        val lastUnknownSettingsLaunchTick = remember { mutableIntStateOf(-1) }
        val listState = rememberLazyListState()
        val scope = rememberCoroutineScope()
        val focusRequesters = remember(blocks) { blocks.map { FocusRequester() } }
        // While the permission flow runs for the first time, auto-help and the update popup are
        // held back.
        val permGateActive = permFlowInProgress.value && !permSetupDone.value
        // Shared by every action, so each finished step rebuilds the local state.
        val refresh: suspend () -> Unit = {
            refreshLocalMeta(blocks, activity, prefs, existsById, infoById, doneById, versionStatusById, fileStateById, sourceById)
        }
        val guideBlock = remember { mutableStateOf<Block?>(null) }

        // Back leaves the installer; the picker is reached through the system chip.
        BackHandler { finish() }

        // First load of local and server state for this list, run again when the type changes.
        LaunchedEffect(blocks) {
            BlocksScreen(
                activity, blocks, doneById, existsById, infoById, versionStatusById, fileStateById, sourceById,
                remoteManifestVersion, remoteInfoById, updateById, prefs, UPDATES_JSON, APK_BASE,
                prevDoneSnapshot, autoHelpQueue, autoHelpBlock, initialHelpShown, INSTALLER_URL, installerHasUpdate,
                pendingUpdatePopupLines, pendingUpdatePopupVersion, pendingUpdatePopupSig,
            )
        }
        // Re-run on each resume and when setup completes, so the flow can continue after the user
        // returns from Settings.
        LaunchedEffect(permResumeTick.intValue, permSetupDone.value) {
            BlocksScreen(true, activity, prefs, permSetupDone, permFlowInProgress, lastUnknownSettingsLaunchTick, permResumeTick)
        }
        // The first resume is skipped because the first load above already covers it.
        LaunchedEffect(permResumeTick.intValue) {
            // Back from Settings or another app: refresh what the server says without resetting help.
            if (permResumeTick.intValue > 1) {
                refreshLocalMeta(blocks, activity, prefs, existsById, infoById, doneById, versionStatusById, fileStateById, sourceById)
                BlocksScreen(
                    activity, blocks, doneById, existsById, infoById, versionStatusById, fileStateById, sourceById,
                    remoteManifestVersion, remoteInfoById, updateById, prefs, UPDATES_JSON, APK_BASE, INSTALLER_URL,
                    installerHasUpdate, pendingUpdatePopupLines, pendingUpdatePopupVersion, pendingUpdatePopupSig,
                )
            }
        }
        // Re-evaluated when done states change, the permission gate lifts, or an auto-help dialog
        // closes.
        LaunchedEffect(doneById.value, permGateActive, autoHelpBlock.value) {
            autoHelpEffect(true, permGateActive, blocks, doneById, prevDoneSnapshot, initialHelpShown, activity, autoHelpBlock, autoHelpQueue)
        }
        // Depends on every other dialog so that the popup only opens when none of them is showing.
        LaunchedEffect(pendingUpdatePopupLines.value, helpBlock.value, autoHelpBlock.value, dialogAction.value, permGateActive) {
            updatePopupEffect(
                true, permGateActive, showUpdatePopup, pendingUpdatePopupLines, helpBlock, autoHelpBlock, dialogAction,
                updatePopupLines, pendingUpdatePopupVersion, shownManifestVersion, pendingUpdatePopupSig, updatePopupSig,
            )
        }
        // Scrolls to and focuses a starting row once the list is composed.
        LaunchedEffect(blocks) { scrollFocusEffect(true, blocks, null, listState, focusRequesters) }

        Column(Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("EricTV Installer", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.weight(1f))
                if (installerHasUpdate.value) {
                    UpdatePill()
                    Spacer(Modifier.width(10.dp))
                }
                DialogChip("Système : ${labelFor(type)}", false, onChangeSystem, Modifier.testTag("system_chip"))
            }
            Spacer(Modifier.height(16.dp))
            // Keys are step ids, so rows keep their own state when the list updates.
            LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.testTag("blocks")) {
                itemsIndexed(blocks, key = { _, b -> b.id }) { index, block ->
                    TvBlockRow(
                        number = index + 1,
                        block = block,
                        mainRequester = focusRequesters[index],
                        progress = progressById.value[block.id],
                        statusLine = statusById.value[block.id],
                        infoLine = infoById.value[block.id],
                        remoteLine = remoteInfoById.value[block.id],
                        versionStatus = versionStatusById.value[block.id],
                        updateAvailable = updateById.value[block.id] == true,
                        sourceState = sourceById.value[block.id] ?: SourceBadgeState.NOT_PRESENT,
                        onClick = {
                            if (block.action is BlockAction.TivimateRestore) dialogAction.value = block.action
                            else scope.launch { runBlockAction(block, null, progressById, statusById, refresh) }
                        },
                        onHelp = { helpBlock.value = block },
                    )
                }
            }
        }

        // The dialog offers the guide when the step has one, and its OK button moves on from
        // there.
        autoHelpBlock.value?.let { block ->
            Dialog(onDismissRequest = { blocksScreenCloseAutoHelp(autoHelpQueue, autoHelpBlock) }) {
                DialogFrame("Étape suivante : ${block.title}", Modifier.testTag("auto_help")) {
                    Text(block.subtitle, color = MaterialTheme.colorScheme.secondary)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        if (guideFor(block) != null) FocusButton("Mode d'emploi") { guideBlock.value = block }
                        BlocksScreenAutoHelpOk(activity, blocks, block, scope, listState, focusRequesters, autoHelpQueue, autoHelpBlock)()
                    }
                }
            }
        }
        // Shown by updatePopupEffect; its OK button stores what was seen and can open the
        // installer update.
        if (showUpdatePopup.value) {
            Dialog(onDismissRequest = { showUpdatePopup.value = false }) {
                DialogFrame("Mises à jour disponibles", Modifier.testTag("update_popup")) {
                    BlocksScreenUpdatePopupContent(updatePopupLines)(this)
                    Spacer(Modifier.height(12.dp))
                    BlocksScreenUpdatePopupOk(
                        activity, prefs, onOpenInstallerUpdate, blocks, scope, listState, focusRequesters,
                        showUpdatePopup, shownManifestVersion, updatePopupSig, installerHasUpdate, updateById,
                    )()
                }
            }
        }
        (dialogAction.value as? BlockAction.TivimateRestore)?.let { action ->
            TivimateIdDialog(onDismiss = { dialogAction.value = null }, onId = { id ->
                dialogAction.value = null
                blocks.firstOrNull { it.action == action }?.let { b ->
                    scope.launch { runBlockAction(b, id, progressById, statusById, refresh) }
                }
            })
        }
        // The help pill shows the dialog variant of the guide and the auto-help button the
        // full-screen one, each in its own state so both can be closed separately.
        helpBlock.value?.let { block -> GuideOverlay(block, fromHelpPill = true) { helpBlock.value = null } }
        guideBlock.value?.let { block -> GuideOverlay(block, fromHelpPill = false) { guideBlock.value = null } }
    }

    /** The TiviMate ID dialog: an empty ID is refused. */
    @Composable
    private fun TivimateIdDialog(onDismiss: () -> Unit, onId: (String) -> Unit) {
        // Pre-filled with the last ID, and already tells whether that ID's file is in Downloads.
        val savedId = remember { prefs.getString("tivi_last_id", "").orEmpty() }
        val clientId = remember { mutableStateOf(savedId) }
        val already = remember { mutableStateOf(savedId.isNotBlank() && downloadsFileExists("$savedId.tmb")) }
        val error = remember { mutableStateOf<String?>(null) }
        Dialog(onDismissRequest = onDismiss) {
            DialogFrame("Restaurer TiviMate", Modifier.testTag("id_dialog")) {
                BlocksScreenIdDialogContent(prefs, this@MainActivity, savedId, clientId, already)(this)
                error.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = toneColor(StatusTone.ALERT), modifier = Modifier.testTag("id_error"))
                }
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    FocusButton("Valider") {
                        // A blank entry shows the error and keeps the dialog open.
                        if (clientId.value.isBlank()) error.value = "Entre ton identifiant (nom du fichier .tmb)."
                        else onId(clientId.value)
                    }
                    FocusButton("Annuler", onClick = onDismiss)
                }
            }
        }
    }

    @Composable
    private fun TvBlockRow(
        number: Int,
        block: Block,
        mainRequester: FocusRequester,
        progress: Float?,
        statusLine: String?,
        infoLine: String?,
        remoteLine: String?,
        versionStatus: VersionStatus?,
        updateAvailable: Boolean,
        sourceState: SourceBadgeState,
        onClick: () -> Unit,
        onHelp: () -> Unit,
    ) {
        // Focus of the main area changes the row's background and border, while the help pill
        // tracks its own focus.
        val focusedMain = remember { mutableStateOf(false) }
        val focusedHelp = remember { mutableStateOf(false) }
        val helpRequester = remember { FocusRequester() }
        val shape = RoundedCornerShape(14.dp)
        Box(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(if (focusedMain.value) Color(0xFF1B3350) else Color(0xFF141C28))
                .border(2.dp, if (focusedMain.value) Color.White else Color(0xFF2A3648), shape)
                .testTag("block_${block.id}"),
        ) {
            // Row content is built by a separate holder, and the help pill is shown only for steps
            // with a guide.
            val content = MainActivityTvBlockRowRowContent(
                Modifier, mainRequester, onClick, focusedMain, helpRequester, number, block.topTag, true,
                progress, statusLine, block.subtitle, infoLine, remoteLine, versionStatus, block.title, updateAvailable,
                this@MainActivity, sourceState, !isNoGuideBlock(block), onHelp, focusedHelp,
            )
            with(content) { Content() }
        }
    }

    /**
     * Width stays between 360 and 560 dp, centred on the whole screen.
     */
    @Composable
    private fun DialogFrame(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                modifier
                    .widthIn(min = 360.dp, max = 560.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFF151A26))
                    .border(1.dp, Color(0xFF2A3648), RoundedCornerShape(18.dp))
                    .padding(24.dp),
            ) {
                Text(title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(12.dp))
                content()
            }
        }
    }

    @Composable
    fun FocusButton(text: String, onClick: () -> Unit) {
        DialogChip(text, false, onClick, Modifier.widthIn(min = 120.dp).testTag("button_$text"))
    }

    @Composable
    fun DialogChip(
        text: String,
        selected: Boolean,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        fr: FocusRequester? = null,
        flagA: Boolean = false,
        flagB: Boolean = false,
    ) {
        // Focus takes priority over selection for the colours, and a selected chip also gets a
        // check-mark prefix.
        val focused = remember { mutableStateOf(false) }
        val fg = rememberUpdatedState(if (focused.value) Color(0xFF0B0F17) else Color.White)
        val shape = RoundedCornerShape(10.dp)
        val bg = when {
            focused.value -> Color.White
            selected -> Color(0xFF1565C0)
            else -> Color(0xFF1F2837)
        }
        Box(
            modifier
                .padding(vertical = 3.dp)
                .then(if (fr != null) Modifier.focusRequester(fr) else Modifier)
                .onFocusChanged { focused.value = it.isFocused }
                .clip(shape)
                .background(bg)
                .border(1.dp, if (selected) Color(0xFF64B5F6) else Color(0xFF2A3648), shape)
                .clickable(onClick = onClick)
                .focusable(),
            contentAlignment = Alignment.Center,
        ) {
            SystemChipTextContent(if (selected) "✓ $text" else text, fg)()
        }
    }

    /**
     * The pill shown next to the title while an installer update is known.
     */
    @Composable
    fun UpdatePill() = Pill("MAJ", Color(0xFFFFB020), Color(0xFF0B0F17))

    @Composable
    fun SourceBadgePill(state: SourceBadgeState) = when (state) {
        SourceBadgeState.NOT_PRESENT -> Pill("Absent", Color(0xFF2A3648), Color.White)
        SourceBadgeState.SERVER -> Pill("Serveur", Color(0xFF1565C0), Color.White)
        SourceBadgeState.PLAY_STORE -> Pill("Play Store", Color(0xFF2E7D32), Color.White)
        SourceBadgeState.FIRETV_APPSTORE -> Pill("Appstore", Color(0xFFE65100), Color.White)
        SourceBadgeState.OTHER -> Pill("Autre", Color(0xFF6A1B9A), Color.White)
    }

    /**
     * Turns white while focused, so a remote control shows which part of the row is active.
     */
    @Composable
    fun HelpPill(modifier: Modifier = Modifier, onClick: () -> Unit) {
        val focused = remember { mutableStateOf(false) }
        Box(
            modifier
                .onFocusChanged { focused.value = it.isFocused }
                .clip(RoundedCornerShape(999.dp))
                .background(if (focused.value) Color.White else Color(0xFF263246))
                .clickable(onClick = onClick)
                .focusable()
                .padding(horizontal = 12.dp, vertical = 4.dp),
        ) {
            Text("? Aide", color = if (focused.value) Color(0xFF0B0F17) else Color.White, fontWeight = FontWeight.SemiBold)
        }
    }

    @Composable
    private fun Pill(text: String, bg: Color, fg: Color) {
        Box(Modifier.clip(RoundedCornerShape(999.dp)).background(bg).padding(horizontal = 12.dp, vertical = 4.dp)) {
            Text(text, color = fg, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * From API 28 the long version code includes its high bits. Earlier versions have only the int
 * versionCode, which is widened here.
 */
internal fun PackageInfo.longVersionCodeCompat(): Long =
    if (Build.VERSION.SDK_INT >= 28) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()
