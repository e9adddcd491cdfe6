/*
 * Work with one method, run(), that a ThreadController queues or schedules.
 */
package runtime

interface MpRunnable {
    fun run()
}
