package state

import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * An activity that a model asks its screen to start.
 */
class ActivityRequest {
    var requestCode = 0
    var requestType = 0
    var intent: Intent? = null
    var uri: Uri? = null
    var extras: Bundle? = null
}
