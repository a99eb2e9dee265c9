package unnamed

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.brilarix.notably.R
import com.brilarix.notably.model.ui.Note
import com.brilarix.notably.ui.main.MainActivity
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.io.OutputStream

internal class NotesObserver(fragment: Fragment, private val view: View) : Observer<List<Note>> {

	override fun onChanged(notes: List<Note>) {
		(view.findViewById<RecyclerView>(R.id.notes_list).adapter as NoteAdapter).notes = notes
	}
}

internal class ListUpdateObserver(fragment: Fragment) : Observer<String> {

	private val noteListViewModel by fragment.viewModels<NoteListViewModel>()

	override fun onChanged(text: String) = noteListViewModel.load(text)
}

internal class NoteOptionsObserver(private val activity: MainActivity) : Observer<Array<Int>> {

	override fun onChanged(labels: Array<Int>) {
		AlertDialog.Builder(activity)
			.setItems(labels.map { activity.getString(it) }.toTypedArray()) { _, which ->
				activity.mainViewModel.mutableNoteEvents.value =
					MainViewModel.NoteOption.values().first { it.labelRes == labels[which] }
			}
			.show()
	}
}

internal class NoteEventObserver(private val activity: MainActivity) : Observer<MainViewModel.NoteOption> {

	override fun onChanged(option: MainViewModel.NoteOption) {
		val viewModel = activity.mainViewModel
		val note = viewModel.selectedNote ?: return
		when (option) {
			MainViewModel.NoteOption.EDIT ->
				activity.openNoteEditor(note = note, transformationLayout = activity.pendingTransitionLayout!!)
			MainViewModel.NoteOption.DELETE ->
				viewModel.repository.delete(note).subscribeOn(Schedulers.io()).subscribe().addTo(viewModel.disposables)
		}
	}
}

internal class DatabaseRestoredObserver(private val activity: MainActivity) : Observer<Unit> {

	/** Loads the list again for its current search text, from the restored file. */
	override fun onChanged(unit: Unit) = with(activity.mainViewModel) {
		mutableListUpdates.value = listUpdates.value ?: ""
	}
}

internal class ErrorMessageObserver(private val activity: MainActivity) : Observer<Int> {

	override fun onChanged(message: Int) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
}

internal class DatabaseBackupConsumer(private val mainViewModel: MainViewModel, private val fos: OutputStream) : Consumer<File> {

	override fun accept(file: File) {
		try {
			fos.use { file.inputStream().use { input -> input.copyTo(it) } }
		} catch (e: IOException) {
			mainViewModel.mutableErrorMessage.postValue(R.string.error_occurred_backup)
		}
	}
}
