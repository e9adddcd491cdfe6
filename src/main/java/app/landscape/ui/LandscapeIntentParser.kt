/*
 * Reads an incoming Intent into a location id, date, time, an optional local Uri and a
 * plain-launch flag, which callers read from the public properties after parseIntent returns. The
 * location id comes from the "locationId" extra first. For VIEW intents with no extra, it comes
 * from a JSON data string's "geoname_id", then from the "location_id" query of an http weather
 * URL. An id from any of these sources without the required prefix throws. VIEW data that is
 * neither JSON nor a web address can become localUri. Notification categories may then rewrite the
 * id, and isPlainLaunch is computed last from all the earlier results.
 */
package app.landscape.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import storage.ContentUriHelper
import time.TimeUtils
import analytics.Analytics
import engine.Engine
import core.AppComponents
import app.logging.AppLog
import org.json.JSONException
import org.json.JSONObject
import rs.lib.json.JsonUtil
import web.UriUtil
import yo.activity.YoActivityInputException
import java.util.regex.Pattern

class LandscapeIntentParser {
    /**
     * Used only to query content Uris.
     */
    private val context: Context = AppComponents.get().context
    /**
     * Stays null when no source supplies an id, and becomes "#home" when a notification opens the
     * home location.
     */
    var locationId: String? = null
    var date: Long = 0
    var time: Long = 0
    var isPlainLaunch: Boolean = false
    /**
     * Only feeds the isPlainLaunch check. A file or content Uri found in VIEW data is stored here.
     */
    private var localUri: Uri? = null

    /**
     * Throws IllegalStateException when an id lacks its prefix, and YoActivityInputException when
     * a content Uri cannot be queried.
     */
    @Throws(YoActivityInputException::class)
    fun parseIntent(intent: Intent) {
        val action = intent.action
        var dataString: String? = intent.dataString
        val locationId = intent.getStringExtra("locationId")
        this.locationId = locationId
        // The extra may be a "#" alias or a "gn:" id. For example "#home" and "gn:123" pass, while
        // "123" throws.
        if (locationId != null && !locationId.contains("#") && !locationId.contains("gn:")) {
            throw IllegalStateException("gn missing, id=" + locationId)
        }
        // The literal data string "error" is ignored like absent data.
        if ((Intent.ACTION_VIEW == action) && dataString != null && "error" != dataString) {
            var json: JSONObject? = null
            // JSON and URL lookups run only when the extra gave no id.
            if (this.locationId == null) {
                try {
                    // A JSONException leaves json null, so the data string is handled as a Uri
                    // further down.
                    var obj: JSONObject? = JSONObject(dataString)
                    val geonameId = JsonUtil.getString(obj, "geoname_id")
                    this.locationId = geonameId
                    // Unlike the extra, a JSON id must contain "gn:", so "#home" here throws.
                    if (geonameId != null && !geonameId.contains("gn:")) {
                        throw IllegalStateException("gn missing, id=" + geonameId)
                    }
                    json = obj
                } catch (e: JSONException) {
                    // not a JSON payload
                }
                if ((this.locationId == null) && dataString.indexOf("http://") != -1) {
                    val uri: Uri = Uri.parse(dataString)
                    if (weatherUrlPattern.matcher(dataString).matches()) {
                        val queryLocationId = uri.getQueryParameter("location_id")
                        this.locationId = queryLocationId
                        if (queryLocationId != null && !queryLocationId.contains("gn:")) {
                            throw IllegalStateException("gn missing, id=$queryLocationId")
                        }
                    }
                }
            }
            // A JSON payload skips Uri handling entirely.
            if (json == null) {
                // Web addresses are dropped so that only local schemes reach the Uri checks.
                if (dataString!!.indexOf("http://") == 0 || dataString.indexOf("https://") == 0 || UriUtil.isWebUri(dataString)) {
                    dataString = null
                }
                if (dataString != null) {
                    AppLog.info("YoActivityInput", "parse: view %s", dataString)
                    val data: Uri = checkNotNull(intent.data)
                    val scheme = data.scheme
                    // Any scheme containing "file" or "content" is accepted.
                    if (scheme != null && scheme.contains("file")) {
                        localUri = data
                    }
                    if (scheme != null && scheme.contains("content")) {
                        val uriInfo = ContentUriHelper.query(context, data)
                        val lastPathSegment = checkNotNull(data.lastPathSegment)
                        // Names ending in ".yla" are accepted whatever the query returned.
                        if (lastPathSegment.endsWith(".yla")) {
                            localUri = data
                        } else if (uriInfo == null) {
                            localUri = null
                            throw YoActivityInputException("Can not open uri")
                        } else if (uriInfo.canWrite || uriInfo.canRead) {
                            localUri = data
                        }
                    }
                }
            }
        }
        // Both categories may be present, and each one logs its own event.
        if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification")) {
            if (intent.hasCategory("rain_notification")) {
                Analytics.logEvent("morning_rain_notification_app_opened", null)
            }
            if (intent.hasCategory("temperature_leap_notification")) {
                Analytics.logEvent("temperature_leap_notification_app_opened", null)
            }
            // The id is replaced by "#home" when it equals the resolved home id, so the
            // isPlainLaunch check below treats it as home.
            if (this.locationId != null && this.locationId == Engine.getInstance().locationManager().locationRepository().resolveHomeId()) {
                this.locationId = "#home"
            }
        }
        // Both values are parsed even when the extras are absent, and TimeUtils.isUndefined tests
        // them below.
        date = TimeUtils.parseDate(intent.getStringExtra("date"))
        time = TimeUtils.parseTime(intent.getStringExtra("time"))
        // Only a MAIN or null action can be a plain launch. It also needs no id other than
        // "#home", no date or time, no localUri and no "origin" extra. For example, MAIN with id
        // "#home" gives true, while MAIN with "gn:123" gives false.
        isPlainLaunch = if (action == null || Intent.ACTION_MAIN == action) {
            !(this.locationId != null && !("#home" == this.locationId)) && (TimeUtils.isUndefined(time) && TimeUtils.isUndefined(date)) && localUri == null && intent.getStringExtra("origin") == null
        } else {
            false
        }
    }

    companion object ParserCompanion {
        /**
         * Only http, matched case-insensitively, with "/weather" right after the host.
         */
        private val weatherUrlPattern = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
    }
}
