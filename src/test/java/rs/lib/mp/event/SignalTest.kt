/*
 * Tests Signal dispatch order and removal, and which changes ObservableValue reports; heard
 * records every call in order.
 */
package rs.lib.mp.event

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SignalTest {
    private val heard = ArrayList<String>()

    private fun onValue(value: String?) {
        heard.add("fun $value")
    }

    @Test
    fun dispatchReachesListenersInOrderAndRemovalHolds() {
        val signal = Signal<String>()
        lateinit var once: EventListener<String>
        // lateinit lets the listener refer to itself and remove itself during dispatch.
        once = EventListener { heard.add("once $it"); signal.remove(once) }
        signal.add(once)
        signal.add(this::onValue)
        signal.dispatch("a")
        // A new bound reference to the same function on the same receiver equals the one added, so
        // this removes it.
        signal.remove(this::onValue)
        signal.dispatch("b")
        // Nothing was heard for "b", since both listeners were gone.
        assertEquals(listOf("once a", "fun a"), heard)
        assertFalse(signal.hasListener(once))
    }

    @Test
    fun observableValueTellsOnlyChanges() {
        val value = ObservableValue(1)
        value.add { heard.add("$it") }
        value.setValue(1)
        value.setValue(2)
        value.update(2)
        value.reset()
        // Setting the unchanged value 1 sends nothing; two notices carrying 2 follow, and reset
        // returns the value to 1.
        assertEquals(listOf("2", "2"), heard)
        assertEquals(1, value.value)
    }
}
