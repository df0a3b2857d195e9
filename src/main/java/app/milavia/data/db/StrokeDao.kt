package app.milavia.data.db

/**
 * Strokes are fetched and deleted either by their own id or by noteId.
 */
interface StrokeDao {
    suspend fun insert(stroke: Stroke)

    suspend fun insertAll(strokes: List<Stroke>)

    suspend fun getByNoteId(noteId: String): List<Stroke>

    suspend fun deleteById(id: String)

    suspend fun deleteByNoteId(noteId: String)
}
