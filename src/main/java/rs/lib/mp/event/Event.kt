package rs.lib.mp.event

/**
 * Base of the events that signals carry.
 */
open class Event
