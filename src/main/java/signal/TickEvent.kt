/*
 * An Event with no data of its own, marking a tick.
 */
package signal

import rs.lib.mp.event.Event

class TickEvent : Event()
