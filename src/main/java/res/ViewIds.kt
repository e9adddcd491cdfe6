/*
 * Holds view resource ids as static fields for Java code.
 */
package res

import yo.app.R

object ViewIds {
    @JvmField
    val text = R.id.text
    @JvmField
    val icon = R.id.icon
    @JvmField
    val progress = R.id.progress
}
