/*
 * Draws the settings page from two kinds of state: remembered copies of Preferences values, and
 * StateFlows published by LanServerService. Each preference switch writes its remembered copy and
 * the matching Preferences property together, so the row redraws and the value persists. The LAN
 * server is only started and stopped through service intents; its switch, address, PIN and QR code
 * follow the service's flows. Backup export goes through a system save-file picker and then a
 * coroutine, and license deactivation through a confirm dialog that stays locked while the
 * deactivating flag is set.
 */
package app.milavia.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.milavia.data.Features
import app.milavia.data.LicenseManager
import app.milavia.data.Preferences
import app.milavia.export.BackupExporter
import app.milavia.server.LanServerService
import app.milavia.server.QrCodeGenerator
import kotlinx.coroutines.launch

/**
 * App settings: the preferences the app reads, the LAN server (preview mode without the
 * LOCAL_SERVER feature), cloud sync (only with an active plan), the license and backup export.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, onActivateLicense: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Not delegated with `by` because the State object itself is handed to deactivateLanServer
    // together with the dialog flags.
    val isRunning = LanServerService.isRunning.collectAsState()
    val pin by LanServerService.currentPin.collectAsState()
    val ip by LanServerService.currentIp.collectAsState()
    val port by LanServerService.currentPort.collectAsState()
    val isPreviewMode by LanServerService.isPreviewMode.collectAsState()
    // Starts from the license check made at first composition; in this file only the resume
    // observer below rewrites it, and it decides whether the server is started in preview mode.
    val hasLanAccess = remember { mutableStateOf(LicenseManager.hasAccessTo(Features.LOCAL_SERVER)) }
    // These copies are read from Preferences once, when the screen is first composed, and remember
    // keeps them across recompositions; a change made to Preferences elsewhere while the screen is
    // up is not reflected here.
    val cloudSyncEnabled = remember { mutableStateOf(Preferences.cloudSyncEnabled) }
    val useFullRefresh = remember { mutableStateOf(Preferences.useFullRefresh) }
    val skipTrashDeleteWarning = remember { mutableStateOf(Preferences.skipTrashDeleteWarning) }
    val alwaysOpenExternal = remember { mutableStateOf(Preferences.alwaysOpenExternal) }
    val snapToPage = remember { mutableStateOf(Preferences.snapToPage) }
    val showDeactivateDialog = remember { mutableStateOf(false) }
    // While true, the dialog cannot be dismissed and both of its buttons are disabled.
    val deactivating = remember { mutableStateOf(false) }
    val isExporting = remember { mutableStateOf(false) }
    // Null means no progress line is drawn; it is handed to exportBackup, and any non-null value
    // is printed in the Backup section.
    val exportProgress = remember { mutableStateOf<BackupExporter.ExportProgress?>(null) }

    // Coming back from the activation screen resumes this entry, so the license is read again.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME is acted on; every other lifecycle event passes through unchanged.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasLanAccess.value = LicenseManager.hasAccessTo(Features.LOCAL_SERVER)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // As the last expression of the effect this must be a DisposableEffectResult; Compose
        // calls its dispose when lifecycleOwner changes or the screen leaves composition.
        LanServerObserverDisposable(lifecycleOwner, observer)
    }

    // The launcher's input is the suggested file name passed at launch time; a null uri means the
    // picker was cancelled, and nothing happens.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        if (uri != null) {
            // Set before launching so the Export button is disabled at once, before the coroutine
            // has run at all.
            isExporting.value = true
            scope.launch { exportBackup(context, exportProgress, uri, isExporting) }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { SettingsBackButton(onBack) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Every preference switch follows the same two steps: update the remembered copy so
            // the row redraws, then write Preferences so the choice persists.
            SettingsSwitch("Full e-ink refresh", useFullRefresh.value) {
                useFullRefresh.value = it
                Preferences.useFullRefresh = it
            }
            SettingsSwitch("Delete from trash without asking", skipTrashDeleteWarning.value) {
                skipTrashDeleteWarning.value = it
                Preferences.skipTrashDeleteWarning = it
            }
            SettingsSwitch("Open notes as PDF in another app", alwaysOpenExternal.value) {
                alwaysOpenExternal.value = it
                Preferences.alwaysOpenExternal = it
            }
            SettingsSwitch("Snap to page", snapToPage.value) {
                snapToPage.value = it
                Preferences.snapToPage = it
            }

            HorizontalDivider()
            Text("LAN server", style = MaterialTheme.typography.titleMedium)
            // The checked state comes from the service's isRunning flow, not from local state, so
            // the switch only flips once the service reports that it has started or stopped.
            SettingsSwitch("Run LAN server", isRunning.value) { on ->
                Intent(context, LanServerService::class.java).apply {
                    action = if (on) LanServerService.ACTION_START else LanServerService.ACTION_STOP
                    // The extra is only sent on start; for example, without LOCAL_SERVER access
                    // hasLanAccess is false, so the service is asked to run in preview mode.
                    if (on) putExtra(LanServerService.EXTRA_PREVIEW_MODE, !hasLanAccess.value)
                    context.startService(this)
                }
            }
            if (!hasLanAccess.value) {
                Text(
                    "Preview mode: browsing only. Activate a license to upload and edit over LAN.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Shown only while the service reports that it is running and has published a PIN; ip
            // and port are taken straight from the service's flows.
            if (isRunning.value && pin != null) {
                val url = "http://$ip:$port"
                Text(url + if (isPreviewMode) " (preview)" else "")
                Text("PIN: $pin", style = MaterialTheme.typography.titleLarge)
                // Keyed on url, so the QR bitmap is regenerated only when the address or port
                // changes, not on every recomposition.
                val qr = remember(url) { QrCodeGenerator.generate(url).asImageBitmap() }
                Image(qr, contentDescription = "QR code", modifier = Modifier.size(160.dp))
            }

            HorizontalDivider()
            Text("License", style = MaterialTheme.typography.titleMedium)
            // Read from Preferences on each composition rather than held in state: null shows the
            // Activate button, and any other value shows the code with a Deactivate button.
            val licenseCode = Preferences.licenseCode
            if (licenseCode == null) {
                Button(onClick = onActivateLicense) { Text("Activate license") }
            } else {
                Text("License $licenseCode")
                OutlinedButton(onClick = { showDeactivateDialog.value = true }) { Text("Deactivate license") }
            }

            HorizontalDivider()
            Text("Cloud sync", style = MaterialTheme.typography.titleMedium)
            // Evaluated on every composition; for example, with no plan and sync still on, enabled
            // is true so the user can switch sync off, and once it is off the row becomes
            // disabled.
            val canSync = LicenseManager.hasCloudSync()
            // Without a plan the switch can only be turned off.
            SettingsSwitch("Sync notes to the cloud", cloudSyncEnabled.value, enabled = canSync || cloudSyncEnabled.value) {
                cloudSyncEnabled.value = it
                Preferences.cloudSyncEnabled = it
            }
            if (!canSync) {
                Text("Cloud sync needs an active plan.", style = MaterialTheme.typography.bodySmall)
            }

            HorizontalDivider()
            Text("Backup", style = MaterialTheme.typography.titleMedium)
            // The suggested name carries the current time in milliseconds, so each export proposes
            // a different file name.
            Button(
                onClick = { exportLauncher.launch("milavia-backup-${System.currentTimeMillis()}.zip") },
                enabled = !isExporting.value
            ) {
                Text(if (isExporting.value) "Exporting…" else "Export backup")
            }
            // For example, a progress value of current 3 and total 10 prints "Exporting 3/10:"
            // followed by that note's title.
            exportProgress.value?.let { Text("Exporting ${it.current}/${it.total}: ${it.noteTitle}") }
        }
    }

    if (showDeactivateDialog.value) {
        // The dialog is drawn outside the Scaffold; back presses and taps outside it are ignored
        // while deactivating is true, so it cannot close in the middle of a run.
        AlertDialog(
            onDismissRequest = { if (!deactivating.value) showDeactivateDialog.value = false },
            title = { Text("Deactivate license?") },
            text = { Text("This device is unlinked from the license and the LAN server stops.") },
            confirmButton = {
                Button(
                    onClick = {
                        deactivating.value = true
                        scope.launch {
                            // deactivating was set before this launch, so the confirm button is
                            // already disabled and a second tap cannot start another run.
                            deactivateLanServer(context, isRunning, hasLanAccess, deactivating, showDeactivateDialog)
                        }
                    },
                    enabled = !deactivating.value
                ) { DeactivateButtonContent(deactivating) }
            },
            dismissButton = {
                TextButton(onClick = { showDeactivateDialog.value = false }, enabled = !deactivating.value) {
                    Text("Cancel")
                }
            }
        )
    }
}

/** One labelled switch row; the whole row toggles. */
@Composable
private fun SettingsSwitch(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // toggleable on the whole Row with Role.Switch turns the row into a single click target and a
    // single accessibility node; enabled is passed to both the row and the Switch so they stay in
    // agreement.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        // With a null onCheckedChange the Switch does not handle clicks itself; each tap reaches
        // onChange exactly once, through the row.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}
