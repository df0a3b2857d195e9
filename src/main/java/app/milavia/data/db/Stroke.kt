package app.milavia.data.db

import java.util.UUID

/**
 * syncStatus stores a SyncStatus name. 0xFF000000 is too large for Int, so toInt() wraps it.
 */
data class Stroke(
    val id: String = UUID.randomUUID().toString(),
    val noteId: String,
    val points: String = "",
    val strokeWidth: Float = 3f,
    val color: Int = 0xFF000000.toInt(),
    val penStyle: String = "BALLPEN",
    val createdAt: Long = System.currentTimeMillis(),
    val syncStatus: String = SyncStatus.LOCAL_ONLY.name
)
