package app.landscape

import android.content.Context
import android.content.Intent
import android.os.Looper
import app.landscape.ui.LandscapeActivity
import app.landscape.ui.MainFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.squareup.picasso.Picasso
import images.initPicasso
import server.FileServer
import server.WeatherServer

/**
 * The main screen as the app starts it (by the intent, if one is given), with the weather and file
 * stand-ins: it gets its surface, then frames until a condition holds.
 */
class MainScreen {
    val settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)!!
    private val weatherServer = WeatherServer.start()
    private val fileServer = FileServer.start()
    lateinit var controller: ActivityController<LandscapeActivity>
    lateinit var fragment: MainFragment

    init {
        // A home, as a user who has chosen one has (without, the location search guide comes first).
        settings.edit().putString("weather_server", weatherServer.url).putString("file_server", fileServer.url)
            .putString("home_id", geo.UserStore.DEFAULT_HOME_ID).commit()
    }

    fun open(until: (MainFragment) -> Boolean = { true }, intent: Intent? = null): MainFragment {
        // A second open first closes the screen before it, which waits until that landscape is
        // shown.
        if (::controller.isInitialized) close(controller)
        // Picasso keeps one instance a process, whose threads an earlier test's end has stopped:
        // this test's application gets its own, as the app would.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        initPicasso(RuntimeEnvironment.getApplication())
        // Its showcase too is read again, from this test's settings.
        yo.lib.model.repository.YoRepository.showcaseRepository.showcaseModel.isLoaded = false
        // setup() takes the activity through create, start, post-create and resume, and makes it
        // visible.
        controller = Robolectric.buildActivity(LandscapeActivity::class.java, intent).setup()
        fragment = controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as MainFragment
        // With no real GL surface, the renderer is told of one by hand, sized 640 x 400.
        fragment.glView.renderer.onSurfaceCreated(null, null)
        fragment.glView.renderer.onSurfaceChanged(null, 640, 400)
        frames(until)
        return fragment
    }

    /**
     * Frames of the GL thread, the main thread doing what is due between them, until the condition
     * holds (or 10 s have passed).
     */
    fun frames(until: (MainFragment) -> Boolean) {
        // The deadline is in wall-clock time. Running out does not fail anything, so callers
        // assert the condition themselves.
        val deadline = System.currentTimeMillis() + 10000
        do {
            // The sleep gives other threads time between frames.
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
            // The do-while draws at least one frame, even when the condition already holds.
            fragment.glView.renderer.onDrawFrame(null)
        } while (!until(fragment) && System.currentTimeMillis() < deadline)
    }

    /**
     * The ocean, once it is shown.
     */
    fun ocean(): app.ocean.OceanLandscape {
        frames { landscapeShown(it) }
        return fragment.landscapeController!!.host.landscape as app.ocean.OceanLandscape
    }

    /**
     * The ids of the landscape list's rows in view once the user's landscapes are there (100 px high, unless laid out).
     */
    fun shownRows(organizer: landscape.organizer.LandscapeOrganizerFragment): List<String?> {
        frames { !organizer.viewModel.loadingUserItems }
        val list = organizer.requireView() as androidx.recyclerview.widget.RecyclerView
        // A list not yet laid out has height 0, so 100 px is used instead.
        val height = list.height.takeIf { it > 0 } ?: 100
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(640, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(height, android.view.View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 640, height)
        // Only rows of the organizer's own adapter are kept, and their positions are read within
        // that adapter.
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filter { it.bindingAdapter === organizer.adapter }
            .map { organizer.adapter.rows[it.bindingAdapterPosition].item?.id }
    }

    private fun landscapeShown(fragment: MainFragment) =
        fragment.landscapeController?.host?.let { runCatching { it.landscape.getContainer().parent != null }.getOrDefault(false) } ?: false

    /**
     * A screen goes once its landscape is shown (a guide runs on it, and only one may).
     */
    private fun close(controller: ActivityController<LandscapeActivity>) {
        frames { landscapeShown(it) }
        controller.pause().stop().destroy()
    }

    fun close() {
        // The activity goes before the servers it may still be using.
        close(controller)
        weatherServer.stop()
        fileServer.stop()
    }
}
