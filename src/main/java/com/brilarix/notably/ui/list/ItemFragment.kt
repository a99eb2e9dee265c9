/*
 * Shows the notes in a two-column staggered grid and sends taps to the hosting MainActivity. The
 * adapter's callback gets a note, its layout and a long-click flag. A long click stores the layout
 * and the note and publishes option labels through the activity-scoped MainViewModel. A plain
 * click opens the editor with a transition from that layout. The grid is built in onCreateView,
 * and the adapter and observers are attached afterwards in onViewCreated.
 */
package com.brilarix.notably.ui.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.brilarix.notably.R
import com.brilarix.notably.ui.main.MainActivity
import unnamed.GridSpacingItemDecoration
import unnamed.ListUpdateObserver
import unnamed.MainViewModel
import unnamed.NoteAdapter
import unnamed.NoteListViewModel
import unnamed.NotesObserver

internal class ItemFragment : Fragment() {

	internal interface OnItemClickListener

	private val itemViewModel by viewModels<NoteListViewModel>()

	private val mainViewModel by activityViewModels<MainViewModel>()

	/**
	 * The callback casts context to MainActivity, so this fragment only works when that activity
	 * hosts it.
	 */
	private val noteAdapter = NoteAdapter { note, layout, longClick ->
		val listener = context as MainActivity
		if (longClick) {
			// Keep the layout for the later transition and offer the note options.
			listener.run {
				// Kept so that a later note option can animate from the card that was
				// long-pressed.
				pendingTransitionLayout = layout
				mainViewModel.selectedNote = note
				// Publishes the labels of every NoteOption in enum order, and the activity's
				// NoteOptionsObserver reacts to them.
				mainViewModel.mutableNoteOptions.value =
					MainViewModel.NoteOption.values().map { it.labelRes }.toTypedArray()
			}
		} else {
			listener.openNoteEditor(note = note, transformationLayout = layout)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.fragment_item_list, container, false)
		view.findViewById<RecyclerView>(R.id.notes_list).run {
			// The span count of 2 must match the 2 given to the spacing decoration, or the spacing
			// is computed for the wrong column count.
			layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
			addItemDecoration(
				GridSpacingItemDecoration(2, this@ItemFragment.resources.getDimensionPixelSize(R.dimen.margin_padding_small), true)
			)
		}
		return view
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		view.findViewById<RecyclerView>(R.id.notes_list).adapter = noteAdapter
		// Both observers are bound to viewLifecycleOwner, so they stop once the view is destroyed,
		// even while the fragment itself lives on.
		mainViewModel.listUpdates.observe(viewLifecycleOwner, ListUpdateObserver(this))
		itemViewModel.notes.observe(viewLifecycleOwner, NotesObserver(this, view))
	}
}
