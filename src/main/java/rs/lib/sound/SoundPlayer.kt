package rs.lib.sound

import android.media.MediaPlayer

/**
 * A sound that is started, paused and followed; see SoundManager for the path.
 */
class SoundPlayer(private val soundManager: SoundManager, private val path: String) {
    private var player: MediaPlayer? = null
    private var volume = 1f
    private var stopOnCompletion = true
    private var looping = false

    fun setStopOnCompletion(value: Boolean) {
        stopOnCompletion = value
    }

    /**
     * Plays again from the start at each end.
     */
    fun setLooping(value: Boolean) {
        looping = value
        player?.isLooping = value
    }

    fun setVolume(value: Float) {
        volume = value
        player?.setVolume(value, value)
    }

    fun prepare() {
        // A player that already exists is kept; the setters change it directly.
        if (player != null) return
        // There is no player when the sound can't be read, and setPlaying then does nothing.
        val player = soundManager.createPlayer(path) ?: return
        player.setVolume(volume, volume)
        // Settings made before prepare() are carried over to the new player.
        player.isLooping = looping
        // A stopping player lets its resources go at the end; another stays at the end, so its
        // position still reads.
        player.setOnCompletionListener { if (stopOnCompletion) dispose() }
        this.player = player
    }

    fun setPlaying(value: Boolean) {
        // Starting again after a stopping end makes a new player, which plays from the start.
        if (value) prepare()
        val player = player ?: return
        if (value && !player.isPlaying) player.start()
        if (!value && player.isPlaying) player.pause()
    }

    fun setPlay(value: Boolean) = setPlaying(value)

    fun isPlaying() = player?.isPlaying ?: false

    /**
     * Seconds from the start.
     */
    fun getPosition() = (player?.currentPosition ?: 0) / 1000f

    /**
     * After this, getPosition reads 0 and isPlaying reads false.
     */
    fun dispose() {
        player?.release()
        player = null
    }
}
