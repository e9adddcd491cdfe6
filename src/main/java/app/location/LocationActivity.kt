/*
 * Shows the resolved home location id, and a tap on it opens the location menu with entries 0 to
 * 3. Each non-null selection is logged and its action name shown in the second text view. The menu
 * is dismissed when the activity is destroyed.
 */
package app.location

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.location.menu.LocationMenuController
import app.logging.AppLog
import engine.Engine
import yo.app.R

/**
 * The smallest screen for a location: the home's id; a tap pops up the location menu, and the
 * chosen action is shown under it.
 */
class LocationActivity : AppCompatActivity() {
    val menuController = LocationMenuController()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.location)
        val location = findViewById<TextView>(R.id.location)
        val choice = findViewById<TextView>(R.id.choice)
        location.text = Engine.getInstance().locationManager().resolveHomeId()
        location.setOnClickListener { menuController.show(this, location, listOf(0, 1, 2, 3)) }
        menuController.selection.add { index ->
            if (index == null) return@add
            AppLog.info("LocationActivity", "location action $index")
            // The index picks from ACTIONS, so 2 shows "Properties".
            choice.text = ACTIONS[index]
        }
    }

    override fun onDestroy() {
        menuController.dismiss()
        super.onDestroy()
    }

    companion object {
        private val ACTIONS = arrayOf("Change", "Delete", "Properties", "Set as Home")
    }
}
