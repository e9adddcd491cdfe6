package yo.lib.gl.effects.water.real

import app.landscape.LandscapeViewModel
import rs.lib.mp.task.BackgroundTask
import rs.lib.mp.task.Task
import rs.lib.sound.SoundPlayer
import yo.lib.model.appdata.AppdataFileDownloadTask
import yo.lib.model.appdata.AppdataRepository
import java.io.File

/**
 * The sound of the sea: a downloaded file played in a loop while the water wants it.
 */
class OceanSoundController(private val player: SoundPlayer) {
    fun setPlay(value: Boolean) {
        player.setPlay(value)
    }

    fun dispose() {
        // The player is disposed with the controller, so neither can be used again.
        player.dispose()
    }

    /**
     * Gets the sound file from the app data server; file is where it lands.
     */
    class DownloadTask : Task() {
        private val download = AppdataFileDownloadTask(SOUND_PATH, AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS)
        /**
         * Read from the download, so it is meant for after this task has succeeded.
         */
        val file: File
            get() = download.getResultFile()

        init {
            add(download)
        }
    }

    /**
     * Prepares the player of the file in the background; soundController is ready when the task
     * succeeds.
     */
    class LoadTask(private val context: LandscapeViewModel, private val file: File) : BackgroundTask() {
        /**
         * Reading it before doRun has finished throws UninitializedPropertyAccessException.
         */
        lateinit var soundController: OceanSoundController

        override fun doRun() {
            val player = SoundPlayer(context.soundManager, file.absolutePath)
            // Looping is set before prepare.
            player.setLooping(true)
            player.prepare()
            // Assigned last, so if prepare throws, soundController stays unset.
            soundController = OceanSoundController(player)
        }
    }

    companion object {
        const val SOUND_PATH = "landscape/ocean/ocean_waves_0.ogg"

        fun createDownloadTask() = DownloadTask()
    }
}
