// Stand-in for the account sign-in proxy (accounts.example/iptv-admin/api/account-login.php): a POST
// of {login, password, deviceId} is checked against the accounts it is given (e-mail, password) and
// answered with that account's identity, client id, bearer token and subscriptions (each in the
// app's saved-playlist shape); a wrong password gets HTTP 401 with a message. A POST carrying an
// account's bearer token instead (the app's "refresh from the account") is answered the same way for
// that account. It notes the devices that signed in.
package com.callalor.tv.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap

class AccountProxyStub(private val accounts: List<JSONObject>) {
    /** e-mail → the device ids that signed in with it. */
    val devices = ConcurrentHashMap<String, MutableSet<String>>()

    fun start(): AccountProxyStub {
        StubHttps.serve(HOST) { handle(it) }
        return this
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "POST" || ex.requestURI.path != PATH) return StubHttps.send(ex, 404, ByteArray(0))
        val body = runCatching { JSONObject(ex.requestBody.use { it.readBytes().decodeToString() }) }.getOrNull() ?: JSONObject()
        val login = body.optString("login").trim()
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val account = if (bearer != null) accounts.firstOrNull { it.optString("token") == bearer }
            else accounts.firstOrNull { it.getString("email").equals(login, ignoreCase = true) }
        if (account == null || (bearer == null && account.getString("password") != body.optString("password"))) {
            return answer(ex, 401, JSONObject().put("ok", false).put("message", "E-mail ou mot de passe incorrect."))
        }
        devices.getOrPut(account.getString("email")) { ConcurrentHashMap.newKeySet() } += body.optString("deviceId")
        val out = JSONObject().put("ok", true)
        listOf("email", "firstName", "lastName", "phone", "cp", "clientId", "token").forEach { if (account.has(it)) out.put(it, account.get(it)) }
        out.put("tokenExpiresAt", Instant.now().plus(account.optLong("tokenDays", 30L), ChronoUnit.DAYS).toString())
            .put("subscriptionsAuthoritative", true)
            .put("subscriptions", account.optJSONArray("subscriptions") ?: JSONArray())
        answer(ex, 200, out)
    }

    private fun answer(ex: HttpExchange, code: Int, json: JSONObject) =
        StubHttps.send(ex, code, json.toString().toByteArray(), "application/json")

    companion object {
        const val HOST = "accounts.example"
        const val PATH = "/iptv-admin/api/account-login.php"
    }
}
