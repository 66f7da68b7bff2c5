/*
 * Shows a Compose home with one pill per part of the app plus a DNS chip, or hands over to the
 * player at once when EntryPlayStorePolicy says so. onStart re-reads the badge, registers the
 * badge and DNS-status receivers, and starts a daemon polling thread bound to a new
 * ForegroundNetworkPollingGate generation. onStop closes that generation, which cancels in-flight
 * DNS calls and wakes the thread so it exits, and then unregisters the receivers. The chip
 * combines the service's broadcast, DnsConnectionDetector and PrivateDnsGuidance, and a tap on it
 * shows the guidance, does nothing, stops the VPN or asks for VPN consent.
 */
package com.callalor.tv.erictvinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * The app's entry and HOME screen, also opened by HomeOverrideAccessibilityService and the DNS
 * notification. Per EntryPlayStorePolicy it opens the player directly; otherwise it shows one pill
 * per part of the app (player, installer, speed test) with the Formuler update badge.
 */
class LauncherActivity : OrbsmartScaledComponentActivity() {

    /**
     * Held as Compose state so that the receiver and onStart both recompose the installer pill's
     * badge.
     */
    private val formulerBadge = mutableIntStateOf(0)
    /**
     * Each onStart opens a new generation and onStop closes it, so work started for an earlier
     * visit sees its session as inactive.
     */
    private val pollingGate = ForegroundNetworkPollingGate()
    /**
     * When requestStart returns false, no new thread is started; onRunFinished in the thread's
     * finally ends a run.
     */
    private val pollingRuns = ForegroundPollingRunCoordinator()

    private val formulerBadgeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Takes the count sent in the broadcast, and falls back to the stored count when the
            // extra is missing.
            formulerBadge.intValue = intent.getIntExtra("count", readFormulerBadge())
        }
    }

    /** DNS chip: the state DnsVpnService broadcasts (null until one comes) and the foreign Private DNS host. */
    private val dnsBroadcastActive = mutableStateOf<Boolean?>(null)
    /**
     * Set only by refreshDnsChip, from the detector's view together with the last broadcast.
     */
    private val dnsActive = mutableStateOf(false)
    private val privateDnsHost = mutableStateOf<String?>(null)
    private val showPrivateDnsGuidance = mutableStateOf(false)

    private val dnsStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the extra counts as inactive.
            dnsBroadcastActive.value = intent.getBooleanExtra(DnsVpnService.EXTRA_ACTIVE, false)
            refreshDnsChip()
        }
    }

    /**
     * Registered as a field because activity result launchers have to be created before the
     * activity is started. Only RESULT_OK starts the VPN, so a refused consent leaves it off.
     */
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) startDns()
    }

    /** The player's entry. */
    private fun playerIntent(): Intent? = Intent(this, com.callalor.tv.erictvinstaller.iptv.IptvMainActivity::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recordDetectedDeviceType()
        val player = playerIntent()
        // When the policy opens the player directly, the launcher finishes before any UI is set,
        // so Back from the player does not land here.
        if (player != null && EntryPlayStorePolicy.opensPlayerDirectly(TvBuild.PLAY_STORE)) {
            startActivity(player)
            finish()
            return
        }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // A foreign Private DNS host takes priority over the VPN state, because the chip's
                // action is then the guidance dialog.
                val dnsLabel = when {
                    privateDnsHost.value != null -> "DNS : réglage à faire"
                    dnsActive.value -> "DNS : actif"
                    else -> "DNS : inactif"
                }
                LauncherScreen(getString(R.string.app_name), pills(player, formulerBadge.intValue), LauncherPill(dnsLabel) { onDnsChip() })
                // The dialog needs both a pending host and the flag set by the chip, and either
                // button clears the flag.
                privateDnsHost.value?.takeIf { showPrivateDnsGuidance.value }?.let { host ->
                    PrivateDnsGuidanceDialog(host, PrivateDnsGuidance.steps(this), onOpen = {
                        showPrivateDnsGuidance.value = false
                        PrivateDnsGuidance.openSettingsDirect(this)
                    }, onDismiss = { showPrivateDnsGuidance.value = false })
                }
            }
        }
    }

    /**
     * Only the installer pill carries the badge count; the other pills keep the default of 0,
     * which draws no badge.
     */
    private fun pills(player: Intent?, formulerBadge: Int): List<LauncherPill> = buildList {
        player?.let { add(LauncherPill("EricMax") { startActivity(it) }) }
        // Formuler updates (firmware, MyTVOnline) are installed from the installer's steps.
        add(LauncherPill("Installateur", formulerBadge) { startActivity(Intent(this@LauncherActivity, MainActivity::class.java)) })
        add(LauncherPill("Contrôle du débit") { startActivity(Intent(this@LauncherActivity, InternalSpeedTestActivity::class.java)) })
    }

    override fun onStart() {
        super.onStart()
        // Broadcasts sent while the activity was stopped were missed, so the stored count is read
        // again.
        formulerBadge.intValue = readFormulerBadge()
        // Not exported, so only broadcasts from inside this app update the badge.
        ContextCompat.registerReceiver(
            this,
            formulerBadgeReceiver,
            IntentFilter(FormulerUpdateNotificationListener.ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        ContextCompat.registerReceiver(
            this,
            dnsStatusReceiver,
            IntentFilter(DnsVpnService.ACTION_STATUS_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Catches DNS changes made while stopped, before any new broadcast comes in.
        refreshDnsChip()
        // The foreground polling starts here and stops in onStop.
        lifecycleScope.launch { pullProfileDataOnStart(this@LauncherActivity) }
        startForegroundPolling()
    }

    private fun startForegroundPolling() {
        // The generation is opened before requestStart, so a thread left from the last visit
        // already sees its own session as inactive and leaves its loop.
        val session = ForegroundNetworkSession(pollingGate, pollingGate.open())
        if (!pollingRuns.requestStart()) return
        val app = applicationContext
        Thread({
            try {
                // Each step is wrapped so that one failure does not end the loop. Pending commands
                // are applied first, then the server is asked for a new one, then the state is
                // reported.
                while (session.isActive) {
                    runCatching { applyDnsPendingIfSafe(app, session) }
                    runCatching { checkAndApplyDnsBlocking(app, session) }
                    runCatching { DnsRemoteCommand.reportStateIfChanged(app, false) }
                    // A new lock per round: the cancellation registered below wakes exactly this
                    // wait.
                    val wake = Object()
                    // A null here means the session closed between the steps and this point, so
                    // the loop ends without waiting.
                    val unregister = session.registerCancellation { synchronized(wake) { wake.notifyAll() } } ?: break
                    // isActive is checked while holding the lock, so a close() that notified
                    // before the wait began cannot leave the thread waiting the full 5 minutes
                    // (300,000 ms).
                    synchronized(wake) { if (session.isActive) wake.wait(POLL_INTERVAL_MS) }
                    unregister()
                }
            } finally {
                // Runs on every exit, including exceptions that runCatching does not catch, so the
                // coordinator can allow the next start.
                pollingRuns.onRunFinished()
            }
        }, "foreground-polling").apply { isDaemon = true }.start()
    }

    override fun onStop() {
        // Closing first cancels in-flight calls and wakes the polling thread before the receivers
        // go.
        pollingGate.close()
        // unregisterReceiver throws when the receiver is not registered, and that is ignored here.
        runCatching { unregisterReceiver(formulerBadgeReceiver) }
        runCatching { unregisterReceiver(dnsStatusReceiver) }
        super.onStop()
    }

    private fun refreshDnsChip() {
        // resolveUiDnsActive weighs the detector's result against the last broadcast, which is
        // null until the service has sent one.
        dnsActive.value = DnsConnectionDetector.resolveUiDnsActive(this, DnsConnectionDetector.isDnsActive(this), dnsBroadcastActive.value)
        privateDnsHost.value = PrivateDnsGuidance.pendingHost(this)
    }

    /**
     * A foreign Private DNS setting is explained first; the integrated resolver needs no VPN; otherwise
     * the chip stops the VPN, or starts it after the system's VPN consent.
     */
    private fun onDnsChip() {
        // Order matters: a pending Private DNS host is explained first, and the integrated mode
        // needs no VPN, so the chip then does nothing.
        when {
            privateDnsHost.value != null -> showPrivateDnsGuidance.value = true
            DnsResolverMode.isIntegrated(this) -> Unit
            // When the VPN is active, the chip stops it with an explicit stop action.
            dnsActive.value -> startService(Intent(this, DnsVpnService::class.java).setAction(DnsVpnService.ACTION_STOP))
            else -> VpnService.prepare(this)?.let { vpnConsent.launch(it) } ?: startDns()
        }
    }

    /** DnsVpnService starts only when the user flag is set in both stores (the protected one wins). */
    private fun startDns() {
        // The enabled flag goes into both the normal store and the device-protected store; the
        // latter is skipped when openDeviceProtectedPrefs returns null.
        listOfNotNull(
            getSharedPreferences(DnsInstallerContract.PREFS_INSTALLER, MODE_PRIVATE),
            DnsConnectionDetector.openDeviceProtectedPrefs(this),
        ).forEach { it.edit { putBoolean(DnsInstallerContract.KEY_DNS_ENABLED, true) } }
        // Starting by hand always names the ERICMAX provider.
        startService(
            Intent(this, DnsVpnService::class.java).setAction(DnsVpnService.ACTION_START)
                .putExtra(DnsVpnService.EXTRA_PROVIDER_ID, DnsProvider.ERICMAX.id),
        )
    }

    private fun readFormulerBadge(): Int =
        getSharedPreferences("launcher_prefs", MODE_PRIVATE).getInt(FormulerUpdateNotificationListener.PREF_KEY, 0)

    /** On Play Store builds the detected device type is stored when none is. */
    private fun recordDetectedDeviceType() {
        // deviceTypeToRecord returns null when nothing is to be stored, for example when a type is
        // already recorded, and then this returns without writing.
        val prefs = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE)
        val type = EntryPlayStorePolicy.deviceTypeToRecord(
            prefs.getString("device_type", null),
            DeviceAutoDetector.detect(this).typeKey,
            TvBuild.PLAY_STORE,
        ) ?: return
        prefs.edit { putString("device_type", type) }
    }
}

/** Pause between two runs of the foreground polling (remote DNS command, DNS-state report). */
private const val POLL_INTERVAL_MS = 5 * 60 * 1000L

/**
 * A badge of 0 or less draws no badge.
 */
private class LauncherPill(val label: String, val badge: Int = 0, val open: () -> Unit)

@Composable
private fun LauncherScreen(title: String, pills: List<LauncherPill>, dnsChip: LauncherPill) {
    /**
     * Remembered across recompositions so that the launch effect below focuses the same requester
     * as the first pill.
     */
    val firstPill = remember { FocusRequester() }
    Box(Modifier.fillMaxSize().background(Color(0xFF0B0F17)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(32.dp)) {
            Text(title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // Only the first pill gets the requester, so a remote control starts on it.
                pills.forEachIndexed { i, pill ->
                    Box {
                        LauncherPillButton(
                            text = pill.label,
                            modifier = if (i == 0) Modifier.focusRequester(firstPill) else Modifier,
                            minHeight = 56.dp,
                            textSizeSp = 18,
                            onClick = pill.open,
                        )
                        // The badge sits in the pill's Box so it can align to the pill's top-right
                        // corner.
                        if (pill.badge > 0) CountBadge(pill.badge)
                    }
                }
            }
            LauncherPillButton(text = dnsChip.label, onClick = dnsChip.open)
        }
    }
    /**
     * Runs once per composition. requestFocus throws when the requester is not attached yet, and
     * that is ignored.
     */
    LaunchedEffect(Unit) { runCatching { firstPill.requestFocus() } }
}

@Composable
private fun BoxScope.CountBadge(count: Int) {
    // Moved 8 dp right and 8 dp up from the top-right corner, so the 24 dp circle overlaps the
    // pill's edge.
    Box(
        Modifier.align(Alignment.TopEnd).offset(x = 8.dp, y = (-8).dp).size(24.dp)
            .background(Color(0xFFE53935), CircleShape).testTag("pill_badge"),
        contentAlignment = Alignment.Center,
    ) {
        Text("$count", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun PrivateDnsGuidanceDialog(host: String, steps: String, onOpen: () -> Unit, onDismiss: () -> Unit) {
    // The text puts the intro for the host above the titled step list, and the only button opens
    // the system settings.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(PrivateDnsGuidance.TITLE) },
        text = { Text(PrivateDnsGuidance.intro(host) + "\n\n" + PrivateDnsGuidance.STEPS_TITLE + "\n" + steps) },
        confirmButton = { LauncherPillButton(text = PrivateDnsGuidance.BUTTON, onClick = onOpen) },
    )
}
