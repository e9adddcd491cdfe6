/*
 * A process's state: in PROGRESS, or ended in SUCCESS or ERROR.
 */
package status

enum class ProcessStatus {
    PROGRESS,
    SUCCESS,
    ERROR
}
