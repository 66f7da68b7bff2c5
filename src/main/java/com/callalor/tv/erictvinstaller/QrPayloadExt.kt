/*
 * Builds a JSON report for a QR code from a speed-test activity, with blocks A to F plus meta
 * holding identity, network, DNS, system figures, optional links and per-server metrics. Most
 * values are read by reflection from the activity's own fields and no-argument methods, trying
 * several names in turn and keeping the first non-null one. putIfNotBlank leaves out any key whose
 * value is null or blank, so readers must treat every key inside a block as optional. The client
 * id and the links are added only when SpeedTestPlayStorePolicy allows them. buildQrPayloadText
 * returns this JSON uncompressed, while base64UrlNoPadding is a separate raw-deflate plus URL-safe
 * Base64 encoder.
 */
package com.callalor.tv.erictvinstaller

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import android.util.Base64
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Locale
import java.util.zip.Deflater

/**
 * QrPayloadExt.kt — JSON-only QR payload
 * - Bloc A: identité / réseau / DNS + private DNS
 * - Bloc B: système + contrôle débit
 * - Bloc C: liens (si la politique du rapport les autorise)
 * - Bloc D/E/F: résultats (serveurs 1D / 3X / 4S)
 * - Bloc meta: timestamp, app_version
 */

// ---------------- Compression / encoding ----------------

private fun deflateRaw(bytes: ByteArray): ByteArray {
    // With nowrap set to true the output is raw deflate with no zlib header or checksum, so a
    // reader must inflate it in raw mode too.
    val def = Deflater(Deflater.DEFAULT_COMPRESSION, true)
    def.setInput(bytes)
    def.finish()
    val buf = ByteArray(8 * 1024)
    val out = ByteArrayOutputStream()
    // One deflate call may not drain everything into the 8 KiB buffer, so it loops until finished;
    // the n <= 0 check stops the loop if no output comes.
    while (!def.finished()) {
        val n = def.deflate(buf)
        if (n <= 0) break
        out.write(buf, 0, n)
    }
    // end releases the native memory held by the Deflater.
    def.end()
    return out.toByteArray()
}

/**
 * Compresses the input with deflateRaw before encoding, then maps standard Base64 to the URL-safe
 * alphabet and strips padding; for example 4 deflated bytes give 8 characters ending in "==",
 * leaving 6.
 */
fun base64UrlNoPadding(bytes: ByteArray): String =
    Base64.encodeToString(deflateRaw(bytes), Base64.NO_WRAP)
        .replace("+", "-").replace("/", "_").replace("=", "")

// ---------------- Reflection helpers (SAFE) ----------------

private fun Any.findField(name: String): Field? {
    // getDeclaredField sees only one class, so the search climbs through superclasses; the most
    // derived match wins, and isAccessible allows private fields to be read.
    var c: Class<*>? = this::class.java
    while (c != null) {
        try { return c.getDeclaredField(name).apply { isAccessible = true } }
        catch (_: NoSuchFieldException) { c = c.superclass }
    }
    return null
}
/**
 * Works like findField for methods with the given parameter types; callString0 and callAny0 pass
 * none, so only zero-argument methods match.
 */
private fun Any.findMethod(name: String, vararg p: Class<*>): Method? {
    var c: Class<*>? = this::class.java
    while (c != null) {
        try { return c.getDeclaredMethod(name, *p).apply { isAccessible = true } }
        catch (_: NoSuchMethodException) { c = c.superclass }
    }
    return null
}
/**
 * Gives null when the field is missing, is not a String, or cannot be read; a found value is
 * trimmed, so a whitespace-only field yields "" and still ends an ?: chain before later names are
 * tried.
 */
private fun Any.getStringField(name: String): String? =
    runCatching { findField(name)?.get(this) as? String }.getOrNull()?.trim()
private fun Any.getAnyField(name: String): Any? =
    runCatching { findField(name)?.get(this) }.getOrNull()
private fun Any.callString0(name: String): String? =
    runCatching { findMethod(name)?.invoke(this) as? String }.getOrNull()?.trim()
private fun Any.callAny0(name: String): Any? =
    runCatching { findMethod(name)?.invoke(this) }.getOrNull()

// ---------------- UI helpers ----------------

private fun fmtPct(v: Double?): String? = v?.let { String.format(Locale.US, "%.0f%%", it) }

/**
 * availableBlocks counts blocks this app may use on the filesystem holding filesDir; 25 of 100
 * blocks gives 25.0, and any exception or a zero total gives null, which drops the key.
 */
private fun storageFreePct(ctx: Context): Double? = runCatching {
    val st = StatFs(ctx.filesDir.absolutePath)
    val total = st.blockCountLong.toDouble() * st.blockSizeLong
    val free  = st.availableBlocksLong.toDouble() * st.blockSizeLong
    if (total > 0) (free.toDouble() / total.toDouble()) * 100.0 else null
}.getOrNull()

/**
 * For example availMem of 1.5 GiB out of totalMem of 2 GiB gives 75.0, which fmtPct shows as "75%"
 * after rounding to a whole percent.
 */
private fun ramFreePct(ctx: Context): Double? = runCatching {
    val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val mi = ActivityManager.MemoryInfo()
    am.getMemoryInfo(mi)
    val total = mi.totalMem.toDouble()
    val avail = mi.availMem.toDouble()
    if (total > 0) (avail / total) * 100.0 else null
}.getOrNull()

// ---------------- Client id helpers ----------------

@SuppressLint("UseKtx")
private fun readClientIdFromTiviRestore(ctx: Context): String? {
    val prefNames = listOf(
        "erictv_installer", "erictv_prefs", "prefs_installer", "installer_prefs",
        "tivimate_restore", "tivimate"
    )
    val keyPriority = listOf("tivi_last_id", "client_id", "clientId", "identifiant_client", "id_client")
    // File order outranks key order: client_id in the first file beats tivi_last_id in a later
    // one. Blank values are skipped and the winner is trimmed.
    for (name in prefNames) {
        val sp = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
        for (k in keyPriority) {
            sp.getString(k, null)?.takeIf { it.isNotBlank() }?.let { return it.trim() }
        }
    }
    return null
}

// ---------------- Measurements helpers ----------------

private fun putIfNotBlank(o: JSONObject, key: String, value: String?) {
    // A null or blank value leaves the key absent rather than storing JSON null; non-blank values
    // are stored untrimmed.
    val v = value?.takeIf { it.isNotBlank() } ?: return
    o.put(key, v)
}

/**
 * Lit la map serverMetrics (par nom de serveur) et les champs pingMs/jitterMs/dlMbps/ulMbps
 * de l'entrée trouvée.
 */
private fun InternalSpeedTestActivity.metricsFromServer(serverName: String): JSONObject {
    val out = JSONObject()
    // If the field is missing, is not a Map, or has no entry for serverName, metric is null and an
    // empty object is returned.
    val metricsAny = getAnyField("serverMetrics") as? Map<*, *>
    val metric = metricsAny?.get(serverName)

    // Unlike findField, this looks only at the runtime class's own fields; a primitive double
    // field comes back boxed, so the cast works, while a Float or Int field gives null.
    fun readDoubleField(o: Any?, name: String): Double? = try {
        val f = o?.let { inst -> inst::class.java.getDeclaredField(name).apply { isAccessible = true } }
        f?.get(o) as? Double
    } catch (_: Throwable) { null }

    val ping = readDoubleField(metric, "pingMs")
    val jit  = readDoubleField(metric, "jitterMs")
    val dl   = readDoubleField(metric, "dlMbps")
    val ul   = readDoubleField(metric, "ulMbps")

    ping?.let { out.put("ping_ms", it) }
    jit ?.let { out.put("jitter_ms", it) }
    dl  ?.let { out.put("download_mbps", it) }
    ul  ?.let { out.put("upload_mbps", it) }
    return out
}

// ---------------- Payload builder (JSON) ----------------

private fun InternalSpeedTestActivity.buildQrPayloadJson(): JSONObject {
    val root = JSONObject()

    // ------- A) Identité / Connexion -------
    val a = JSONObject().also { o ->
        if (SpeedTestPlayStorePolicy.reportIncludesClientId()) {
            // Precedence is the display method, then the stored preferences, then the two fields;
            // the first non-null result is used.
            val clientId = callString0("clientIdDisplay")
                ?: readClientIdFromTiviRestore(this@buildQrPayloadJson)
                ?: getStringField("clientId")
                ?: getStringField("clientIdValue")
            putIfNotBlank(o, "identifiant_client", clientId)
        }

        val ipv4 = getStringField("ipv4Value") ?: getStringField("ipv4")
        putIfNotBlank(o, "ipv4", ipv4)
        val ipv6 = getStringField("ipv6Value") ?: getStringField("ipv6")
        putIfNotBlank(o, "ipv6", ipv6)

        // Type de connexion: AccessType.label si objet, sinon toString()
        val typeAny = getAnyField("accessType") ?: callAny0("getAccessType")
        // Reads a label field declared on the value's runtime class; if it is missing, null or not
        // a String, toString() is used instead.
        val typeStr = typeAny?.let { t ->
            runCatching {
                val labelField = t::class.java.getDeclaredField("label").apply { isAccessible = true }
                labelField.get(t) as? String
            }.getOrNull()
        } ?: typeAny?.toString()
        putIfNotBlank(o, "type_connexion", typeStr)

        val tlabel = callString0("getNetworkTransportLabel")
            ?: getStringField("networkTransportLabel")
            ?: getStringField("transportLabel")
        putIfNotBlank(o, "réseau", tlabel)

        val fai = getStringField("ispName") ?: getStringField("fai")
            ?: getStringField("isp") ?: getStringField("provider")
        putIfNotBlank(o, "fai", fai)
        val asn = getStringField("ispAsn") ?: getStringField("asn")
        putIfNotBlank(o, "asn", asn)
        val org = getStringField("ispOrg") ?: getStringField("org")
        putIfNotBlank(o, "org", org)

        // IP publique affichée dans l'app (si dispo)
        val pubIp = getStringField("publicIp") ?: getStringField("ip_publique")
        putIfNotBlank(o, "ip_publique", pubIp)

        // DNS système (LinkProperties)
        val dnsSystem = getSystemDnsServers(this@buildQrPayloadJson)
        // The dns array is added only when the active network reports at least one address.
        if (dnsSystem.isNotEmpty()) o.put("dns", JSONArray(dnsSystem))

        // DNS applicatif (prefs installer)
        val dnsApp = getAppDnsLabel(this@buildQrPayloadJson)
        putIfNotBlank(o, "dns_app", dnsApp)

        // DNS privé (Android 9+)
        val (mode, host) = readPrivateDnsModeAndHost(this@buildQrPayloadJson)
        // The mode from readPrivateDnsModeAndHost is never blank, so private_dns_mode is present
        // in every block A.
        putIfNotBlank(o, "private_dns_mode", mode)
        putIfNotBlank(o, "private_dns_hostname", host)
    }
    root.put("A", a)

    // ------- B) Système & mini-analyse -------
    val b = JSONObject().also { o ->
        putIfNotBlank(o, "stockage_libre", fmtPct(storageFreePct(this@buildQrPayloadJson)))
        putIfNotBlank(o, "ram_libre", fmtPct(ramFreePct(this@buildQrPayloadJson)))
        val appsSummary = getStringField("appsSummary") ?: getStringField("appsText") ?: callString0("getAppsSummary")
        putIfNotBlank(o, "apps", appsSummary)
        val analyseGlobal = getStringField("analysisGlobal") ?: getStringField("analysisLabel") ?: callString0("getAnalysisLabel")
        putIfNotBlank(o, "analyse", analyseGlobal)
        // Texte du contrôle strict du débit (TextView qrStrictNetText)
        val strictNet = (getAnyField("qrStrictNetText") as? TextView)?.text?.toString()
        putIfNotBlank(o, "controle_debit_strict", strictNet)
    }
    root.put("B", b)

// ------- C) Liens handoff (1D / 3X / 4S) -------
// Inclus seulement si la politique du rapport autorise les liens tiers.
    val c = JSONObject()
    // Block C is put in every payload and stays an empty object when the policy refuses links.
    if (SpeedTestPlayStorePolicy.reportIncludesThirdPartyLinks()) {
        putIfNotBlank(c, "lien_1d", getStringField("link1D"))
        putIfNotBlank(c, "lien_3x", getStringField("link3X"))
        putIfNotBlank(c, "lien_4s", getStringField("link4S"))
    }
    root.put("C", c)

    // ------- D/E/F) Résultats par serveur -------
    val s1d = getStringField("server1DName") ?: "Premium Server 1D"
    val s3x = getStringField("server3XName") ?: "Premium Server 3X"
    val s4s = getStringField("server4SName") ?: "Premium Server 4S"
    val dMetrics = metricsFromServer(s1d)
    val eMetrics = metricsFromServer(s3x)
    val fMetrics = metricsFromServer(s4s)

    root.put("D", dMetrics) // 1D
    root.put("E", eMetrics) // 3X
    root.put("F", fMetrics) // 4S

    // Meta
    root.put("meta", JSONObject().also { o ->
        putIfNotBlank(o, "timestamp", System.currentTimeMillis().toString())
        putIfNotBlank(o, "app_version", callString0("getSelfVersion"))
    })

    return root
}

/**
 * JSONObject.toString gives compact JSON with no compression or Base64 applied.
 */
fun InternalSpeedTestActivity.buildQrPayloadText(): String = buildQrPayloadJson().toString()

// ---------------- DNS helpers ----------------

private fun getSystemDnsServers(ctx: Context): List<String> {
    return try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return emptyList()
        val net = cm.activeNetwork ?: return emptyList()
        val lp = cm.getLinkProperties(net) ?: return emptyList()
        // distinct keeps the first-seen order; any exception returns an empty list, which makes
        // block A omit dns.
        lp.dnsServers.mapNotNull { it?.hostAddress }.distinct()
    } catch (_: Throwable) { emptyList() }
}

private fun getAppDnsLabel(ctx: Context): String? {
    return try {
        val sp = ctx.getSharedPreferences("erictv_installer", Context.MODE_PRIVATE)
        val providerId = sp.getString("dns_provider", null)?.trim()
        if (providerId.isNullOrBlank()) return null
        // An id that fromId does not resolve is shown as the raw id.
        val provider = DnsProvider.fromId(providerId)?.displayName ?: providerId

        // Prefer the active transport, then the configured one.
        val transportId = sp.getString("dns_transport_active", null)
            ?: sp.getString("dns_transport", null)

        // The when has no else branch, so each DnsTransport value needs its own label here; a
        // provider shown as Name using DOH gives "Name (DoH)".
        val transport = when (DnsTransport.fromId(transportId)) {
            DnsTransport.DOT -> "DoT"
            DnsTransport.DOH -> "DoH"
            DnsTransport.UDP -> "UDP"
            DnsTransport.AUTO -> "Auto"
        }
        "$provider ($transport)"
    } catch (_: Throwable) { null }
}

private fun readPrivateDnsModeAndHost(ctx: Context): Pair<String?, String?> {
    // Android 9+ only
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val cr = ctx.contentResolver
        val mode = runCatching { Settings.Global.getString(cr, "private_dns_mode") }.getOrNull()
        val host = runCatching { Settings.Global.getString(cr, "private_dns_specifier") }.getOrNull()
        // A non-blank setting is returned as stored, paired with the specifier, which may be null.
        if (!mode.isNullOrBlank()) return mode to host
        // Fallback via LinkProperties
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val net = cm?.activeNetwork
        val lp = if (cm != null && net != null) cm.getLinkProperties(net) else null
        if (lp != null) {
            // The LinkProperties fallback gives "hostname" with the server name when one is set,
            // "opportunistic" when active without a name, and "off" when inactive.
            val active = runCatching { lp.isPrivateDnsActive }.getOrDefault(false)
            if (!active) return "off" to null
            val server = runCatching { lp.privateDnsServerName }.getOrNull()
            return if (!server.isNullOrBlank()) "hostname" to server else "opportunistic" to null
        }
    }
    // Reached below Android 9 or when the active network has no LinkProperties.
    return "off" to null
}
