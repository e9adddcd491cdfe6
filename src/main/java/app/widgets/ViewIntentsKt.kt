package app.widgets

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import diagnostics.ErrorReporter
import i18n.Strings

/**
 * Open given uri with default application.
 * If can't find appropriate application error toast will be displayed.
 */
fun Activity.openUri(uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = uri
    // The viewer opens in its own task rather than on top of this activity's back stack.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // If no installed app can view the uri, the user sees a short generic error and the
        // exception is still reported.
        Toast.makeText(this, Strings.get("Error"), Toast.LENGTH_SHORT).show()
        ErrorReporter.report(e)
    }
}
