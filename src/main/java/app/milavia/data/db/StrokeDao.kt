/*
 * Room data access for the strokes table: both inserts overwrite any row with the same id, and
 * reads return one note's strokes in drawing order.
 */
package app.milavia.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StrokeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(stroke: Stroke)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(strokes: List<Stroke>)

    /**
     * Strokes sharing a createdAt millisecond fall back to rowid, so ties keep insertion order.
     */
    @Query("SELECT * FROM strokes WHERE noteId = :noteId ORDER BY createdAt, rowid")
    suspend fun getByNoteId(noteId: String): List<Stroke>

    @Query("DELETE FROM strokes WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM strokes WHERE noteId = :noteId")
    suspend fun deleteByNoteId(noteId: String)
}
