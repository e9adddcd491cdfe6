/*
 * An event carrying a single value, which may be null.
 */
package rs.lib.mp.event

class ValueEvent(@JvmField val value: Any?) : Event()
