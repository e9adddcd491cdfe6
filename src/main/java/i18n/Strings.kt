package i18n

import android.text.TextUtils
import android.view.View
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import java.util.Locale

/**
 * The app's texts. No translation tables ship, so each text is the English key it is asked for;
 * format fills {0}-style arguments.
 */
object Strings {
    private val icons = intArrayOf(
        android.R.drawable.ic_dialog_info,
        android.R.drawable.ic_dialog_alert,
        android.R.drawable.ic_dialog_email,
        android.R.drawable.ic_lock_lock
    )

    @JvmField
    var isRtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    @JvmField
    val languageListeners = Signal<Event>()

    @JvmStatic
    fun get(key: String): String = key

    @JvmStatic
    fun lookup(key: String): String? = key

    @JvmStatic
    fun format(format: String, vararg args: Any?): String {
        var text = get(format)
        // Placeholders are replaced by index: format("{0} of {1}", 2, 5) gives "2 of 5". A null
        // argument becomes "null".
        args.forEachIndexed { i, arg -> text = text.replace("{$i}", arg.toString()) }
        return text
    }

    @JvmStatic
    fun acceptText(): String = get("Done")

    /**
     * The drawable of icon number index.
     */
    @JvmStatic
    fun icon(index: Int): Int = icons[index]

    @JvmStatic
    fun getLocale(): String = Locale.getDefault().toLanguageTag()

    @JvmStatic
    fun getLanguage(locale: String): String = Locale.forLanguageTag(locale).language
}
