/*
 * Holds the main screen's support pieces: the database holder, view models, list adapter and
 * spacing, observers, listeners, backup helpers and a rate dialog. Search text goes from the
 * search view into MainViewModel.mutableListUpdates. ListUpdateObserver copies it into
 * NoteListViewModel.searchText, whose switchMap queries the DAO; NotesObserver then hands the
 * resulting list to NoteAdapter. Option labels and picks travel through noteOptions and
 * noteEvents, and selectedNote holds the target note. DatabaseProvider.database must be assigned
 * before any repository or query use.
 */
package unnamed

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.brilarix.notably.R
import com.brilarix.notably.model.database.AppDatabase
import com.brilarix.notably.model.database.NoteRepository
import com.brilarix.notably.model.ui.Note
import com.brilarix.notably.ui.main.MainActivity
import com.skydoves.transformationlayout.TransformationLayout
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.io.OutputStream
import pub.devrel.easypermissions.EasyPermissions

internal object DatabaseProvider {

	/**
	 * Reading this before it is assigned throws. Every DAO access in this document goes through
	 * it.
	 */
	lateinit var database: AppDatabase
}

internal class MainViewModel(application: Application) : AndroidViewModel(application) {

	/**
	 * NoteOptionsObserver turns a dialog position into values()[which], so the labels shown must
	 * follow this same order.
	 */
	enum class NoteOption(val labelRes: Int) { EDIT(R.string.edit), DELETE(R.string.delete) }

	val repository = NoteRepository()

	val disposables = CompositeDisposable()

	/**
	 * The note that options apply to. NoteEventObserver does nothing while it is null.
	 */
	var selectedNote: Note? = null

	val mutableNoteOptions = MutableLiveData<Array<Int>>()
	val noteOptions: LiveData<Array<Int>> = mutableNoteOptions

	val mutableNoteEvents = MutableLiveData<NoteOption>()
	val noteEvents: LiveData<NoteOption> = mutableNoteEvents

	val mutableErrorMessage = MutableLiveData<Int>()
	val errorMessage: LiveData<Int> = mutableErrorMessage

	val mutableDatabaseRestored = MutableLiveData<Unit>()
	val databaseRestored: LiveData<Unit> = mutableDatabaseRestored

	/**
	 * Starts as empty text, so the first query matches every note.
	 */
	val mutableListUpdates = MutableLiveData("")
	val listUpdates: LiveData<String> = mutableListUpdates

	fun getDatabaseFile() = repository.databaseFile

	/**
	 * Disposes any pending deletes that NoteEventObserver added.
	 */
	override fun onCleared() = disposables.clear()
}

internal class NoteListViewModel : ViewModel() {

	val searchText = MutableLiveData("")

	/**
	 * Each change of searchText swaps in a fresh query's LiveData, so only results for the latest
	 * text reach observers.
	 */
	val notes: LiveData<List<Note>> = Transformations.switchMap(searchText) { DatabaseProvider.database.noteDao().find(it) }
}

internal class NoteAdapter(private val callback: (Note, TransformationLayout, Boolean) -> Unit) :
	RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * Setting the list redraws every row; no per-item diff is done.
	 */
	var notes = listOf<Note>()
		set(value) {
			field = value
			notifyDataSetChanged()
		}

	override fun getItemCount() = notes.size

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
		object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_note, parent, false)) {}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		val note = notes[position]
		// The root of item_note must be a TransformationLayout, or this cast throws. The layout
		// goes to the callback together with whether the press was long.
		val layout = holder.itemView as TransformationLayout
		layout.findViewById<TextView>(R.id.content).text = note.content
		layout.setOnClickListener { callback(note, layout, false) }
		layout.setOnLongClickListener {
			callback(note, layout, true)
			// Returning true consumes the long press.
			true
		}
	}
}

internal class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int, private val includeEdge: Boolean) :
	RecyclerView.ItemDecoration() {

	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		// This cast assumes the list uses a StaggeredGridLayoutManager. Only items in the first
		// row, at adapter positions below spanCount, get top spacing.
		val column = (view.layoutParams as StaggeredGridLayoutManager.LayoutParams).spanIndex
		val top = if (parent.getChildAdapterPosition(view) < spanCount) spacing else 0
		// Example with spanCount 2 and spacing 16: column 0 gets left 16 and right 8, and column 1
		// gets left 8 and right 16. Outer edges are therefore 16 and the middle gap is 8+8=16.
		// Bottom spacing is always added. With includeEdge false, no offsets are set.
		if (includeEdge) outRect.set(spacing - column * spacing / spanCount, top, (column + 1) * spacing / spanCount, spacing)
	}
}

internal class NotesObserver(fragment: Fragment, private val view: View) : Observer<List<Note>> {

	/**
	 * The notes_list adapter must already be a NoteAdapter when data arrives, or the cast throws.
	 */
	override fun onChanged(notes: List<Note>) {
		(view.findViewById<RecyclerView>(R.id.notes_list).adapter as NoteAdapter).notes = notes
	}
}

internal class ListUpdateObserver(fragment: Fragment) : Observer<String> {

	/**
	 * Resolved lazily on the first change, scoped to the given fragment.
	 */
	private val noteListViewModel by fragment.viewModels<NoteListViewModel>()

	override fun onChanged(text: String) {
		noteListViewModel.searchText.value = text
	}
}

internal class MainFabClickListener(private val activity: MainActivity) : View.OnClickListener {

	override fun onClick(view: View) =
		activity.openNoteEditor(openKeyboard = true, transformationLayout = view.parent as TransformationLayout)
}

internal class SearchQueryListener(private val activity: MainActivity) : SearchView.OnQueryTextListener {

	/**
	 * Returning false leaves submit to the SearchView default; filtering already follows each
	 * keystroke.
	 */
	override fun onQueryTextSubmit(query: String) = false

	override fun onQueryTextChange(newText: String): Boolean {
		activity.mainViewModel.mutableListUpdates.value = newText
		return true
	}
}

internal class IntentCallback(private val activity: MainActivity) {

	fun onTextShared(text: String) {
		val layout = activity.findViewById<View>(R.id.main_fab).parent as TransformationLayout
		// A share is no tap: the throttle, which starts with the layout, must not drop it.
		layout.throttledTime = 0
		activity.openNoteEditor(content = text, transformationLayout = layout)
	}
}

internal class IntentHandler(private val callback: IntentCallback) {

	fun handle(intent: Intent) {
		if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
			// Only plain-text sends are handled, and a send with no EXTRA_TEXT is ignored.
			intent.getStringExtra(Intent.EXTRA_TEXT)?.let(callback::onTextShared)
		}
	}
}

internal class BackupController {

	/**
	 * Must be set before backup() is called.
	 */
	lateinit var activity: MainActivity

	fun backup() {
		// When the permission is granted, the create-document picker starts under request 402;
		// otherwise the permission is requested under 403.
		if (EasyPermissions.hasPermissions(activity, WRITE_EXTERNAL_STORAGE)) {
			val intentBackup = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
			activity.startActivityForResult(intentBackup, 402)
		} else {
			EasyPermissions.requestPermissions(activity, activity.getString(R.string.backup_permission), 403, WRITE_EXTERNAL_STORAGE)
		}
	}
}

internal class DatabaseBackupConsumer(private val mainViewModel: MainViewModel, private val fos: OutputStream) : Consumer<File> {

	override fun accept(file: File) {
		try {
			// use closes the stream even if writing fails. The whole database file is read into
			// memory first. Only an IOException becomes an error message, which is posted because
			// this may run off the main thread.
			fos.use { it.write(file.readBytes()) }
		} catch (e: IOException) {
			mainViewModel.mutableErrorMessage.postValue(R.string.error_occurred_backup)
		}
	}
}

internal class NoteOptionsObserver(private val activity: MainActivity) : Observer<Array<Int>> {

	override fun onChanged(labels: Array<Int>) {
		// Items show the label strings in array order, and the chosen position indexes
		// NoteOption.values().
		AlertDialog.Builder(activity).setItems(labels.map { activity.getString(it) }.toTypedArray()) { _, which ->
			activity.mainViewModel.mutableNoteEvents.value = MainViewModel.NoteOption.values()[which]
		}.show()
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

	/**
	 * Assigning the current text back emits it again, so ListUpdateObserver re-sets searchText and
	 * the list re-queries the restored database.
	 */
	override fun onChanged(unit: Unit) = with(activity.mainViewModel) { mutableListUpdates.value = listUpdates.value }
}

internal class ErrorMessageObserver(private val activity: MainActivity) : Observer<Int> {

	override fun onChanged(message: Int) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
}

internal class RateAppDialogBuilder(val context: Context) {
	/**
	 * With the default sessionCount of 0 the dialog never appears, because the first counted
	 * session is 1.
	 */
	var threshold = 0f
	var sessionCount = 0
	var colorRes = 0
}

internal class RateAppDialog(private val context: Context, private val builder: RateAppDialogBuilder) {

	fun show() {
		val preferences = context.getSharedPreferences("rate_app", Context.MODE_PRIVATE)
		// Counts and stores this session before deciding. Example: with sessionCount 3 the third
		// call shows the dialog, and every later call skips it because the check is equality.
		val sessions = preferences.getInt("sessions", 0) + 1
		preferences.edit().putInt("sessions", sessions).apply()
		if (sessions != builder.sessionCount) return
		val ratingBar = RatingBar(context).apply {
			numStars = 5
			progressTintList = ContextCompat.getColorStateList(context, builder.colorRes)
		}
		val dialog = AlertDialog.Builder(context).setTitle(R.string.rate_app)
			.setView(FrameLayout(context).apply { addView(ratingBar, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)) }).show()
		ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
			if (rating >= builder.threshold) {
				context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
			}
			dialog.dismiss()
		}
	}
}
