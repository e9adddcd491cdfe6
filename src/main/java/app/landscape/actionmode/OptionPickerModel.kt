package app.landscape.actionmode

import i18n.Strings
import rs.lib.mp.event.ObservableValue
import landscape.model.OptionState
import state.ChoiceState

class OptionPickerModel {
    @JvmField
    val stateChanges = ObservableValue<OptionState>(OptionState())
    @JvmField
    val dialogState = ObservableValue<ChoiceState>(ChoiceState(false))

    var selectedIndex = 0
        set(value) {
            field = value
            publishState()
        }

    @JvmField
    var selectionChanged = false
    @JvmField
    var pendingApply = false
    @JvmField
    var applied = false

    @JvmField
    var title = ""

    private var pendingCallback: (() -> Unit)? = null

    private val options: Array<CharSequence>
        get() = arrayOf(title, Strings.get("Everywhere I go"))

    private fun buildState(): OptionState {
        return OptionState().apply {
            enabled = selectionChanged
            if (selectionChanged) {
                text = getSelectedText()
            }
        }
    }

    private fun getSelectedText(): String {
        return options[if (selectedIndex == 0) 0 else 1].toString()
    }

    private fun publishState() {
        var state = buildState()
        // The text is set even when selectionChanged is false, so buildState's flag only decides
        // enabled.
        state.text = getSelectedText()
        stateChanges.update(state)
    }

    fun clear() {
        stateChanges.removeAll()
        dialogState.removeAll()
        pendingCallback = null
    }

    fun finish() {
        publishState()
        pendingCallback = null
    }

    fun selectIndex(pos: Int) {
        var state = checkNotNull(dialogState.value)
        // Compares against the dialog's index from before this selection, so reselecting the shown
        // option leaves pendingApply false.
        pendingApply = (state.selectedIndex != pos)
        selectedIndex = pos
        applied = true
        val shouldClose = !state.keepOpen
        if (shouldClose) {
            state.visible = false
        }
        // Only keep-open dialogs store the new position in the dialog state.
        if (!shouldClose && pendingApply) {
            state.selectedIndex = pos
        }
        dialogState.update(state)
        if (shouldClose) {
            pendingCallback?.let {
                it.invoke()
                pendingCallback = null
            }
        }
    }

    fun confirmSelection() {
        var state = checkNotNull(dialogState.value)
        val pos = state.selectedIndex
        state.visible = false
        dialogState.update(state)
        // True when the dialog's index differs from the current selection. Setting selectedIndex
        // then republishes the state.
        pendingApply = (selectedIndex != pos)
        selectedIndex = pos
        pendingCallback?.let {
            it.invoke()
            pendingCallback = null
        }
    }

    fun initState() {
        val state = ChoiceState()
        state.visible = true
        // With keepOpen false, the first selectIndex call closes the dialog.
        state.keepOpen = false
        state.selectedIndex = selectedIndex
        state.items = options
        dialogState.update(state)
    }

    fun refresh() {
        publishState()
    }
}
