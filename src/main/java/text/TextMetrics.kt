/*
 * Holds one text size, as TextMetricsBuilder.fit finds for a box.
 */
package text

class TextMetrics(@JvmField val textSize: Float)
