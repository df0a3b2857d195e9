package app.milavia.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The app's one Room database (tables notes and strokes). Point lists and page backgrounds are
 * stored as JSON strings, written by StrokePointConverter and PageBackgroundsConverter.
 */
@Database(entities = [Note::class, Stroke::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun noteDao(): NoteDao

    abstract fun strokeDao(): StrokeDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "milavia.db"
                ).build().also { instance = it }
            }
    }
}
