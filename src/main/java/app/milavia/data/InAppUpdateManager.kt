/*
 * Updates the app through one of two paths, chosen once in init from the install source: Play Core
 * flexible updates for Play Store installs, or, for other installs, a query for the newest row in
 * app_releases followed by an APK download into the cache directory. Callers run init with a
 * ComponentActivity, then checkForUpdate, startUpdate and completeUpdate in that order, and each
 * public call dispatches on isPlayStoreInstall. Both paths report through the same StateFlows,
 * moving from available to downloading with progress to ready, and a failed step sets available
 * again. Sideload work runs on an IO scope whose SupervisorJob keeps one failed launch from
 * cancelling the others.
 */
package app.milavia.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider

import app.milavia.data.remote.SupabaseManager
import app.milavia.data.remote.dto.AppRelease

import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * As an object, all state below is process-wide and outlives any single activity; each call to
 * init overwrites the context, manager and launcher.
 */
object InAppUpdateManager {
    private const val TAG = "InAppUpdate"

    // Shared state flows
    private val _isSideloadUpdate = MutableStateFlow(false)
    /**
     * Set to true only when checkSideloadUpdate finds a newer release, and never reset in this
     * object, so the UI can tell which path made the offer.
     */
    val isSideloadUpdate: StateFlow<Boolean> = _isSideloadUpdate
    private val _updateAvailable = MutableStateFlow(false)
    val updateAvailable: StateFlow<Boolean> = _updateAvailable
    private val _updateDownloading = MutableStateFlow(false)
    val updateDownloading: StateFlow<Boolean> = _updateDownloading
    /**
     * Progress is a fraction where 1f means complete; for example, 3,000,000 of 12,000,000 bytes
     * gives 0.25f.
     */
    private val _downloadProgress = MutableStateFlow(0f)
    val downloadProgress: StateFlow<Float> = _downloadProgress
    private val _updateReady = MutableStateFlow(false)
    val updateReady: StateFlow<Boolean> = _updateReady

    // Play Store state
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Created only in init and only for Play Store installs; startPlayStoreUpdate returns without
     * doing anything while it is null.
     */
    private var resultLauncher: ActivityResultLauncher<IntentSenderRequest>? = null
    /**
     * Defaults to false, so calls made before init take the sideload path.
     */
    private var isPlayStoreInstall = false

    // Sideload state
    private var applicationContext: Context? = null
    /**
     * Set by checkSideloadUpdate; both startSideloadUpdate and installDownloadedApk rebuild the
     * APK path from its version, so the same release must be held from download through install.
     */
    private var latestRelease: AppRelease? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Maps Play Core install states onto the shared flows: PENDING and DOWNLOADING keep
     * downloading on, DOWNLOADED marks the update ready, FAILED offers it again, and any other
     * status changes nothing.
     */
    private val installStateListener = InstallStateUpdatedListener { state ->
        when (state.installStatus()) {
            InstallStatus.PENDING -> {
                _updateAvailable.value = false
                _updateDownloading.value = true
                _downloadProgress.value = 0f
                _updateReady.value = false
            }
            InstallStatus.DOWNLOADING -> {
                _updateAvailable.value = false
                _updateDownloading.value = true
                _updateReady.value = false
                val totalBytes = state.totalBytesToDownload()
                // The division is skipped while the total is zero or negative, which keeps the
                // previous progress value instead of NaN or infinity; 5,000,000 of 20,000,000
                // bytes gives 0.25f.
                if (totalBytes > 0) {
                    _downloadProgress.value = state.bytesDownloaded().toFloat() / totalBytes.toFloat()
                }
            }
            InstallStatus.DOWNLOADED -> {
                _updateAvailable.value = false
                _updateDownloading.value = false
                _downloadProgress.value = 1f
                _updateReady.value = true
            }
            InstallStatus.FAILED -> {
                _updateDownloading.value = false
                _downloadProgress.value = 0f
                _updateAvailable.value = true
                Log.d(TAG, "Update download failed")
            }
            else -> {}
        }
    }

    /**
     * Must run while the activity can still call registerForActivityResult, which AndroidX allows
     * only before the activity is started. Only the application context is stored for later
     * sideload work.
     */
    fun init(activity: ComponentActivity) {
        applicationContext = activity.applicationContext
        isPlayStoreInstall = isInstalledFromPlayStore(activity)

        if (isPlayStoreInstall) {
            appUpdateManager = AppUpdateManagerFactory.create(activity)
            appUpdateManager?.registerListener(installStateListener)
            resultLauncher = activity.registerForActivityResult(
                ActivityResultContracts.StartIntentSenderForResult()
            ) { result ->
                if (result.resultCode != Activity.RESULT_OK) {
                    Log.d(TAG, "Update flow cancelled or failed: ${result.resultCode}")
                    _updateDownloading.value = false
                    _updateAvailable.value = true
                }
            }
        }
    }

    fun checkForUpdate() {
        if (isPlayStoreInstall) {
            checkPlayStoreUpdate()
        } else {
            checkSideloadUpdate()
        }
    }

    fun startUpdate() {
        if (isPlayStoreInstall) {
            startPlayStoreUpdate()
        } else {
            startSideloadUpdate()
        }
    }

    /**
     * Meant to follow updateReady. On Play Store installs, Play Core installs the downloaded
     * flexible update and restarts the app; otherwise the system installer is opened for the
     * cached APK.
     */
    fun completeUpdate() {
        if (isPlayStoreInstall) {
            appUpdateManager?.completeUpdate()
        } else {
            installDownloadedApk()
        }
    }

    /**
     * Only hides the offer; a later checkForUpdate can raise it again.
     */
    fun dismissUpdate() {
        _updateAvailable.value = false
    }

    /**
     * Only the listener is removed; the manager and launcher references stay set.
     */
    fun cleanup() {
        if (isPlayStoreInstall) {
            appUpdateManager?.unregisterListener(installStateListener)
        }
    }

    // ── Play Store in-app updates ─────────────────────────

    private fun checkPlayStoreUpdate() {
        // Returns without doing anything if init did not create a manager.
        val manager = appUpdateManager ?: return
        manager.appUpdateInfo.addOnSuccessListener { info ->
            Log.d(TAG, "Update availability: ${info.updateAvailability()}")
            when {
                // A finished download that is not yet installed is checked first, so the UI offers
                // completion rather than a new download. Only updates that allow the FLEXIBLE type
                // are offered, and a failed info task leaves every flag unchanged.
                info.installStatus() == InstallStatus.DOWNLOADED -> {
                    _updateAvailable.value = false
                    _updateReady.value = true
                }
                info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> {
                    _updateAvailable.value = true
                }
            }
        }
    }

    private fun startPlayStoreUpdate() {
        val manager = appUpdateManager ?: return
        val launcher = resultLauncher ?: return

        // The flags are set before the asynchronous info lookup so the UI reacts at once, and each
        // branch that fails below rolls them back.
        _updateAvailable.value = false
        _updateDownloading.value = true
        _downloadProgress.value = 0f

        manager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            ) {
                // From here on, progress arrives through installStateListener and the launcher
                // callback, not through this method.
                manager.startUpdateFlowForResult(
                    info,
                    launcher,
                    AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE)
                )
            } else {
                Log.d(TAG, "Update no longer available when starting flow")
                // Unlike the failure listener, this branch leaves updateAvailable false, because
                // the update is no longer offered.
                _updateDownloading.value = false
            }
        }.addOnFailureListener { e ->
            Log.d(TAG, "Failed to get update info for start: ${e.message}")
            _updateDownloading.value = false
            _updateAvailable.value = true
        }
    }

    // ── Sideload update (Supabase-hosted APK) ─────────────

    private fun checkSideloadUpdate() {
        scope.launch {
            try {
                val client = SupabaseManager.client
                // Returns at most one row: the android release with the highest version_code.
                val releases = client.postgrest.from("app_releases")
                    .select {
                        filter {
                            eq("platform", "android")
                        }
                        order("version_code", Order.DESCENDING)
                        limit(1)
                    }
                    .decodeList<AppRelease>()

                // With no rows, every flag stays as it was.
                val latest = releases.firstOrNull() ?: return@launch
                // 67 is the version code of this build
                Log.d(TAG, "Latest release: ${latest.version} (${latest.versionCode}), current: 67")

                // The comparison is strict, so 68 is offered and 67 is not.
                if (latest.versionCode > 67) {
                    latestRelease = latest
                    _isSideloadUpdate.value = true
                    _updateAvailable.value = true
                }
            } catch (e: Exception) {
                // Network and decoding errors are only logged, and the state stays unchanged.
                Log.d(TAG, "Failed to check for sideload update: ${e.message}")
            }
        }
    }

    private fun startSideloadUpdate() {
        val release = latestRelease ?: return
        val context = applicationContext ?: return

        _updateAvailable.value = false
        _updateDownloading.value = true
        _downloadProgress.value = 0f

        scope.launch {
            try {
                // A null result means the version string would place the file outside the cache
                // directory, so the update is offered again instead of downloaded.
                val apkFile = apkFileFor(context, release) ?: run {
                    Log.d(TAG, "Invalid release version for APK file name: ${release.version}")
                    _updateDownloading.value = false
                    _updateAvailable.value = true
                    return@launch
                }
                // Uses the same milavia-<version>.apk name as apkFileFor, so the local and remote
                // names match.
                val apkUrl = "${AppConfig.backendUrl}/storage/v1/object/public/releases/milavia-${release.version}.apk"

                Log.d(TAG, "Downloading APK from: $apkUrl")

                // execute() blocks, which this coroutine tolerates because it runs on
                // Dispatchers.IO.
                val client = OkHttpClient()
                val request = Request.Builder().url(apkUrl).build()
                val response = client.newCall(request).execute()

                // A response that is not successful is closed and the update is offered again.
                if (!response.isSuccessful) {
                    Log.d(TAG, "APK download failed: ${response.code}")
                    response.close()
                    _updateDownloading.value = false
                    _updateAvailable.value = true
                    return@launch
                }

                val body = response.body ?: run {
                    response.close()
                    _updateDownloading.value = false
                    _updateAvailable.value = true
                    return@launch
                }

                // OkHttp reports -1 when the length is unknown; progress then stays at 0f until
                // the stream ends and it is set to 1f.
                val contentLength = body.contentLength()
                var bytesRead = 0L

                // FileOutputStream truncates any earlier file of the same name. Both streams are
                // closed by use even on an exception, and progress is updated after each chunk, so
                // 4,000,000 of 16,000,000 bytes gives 0.25f.
                FileOutputStream(apkFile).use { output ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(8192)
                        var read: Int
                        while (input.read(buffer).also { read = it } != -1) {
                            output.write(buffer, 0, read)
                            bytesRead += read
                            if (contentLength > 0) {
                                _downloadProgress.value = bytesRead.toFloat() / contentLength.toFloat()
                            }
                        }
                    }
                }

                Log.d(TAG, "APK downloaded: ${apkFile.length()} bytes")
                _updateDownloading.value = false
                _downloadProgress.value = 1f
                _updateReady.value = true
            } catch (e: Exception) {
                // Any failure, including I/O errors during streaming, clears downloading and
                // offers the update again.
                Log.d(TAG, "APK download error: ${e.message}")
                _updateDownloading.value = false
                _updateAvailable.value = true
            }
        }
    }

    private fun installDownloadedApk() {
        // Needs the context and release held in memory from this process; the file path is rebuilt
        // from the release version.
        val context = applicationContext ?: return
        val release = latestRelease ?: return
        val apkFile = apkFileFor(context, release) ?: run {
            Log.d(TAG, "Invalid release version for APK file name: ${release.version}")
            return
        }

        if (!apkFile.exists()) {
            Log.d(TAG, "APK file not found: ${apkFile.absolutePath}")
            return
        }

        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is configured with a path covering the cache directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK is required
            // because the activity is started from an application context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    // ── Helpers ───────────────────────────────────────────

    private fun apkFileFor(context: Context, release: AppRelease): File? {
        // Canonical paths resolve ".." and symlinks, so the parent check rejects versions that
        // escape the cache directory: "1.2" gives cacheDir/milavia-1.2.apk and is accepted, while
        // "1.2/x" has the parent milavia-1.2 and returns null.
        val base = context.cacheDir.canonicalFile
        val file = File(base, "milavia-${release.version}.apk").canonicalFile
        return if (file.parentFile == base) file else null
    }

    private fun isInstalledFromPlayStore(context: Context): Boolean {
        return try {
            // API 30 and above use getInstallSourceInfo, and older releases use the deprecated
            // getInstallerPackageName; both compare against com.android.vending, the Google Play
            // Store package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val installSource = context.packageManager.getInstallSourceInfo(context.packageName)
                installSource.installingPackageName == "com.android.vending"
            } else {
                @Suppress("DEPRECATION")
                val installer = context.packageManager.getInstallerPackageName(context.packageName)
                installer == "com.android.vending"
            }
        } catch (e: Exception) {
            // Any exception counts as a non-Play install, so the sideload path is used.
            Log.d(TAG, "Could not determine install source: ${e.message}")
            false
        }
    }
}
