package unnamed

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.brilarix.notably.R
import com.brilarix.notably.model.database.AppDatabase
import com.brilarix.notably.model.database.NoteRepository
import com.brilarix.notably.model.ui.Note
import io.reactivex.disposables.CompositeDisposable
import java.io.File

internal object DatabaseProvider {

	lateinit var database: AppDatabase
}

internal class MainViewModel(application: Application) : AndroidViewModel(application) {

	enum class NoteOption(val labelRes: Int) { EDIT(R.string.edit), DELETE(R.string.delete) }

	val repository = NoteRepository()

	val disposables = CompositeDisposable()

	var selectedNote: Note? = null

	val mutableNoteOptions = MutableLiveData<Array<Int>>()
	val noteOptions: LiveData<Array<Int>> = mutableNoteOptions

	val mutableNoteEvents = MutableLiveData<NoteOption>()
	val noteEvents: LiveData<NoteOption> = mutableNoteEvents

	val mutableErrorMessage = MutableLiveData<Int>()
	val errorMessage: LiveData<Int> = mutableErrorMessage

	val mutableDatabaseRestored = MutableLiveData<Unit>()
	val databaseRestored: LiveData<Unit> = mutableDatabaseRestored

	val mutableListUpdates = MutableLiveData<String>()
	val listUpdates: LiveData<String> = mutableListUpdates

	fun getDatabaseFile(): File = getApplication<Application>().getDatabasePath("note-database")

	override fun onCleared() = disposables.clear()
}

internal class NoteListViewModel : ViewModel() {

	private val searchText = MutableLiveData("")

	/** A new query for each search text, so the list follows every change to the notes it shows. */
	val notes: LiveData<List<Note>> = Transformations.switchMap(searchText) { NoteRepository().find(it) }

	fun load(text: String) {
		searchText.value = text
	}
}
