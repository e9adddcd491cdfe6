/*
 * Returns a random item with probability proportional to its weight. Weights are summed once on
 * first pick, and the last item is the fallback.
 */
package app.random

class WeightedPicker<T>(private val items: Array<Pair<Float, T>>) {
	private var totalWeight = Float.NaN

	private fun pickIndex(): Int {
		if (totalWeight.isNaN()) {
			totalWeight = 0f
			items.forEach {
				totalWeight += it.first
			}
		}

		var r = (Math.random() * totalWeight).toFloat()
		items.forEachIndexed { i, item ->
			r -= item.first

			if (r <= 0) {
				return i
			}
		}

		return items.size - 1
	}

	fun pick() = items[pickIndex()].second
}
