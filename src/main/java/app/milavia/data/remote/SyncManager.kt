/*
 * Pushes local notes to Supabase and reconciles remote ones back into the local database. The
 * upload, download and delete paths for a single note each hold that note's mutex from lockFor
 * inside a 30-second withTimeout. While holding it, they record their name in lockHolders so that
 * a timed-out waiter can log who held the lock. Title, folder-path and version-listing calls take
 * no lock. syncAllLocal drives a full pass in three steps. It pushes LOCAL_ONLY and PENDING_UPDATE
 * notes one by one, then runs pullRemoteChanges with parallel per-note work, then prunes mutexes
 * whose notes are gone.
 */
package app.milavia.data.remote

import android.content.Context
import android.util.Log
import app.milavia.data.Preferences
import app.milavia.data.db.NoteDao
import app.milavia.data.db.StrokeDao
import app.milavia.data.db.StrokePointConverter
import app.milavia.data.remote.dto.RemoteNote
import app.milavia.editor.InMemoryStroke
import app.milavia.editor.PenStyle
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.storage.FileObject
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlin.time.Clock
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Manages background sync of notes to Supabase cloud.
 *
 * Failures are logged rather than propagated to callers; coroutine cancellation is rethrown.
 * Nothing is synced while cloud sync is disabled in preferences.
 *
 * Sync architecture:
 * - Metadata (title, folder path) -> Supabase PostgreSQL `notes` table
 * - Stroke JSON -> Supabase Storage `strokes` bucket
 * - PDFs -> Supabase Storage `pdfs` bucket
 */
object SyncManager {
    private const val BG_SYNC_TAG = "BgSync"
    private const val STROKE_COUNT_TAG = "strokecount"
    /**
     * TAG labels every Log call in this object.
     */
    private const val TAG = "SyncManager"

    /** Limits the number of concurrent downloads. */
    internal val downloadSemaphore = Semaphore(permits = 6)

    /** Per-note mutex to prevent concurrent sync operations on the same note. */
    private val noteLocks = ConcurrentHashMap<String, Mutex>()

    /** Tracks which caller currently holds each note's mutex, for timeout diagnostics. */
    internal val lockHolders = ConcurrentHashMap<String, String>()

    /**
     * Kotlin's ConcurrentMap.getOrPut stores at most one Mutex per id, so concurrent callers for
     * the same note share it even if the factory runs twice.
     */
    internal fun lockFor(noteId: String): Mutex = noteLocks.getOrPut(noteId) { Mutex() }

    /** Refresh auth session if the JWT expires within 5 minutes. */
    internal suspend fun refreshSessionIfNeeded() {
        try {
            // No session means nothing to refresh, and the method returns silently.
            val session = SupabaseManager.client.auth.currentSessionOrNull() ?: return
            val expiresAt = session.expiresAt
            val now = Clock.System.now()
            // The difference is a Duration that turns negative once the token has expired, which
            // also falls under the 300-second threshold. Example: 120 s left triggers a refresh,
            // while 600 s does not.
            val timeUntilExpiry = expiresAt - now
            if (timeUntilExpiry.inWholeSeconds < 300) {
                Log.d(TAG, "JWT expires in ${timeUntilExpiry.inWholeSeconds}s, refreshing...")
                SupabaseManager.client.auth.refreshCurrentSession()
                Log.d(TAG, "JWT refreshed successfully")
            }
        } catch (e: Exception) {
            // Cancellation must propagate so that a cancelled or timed-out caller actually stops.
            // Any other failure is only logged, and the caller carries on with the current
            // session.
            if (e is kotlinx.coroutines.CancellationException) throw e
            Log.w(TAG, "Session refresh failed", e)
        }
    }

    /**
     * Upload the note's exported PDF to Supabase Storage, deleting any existing remote copy first.
     * Returns without uploading if no exported PDF exists.
     */
    internal suspend fun uploadPdfInternal(context: Context, noteId: String, userId: String) {
        val client = SupabaseManager.client
        // The PDF is read from the app's private exports folder and named by note id. Without it
        // nothing remote is touched, not even the old copy.
        val file = File(context.filesDir, "exports/$noteId.pdf")
        if (!file.exists()) return
        val remotePath = "$userId/$noteId.pdf"
        // The old object is removed first so that the upload, which does not set upsert, does not
        // collide with an existing path. A failed delete, such as when no object exists yet, is
        // ignored.
        try { client.storage.from("pdfs").delete(remotePath) } catch (_: Exception) {}
        // The whole file is loaded into memory before upload. Upload errors are not caught here;
        // syncPdf and syncNote catch them.
        client.storage.from("pdfs").upload(remotePath, file.readBytes()) {
            contentType = ContentType.Application.Pdf
        }
        Log.d(TAG, "Uploaded PDF for $noteId")
    }

    /**
     * Upload the note's exported PDF to Supabase Storage.
     * Acquires the per-note mutex to prevent conflicts with concurrent metadata syncs.
     * Returns immediately if cloud sync is disabled.
     */
    suspend fun syncPdf(context: Context, noteId: String) {
        // The preference is checked once at entry, so turning sync off afterwards does not stop an
        // operation that is already waiting or running.
        if (!Preferences.cloudSyncEnabled) return
        val lock = lockFor(noteId)
        val callStartMs = System.currentTimeMillis()
        try {
        // The 30-second limit covers both the wait for the mutex and the upload inside it. When it
        // elapses, withTimeout throws TimeoutCancellationException, which is caught at the bottom.
        withTimeout(30_000L) {
        lock.withLock {
            lockHolders[noteId] = "syncPdf"
            try {
                // Without a signed-in user the lambda returns early, and the finally block still
                // clears the holder entry.
                val userId = SupabaseManager.client.auth.currentUserOrNull()?.id ?: return@withLock
                uploadPdfInternal(context, noteId, userId)
            } catch (e: Exception) {
                // TimeoutCancellationException is a CancellationException, so rethrowing here lets
                // a timeout reach the outer handler instead of being logged as a PDF failure.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Log.e(TAG, "PDF sync failed for $noteId", e)
            } finally {
                lockHolders.remove(noteId)
            }
        }
        }
        } catch (e: TimeoutCancellationException) {
            // Measured from entry, so the figure includes any time spent working under the lock as
            // well as waiting for it.
            val waitMs = System.currentTimeMillis() - callStartMs
            Log.e(TAG, "LOCK TIMEOUT noteId=${noteId.take(8)} caller=syncPdf waitMs=${waitMs}ms holder=${lockHolders[noteId] ?: "unknown"}")
        }
    }

    /**
     * Syncs a note's metadata and PDF to Supabase (upsert by note ID).
     * Returns immediately if cloud sync is disabled.
     */
    suspend fun syncNote(context: Context, noteDao: NoteDao, noteId: String, strokeDao: StrokeDao? = null) {
        if (!Preferences.cloudSyncEnabled) return
        val lock = lockFor(noteId)
        val callStartMs = System.currentTimeMillis()
        try {
        withTimeout(30_000L) {
        lock.withLock {
            lockHolders[noteId] = "syncNote"
            try {
                // The refresh happens inside the lock, so its time counts against this call's 30
                // seconds.
                refreshSessionIfNeeded()
                val client = SupabaseManager.client
                val userId = client.auth.currentUserOrNull()?.id ?: return@withLock

            // 1. Sync metadata
            val note = noteDao.getById(noteId) ?: return@withLock
            // Epoch-millisecond timestamps become ISO-8601 strings; for example, 0 becomes
            // 1970-01-01T00:00:00Z. The integer hasPdfBackground flag becomes true for any nonzero
            // value.
            val remote = app.milavia.data.remote.dto.RemoteNote(
                id = note.id,
                title = note.title,
                userId = userId,
                strokeVersion = note.strokeVersion,
                hasPdfBackground = note.hasPdfBackground != 0,
                folderPath = note.folderPath,
                pageBackgrounds = note.pageBackgrounds,
                createdAt = java.time.Instant.ofEpochMilli(note.createdAt).toString(),
                updatedAt = java.time.Instant.ofEpochMilli(note.updatedAt).toString(),
                zoomLevel = note.zoomLevel,
                scrollOffsetX = note.scrollOffsetX,
                scrollOffsetY = note.scrollOffsetY,
                canvasWidth = note.canvasWidth,
                canvasHeight = note.canvasHeight
            )
            client.from("notes").upsert(remote) {
                filter { eq("id", noteId) }
            }
            // The local status becomes SYNCED as soon as the row is written, before strokes and
            // PDF. Later failures in this call do not change it back.
            noteDao.updateSyncStatus(noteId, "SYNCED")
            // Time from entry, including lock wait and session refresh. It splits the logged total
            // into metadata and stroke phases.
            val metadataMs = System.currentTimeMillis() - callStartMs
            Log.d(TAG, "Synced metadata for $noteId")

            // 2. Sync stroke JSON (only if strokeDao provided, indicating this is a full export)
            if (strokeDao != null) {
                try {
                    val entities = strokeDao.getByNoteId(noteId)
                    // Stored point JSON is decoded back into editor strokes. An unknown penStyle
                    // name falls back to BALLPEN rather than failing the whole note.
                    val inMemoryStrokes = entities.map { entity ->
                        app.milavia.editor.InMemoryStroke(
                            id = entity.id,
                            points = app.milavia.data.db.StrokePointConverter.fromJson(entity.points).toMutableList(),
                            strokeWidth = entity.strokeWidth,
                            color = entity.color,
                            penStyle = try { app.milavia.editor.PenStyle.valueOf(entity.penStyle) } catch (_: Exception) { app.milavia.editor.PenStyle.BALLPEN }
                        )
                    }
                    // Pages down to the lowest point, with a minimum of one.
                    val pageCount = StrokeSyncSerializer.pageCount(inMemoryStrokes, note.canvasHeight)
                    val json = app.milavia.data.remote.StrokeSyncSerializer.serialize(
                        inMemoryStrokes, note.pageBackgrounds, pageCount, note.canvasWidth, note.canvasHeight
                    )
                    // The object is named after the next strokeVersion, which the row and the local
                    // note take below. With strokeVersion 3 this writes "<user>/<note>.4.json".
                    client.storage.from("strokes").upload("$userId/$noteId.${note.strokeVersion + 1}.json", json.toByteArray(Charsets.UTF_8))
                    // The row is pointed at the new version only after the object upload
                    // succeeded. If this update fails, the object stays but the local versions are
                    // not incremented.
                    client.from("notes").update({ set("stroke_version", note.strokeVersion + 1) }) { filter { eq("id", noteId) } }
                    // Atomic: increment versions and upload thumbnail in one UPDATE (don't clobber strokeVersion)
                    val thumbFile = note.thumbnailPath?.let { java.io.File(it) }
                    noteDao.updateStrokesSyncedWithVersionIncrement(noteId, "SYNCED")
                    // The thumbnail path is saved only if the file still exists on disk; a null
                    // thumbnailPath skips this step.
                    thumbFile?.let { file ->
                        if (file.exists()) noteDao.saveThumbnail(noteId, file.absolutePath)
                    }
                    val totalMs = System.currentTimeMillis() - callStartMs
                    Log.d(TAG, "Synced strokes for $noteId (v=${note.strokeVersion + 1})")
                    // strokes_ms is the total minus the metadata phase. For example, 1,800 ms
                    // total with 400 ms of metadata logs 1,400.
                    SyncLogger.logOperationComplete("syncNote", noteId, totalMs, mapOf(
                        "metadata_ms" to metadataMs.toString(),
                        "strokes_ms" to (totalMs - metadataMs).toString(),
                        "strokeVersion" to (note.strokeVersion + 1).toString(),
                        "pointsJsonSize" to json.length.toString(),
                    ))
                } catch (e: Exception) {
                    // Stroke failures stay inside this step. Metadata remains SYNCED and the PDF
                    // upload below still runs.
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    Log.w(TAG, "Stroke sync failed for $noteId (metadata was synced)", e)
                    SyncLogger.logWarning("syncNote", "Stroke sync failed for $noteId", throwable = e)
                }
            } else {
                // Without a StrokeDao, only the metadata phase is timed and the stroke phase is
                // logged as skipped.
                val totalMs = System.currentTimeMillis() - callStartMs
                SyncLogger.logOperationComplete("syncNote", noteId, totalMs, mapOf(
                    "metadata_ms" to metadataMs.toString(),
                    "strokeSync" to "skipped",
                ))
            }

            // 3. Sync PDF (same lock, using the already-fetched userId)
            uploadPdfInternal(context, noteId, userId)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                val duration = System.currentTimeMillis() - callStartMs
                Log.e(TAG, "Sync failed for $noteId", e)
                SyncLogger.logOperationError("syncNote", noteId, e, mapOf(
                    "duration_ms" to duration,
                    "hasStrokeDao" to (strokeDao != null),
                ))
            } finally {
                lockHolders.remove(noteId)
            }
        }
        }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            val waitMs = System.currentTimeMillis() - callStartMs
            Log.e(TAG, "LOCK TIMEOUT noteId=${noteId.take(8)} caller=syncNote waitMs=${waitMs}ms holder=${lockHolders[noteId] ?: "unknown"}")
        }
    }

    /**
     * Upserts only the strokes JSON and thumbnail status for a note.
     */
    suspend fun syncStrokesAndThumbnail(
        noteDao: NoteDao,
        noteId: String,
        strokesJson: String,
        thumbnailFile: File?,
        strokeVersion: Int
    ) {
        // Unlike syncNote, the session refresh and start logging happen before the lock is
        // requested, so they do not count against the 30-second limit.
        if (!Preferences.cloudSyncEnabled) return
        refreshSessionIfNeeded()
        SyncLogger.logOperationStart("syncStrokesAndThumbnail", noteId, mapOf(
            "strokeVersion" to strokeVersion,
            "jsonSize" to strokesJson.length,
            "hasThumbnail" to (thumbnailFile != null)
        ))
        val startMs = System.currentTimeMillis()
        val lock = lockFor(noteId)
        SyncLogger.logMutexLock(noteId, "syncStrokesAndThumbnail")
        // Wait timing starts after the mutex-lock log call, so the timeout log measures from here
        // rather than from entry.
        val lockWaitStart = System.currentTimeMillis()
        try {
        withTimeout(30_000L) {
        lock.withLock {
        lockHolders[noteId] = "syncStrokesAndThumbnail"
        try {
            // When no user is signed in, the call ends quietly and logs neither completion nor
            // error.
            val userId = SupabaseManager.client.auth.currentUserOrNull()?.id ?: return@withLock

            // Uses the caller's version as given.
            SupabaseManager.client.storage.from("strokes").upload("$userId/$noteId.$strokeVersion.json", strokesJson.toByteArray(Charsets.UTF_8))

            // Sync thumbnail if available (atomic: set synced status + path in one call)
            if (thumbnailFile != null && thumbnailFile.exists()) {
                noteDao.updateStrokesSyncedWithThumbnail(noteId, thumbnailFile.absolutePath)
            } else {
                noteDao.updateStrokesSynced(noteId, "SYNCED")
            }
            val ms = System.currentTimeMillis() - startMs
            Log.d(TAG, "Synced strokes+thumbnail for $noteId")
            SyncLogger.logOperationComplete("syncStrokesAndThumbnail", noteId, ms, mapOf(
                "jsonSize" to strokesJson.length.toString(),
                "hasThumbnail" to (thumbnailFile != null).toString()
            ))
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            val ms = System.currentTimeMillis() - startMs
            Log.w(TAG, "Stroke/thumbnail sync failed for $noteId", e)
            SyncLogger.logOperationError("syncStrokesAndThumbnail", noteId, e, mapOf(
                "duration_ms" to ms,
                "jsonSize" to strokesJson.length
            ))
        } finally {
            lockHolders.remove(noteId)
        }
        } // withLock
        } // withTimeout
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            val waitMs = System.currentTimeMillis() - lockWaitStart
            Log.e(TAG, "LOCK TIMEOUT noteId=${noteId.take(8)} caller=syncStrokesAndThumbnail waitMs=${waitMs}ms holder=${lockHolders[noteId] ?: "unknown"}")
            SyncLogger.logOperationError("syncStrokesAndThumbnail", noteId, e, mapOf("lockTimeout" to true, "waitMs" to waitMs, "holder" to (lockHolders[noteId] ?: "unknown")))
        }
    }

    /**
     * Downloads strokes JSON from Supabase Storage for a given note.
     * Returns null if cloud sync is disabled, the lock wait times out, or the download fails.
     */
    suspend fun downloadStrokes(noteId: String, strokeVersion: Int): String? {
        // Every failure path returns null rather than throwing, so callers must treat null as
        // meaning not available.
        if (!Preferences.cloudSyncEnabled) return null
        val lock = lockFor(noteId)
        val lockWaitStart = System.currentTimeMillis()
        try {
        // withLock returns the value of the try expression, and the finally block clears the
        // holder without changing that value.
        return withTimeout(30_000L) {
        lock.withLock {
            lockHolders[noteId] = "downloadStrokes"
            try {
                // Running under the note's mutex keeps a download from overlapping an upload or
                // delete of the same note. downloadStrokesForVersion itself takes no lock.
                downloadStrokesForVersion(noteId, strokeVersion)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                Log.w(TAG, "Stroke download failed for $noteId", e)
                null
            } finally {
                lockHolders.remove(noteId)
            }
        }
        }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            val waitMs = System.currentTimeMillis() - lockWaitStart
            Log.e(TAG, "LOCK TIMEOUT noteId=${noteId.take(8)} caller=downloadStrokes waitMs=${waitMs}ms holder=${lockHolders[noteId] ?: "unknown"}")
            return null
        }
    }

    /**
     * Syncs a note's title to Supabase.
     * Returns immediately if not signed in; other errors are logged.
     */
    suspend fun syncTitle(noteId: String, title: String) {
        if (!Preferences.cloudSyncEnabled) return
        try {
            val client = SupabaseManager.client
            // This method does not take the note mutex, so it can run alongside syncNote for the
            // same note.
            if (client.auth.currentUserOrNull() == null) return
            // Only the title and updated_at change, with updated_at taken from the device clock.
            // The filter confines the update to the note's row, and a missing row means nothing is
            // written.
            client.from("notes").update({
                set("title", title)
                set("updated_at", java.time.Instant.now().toString())
            }) {
                filter { eq("id", noteId) }
            }
            Log.d(TAG, "Synced title for $noteId -> $title")
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            Log.e(TAG, "Sync title failed for $noteId", e)
        }
    }

    /**
     * Syncs a note's folder path to Supabase.
     * Returns immediately if not signed in; other errors are logged.
     */
    suspend fun syncFolderPath(noteId: String, folderPath: String) {
        if (!Preferences.cloudSyncEnabled) return
        try {
            val client = SupabaseManager.client
            if (client.auth.currentUserOrNull() == null) return
            // Same pattern as syncTitle, changing folder_path instead. This method also takes no
            // note mutex.
            client.from("notes").update({
                set("folder_path", folderPath)
                set("updated_at", java.time.Instant.now().toString())
            }) {
                filter { eq("id", noteId) }
            }
            Log.d(TAG, "Synced folder_path for $noteId -> $folderPath")
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            Log.e(TAG, "Sync folder_path failed for $noteId", e)
        }
    }

    /**
     * Fetches all remote notes and reconciles them with the local database:
     * first the local notes that have been synced before, then remote notes missing locally.
     */
    suspend fun pullRemoteChanges(
        context: Context,
        noteDao: NoteDao,
        strokeDao: StrokeDao? = null,
        forceDownload: Boolean = false,
        onProgress: ((String) -> Unit)? = null
    ) {
        if (!Preferences.cloudSyncEnabled) return
        // The session is refreshed once up front. The syncNote calls launched below refresh again
        // under their own locks.
        refreshSessionIfNeeded()
        SyncLogger.logOperationStart("pullRemoteChanges", null, mapOf(
            "forceDownload" to forceDownload,
            "hasStrokeDao" to (strokeDao != null)
        ))
        val startMs = System.currentTimeMillis()
        try {
            val client = SupabaseManager.client
            val user = client.auth.currentUserOrNull()
            SyncLogger.logAuthState(user?.id)
            if (user == null) return

            // Every row visible to the session is fetched in one select, with no user filter in
            // the query itself.
            val remoteNotes = client.from("notes").select(Columns.ALL).decodeList<RemoteNote>()
            val remoteById = remoteNotes.associateBy { it.id }
            val localNotes = noteDao.getAll()
            val localById = localNotes.associateBy { it.id }
            val userId = user.id

            // Local notes that have reached the server before
            val syncedLocal = localNotes.filter { it.syncStatus != "LOCAL_ONLY" }
            // An AtomicInteger is used because the launched children may update the counter
            // concurrently.
            val localDone = AtomicInteger(0)
            val localTotal = syncedLocal.size
            // coroutineScope returns only after every child launched here finishes, so the import
            // phase below starts after all local reconciliation is done.
            coroutineScope {
                for (local in syncedLocal) {
                    // One child is launched per note with no concurrency limit. Different notes
                    // proceed in parallel, while syncNote calls for the same note are serialised
                    // by its mutex.
                    launch {
                        try {
                            val remote = remoteById[local.id]
                            if (remote == null) {
                                // The server has no copy: push the local one again
                                syncNote(context, noteDao, local.id, strokeDao)
                            } else if (strokeDao != null) {
                                // Both hold it: a newer remote version replaces the local one.
                                // That sync counts its own progress.
                                return@launch syncRemoteNote(remote, local, noteDao, context, forceDownload, strokeDao, userId, client, onProgress, localDone, localTotal)
                            }
                        } catch (e: Exception) {
                            // On the JVM, kotlinx.coroutines.CancellationException is an alias of
                            // this class, so coroutine cancellation is matched here too.
                            if (e is CancellationException) throw e
                            Log.w(TAG, "Pull failed for ${local.id}", e)
                        }
                        // Reached after a re-push, after a note skipped for lack of a StrokeDao,
                        // or after a caught failure; the syncRemoteNote branch returns before it.
                        // Example: 4 notes report Checking 1/4... up to 4/4, in completion order.
                        val done = localDone.incrementAndGet()
                        onProgress?.invoke("Checking $done/$localTotal...")
                    }
                }
            }

            // Remote notes that do not exist locally yet
            val newRemote = remoteNotes.filter { !localById.containsKey(it.id) }
            val remoteDone = AtomicInteger(0)
            val remoteTotal = newRemote.size
            coroutineScope {
                for (remote in newRemote) {
                    launch {
                        try {
                            // The row's metadata is inserted, then its strokes when a stroke DAO is given.
                            noteDao.insert(remote.toNote())
                            if (strokeDao != null) downloadRemoteStrokes(remote, strokeDao, client, userId)
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            Log.w(TAG, "Import failed for ${remote.id} of $userId", e)
                        }
                        val done = remoteDone.incrementAndGet()
                        onProgress?.invoke("Downloading $done/$remoteTotal...")
                    }
                }
            }

            // The counts come from the start of the pull, so imported notes are not added to the
            // local count.
            Log.d(TAG, "Pull complete: ${remoteNotes.size} remote, ${localNotes.size} local")
            val duration = System.currentTimeMillis() - startMs
            SyncLogger.logOperationComplete("pullRemoteChanges", null, duration, mapOf(
                "remoteNotes" to remoteNotes.size,
                "localNotes" to localNotes.size,
                "forceDownload" to forceDownload
            ))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            val duration = System.currentTimeMillis() - startMs
            Log.e(TAG, "Pull remote changes failed", e)
            SyncLogger.logOperationError("pullRemoteChanges", null, e, mapOf(
                "duration_ms" to duration,
                "forceDownload" to forceDownload
            ))
        }
    }

    /**
     * Uploads local-only notes, retries pending stroke updates, then pulls remote changes
     * and drops mutexes of notes that no longer exist.
     */
    suspend fun syncAllLocal(
        context: Context,
        noteDao: NoteDao,
        strokeDao: StrokeDao? = null,
        forceDownload: Boolean = false,
        onProgress: ((String) -> Unit)? = null
    ) {
        if (!Preferences.cloudSyncEnabled) return
        refreshSessionIfNeeded()
        SyncLogger.logOperationStart("syncAllLocal", null, mapOf(
            "forceDownload" to forceDownload,
            "hasStrokeDao" to (strokeDao != null),
            "activeMutexes" to noteLocks.size
        ))
        val startMs = System.currentTimeMillis()
        try {
            val user = SupabaseManager.client.auth.currentUserOrNull()
            SyncLogger.logAuthState(user?.id)
            if (user == null) return
            // Active connections are the total minus idle ones; for example, 5 open with 2 idle
            // logs 3 and 2.
            SupabaseManager.connectionPool.let { SyncLogger.logConnectionPoolState(it.connectionCount() - it.idleConnectionCount(), it.idleConnectionCount()) }

            // This snapshot is taken once, and statuses changed by syncNote during the loop are
            // not re-read here.
            val notes = noteDao.getAll()
            // Number of notes pushed in this pass, for progress reporting
            val uploadTotal = notes.count {
                it.syncStatus == "LOCAL_ONLY" || (it.syncStatus == "PENDING_UPDATE" && strokeDao != null)
            }
            var uploaded = 0
            // Pushes run one note at a time, unlike the parallel pull that follows.
            for (note in notes) {
                if (note.syncStatus == "LOCAL_ONLY") {
                    uploaded++
                    if (uploadTotal > 0) onProgress?.invoke("Uploading $uploaded/$uploadTotal...")
                    // syncNote marks the note SYNCED once its row is written, so the pull below,
                    // which reads notes afresh, no longer treats it as LOCAL_ONLY.
                    syncNote(context, noteDao, note.id, strokeDao)
                } else if (note.syncStatus == "PENDING_UPDATE" && strokeDao != null) {
                    uploaded++
                    if (uploadTotal > 0) onProgress?.invoke("Uploading $uploaded/$uploadTotal...")
                    try {
                        val thumbFile = note.thumbnailPath?.let { File(it) }
                        val entities = strokeDao.getByNoteId(note.id)
                        // Rebuilds the note's full stroke set from the database the same way
                        // syncNote does, using BALLPEN for unknown pen styles.
                        val strokes = entities.map { entity ->
                            val style = try {
                                PenStyle.valueOf(entity.penStyle)
                            } catch (e: Exception) {
                                PenStyle.BALLPEN
                            }
                            InMemoryStroke(
                                entity.id,
                                StrokePointConverter.fromJson(entity.points).toMutableList(),
                                entity.strokeWidth,
                                entity.color,
                                style
                            )
                        }
                        // The page count is derived from the strokes and the canvas height before
                        // serialising.
                        val json = StrokeSyncSerializer.serialize(
                            strokes, note.pageBackgrounds, StrokeSyncSerializer.pageCount(strokes, note.canvasHeight), note.canvasWidth, note.canvasHeight
                        )
                        // Strokes and PDF each take the note mutex separately, so another sync of
                        // the note can run between them. The top-level step goes past the remote
                        // version, whose file the last successful save already wrote.
                        val start = System.currentTimeMillis()
                        app.milavia.data.remote.syncStrokesAndThumbnail(lockFor(note.id), start, note.id, note.strokeVersion, json, noteDao, thumbFile, start)
                        // A PDF lock timeout or upload failure is logged inside syncPdf and does
                        // not reach this catch.
                        syncPdf(context, note.id)
                        Log.d(TAG, "Retried sync for PENDING_UPDATE note ${note.id}")
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        Log.w(TAG, "Retry sync failed for note ${note.id}", e)
                    }
                }
            }

            // pullRemoteChanges catches and logs its own failures inside its try, so the
            // stale-mutex cleanup below still runs after a failed pull.
            pullRemoteChanges(context, noteDao, strokeDao, forceDownload, onProgress)
            Log.d(TAG, "syncAllLocal complete: ${notes.size} notes checked")
            val duration = System.currentTimeMillis() - startMs
            SyncLogger.logOperationComplete("syncAllLocal", null, duration, mapOf(
                "notesChecked" to notes.size,
                "forceDownload" to forceDownload
            ))
            // This runs after the pull, so notes imported from the server count as local and keep
            // their mutexes.
            cleanupStaleMutexes(noteDao)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            val duration = System.currentTimeMillis() - startMs
            Log.e(TAG, "syncAllLocal failed", e)
            SyncLogger.logOperationError("syncAllLocal", null, e, mapOf(
                "duration_ms" to duration,
                "forceDownload" to forceDownload
            ))
        }
    }

    /**
     * Cleans up stale per-note mutexes that no longer correspond to any local note.
     */
    private suspend fun cleanupStaleMutexes(noteDao: NoteDao) {
        try {
            // Note ids are read afresh, so notes deleted during the pass are pruned too.
            val localNoteIds = noteDao.getAll().map { it.id }.toSet()
            var removed = 0
            // Keys are copied to a list so that entries can be removed while iterating.
            val iter = noteLocks.keys().toList()
            for (noteId in iter) {
                if (noteId !in localNoteIds) {
                    val lock = noteLocks[noteId]!!
                    // A mutex in use is kept, so its waiters and new lockFor callers still share
                    // it with the running holder.
                    if (!lock.isLocked) {
                        // The next lockFor call for this id creates a new mutex.
                        noteLocks.remove(noteId)
                        removed++
                    }
                }
            }
            if (removed > 0) Log.d(TAG, "Cleaned up $removed stale mutexes (${noteLocks.size} remaining)")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.w(TAG, "Failed to clean up stale mutexes", e)
        }
    }

    /**
     * Deletes a note from Supabase under the per-note mutex.
     * Returns immediately if cloud sync is disabled.
     */
    suspend fun deleteNote(noteId: String, strokeVersion: Int = 0) {
        // strokeVersion is the highest stored version to remove. The default of 0 deletes no
        // stroke objects.
        if (!Preferences.cloudSyncEnabled) return
        val lock = lockFor(noteId)
        val callStartMs = System.currentTimeMillis()
        try {
        withTimeout(30_000L) {
        lock.withLock {
            lockHolders[noteId] = "deleteNote"
            try {
                val client = SupabaseManager.client
                val userId = client.auth.currentUserOrNull()?.id ?: return@withLock
                // The order is row, then stroke objects, then PDF. A failure at any step is logged
                // and skips the steps after it.
                client.from("notes").delete {
                    filter { eq("id", noteId) }
                }
                // Each version from 1 up is deleted by name; for example, strokeVersion 3 removes
                // <user>/<note>.1.json, .2.json and .3.json.
                val strokePaths = (1..strokeVersion).map { "$userId/$noteId.$it.json" }
                if (strokePaths.isNotEmpty()) client.storage.from("strokes").delete(strokePaths)
                // The PDF is deleted even if none was ever exported. A failure here is logged
                // after the row and strokes are already gone.
                client.storage.from("pdfs").delete("$userId/$noteId.pdf")
                Log.d(TAG, "Deleted remote note $noteId")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e(TAG, "Delete failed for $noteId", e)
            } finally {
                lockHolders.remove(noteId)
            }
        }
        }
        } catch (e: TimeoutCancellationException) {
            val waitMs = System.currentTimeMillis() - callStartMs
            Log.e(TAG, "LOCK TIMEOUT noteId=${noteId.take(8)} caller=deleteNote waitMs=${waitMs}ms holder=${lockHolders[noteId] ?: "unknown"}")
        }
    }

    /**
     * Lists the stroke versions stored remotely for a note, newest first.
     * Returns an empty list if cloud sync is disabled, not signed in, or listing fails.
     */
    suspend fun listStrokeVersions(noteId: String): List<StrokeVersionInfo> {
        if (!Preferences.cloudSyncEnabled) return emptyList()
        try {
            val client = SupabaseManager.client
            val user = client.auth.currentUserOrNull() ?: return emptyList()
            val userId = user.id
            val files = mutableListOf<FileObject>()
            var offset = 0
            // Example: 2,350 matches arrive as pages of 1000, 1000 and 350, ending at the short
            // page. Exactly 1000 matches cost one extra empty request.
            val pageSize = 1000
            // Page through the user's folder until a short page arrives
            while (true) {
                val page = client.storage.from("strokes").list(userId) {
                    // The storage search matches on name text, so other objects can come back. The
                    // regex below keeps only this note's stroke files.
                    search = noteId
                    limit = pageSize
                    this.offset = offset
                }
                files.addAll(page)
                if (page.size < pageSize) break
                offset += pageSize
            }
            // Only <noteId>.<digits>.json is matched; for example, abc.12.json gives 12, while
            // abc.pdf is dropped.
            val pattern = Regex("^" + Regex.escape(noteId) + "\\.(\\d+)\\.json$")
            return files.mapNotNull { file ->
                val match = pattern.matchEntire(file.name) ?: return@mapNotNull null
                // Digit strings too large for an Int are skipped rather than failing the listing.
                val version = match.groupValues[1].toIntOrNull() ?: return@mapNotNull null
                StrokeVersionInfo(version, file.createdAt)
            }.sortedByDescending { it.version }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e(TAG, "listStrokeVersions failed for $noteId", e)
            return emptyList()
        }
    }

    /**
     * Downloads the strokes JSON of one specific version of a note.
     * Returns null if cloud sync is disabled, not signed in, or the download fails.
     */
    suspend fun downloadStrokesForVersion(noteId: String, version: Int): String? {
        if (!Preferences.cloudSyncEnabled) return null
        return try {
            val client = SupabaseManager.client
            val user = client.auth.currentUserOrNull() ?: return null
            // Uses the same object naming as the uploads: the user id folder, then note id and
            // version.
            val path = "${user.id}/$noteId.$version.json"
            // The object is fetched with the signed-in session, read fully into memory and decoded
            // as UTF-8.
            val bytes = client.storage.from("strokes").downloadAuthenticated(path)
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e(TAG, "downloadStrokesForVersion failed for $noteId v$version", e)
            null
        }
    }

}
