package host

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Checkable
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.menu.MenuBuilder
import glview.LandscapeGlView
import landscape.organizer.LandscapeOrganizerViewModel
import rs.lib.gl.ui.TextLabel
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SizableObject
import server.CommentServer
import server.FileServer
import server.GeoServer
import server.NameServer
import server.SkyServer
import server.StationsServer
import server.WeatherServer
import text.TextField
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.system.exitProcess

/**
 * The start command's host: plays Android's part under Robolectric. It starts an activity of the
 * manifest (the launcher unless the first argument is activity=<class>), performs the actions given
 * on the command line in order, and after each prints the screen, the new AppLog lines and a PNG.
 *
 * A GL view gets its surface at its first frame and a frame after each action, as a device would draw
 * it; its display tree is printed too. The stand-ins of the weather, file, geo, stations, comments,
 * name and sky servers run for the session; the device has a working network and lets the app know its
 * position. Actions given before activity=<class> are performed before the start.
 *
 * Actions: tap:<id|text> longtap:<id|text> type:<id|text>=<text> menu:<title> (action mode, popup
 * or options menu) button:<text> pick (answers the gallery's pick with a photo made for the run)
 * back (to a dialog that is up first) wait:<ms> frames:<n> gltap:<x>,<y> gldrag:<x1>,<y1>,<x2>,<y2> location:<lat>,<lon> (a new position)
 * touch:<x>,<y> (window pixels) offline online (the stand-ins can't be reached / can again)
 * gltap:<name or class> (the first such display object on the stage) glwait:<name or class> (frames
 * until one is on the stage, at most 5 min of the run's clock: the ocean can stay empty for minutes)
 * view:<file> (before the start: the launch intent views the file)
 * yla:<name> (a user's landscape file <name>.yla, named <name>, in the landscape folder)
 * restart (the activity is paused and stopped, then started and resumed: the user leaves and comes back)
 * set:<key>=<value> (a setting, SharedPreferences "settings") notifications:off notifications:on
 * Each intent that the app starts outside itself is printed (action, data, type, extras' keys, a
 * stream's uri; a chooser's intent under it).
 */
object AppRunner {
    /**
     * The session runs in Robolectric's class loader, so the actions reach it as a property.
     */
    val args: List<String>
        get() = System.getProperty("run.args", "").split('\n').filter { it.isNotEmpty() }

    @JvmStatic
    fun main(args: Array<String>) {
        // Joined by newlines, so an action may hold spaces and commas but not a newline. Empty
        // ones are dropped when read back.
        System.setProperty("run.args", args.joinToString("\n"))
        val result = JUnitCore.runClasses(Session::class.java)
        result.failures.forEach { println(it.trace) }
        // The exit code is 1 when the session throws, for example on an unknown action or a view
        // that can't be found.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Session {
    private val out = File(System.getProperty("run.out", "target/run")).apply { mkdirs() }
    private var logCount = 0
    private lateinit var activity: Activity
    private lateinit var servers: Map<String, String>
    private var viewData: android.net.Uri? = null
    /**
     * Callers of the app's own activities started for a result, last in first out, so results go
     * back along the chain.
     */
    private val callers = ArrayDeque<Pair<Activity, Intent>>()
    /**
     * Each GL view gets its surface callbacks only once, at the first frame it is found.
     */
    private val surfaced = HashSet<LandscapeGlView>()
    /**
     * Keyed by activity instance, so "restart" drives the controller of whichever activity is
     * current.
     */
    private val controllers = HashMap<Activity, ActivityController<Activity>>()

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val weatherServer = WeatherServer.start()
        val fileServer = FileServer.start()
        val geoServer = GeoServer.start()
        val stationsServer = StationsServer.start()
        val commentServer = CommentServer.start()
        val nameServer = NameServer.start()
        val skyServer = SkyServer.start()
        servers = mapOf("sky_server" to skyServer.url, "weather_server" to weatherServer.url, "file_server" to fileServer.url, "geo_server" to geoServer.url,
            "stations_server" to stationsServer.url, "comment_server" to commentServer.url, "name_server" to nameServer.url)
        // Writes the servers' urls into the settings before anything in the app reads them.
        perform("online")
        // The host's sound device: each sound lasts 2 s, and a looping one then starts again once
        // (Robolectric's own end restarts it twice, doubling its events at each loop).
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(2000, 0).apply {
                events.clear()
                scheduleEventAtOffset(2000) { player, shadow ->
                    shadow.doStop()
                    if (!player.isLooping) return@scheduleEventAtOffset shadow.invokeCompletionListener()
                    shadow.setCurrentPosition(0)
                    shadow.doStart()
                    shadow.handler.removeMessages(1) // the player posts the next end itself after this event
                }
            }
        }
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // The active network reports itself validated, so the app treats the device as online.
        val validated = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        // startAt is -1 without activity=. Then nothing runs before the start and every argument
        // is a step. For [set:a=b, activity=X, tap:ok], set runs first and tap is step 1.
        val startAt = AppRunner.args.indexOfFirst { it.startsWith("activity=") }
        AppRunner.args.take(maxOf(startAt, 0)).forEach { perform(it) }
        val named = AppRunner.args.getOrNull(startAt)?.substringAfter('=')
        val intent = if (named != null) Intent().setClassName(context, named) else
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // A "view:" given before the start turns the launch intent into ACTION_VIEW of that file.
        viewData?.let { intent.setAction(Intent.ACTION_VIEW).data = it }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        activity = start(type, intent)
        // The first frame hands the GL view its surface before step 0 is reported.
        frame()
        report(0, "start ${type.name}")
        // Each step: the action, then the main thread's pending work, then following activities,
        // then one GL frame, and only then the report of what resulted.
        AppRunner.args.drop(startAt + 1).forEachIndexed { i, action ->
            perform(action)
            shadowOf(Looper.getMainLooper()).idle()
            follow()
            frame()
            report(i + 1, action)
        }
        weatherServer.stop()
        fileServer.stop()
        geoServer.stop()
        stationsServer.stop()
        commentServer.stop()
        nameServer.stop()
        skyServer.stop()
    }

    /**
     * Registered before setup(), so the controller is found even for work that setup itself
     * triggers.
     */
    private fun start(type: Class<Activity>, intent: Intent): Activity =
        Robolectric.buildActivity(type, intent).also { controllers[it.get()] = it }.setup().get()

    /**
     * Starts the app's own activity that the current one started for a result, and hands the
     * result of a finished one back to the one that started it.
     */
    private fun follow() {
        // Peeked first, so an intent for another app stays in the queue.
        val started = shadowOf(activity).peekNextStartedActivityForResult()
        // At most one started activity is followed per step.
        if (started != null && started.intent.component?.packageName == activity.packageName) {
            shadowOf(activity).nextStartedActivityForResult
            callers.addLast(activity to started.intent)
            @Suppress("UNCHECKED_CAST")
            activity = start(Class.forName(started.intent.component!!.className) as Class<Activity>, started.intent)
        }
        // A finished activity hands its result code and intent to its caller, one level per step.
        if (activity.isFinishing && callers.isNotEmpty()) {
            val (caller, intent) = callers.removeLast()
            shadowOf(caller).receiveResult(intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
            activity = caller
            // Lets the caller handle the result before the frame and the report.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Answers the gallery pick with a photo made for the run: a blue sky over green land.
     */
    private fun pickPhoto() {
        // 400×300: the top 180 rows are sky and the bottom 120 are land.
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(0xff6fa8dc.toInt())
        canvas.drawRect(0f, 180f, 400f, 300f, android.graphics.Paint().apply { color = 0xff38761d.toInt() })
        val file = File(out, "photo.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // Takes the app's pending start for a result. If there is none, this fails.
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(file.absoluteFile)))
    }

    private fun glView(): LandscapeGlView? = roots().firstNotNullOfOrNull { find(it) { v -> v is LandscapeGlView } } as LandscapeGlView?

    /**
     * One frame of the GL thread, after the main thread has done what is due.
     */
    private fun frame() {
        shadowOf(Looper.getMainLooper()).idle()
        glView()?.let { view ->
            if (surfaced.add(view)) {
                view.renderer.onSurfaceCreated(null, null)
                view.renderer.onSurfaceChanged(null, view.width, view.height)
            }
        }
        glView()?.renderer?.onDrawFrame(null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Lets time pass on the main thread and, really, for the work on other threads.
     */
    private fun pass(ms: Long) {
        // Sleeps real time so other threads progress, then moves the looper clock by the same
        // amount. 120 ms runs as 50, 50 and 20.
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
    }

    /**
     * The middle of the touch area of the first shown display object with this name or class (or
     * superclass) whose middle is on the stage.
     */
    private fun glPoint(name: String): List<Float> {
        val stage = glView()!!.renderer.stage!!
        fun middle(o: DisplayObject): List<Float> {
            // Without a touch area, the object's own origin is used.
            val area = o.hitRect ?: rs.lib.mp.pixi.Rectangle(0f, 0f, 0f, 0f)
            val p = o.localToGlobal(rs.lib.mp.pixi.Point(area.x + area.width / 2, area.y + area.height / 2), rs.lib.mp.pixi.Point())
            return listOf(p.x, p.y)
        }
        fun find(o: DisplayObject): List<Float>? {
            // A hidden object and everything under it are skipped.
            if (!o.isVisible) return null
            // Matches the name, or the simple name of the class or any superclass. The search is
            // depth-first, a parent before its children.
            if (o.name == name || generateSequence<Class<*>>(o.javaClass) { it.superclass }.any { it.simpleName == name }) {
                // A match whose middle lies off the stage is passed over, and the search continues
                // in its children.
                middle(o).takeIf { (x, y) -> x in 0f..stage.width.toFloat() && y in 0f..stage.height.toFloat() }?.let { return it }
            }
            return (o as? Container)?.children?.firstNotNullOfOrNull { find(it) }
        }
        return find(stage) ?: throw IllegalArgumentException("no $name on the GL stage")
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        glView()!!.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    private fun perform(action: String) {
        val name = action.substringBefore(':')
        // Empty when the action has no colon.
        val arg = action.substringAfter(':', "")
        when (name) {
            "tap" -> pressable(find(arg)) { it.isClickable }.performClick()
            "longtap" -> pressable(find(arg)) { it.isLongClickable }.performLongClick()
            "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
            "menu" -> pickMenu(arg)
            "button" -> find(arg).performClick()
            "pick" -> pickPhoto()
            "view" -> viewData = android.net.Uri.fromFile(File(arg).absoluteFile)
            // A dialog that is up takes the back key first, as on a device.
            "back" -> ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.onBackPressed() ?: activity.onBackPressed()
            "restart" -> controllers.getValue(activity).pause().stop().restart().resume()
            "set" -> RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().apply {
                // limit = 2 keeps any further "=" in the value: set:a=b=c stores "b=c" under "a".
                // A missing "=" throws.
                val (key, value) = arg.split('=', limit = 2)
                // Each in the type that the app reads it as.
                when (key) {
                    "parallax", "home_latitude", "home_longitude" -> putFloat(key, value.toFloat())
                    "auth_enabled", "document_storage", "photo_landscape_magic_parallax", "track_events", "weather_current",
                    "weather_forecast" -> putBoolean(key, value.toBoolean())
                    else -> putString(key, value)
                }
            }.commit()
            "notifications" -> shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).setNotificationsEnabled(arg == "on")
            "wait" -> pass(arg.toLong())
            "glwait" -> for (i in 0 until 6000) {
                // 6000 rounds of 50 ms give the 5 min bound, with one frame per round.
                if (runCatching { glPoint(arg) }.isSuccess) break
                pass(50)
                frame()
            }
            "frames" -> repeat(arg.toInt()) {
                // About 60 frames per second of passing time.
                pass(16)
                frame()
            }
            "gltap" -> (if (arg.first().isDigit()) arg.split(',').map { it.toFloat() } else glPoint(arg)).let { (x, y) ->
                touch(MotionEvent.ACTION_DOWN, x, y)
                touch(MotionEvent.ACTION_UP, x, y)
            }
            "gldrag" -> arg.split(',').map { it.toFloat() }.let { (x1, y1, x2, y2) ->
                touch(MotionEvent.ACTION_DOWN, x1, y1)
                // Four moves at quarter steps, the last one on the end point. From (0,0) to
                // (100,40) the moves are (25,10), (50,20), (75,30) and (100,40).
                for (i in 1..4) touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4)
                touch(MotionEvent.ACTION_UP, x2, y2)
            }
            "location" -> arg.split(',').map { it.toDouble() }.let { (lat, lon) ->
                val position = Location(LocationManager.NETWORK_PROVIDER).apply {
                    latitude = lat
                    longitude = lon
                    // Stamped with the current time on both clocks.
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                }
                shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(position)
            }
            "touch" -> arg.split(',').map { it.toFloat() }.let { (x, y) ->
                val time = SystemClock.uptimeMillis()
                // Window coordinates go through the activity, so whichever view lies there gets
                // the touch.
                activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
                activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
            }
            "yla" -> ZipFile("src/test/resources/landscape/sample.yla").use { sample ->
                val file = File(LandscapeOrganizerViewModel.landscapeDir(RuntimeEnvironment.getApplication()).apply { mkdirs() }, "$arg.yla")
                // Replaces any existing file of that name.
                ZipOutputStream(file.outputStream()).use { zip ->
                    for (entry in sample.entries()) {
                        zip.putNextEntry(ZipEntry(entry.name))
                        val bytes = sample.getInputStream(entry).readBytes()
                        // Its manifest carries its name, as a landscape that the app saved does.
                        zip.write(if (entry.name == "ywlj") String(bytes).replace("\"sample\"", "\"$arg\"").toByteArray() else bytes)
                    }
                }
            }
            "offline", "online" -> RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().apply {
                servers.forEach { (key, url) -> putString(key, if (name == "online") url else "http://127.0.0.1:1") }
            }.commit()
            else -> throw IllegalArgumentException("unknown action $action")
        }
    }

    private fun pickMenu(title: String) {
        // Tried in order: action mode, popup menu, a shown list popup, then the options menu. The
        // action mode comes from AppCompat's private delegate field, and any failure there counts
        // as none.
        val actionMode = (activity as? AppCompatActivity)?.delegate?.let { delegate ->
            runCatching { delegate.javaClass.getDeclaredField("mActionMode").apply { isAccessible = true }.get(delegate) as ActionMode? }.getOrNull()
        }
        val modeItem = actionMode?.menu?.let { menu -> (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title == title } }
        if (modeItem != null) {
            actionMode.menu.performIdentifierAction(modeItem.itemId, 0)
            return
        }
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val popupItem = popup?.menu?.let { menu -> (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title == title } }
        if (popupItem != null) {
            popup.menu.performIdentifierAction(popupItem.itemId, 0)
            return
        }
        // The list is the content view itself or its first child.
        val list = shadowOf(activity.application).latestPopupWindow?.takeIf { it.isShowing }?.contentView
            ?.let { it as? ListView ?: (it as? ViewGroup)?.getChildAt(0) as? ListView }
        val index = list?.let { l -> (0 until l.adapter.count).firstOrNull { (l.adapter.getItem(it) as? MenuItem)?.title == title } }
        if (index != null) {
            list.performItemClick(null, index, 0)
            return
        }
        val menu = MenuBuilder(activity)
        // Through the panel calls, so that fragments' options menus take part.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)
        // Throws when no item has this title.
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
    }

    /**
     * The view or the nearest of its parents that takes the press, as a touch on it would find.
     */
    private fun pressable(view: View, takes: (View) -> Boolean): View =
        generateSequence(view) { it.parent as? View }.firstOrNull(takes) ?: view

    private fun roots(): List<View> {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        // Only the latest dialog counts, and only while it is showing. It comes first, so its
        // views win over the activity's.
        return listOfNotNull(dialog?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)
    }

    private fun find(key: String): View = roots().firstNotNullOfOrNull { root ->
        find(root) { idName(it) == key || (it as? TextView)?.text?.toString() == key }
    } ?: throw IllegalArgumentException("no view $key")

    private fun find(view: View, test: (View) -> Boolean): View? {
        // isShown also needs every parent visible, so nothing under a hidden view matches.
        if (view.isShown && test(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }

    private fun idName(view: View): String? =
        if (view.id == View.NO_ID) null else runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()

    private fun report(step: Int, action: String) {
        println("== step $step: $action")
        roots().forEach { root ->
            val name = if (root == activity.window.decorView) "screen" else "dialog"
            println("-- $name")
            dump(root, 1)
            // Step 3 gives "step-03-screen.png".
            screenshot(root, "step-%02d-$name.png".format(step))
        }
        glView()?.renderer?.stage?.let {
            println("-- gl")
            dump(it, 1)
        }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        fun print(intent: Intent, prefix: String) {
            val stream = intent.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)?.let { " stream=$it" } ?: ""
            println("$prefix ${intent.action} data=${intent.data} type=${intent.type} extras=${intent.extras?.keySet()?.sorted() ?: "[]"}$stream")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { print(it, "$prefix chooses") }
        }
        // Drains every start queued this step. Those inside the app are dropped without printing.
        generateSequence { app.nextStartedActivity }.filter { it.component?.packageName != activity.packageName }.forEach { print(it, "intent") }
        val logs = ShadowLog.getLogsForTag("AppLog")
        // Log.VERBOSE to ERROR print as V, D, I, W, E, and any other priority as "?". Only lines
        // newer than the last report are printed.
        logs.drop(logCount).forEach { println("log ${"VDIWE".getOrElse(it.type - Log.VERBOSE) { '?' }} ${it.msg}") }
        logCount = logs.size
    }

    private fun dump(view: View, depth: Int) {
        // A view that is not VISIBLE is left out along with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val checked = (view as? Checkable)?.let { " checked=${it.isChecked}" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + (idName(view)?.let { " #$it" } ?: "") + text + checked +
            (if (view.isEnabled) "" else " disabled"))
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }

    private fun dump(o: DisplayObject, depth: Int) {
        val text = when (o) {
            is TextField -> " \"${o.getText()}\""
            is TextLabel -> " \"${o.getText()}\""
            else -> ""
        }
        println("  ".repeat(depth) + o.javaClass.simpleName + (o.name?.let { " #$it" } ?: "") + " x=%.0f y=%.0f".format(o.x, o.y) +
            (if (o is SizableObject) " w=%.0f h=%.0f".format(o.width, o.height) else "") +
            (if (o.isVisible) "" else " hidden") + (if (o.alpha != 1f) " alpha=%.2f".format(o.alpha) else "") + text)
        if (o is Container) o.children.forEach { dump(it, depth + 1) }
    }

    private fun screenshot(root: View, name: String) {
        // A root not yet laid out is skipped, since a bitmap can't have a zero side.
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(out, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png ${file.path}")
    }
}
