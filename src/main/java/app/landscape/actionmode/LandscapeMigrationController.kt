/*
 * Runs one LandscapeMigrationTask at a time and reports on it through a MigrationProgress LiveData
 * and the onMigrationDone signal. setProgressViewState must be called before startMigration,
 * because startMigration writes to that lateinit LiveData. When the task finishes, its listener
 * marks the state FINISHED, copies the task results into migratedLandscapes, forgets the task and
 * dispatches onMigrationDone. cancelMigration only detaches the finish listeners and drops the
 * reference, so a task that is still running no longer updates anything.
 */
package app.landscape.actionmode

import androidx.lifecycle.MutableLiveData

import debug.DebugTrace
import diagnostics.CrashReporter

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal

import ua.LandscapeMigrationTask
import state.MigrationProgress

class LandscapeMigrationController {
    @JvmField
    val onMigrationDone = Signal<Any>()

    /**
     * Stays empty until a migration finishes, then holds that task's results.
     */
    var migratedLandscapes: Map<String, LandscapeMigrationTask.MigrationEntry> = HashMap()

    private var migrationTask: LandscapeMigrationTask? = null
    private lateinit var progressViewState: MutableLiveData<MigrationProgress>

    fun cancelMigration() {
        migrationTask?.let { task ->
            task.onFinishSignal?.removeAll()
            migrationTask = null
        }
    }

    fun startMigration() {
        CrashReporter.debug(TAG, "migrateToStorage")

        // Starting while a task is still referenced throws, so two migrations never run at once.
        if (migrationTask != null) {
            throw IllegalStateException("myTask is NOT null")
        }

        DebugTrace.trace()

        // LiveData.setValue must run on the main thread, which also applies to the finish listener
        // below.
        progressViewState.setValue(MigrationProgress.RUNNING)

        val task = LandscapeMigrationTask()
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(event: Event) {
                progressViewState.setValue(MigrationProgress.FINISHED)
                migratedLandscapes = task.results()
                migrationTask = null
                onMigrationDone.dispatch()
            }
        })

        // Assigned before start() so that a task finishing inside start() still leaves the field
        // cleared by the listener.
        migrationTask = task
        task.start()
    }

    fun setProgressViewState(viewState: MutableLiveData<MigrationProgress>) {
        progressViewState = viewState
    }

    companion object {
        private const val TAG = "LandscapeMigrationController"
    }
}
