package ua

import landscape.organizer.LandscapeOrganizerViewModel
import core.AppComponents
import rs.lib.mp.task.BackgroundTask
import java.io.File

/**
 * Moves the user's landscapes from the old folder (external files/landscapes) to the landscape
 * folder, and tells which landscape became which.
 */
class LandscapeMigrationTask : BackgroundTask() {
    class MigrationEntry(val oldId: String, val newId: String)

    private val results = HashMap<String, MigrationEntry>()

    fun results(): Map<String, MigrationEntry> = results

    override fun doRun() {
        val context = AppComponents.get().context
        val old = File(context.getExternalFilesDir(null), "landscapes")
        val dir = LandscapeOrganizerViewModel.landscapeDir(context).apply { mkdirs() }
        // Only .yla files. listFiles gives null when the old folder doesn't exist, and then
        // nothing moves.
        old.listFiles { f -> f.name.endsWith(".yla") }?.forEach { file ->
            val target = File(dir, file.name)
            if (file.renameTo(target)) {
                val oldId = "file://" + file.path
                results[oldId] = MigrationEntry(oldId, "file://" + target.path)
            }
        }
    }
}
