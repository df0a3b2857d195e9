package app.milavia.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * syncStatus stores a SyncStatus name. 0xFF000000 is too large for Int, so toInt() wraps it.
 * A note's strokes are deleted with the note.
 */
@Entity(
    tableName = "strokes",
    foreignKeys = [ForeignKey(
        entity = Note::class,
        parentColumns = ["id"],
        childColumns = ["noteId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("noteId")]
)
data class Stroke(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val noteId: String,
    val points: String = "",
    val strokeWidth: Float = 3f,
    val color: Int = 0xFF000000.toInt(),
    val penStyle: String = "BALLPEN",
    val createdAt: Long = System.currentTimeMillis(),
    val syncStatus: String = SyncStatus.LOCAL_ONLY.name
)
