package app.comment.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts CommentsFragment; the start command opens it by name.
 */
class CommentsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, and adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, CommentsFragment()).commit()
        }
    }
}
