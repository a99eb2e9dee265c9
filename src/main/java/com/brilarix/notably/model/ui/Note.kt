/*
 * A note row, whose id 0 lets Room assign the next id.
 */
package com.brilarix.notably.model.ui

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
internal data class Note(@PrimaryKey(autoGenerate = true) val id: Long = 0, val content: String)
