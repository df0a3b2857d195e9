package app.milavia.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * One note. folderPath "" is Home and ".trash/…" is the trash; syncStatus stores a SyncStatus
 * name; hasPdfBackground and bgShowDate are 0/1; canvas sizes of 0 mean not known yet.
 */
@Entity(tableName = "notes")
data class Note(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val folderPath: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val syncStatus: String = SyncStatus.LOCAL_ONLY.name,
    val lastSyncedAt: Long? = null,
    val strokeVersion: Int = 1,
    val hasPdfBackground: Int = 0,
    val thumbnailPath: String? = null,
    val pageBackgrounds: String = "",
    val canvasWidth: Int = 0,
    val canvasHeight: Int = 0,
    val zoomLevel: Float = 1f,
    val scrollOffsetX: Float = 0f,
    val scrollOffsetY: Float = 0f,
    val bgType: String = "NONE",
    val bgSpacingLevel: Int = 2,
    val bgShowDate: Int = 0
)
