/*
 * Builds the organizer screen in code: a three-column grid whose ConcatAdapter puts the cover
 * adapter before the organizer adapter, with the view model's observable values and signals wired
 * to the views. Each category update rebuilds the rows and puts the selected landscape on the
 * cover. Pick events go to the MainFragment in the parent fragment manager. The edit controller's
 * launch and permission requests become activity starts and permission prompts, and their results
 * go back to it. launchedType survives recreation so a result reaches the camera, gallery or
 * editor handler, and action mode starts, refreshes or finishes as its state says.
 */
package landscape.organizer

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.eraser.EditorActivity
import app.landscape.cover.ActionMenuHelper
import app.landscape.cover.CoverImageLoader
import app.landscape.ui.MainFragment
import app.logging.AppLog
import i18n.Strings
import landscape.CoverViewAdapter
import landscape.model.ActionModeState
import state.ActivityRequest
import state.PermissionRequest
import ui.ViewUtils
import yo.app.R
import va.OrganizerParams

/**
 * The landscape list: the cover of the current landscape over the categories. Picking a landscape
 * hands it to the main screen; the action mode's menu is built from the action-mode state.
 */
class LandscapeOrganizerFragment : Fragment() {
    lateinit var viewModel: LandscapeOrganizerViewModel
    lateinit var adapter: OrganizerAdapter
    /**
     * It comes first in the ConcatAdapter, so each organizer row sits at its own position plus
     * this adapter's item count.
     */
    private val coverAdapter = CoverViewAdapter()
    /**
     * Set only while a support action mode shows; onActionModeState clears it before finishing, so
     * onDestroyActionMode can tell its own finish from the user's dismissal.
     */
    private var actionMode: ActionMode? = null
    /**
     * Replaced on each cover bind; the old one is released first, and the last one is released in
     * onDestroyView.
     */
    private var coverLoader: CoverImageLoader? = null
    /**
     * Every launch uses request code 10, so onActivityResult routes the result by this type; it is
     * saved and restored with the instance state.
     */
    private var launchedType = 0
    /**
     * Kept so onRequestPermissionsResult can match the request code and call this request's
     * callback.
     */
    private var permissionRequest: PermissionRequest? = null
    /**
     * Read from the arguments; cleared once the user's landscapes have loaded, so later category
     * events don't scroll again.
     */
    private var scrollToLandscape: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoped to this fragment, so the same model and its controllers come back after a
        // configuration change.
        viewModel = ViewModelProvider(this).get(LandscapeOrganizerViewModel::class.java)
        adapter = OrganizerAdapter(requireActivity(), viewModel)
        val list = RecyclerView(requireContext())
        list.id = R.id.landscape_list
        list.setBackgroundColor(Color.WHITE)
        val layout = GridLayoutManager(requireContext(), 3)
        layout.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Example: with one cover row, position 0 is the cover and takes all 3 spans; position
            // 4 is organizer row 3 and takes 1 span only if that row is a landscape, so titles,
            // tips and feet fill the width.
            override fun getSpanSize(position: Int) = if (position >= coverAdapter.itemCount && adapter.getItemViewType(position - coverAdapter.itemCount) == OrganizerAdapter.ITEM) 1 else 3
        }
        list.layoutManager = layout
        list.adapter = ConcatAdapter(coverAdapter, adapter)
        // Each bind shows the item's name and fills its info; releasing the previous loader first
        // means only the latest photo reaches this ImageView.
        coverAdapter.bindListener = { view, item ->
            view.findViewById<TextView>(R.id.title).text = item.name
            val cover = view.findViewById<ImageView>(R.id.cover)
            viewModel.bindItem(item)
            coverLoader?.release()
            coverLoader = CoverImageLoader().also {
                it.bitmapState.add { bitmap -> cover.setImageBitmap(bitmap) }
                it.loadPhoto(item)
            }
        }
        val controller = viewModel.actionModeController
        // Rows are rebuilt from the new list; the cover gets the first selected item in any
        // category, or null when none is selected.
        viewModel.categories.add { categories ->
            adapter.update(categories)
            coverAdapter.setItem(categories.flatMap { it.items }.firstOrNull { it.selected })
        }
        viewModel.pickEvent.add { item ->
            AppLog.info("LandscapeOrganizerFragment", "picked ${item.id}")
            // Requires a MainFragment among the parent's fragments; first throws when there is
            // none.
            val main = parentFragmentManager.fragments.first { it is MainFragment } as MainFragment
            // A landscape of the full version is offered, not opened, while it is locked.
            if (item.locked) main.guideController.startLockedLandscapeOffer(item.id)
            else main.landscapeList.onResult(Intent().setData(Uri.parse(item.id)))
        }
        // Item changes and overlay changes both rebuild every row from the current categories.
        controller.itemChangeEvent.add { adapter.update(viewModel.categories.value) }
        viewModel.overlayState.add { adapter.update(viewModel.categories.value) }
        // The state is taken as non-null here.
        controller.getActionModeState().add { onActionModeState(it!!) }
        // A dialog appears only for a visible state; Delete calls onDeleteConfirmed and Cancel
        // just closes it.
        controller.getConfirmDialogState().add { state ->
            if (state != null && state.visible) AlertDialog.Builder(requireContext()).setMessage(state.message)
                .setPositiveButton(Strings.get("Delete")) { _, _ -> controller.onDeleteConfirmed() }
                .setNegativeButton(Strings.get("Cancel"), null).show()
        }
        // The share activity starts before the controller resets, which ends the action mode.
        controller.shareEvent.add { request ->
            AppLog.info("LandscapeOrganizerFragment", "share: " + request!!.intent)
            startActivity(request.intent)
            controller.reset()
        }
        // Example: with one cover row and the category's title at organizer row 4, the list
        // scrolls to position 5.
        controller.getScrollRequests().observe(viewLifecycleOwner) { request -> list.scrollToPosition(coverAdapter.itemCount + adapter.positionOf(request.categoryId)) }
        val editController = viewModel.editController
        // Each launch request opens the camera, the gallery or the editor.
        editController.launchRequests.add { request -> launch(request!!) }
        // The request is kept until its result arrives.
        editController.permissionRequests.add { request ->
            permissionRequest = request
            requestPermissions(request!!.permissions, request.requestCode)
        }
        editController.errorMessages.add { message -> Toast.makeText(requireContext(), message!!.text, Toast.LENGTH_LONG).show() }
        // Called after all listeners are added, so the first load's updates reach them; each
        // onCreateView loads again.
        viewModel.init(OrganizerParams(arguments))
        // Restored after init, so the restored state comes on top of the fresh load.
        savedInstanceState?.let {
            editController.restoreState(it)
            launchedType = it.getInt("extra_launched_type")
        }
        scrollToLandscape = arguments?.getString("extra_scroll_to_landscape")
        // The first scroll finds only catalogue landscapes; the scroll on categoryEvent finds one
        // of the user's landscapes once they are listed.
        scrollTo(list)
        viewModel.categoryEvent.add {
            scrollTo(list)
            scrollToLandscape = null
        }
        return list
    }

    /**
     * The camera (its photo to the request's file), the gallery, or the editor; each answers on
     * request code 10.
     */
    private fun launch(request: ActivityRequest) {
        // Type 1 makes the camera write to request.uri with write permission, type 2 opens the
        // gallery, and any other type opens the editor with the uri as data.
        AppLog.info("LandscapeOrganizerFragment", "launch request type %s %s %s", request.requestType, request.uri, request.extras)
        val intent = when (request.requestType) {
            1 -> Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, request.uri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            2 -> Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            else -> Intent(requireContext(), EditorActivity::class.java).setData(request.uri).putExtras(request.extras ?: Bundle())
        }
        // Recorded before the start, because the result comes back only by request code.
        launchedType = request.requestType
        startActivityForResult(intent, 10)
    }

    @Deprecated("The edit controller takes its results by request code")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result is dropped and no handler runs.
        if (resultCode != Activity.RESULT_OK) return
        val controller = viewModel.editController
        when (launchedType) {
            1 -> controller.onCameraResult(requestCode)
            2 -> controller.onPhotoSelected(requestCode, data)
            else -> {
                // After the editor, load reads everything again so the edited or new landscape
                // shows.
                controller.onEditLandscapeResult(requestCode, data)
                viewModel.load()
            }
        }
    }

    @Deprecated("The permission request's own callback takes the result")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A result for another request code, or with no request kept, is ignored.
        permissionRequest?.takeIf { it.requestCode == requestCode }?.callback?.onResult(grantResults)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved together so a result that arrives after recreation still finds the controller
        // state and launch type it needs.
        viewModel.editController.saveState(outState)
        outState.putInt("extra_launched_type", launchedType)
    }

    override fun onDestroyView() {
        // The cover loader goes before the view, so no bitmap arrives for a destroyed ImageView.
        coverLoader?.release()
        super.onDestroyView()
    }

    /**
     * The list opens at its landscape's row, in its middle when extra_scroll_to_middle asks; again
     * once the user's landscapes, listed before it, are there.
     */
    private fun scrollTo(list: RecyclerView) {
        val id = scrollToLandscape ?: return
        // The middle is known once the list has its height.
        ViewUtils.runWhenLaidOut(list) {
            // The index is among organizer rows; the cover's item count is added when scrolling.
            val position = adapter.rows.indexOfFirst { it.item?.id == id }
            if (position < 0) return@runWhenLaidOut
            // Example: a list 1200 high and a thumbnail of 300 give an offset of 450, which
            // centres the row; a list shorter than a thumbnail gives a negative offset, which
            // becomes 0.
            val middle = if (requireArguments().getBoolean("extra_scroll_to_middle")) (list.height - resources.getDimensionPixelSize(R.dimen.organizer_thumbnail_size)) / 2 else 0
            (list.layoutManager as GridLayoutManager).scrollToPositionWithOffset(coverAdapter.itemCount + position, maxOf(middle, 0))
        }
    }

    /**
     * Three cases: an inactive state finishes any action mode, an active one already shown is
     * invalidated to refresh its menu, and otherwise a new action mode starts.
     */
    private fun onActionModeState(state: ActionModeState) {
        val mode = actionMode
        if (!state.isActive) {
            actionMode = null
            mode?.finish()
            return
        }
        if (mode != null) {
            mode.invalidate()
            return
        }
        actionMode = (requireActivity() as AppCompatActivity).startSupportActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                // All four items are added once; onPrepareActionMode decides which of them show.
                ActionModeState.ALL.forEach { ActionMenuHelper.addActionItem(requireContext(), menu, state, it) }
                viewModel.actionModeController.onActionModeStarted()
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                // The current state is read, not the captured one, so each invalidation shows the
                // latest enabled actions.
                val current = viewModel.actionModeController.getActionModeState().value
                ActionModeState.ALL.forEach { menu.findItem(it).isVisible = current.actions.hasAction(it) }
                return true
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                val listener = viewModel.actionModeController.getItemActionListener()
                // The menu item ids are the ActionModeState constants, so they map straight to the
                // listener's calls.
                when (item.itemId) {
                    ActionModeState.DELETE -> listener.onDeleteClick()
                    ActionModeState.SHARE -> listener.onShareClick()
                    ActionModeState.EDIT -> listener.onEditClick()
                    ActionModeState.PROPERTIES -> listener.onPropertiesClick()
                }
                return true
            }

            override fun onDestroyActionMode(mode: ActionMode) {
                viewModel.actionModeController.onActionModeStopped()
                // The user closed the mode themselves, so the picks are cleared; when the state
                // finished it, actionMode is already null.
                if (actionMode != null) {
                    actionMode = null
                    viewModel.actionModeController.getItemActionListener().onDeselectAll()
                }
            }
        })
    }
}
