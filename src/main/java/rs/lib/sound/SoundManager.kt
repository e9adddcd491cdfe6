package rs.lib.sound

import android.content.Context
import android.media.MediaPlayer
import app.logging.AppLog

/**
 * Plays the landscape's sounds. A name is a file when it is an absolute path, otherwise a sound
 * of the assets under sounds/, ".ogg" added when it has no extension.
 */
class SoundManager(private val context: Context) {
    /**
     * Plays a sound once; pan goes from -1 (left) to 1 (right).
     */
    fun playSound(name: String, volume: Float, pan: Float) {
        val player = createPlayer(name) ?: return
        // Pan lowers only the far side. At volume 1, pan 0.5 gives left 0.5 and right 1; pan -0.5
        // gives left 1 and right 0.5.
        player.setVolume(volume * (1 - pan.coerceIn(0f, 1f)), volume * (1 + pan.coerceIn(-1f, 0f)))
        // The player releases itself at the end; no reference is kept to stop it earlier.
        player.setOnCompletionListener { it.release() }
        player.start()
    }

    fun play(name: String, volume: Float, pan: Float) = playSound(name, volume, pan)

    /**
     * A prepared player of the sound, or null when it can't be read.
     */
    fun createPlayer(name: String): MediaPlayer? {
        val player = MediaPlayer()
        try {
            if (name.startsWith("/")) {
                player.setDataSource(name)
            } else {
                // Only the last path segment is checked for a dot: "birds/wind" becomes
                // sounds/birds/wind.ogg.
                val path = "sounds/" + name + if (name.substringAfterLast('/').contains('.')) "" else ".ogg"
                context.assets.openFd(path).use { player.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            }
            player.prepare()
        } catch (e: Exception) {
            AppLog.info("SoundManager", "Can't play %s: %s", name, e)
            // Released here, because the caller gets no player to release.
            player.release()
            return null
        }
        return player
    }
}
