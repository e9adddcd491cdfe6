package app.landscape.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher: the landscape screen's activity, showing MainFragment.
 */
class LandscapeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, MainFragment()).commit()
        }
    }
}
