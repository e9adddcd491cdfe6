package app.landscape.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.activityresult.ActivityResultController
import app.logging.AppLog

/**
 * The launcher: the landscape screen's activity, showing MainFragment. Activity results go to its
 * ActivityResultController.
 */
class LandscapeActivity : AppCompatActivity() {
    val activityResultController = ActivityResultController()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.info("LandscapeActivity", "onCreate")
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, MainFragment()).commit()
        }
    }

    @Deprecated("Results of startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityResultController.onActivityResult(requestCode, resultCode, data)
    }
}
