/*
 * Fragment base whose onCreateView passes its arguments unchanged to doCreateView, so each
 * subclass builds its view there; the view is non-null by type.
 */
package fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A fragment whose view doCreateView makes.
 */
abstract class BaseFragment : Fragment() {
    abstract fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        doCreateView(inflater, container, savedInstanceState)
}
