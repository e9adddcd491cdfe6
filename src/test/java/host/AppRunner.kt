package host

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command's host: plays Android's part under Robolectric. It starts an activity of the
 * manifest (the launcher unless the first argument is activity=<class>), performs the actions given
 * on the command line in order, and after each prints the screen, the new AppLog lines and a PNG.
 *
 * Actions: tap:<id|text> longtap:<id|text> type:<id|text>=<text> menu:<title> button:<text>
 * back wait:<ms>
 */
object AppRunner {
    var args: List<String> = emptyList()

    @JvmStatic
    fun main(args: Array<String>) {
        this.args = args.toList()
        val result = JUnitCore.runClasses(Session::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Session {
    private val out = File(System.getProperty("run.out", "target/run")).apply { mkdirs() }
    private var logCount = 0
    private lateinit var activity: Activity

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val named = AppRunner.args.firstOrNull { it.startsWith("activity=") }?.substringAfter('=')
        val intent = if (named != null) Intent().setClassName(context, named) else
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        activity = Robolectric.buildActivity(type, intent).setup().get()
        report(0, "start ${type.name}")
        AppRunner.args.filter { !it.startsWith("activity=") }.forEachIndexed { i, action ->
            perform(action)
            shadowOf(Looper.getMainLooper()).idle()
            report(i + 1, action)
        }
    }

    private fun perform(action: String) {
        val name = action.substringBefore(':')
        val arg = action.substringAfter(':', "")
        when (name) {
            "tap" -> find(arg).performClick()
            "longtap" -> find(arg).performLongClick()
            "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
            "menu" -> pickMenu(arg)
            "button" -> find(arg).performClick()
            "back" -> activity.onBackPressed()
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(arg.toLong()))
            else -> throw IllegalArgumentException("unknown action $action")
        }
    }

    private fun pickMenu(title: String) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val popupItem = popup?.menu?.let { menu -> (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.title == title } }
        if (popupItem != null) {
            popup.menu.performIdentifierAction(popupItem.itemId, 0)
            return
        }
        val menu = MenuBuilder(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
        activity.onOptionsItemSelected(item)
    }

    private fun roots(): List<View> {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        return listOfNotNull(dialog?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)
    }

    private fun find(key: String): View = roots().firstNotNullOfOrNull { find(it, key) }
        ?: throw IllegalArgumentException("no view $key")

    private fun find(view: View, key: String): View? {
        if (view.isShown && (idName(view) == key || (view as? TextView)?.text?.toString() == key)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), key)?.let { return it }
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
            screenshot(root, "step-%02d-$name.png".format(step))
        }
        val logs = ShadowLog.getLogsForTag("AppLog")
        logs.drop(logCount).forEach { println("log ${"VDIWE".getOrElse(it.type - Log.VERBOSE) { '?' }} ${it.msg}") }
        logCount = logs.size
    }

    private fun dump(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val checked = (view as? Checkable)?.let { " checked=${it.isChecked}" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + (idName(view)?.let { " #$it" } ?: "") + text + checked +
            (if (view.isEnabled) "" else " disabled"))
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }

    private fun screenshot(root: View, name: String) {
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(out, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png ${file.path}")
    }
}
