/*
 * Sync states stored by name in Stroke.syncStatus; new strokes default to LOCAL_ONLY.
 */
package app.milavia.data.db

enum class SyncStatus {
    LOCAL_ONLY,
    SYNCED,
    PENDING_UPLOAD,
    PENDING_UPDATE,
    PENDING_DELETE
}
