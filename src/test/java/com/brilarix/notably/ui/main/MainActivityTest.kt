package com.brilarix.notably.ui.main

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brilarix.notably.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

	@Test
	fun start() {
		val activity = Robolectric.setupActivity(MainActivity::class.java)
		val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
		assertEquals(listOf(R.id.search, R.id.backup, R.id.restore), (0 until menu.size()).map { menu.getItem(it).itemId })
		assertNotNull(activity.findViewById<RecyclerView>(R.id.notes_list).adapter)
		assertNotNull(activity.findViewById(R.id.main_fab))
	}
}
