/*
 * Event names for analytics, as constants; it holds one, for guides.
 */
package analytics

object AnalyticsEvents {
    const val GUIDE = "guide"
}
