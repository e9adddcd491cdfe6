/*
 * A migration's state: still RUNNING, or FINISHED.
 */
package state

enum class MigrationProgress { RUNNING, FINISHED }
