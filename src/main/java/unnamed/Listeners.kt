package unnamed

import android.Manifest
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.SearchView
import com.brilarix.notably.R
import com.brilarix.notably.ui.main.MainActivity
import com.skydoves.transformationlayout.TransformationLayout
import pub.devrel.easypermissions.EasyPermissions

internal class MainFabClickListener(private val activity: MainActivity) : View.OnClickListener {

	override fun onClick(view: View) =
		activity.openNoteEditor(openKeyboard = true, transformationLayout = view.parent as TransformationLayout)
}

internal class SearchQueryListener(private val activity: MainActivity) : SearchView.OnQueryTextListener {

	override fun onQueryTextSubmit(query: String) = false

	override fun onQueryTextChange(newText: String): Boolean {
		activity.mainViewModel.mutableListUpdates.value = newText
		return true
	}
}

internal class IntentCallback(private val activity: MainActivity) {

	fun onTextShared(text: String) = activity.openNoteEditor(content = text,
		transformationLayout = activity.findViewById<View>(R.id.main_fab).parent as TransformationLayout)
}

internal class IntentHandler(private val callback: IntentCallback) {

	fun handle(intent: Intent) {
		if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
			intent.getStringExtra(Intent.EXTRA_TEXT)?.let(callback::onTextShared)
		}
	}
}

internal class BackupController {

	lateinit var activity: MainActivity

	fun backup() {
		val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
		if (EasyPermissions.hasPermissions(activity, permission)) {
			val intentBackup = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
				.setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, "note-database")
			// Request code 402 is handled in MainActivity.onActivityResult as a backup.
			activity.startActivityForResult(intentBackup, 402)
		} else {
			EasyPermissions.requestPermissions(activity, activity.getString(R.string.backup_permission), 403, permission)
		}
	}
}
