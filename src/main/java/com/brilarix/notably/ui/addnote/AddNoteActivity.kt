/*
 * Edits one note's text and saves it when the user goes back. The starting text comes from the
 * shared currentNote when it is set, and otherwise from the content extra. The save reuses
 * currentNote's id, replacing that row, or uses 0 to insert a new note.
 */
package com.brilarix.notably.ui.addnote

import android.os.Bundle
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.brilarix.notably.R
import com.brilarix.notably.model.database.NoteRepository
import com.brilarix.notably.model.ui.Note
import com.skydoves.transformationlayout.onTransformationEndContainer
import io.reactivex.schedulers.Schedulers

internal class AddNoteActivity : AppCompatActivity() {

	companion object {

		/**
		 * Shared by all instances and read in both onCreate and onBackPressed. When it is null,
		 * the editor starts from the content extra and saves as a new note.
		 */
		var currentNote: Note? = null
	}

	private lateinit var editor: EditText

	override fun onCreate(savedInstanceState: Bundle?) {
		// Reads the transformation parameters from the parcelable extra under the library's key,
		// before super.onCreate runs.
		onTransformationEndContainer(intent.getParcelableExtra("com.skydoves.transformationlayout"))
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_add_note)
		editor = findViewById(R.id.note_content)
		editor.setText(currentNote?.content ?: intent.getStringExtra("content"))
		// Only launches that set open_keyboard focus the editor and force the soft keyboard to
		// show.
		if (intent.getBooleanExtra("open_keyboard", false)) {
			editor.requestFocus()
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
		}
	}

	override fun onBackPressed() {
		val content = editor.text.toString()
		// Blank text saves nothing, so leaving an empty editor creates no note. The save runs on
		// the io scheduler and is not awaited before the activity finishes.
		if (content.isNotBlank()) {
			NoteRepository().save(Note(currentNote?.id ?: 0, content)).subscribeOn(Schedulers.io()).subscribe()
		}
		super.onBackPressed()
	}
}
