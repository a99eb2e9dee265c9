/*
 * Stores notes in a one-table Room database. NoteRepository fetches the DAO through
 * DatabaseProvider on every access and wraps writes in Completables that run only when subscribed.
 * Searches return LiveData, which Room refreshes after the table changes.
 */
package com.brilarix.notably.model.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import com.brilarix.notably.model.ui.Note
import io.reactivex.Completable
import io.reactivex.Single
import java.io.File
import unnamed.DatabaseProvider

@Database(entities = [Note::class], version = 1)
internal abstract class AppDatabase : RoomDatabase() {

	abstract fun noteDao(): NoteDao
}

@Dao
internal interface NoteDao {

	/**
	 * The text is wrapped in % on both sides, so an empty string matches every note. Ordering by
	 * id keeps notes in insertion order.
	 */
	@Query("SELECT * FROM Note WHERE content LIKE '%' || :text || '%' ORDER BY id")
	fun find(text: String): LiveData<List<Note>>

	/**
	 * REPLACE makes saving a note whose id already exists overwrite that row, which is how edits
	 * are stored.
	 */
	@Insert(onConflict = OnConflictStrategy.REPLACE)
	fun save(note: Note)

	@Delete
	fun delete(note: Note)
}

internal class NoteRepository {

	private val noteDao get() = DatabaseProvider.database.noteDao()

	fun save(note: Note) = Completable.fromAction { noteDao.save(note) }

	fun delete(note: Note) = Completable.fromAction { noteDao.delete(note) }

	val databaseFile get() = File(DatabaseProvider.database.openHelper.writableDatabase.path!!)

	fun saveDatabase(): Single<File> = Single.fromCallable { databaseFile }
}
