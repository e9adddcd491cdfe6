/*
 * An Event that carries the task it tells of, in task.
 */
package rs.lib.mp.task

import rs.lib.mp.event.Event

class TaskEvent(@JvmField val task: Task) : Event()
