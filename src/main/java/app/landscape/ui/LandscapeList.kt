package app.landscape.ui

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import intent.IntentListener
import landscape.organizer.LandscapeOrganizerFragment

/**
 * The landscape list (the organizer) over the main screen. A landscape picked there comes back as
 * an intent whose data is its id: the main screen shows it and the listener hears of it (of null
 * when the list is left without a pick). The landscape app knows whether the list is open.
 */
class LandscapeList(private val fragment: MainFragment) {
    private var listener: IntentListener? = null

    fun show(extras: Bundle?, listener: IntentListener?) {
        this.listener = listener
        val organizer = LandscapeOrganizerFragment()
        organizer.arguments = extras
        // Each lifecycle change tells the landscape app whether the list is open: any state but
        // DESTROYED counts as open.
        organizer.lifecycle.addObserver(LifecycleEventObserver { owner, _ ->
            val open = owner.lifecycle.currentState != Lifecycle.State.DESTROYED
            fragment.landscapeApp?.setLandscapeOpen(open)
            // Left without a pick (back): its listener hears of no result.
            if (!open && listener != null && this.listener === listener) {
                this.listener = null
                listener.onResult(null)
            }
        })
        // Added over the main screen and onto the back stack under TAG, so back or close() removes
        // it.
        fragment.parentFragmentManager.beginTransaction().add(android.R.id.content, organizer, TAG).addToBackStack(TAG).commit()
    }

    fun organizer() = fragment.parentFragmentManager.findFragmentByTag(TAG) as LandscapeOrganizerFragment?

    fun close() {
        // Pops the list's entry and everything above it on the back stack.
        if (organizer() != null) fragment.parentFragmentManager.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun onResult(intent: Intent) {
        close()
        // The intent's data must hold the picked id; the !! fails on an intent without data.
        fragment.openLandscape(intent.dataString!!)
        // The pop is asynchronous, so when the list is destroyed the listener is already cleared
        // here and isn't also told of null.
        listener?.onResult(intent)
        listener = null
    }

    companion object {
        private const val TAG = "landscapes"
    }
}
