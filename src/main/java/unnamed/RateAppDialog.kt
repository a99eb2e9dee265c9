package unnamed

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.brilarix.notably.R

internal class RateAppDialogBuilder(val context: Context) {

	var threshold = 0f

	var sessionCount = 0

	var colorRes = 0
}

internal class RateAppDialog(private val context: Context, private val builder: RateAppDialogBuilder) {

	/** Counts this start; on the start that reaches sessionCount, asks for a star rating. */
	fun show() {
		val preferences = context.getSharedPreferences("rate_app", Context.MODE_PRIVATE)
		val sessions = preferences.getInt("sessions", 0) + 1
		preferences.edit().putInt("sessions", sessions).apply()
		if (sessions != builder.sessionCount) return

		val ratingBar = RatingBar(context).apply {
			numStars = 5
			stepSize = 1f
			progressTintList = ColorStateList.valueOf(ContextCompat.getColor(context, builder.colorRes))
		}
		val dialog = AlertDialog.Builder(context)
			.setTitle(R.string.rate_app)
			.setView(FrameLayout(context).apply { addView(ratingBar, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)) })
			.show()
		ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
			if (rating >= builder.threshold) {
				context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
			}
			dialog.dismiss()
		}
	}
}
