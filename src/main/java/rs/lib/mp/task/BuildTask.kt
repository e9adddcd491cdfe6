package rs.lib.mp.task

import rs.lib.mp.thread.ThreadController

/**
 * Builds its task on the given thread when it starts, then runs it and finishes with it.
 */
class BuildTask(private val threadController: ThreadController, private val builder: TaskBuilder) : Task() {
    override fun doStart() {
        threadController.post {
            // Builds on threadController; a task cancelled before the post runs builds nothing.
            // Adding to a running task starts the child.
            if (isRunning) add(builder.build())
        }
    }
}
