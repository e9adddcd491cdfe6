package app.landscape.ui

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import intent.IntentListener
import landscape.organizer.LandscapeOrganizerFragment

/**
 * The landscape list (the organizer) over the main screen. A landscape picked there comes back as
 * an intent whose data is its id: the main screen shows it and the listener hears of it.
 */
class LandscapeList(private val fragment: MainFragment) {
    private var listener: IntentListener? = null

    fun show(extras: Bundle?, listener: IntentListener?) {
        this.listener = listener
        val organizer = LandscapeOrganizerFragment()
        organizer.arguments = extras
        fragment.parentFragmentManager.beginTransaction().add(android.R.id.content, organizer, TAG).addToBackStack(TAG).commit()
    }

    fun organizer() = fragment.parentFragmentManager.findFragmentByTag(TAG) as LandscapeOrganizerFragment?

    fun close() {
        if (organizer() != null) fragment.parentFragmentManager.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun onResult(intent: Intent) {
        close()
        fragment.openLandscape(intent.dataString!!)
        listener?.onResult(intent)
    }

    companion object {
        private const val TAG = "landscapes"
    }
}
