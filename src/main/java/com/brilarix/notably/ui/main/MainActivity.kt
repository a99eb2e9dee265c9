/*
 * Hosts the note list and wires up app-wide services. On create it builds the Room database into
 * DatabaseProvider, observes the MainViewModel streams and passes intents to IntentHandler; on
 * destroy it closes the database. openNoteEditor starts AddNoteActivity with a throttled
 * shared-element transition from a TransformationLayout. Backup and restore finish in
 * onActivityResult: code 401 copies a picked file over the database file, and code 402 streams the
 * repository's saved database to a chosen document on the io scheduler. Permission results go to
 * EasyPermissions, which reruns tryPickItem once code 403 is granted.
 */
package com.brilarix.notably.ui.main

import android.app.Activity
import android.app.ActivityOptions
import android.app.SearchManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.room.Room
import androidx.room.RoomDatabase
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.brilarix.notably.R
import com.brilarix.notably.model.database.AppDatabase
import com.brilarix.notably.model.ui.Note
import com.brilarix.notably.ui.addnote.AddNoteActivity
import com.brilarix.notably.ui.list.ItemFragment
import com.skydoves.transformationlayout.TransformationLayout
import com.skydoves.transformationlayout.onTransformationStartContainer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.io.FileOutputStream
import java.io.IOException
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import unnamed.BackupController
import unnamed.DatabaseBackupConsumer
import unnamed.DatabaseProvider
import unnamed.DatabaseRestoredObserver
import unnamed.ErrorMessageObserver
import unnamed.IntentCallback
import unnamed.IntentHandler
import unnamed.MainFabClickListener
import unnamed.MainViewModel
import unnamed.NoteEventObserver
import unnamed.NoteOptionsObserver
import unnamed.RateAppDialog
import unnamed.RateAppDialogBuilder
import unnamed.SearchQueryListener

internal class MainActivity : AppCompatActivity(), ItemFragment.OnItemClickListener {

	companion object {

		const val DEFAULT_CODE: Int = 0
	}

	internal val mainViewModel by viewModels<MainViewModel>()

	private val backupController by lazy { BackupController() }
	
	private val intentHandler by lazy { IntentHandler(IntentCallback(this)) }

	/**
	 * ItemFragment sets this on a long click, so the pressed card is still known when an option is
	 * chosen later.
	 */
	internal var pendingTransitionLayout: TransformationLayout? = null

	@AfterPermissionGranted(403)
	private fun tryPickItem() {
		backupController.backup()
	}

	internal fun openNoteEditor(
		note: Note? = null,
		openKeyboard: Boolean = false,
		content: String? = null,
		transformationLayout: TransformationLayout
	) {
		// The note reaches the editor through a static field, not an intent extra, so it is
		// overwritten on each call.
		AddNoteActivity.currentNote = note

		val intent = Intent(this, AddNoteActivity::class.java).apply {
			putExtra("open_keyboard", openKeyboard)
			putExtra("content", content)
		}

		// Throttles launches by elapsed milliseconds. With duration 300 and a last launch at 1000,
		// a tap at 1200 gives 200, which is not above 300, so it is ignored. A tap at 1400 gives
		// 400 and launches.
		val now = SystemClock.elapsedRealtime()
		if (now - transformationLayout.throttledTime > transformationLayout.duration) {
			transformationLayout.throttledTime = now
			transformationLayout.transitionName = "com.skydoves.transformationlayout"
			// Unwraps ContextWrapper layers until an Activity appears, because a view's context
			// may be a wrapper around the activity. If no Activity is found, the call throws.
			val activity = transformationLayout.context.let {
				var cont = it
				while (cont is ContextWrapper) {
					if (cont is Activity) {
						return@let cont
					}
					cont = cont.baseContext
				}
				null
			} ?: throw IllegalArgumentException("The context parameter is must an activity's context!")

			// The view's transitionName and the name given here must be the same string, or the
			// shared element is not matched.
			val options = ActivityOptions.makeSceneTransitionAnimation(
				activity, transformationLayout, "com.skydoves.transformationlayout").toBundle()

			// The layout's parameters travel with the intent so that the started activity can
			// rebuild the transformation.
			intent.putExtra("com.skydoves.transformationlayout", transformationLayout.getParcelableParams())

			transformationLayout.context.startActivity(intent, options)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		// The theme and the transformation container are both set before super.onCreate, so they
		// are in place before the window and content are created.
		setTheme(R.style.AppTheme_NoActionBar)
		onTransformationStartContainer()
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)

		val toolbar = findViewById<Toolbar>(R.id.toolbar)
		setSupportActionBar(toolbar)

		// Each onCreate replaces the global database, and onDestroy closes it. With TRUNCATE
		// journaling, committed data stays in the single database file, so the file copy done on
		// restore replaces all of it.
		DatabaseProvider.database = Room.databaseBuilder(applicationContext, AppDatabase::class.java, "note-database")
			.setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
			.build()
		findViewById<FloatingActionButton>(R.id.main_fab).run {
			setOnClickListener(MainFabClickListener(this@MainActivity))
		}

		mainViewModel.noteEvents.observe(this, NoteEventObserver(this@MainActivity))
		mainViewModel.noteOptions.observe(this, NoteOptionsObserver(this@MainActivity))
		mainViewModel.errorMessage.observe(this, ErrorMessageObserver(this@MainActivity))
		mainViewModel.databaseRestored.observe(this, DatabaseRestoredObserver(this@MainActivity))

		val rateDialogBuilder = RateAppDialogBuilder(this).apply {
			threshold = 4.0f
			sessionCount = 4
			colorRes = R.color.activity_background
		}
		RateAppDialog(rateDialogBuilder.context, rateDialogBuilder).show()

		// Handles the intent that launched the activity; intents that arrive later come through
		// onNewIntent.
		intentHandler.handle(intent)

		with(backupController) {
			// Backup and restore both go through backupController.activity, so it must be set
			// before either menu action runs.
			activity = this@MainActivity
		}
	}

	override fun onDestroy() {
		DatabaseProvider.database.close()
		super.onDestroy()
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.menu_main, menu)

		val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
		val searchView = menu.findItem(R.id.search).actionView as SearchView
		searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))

		searchView.setOnQueryTextListener(SearchQueryListener(this@MainActivity))
		return true
	}

	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)
		intent?.let {
			intentHandler.handle(it)
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Handle item selection
		return when (item.itemId) {
			R.id.backup -> {
				backupController.backup()
				true
			}
			R.id.restore -> {
				val intentRestore = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
					addCategory(Intent.CATEGORY_OPENABLE)
					type = "application/octet-stream"
					putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/octet-stream"))
				}
				// Started from backupController.activity, which is this activity, so the picked
				// file returns to onActivityResult under code 401.
				backupController.activity.startActivityForResult(intentRestore, 401)
				true
			}
			// The SearchView handles this item itself through SearchQueryListener, so selecting it
			// only consumes the event.
			R.id.search -> true
			else -> super.onOptionsItemSelected(item)
		}
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String>,
		grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)

		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
	}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker leaves resultCode unequal to RESULT_OK and does nothing.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                401 -> {
                    // Both streams are closed by use. Only a copy that completes signals
                    // databaseRestored; an IOException sets an error message instead.
                    data?.data?.also {
                        contentResolver.openInputStream(it)?.also { fis ->
                            try {
                                fis.use {
                                    FileOutputStream(mainViewModel.getDatabaseFile()).use { fis.copyTo(it) }
                                }
                                mainViewModel.mutableDatabaseRestored.value = Unit
                            } catch (e: IOException) {
                                e.printStackTrace()
                                mainViewModel.mutableErrorMessage.value = R.string.error_occurred_restore
                            }
                        }
                    }
                }
                402 -> {
                    data?.data?.also {
                        contentResolver.openOutputStream(it)?.also { fos ->
                            try {
                                // saveDatabase runs on the io scheduler, and
                                // DatabaseBackupConsumer receives the output stream. The error
                                // callback closes the stream and uses postValue because it may run
                                // off the main thread. The subscription is added to disposables so
                                // that clearing them cancels it.
                                mainViewModel.repository.saveDatabase()
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(DatabaseBackupConsumer(mainViewModel, fos), {
                                        fos.close()
                                        mainViewModel.mutableErrorMessage.postValue(R.string.error_occurred_backup)
                                    })
                                    .addTo(mainViewModel.disposables)
                            } catch (e: IOException) {
                                // This catch covers only exceptions thrown while the subscription
                                // is set up; errors from the stream itself go to the error
                                // callback above.
                                mainViewModel.mutableErrorMessage.value = R.string.error_occurred_backup
                            }
                        }
                    }
                }
            }
        }
    }
}
