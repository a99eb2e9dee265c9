package unnamed

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.brilarix.notably.R
import com.brilarix.notably.model.ui.Note
import com.skydoves.transformationlayout.TransformationLayout

internal class NoteAdapter(
	private val callback: (Note, TransformationLayout, Boolean) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	var notes = listOf<Note>()
		set(value) {
			field = value
			notifyDataSetChanged()
		}

	override fun getItemCount() = notes.size

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
		LayoutInflater.from(parent.context).inflate(R.layout.item_note, parent, false)) {}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		val note = notes[position]
		val layout = holder.itemView as TransformationLayout
		layout.findViewById<TextView>(R.id.content).text = note.content
		layout.setOnClickListener { callback(note, layout, false) }
		layout.setOnLongClickListener {
			callback(note, layout, true)
			true
		}
	}
}

internal class GridSpacingItemDecoration(
	private val spanCount: Int,
	private val spacing: Int,
	private val includeEdge: Boolean
) : RecyclerView.ItemDecoration() {

	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		val column = (view.layoutParams as StaggeredGridLayoutManager.LayoutParams).spanIndex
		val firstRow = parent.getChildAdapterPosition(view) < spanCount
		if (includeEdge) {
			outRect.set(spacing - column * spacing / spanCount, if (firstRow) spacing else 0,
				(column + 1) * spacing / spanCount, spacing)
		} else {
			outRect.set(column * spacing / spanCount, if (firstRow) 0 else spacing,
				spacing - (column + 1) * spacing / spanCount, 0)
		}
	}
}
