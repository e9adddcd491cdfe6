/*
 * Makes a Task through its one method, build().
 */
package rs.lib.mp.task

interface TaskBuilder {
    fun build(): Task
}
