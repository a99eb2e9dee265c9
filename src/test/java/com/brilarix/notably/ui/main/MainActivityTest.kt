/*
 * Drives MainActivity end to end under Robolectric, covering adding, editing, long-press options,
 * search, sharing, backup and restore, and the rate dialog. Notes are added by building
 * AddNoteActivity from the intent the main activity last started, typing, and pressing back. open
 * pauses and stops the main activity first, and type restarts and resumes it, mirroring a real
 * round trip. Writes land on an io thread, so assertNotes polls, sleeping and advancing the main
 * looper until the visible rows match.
 */
package com.brilarix.notably.ui.main

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brilarix.notably.R
import com.brilarix.notably.ui.addnote.AddNoteActivity
import java.io.File
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

	private var controller = Robolectric.buildActivity(MainActivity::class.java)
	private val activity get() = controller.get()
	private val list get() = activity.findViewById<RecyclerView>(R.id.notes_list)
	private val menu get() = activity.findViewById<Toolbar>(R.id.toolbar).menu

	@Before
	fun launch() = launch(null)

	private fun launch(intent: Intent?) {
		controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
	}

	private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

	private fun assertNotes(vararg notes: String) {
		val texts = { (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.content).text.toString() } }
		// Allows up to 100 rounds of a 20 ms sleep plus 50 ms of looper time. This lets background
		// writes and Room's LiveData refresh reach the list before the final assert.
		repeat(100) { if (texts() != notes.toList()) Thread.sleep(20).also { idle(50) } }
		assertEquals(notes.toList(), texts())
	}

	private fun open(action: () -> Unit = { activity.findViewById<View>(R.id.main_fab).performClick() }): AddNoteActivity {
		// Advances the main looper clock one second so earlier posted work has run before the
		// action.
		idle(1000)
		action()
		controller.pause().stop()
		// The editor is built from the intent the action started, so the action must start an
		// activity.
		return Robolectric.buildActivity(AddNoteActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
	}

	private fun AddNoteActivity.type(text: String = "") {
		findViewById<EditText>(R.id.note_content).append(text)
		onBackPressed()
		controller.restart().resume()
	}

	private fun add(vararg texts: String) = texts.forEach { open().type(it) }

	private fun pick(requestCode: Int, file: File) = shadowOf(activity).nextStartedActivityForResult.run {
		assertEquals(requestCode, this.requestCode)
		// Returns the picked file's uri as a successful result for the request that is checked
		// just above.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
	}

	@Test
	fun start() {
		assertEquals(listOf(R.id.search, R.id.backup, R.id.restore), (0..2).map { menu.getItem(it).itemId })
		assertTrue(list.adapter != null && activity.findViewById<View>(R.id.main_fab).isShown)
	}

	@Test
	fun newNotesInTwoColumns() {
		// A blank note is discarded, so only a and b appear. The second open checks that the fab
		// forces the keyboard visible.
		open().type(" ")
		open().run {
			assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE, window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
			type("a")
		}
		add("b")
		assertNotes("a", "b")
		val (a, b) = (0..1).map { list.getChildAt(it) }
		// The two cards sit in separate columns with equal outer margins.
		assertTrue(a.right < b.left && a.left == list.width - b.right)
	}

	@Test
	fun editNote() {
		add("old")
		assertNotes("old")
		controller.recreate()
		open { list.getChildAt(0).performClick() }.type(" changed")
		assertNotes("old changed")
	}

	@Test
	fun noteOptions() {
		add("a", "b")
		assertNotes("a", "b")
		fun choose(option: Int) {
			list.getChildAt(0).performLongClick()
			val options = (ShadowDialog.getLatestDialog() as AlertDialog).listView
			assertEquals("Delete", options.adapter.getItem(1))
			options.performItemClick(null, option, 0)
		}
		// Option 0 is Edit, which opens the editor; option 1 deletes the first note.
		open { choose(0) }.type("!")
		assertNotes("a!", "b")
		choose(1)
		assertNotes("b")
	}

	@Test
	fun search() {
		add("apple", "pear")
		val searchView = menu.findItem(R.id.search).actionView as SearchView
		// Matching is by substring, so app finds only apple, and an empty query shows every note.
		searchView.setQuery("app", false)
		assertNotes("apple")
		searchView.setQuery("", false)
		assertNotes("apple", "pear")
	}

	@Test
	fun share() {
		val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared")
		open { launch(send) }.type()
		// The second share reaches the running activity through newIntent instead of a fresh
		// launch.
		open { controller.newIntent(send.putExtra(Intent.EXTRA_TEXT, "again")) }.type()
		assertNotes("shared", "again")
	}

	@Test
	fun backupAndRestore() {
		add("a", "b")
		assertNotes("a", "b")
		activity.onOptionsItemSelected(menu.findItem(R.id.backup))
		// The permission is missing at first, so backup asks under 403. Granting it leads on to
		// the 402 picker.
		assertEquals(403, shadowOf(activity).lastRequestedPermission.requestCode)
		shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
		activity.onRequestPermissionsResult(403, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED))
		val backup = File.createTempFile("backup", "db")
		pick(402, backup)
		// The backup is written on another thread, so this waits up to about two seconds for bytes
		// to appear.
		repeat(100) { if (backup.length() == 0L) Thread.sleep(20) }
		add("c")
		assertNotes("a", "b", "c")
		activity.onOptionsItemSelected(menu.findItem(R.id.restore))
		pick(401, backup)
		// Restoring the earlier file drops c.
		assertNotes("a", "b")
	}

	@Test
	fun rateDialog() {
		// Each launch counts a session. Only the third launch shows the dialog, and a five-star
		// rating opens the market link and closes the dialog.
		repeat(2) { launch() }
		assertNull(ShadowDialog.getLatestDialog())
		launch()
		val dialog = ShadowDialog.getLatestDialog()
		((dialog.findViewById<ViewGroup>(R.id.custom).getChildAt(0) as ViewGroup).getChildAt(0) as RatingBar).rating = 5f
		assertEquals(Uri.parse("market://details?id=com.brilarix.notably"), shadowOf(activity).nextStartedActivity.data)
		assertFalse(dialog.isShowing)
	}
}
