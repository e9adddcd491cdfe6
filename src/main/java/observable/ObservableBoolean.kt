/*
 * A Boolean specialization of ObservableValue, holding the given starting value.
 */
package observable

import rs.lib.mp.event.ObservableValue

class ObservableBoolean(value: Boolean) : ObservableValue<Boolean>(value)
