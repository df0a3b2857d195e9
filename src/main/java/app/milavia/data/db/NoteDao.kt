/*
 * Room turns each annotated method into SQL on the notes table. Reads return whole rows. The
 * narrow UPDATE queries each change only the named columns, so the row's other fields keep their
 * stored values. The note lists come newest-edited first by updatedAt. No UPDATE or DELETE here
 * reports whether any row matched, so an unknown id passes without notice.
 */
package app.milavia.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * Notes by id, folder or folder prefix. insert aborts on an existing id (a replace would drop the
 * note's strokes through the cascade).
 */
@Dao
interface NoteDao {
    @Insert
    suspend fun insert(note: Note)

    /**
     * Room matches the row by primary key and writes every column from the given object, so a copy
     * read earlier overwrites columns changed since.
     */
    @Update
    suspend fun update(note: Note)

    /**
     * Null when no note has this id.
     */
    @Query("SELECT * FROM notes WHERE id = :id")
    suspend fun getById(id: String): Note?

    @Query("SELECT * FROM notes ORDER BY updatedAt DESC")
    suspend fun getAll(): List<Note>

    @Query("SELECT * FROM notes WHERE folderPath = :folderPath ORDER BY updatedAt DESC")
    suspend fun getByFolder(folderPath: String): List<Note>

    /** The folder itself and its sub-folders: "a/b" matches "a/b" and "a/b/c", not "a/bc". */
    @Query("SELECT * FROM notes WHERE folderPath = :prefix OR substr(folderPath, 1, length(:prefix) + 1) = :prefix || '/' ORDER BY updatedAt DESC")
    suspend fun getByFolderPrefix(prefix: String): List<Note>

    /**
     * Only folders holding at least one note appear, including Home as "" and any trash paths.
     */
    @Query("SELECT DISTINCT folderPath FROM notes")
    suspend fun getAllFolderPaths(): List<String>

    @Query("SELECT COUNT(*) FROM notes")
    suspend fun countAllNotes(): Int

    @Query("UPDATE notes SET title = :title WHERE id = :id")
    suspend fun updateTitle(id: String, title: String)

    @Query("UPDATE notes SET folderPath = :folderPath WHERE id = :id")
    suspend fun updateFolderPath(id: String, folderPath: String)

    @Query("DELETE FROM notes WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("UPDATE notes SET syncStatus = :status WHERE id = :id")
    suspend fun updateSyncStatus(id: String, status: String)

    /**
     * The increment runs in SQL on the stored value, so it does not depend on the caller's copy: a
     * stored version of 3 becomes 4.
     */
    @Query("UPDATE notes SET syncStatus = :status, strokeVersion = strokeVersion + 1 WHERE id = :id")
    suspend fun updateStrokesSyncedWithVersionIncrement(id: String, status: String)

    @Query("UPDATE notes SET thumbnailPath = :path WHERE id = :id")
    suspend fun saveThumbnail(id: String, path: String)

    /**
     * The status is fixed to SYNCED here, while updateStrokesSynced takes it as an argument.
     */
    @Query("UPDATE notes SET syncStatus = 'SYNCED', thumbnailPath = :thumbnailPath WHERE id = :id")
    suspend fun updateStrokesSyncedWithThumbnail(id: String, thumbnailPath: String)

    @Query("UPDATE notes SET syncStatus = :status WHERE id = :id")
    suspend fun updateStrokesSynced(id: String, status: String)

    @Query("UPDATE notes SET bgType = :template, bgSpacingLevel = :spacingLevel, bgShowDate = :showDate WHERE id = :id")
    suspend fun updateBackground(id: String, template: String, spacingLevel: Int, showDate: Int)

    @Query("UPDATE notes SET pageBackgrounds = :json WHERE id = :id")
    suspend fun updatePageBackgrounds(id: String, json: String)
}
