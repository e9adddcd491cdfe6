/*
 * Checks that AppLog writes each line as "tag: message" to the system log under the tag "AppLog"
 * and appends the same lines, joined by newlines, to getLogText().
 */
package app.logging

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppLogTest {
    @Test
    fun linesGoToTheSystemLogAndLogText() {
        // logInfo passes its text through untouched, so "100%" is not read as a format; info
        // formats its arguments like String.format.
        AppLog.logInfo("Tag", "info 100%")
        AppLog.info("Tag", "count=%d of %s", 3, "x")
        val lines = ShadowLog.getLogsForTag("AppLog").map { it.msg }
        assertEquals(listOf("Tag: info 100%", "Tag: count=3 of x"), lines.takeLast(2))
        assertTrue(AppLog.getLogText().endsWith("Tag: info 100%\nTag: count=3 of x"))
    }
}
