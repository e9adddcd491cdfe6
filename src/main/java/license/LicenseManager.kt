package license

/**
 * The licence of the full version. Its state comes from the store, which has sold nothing here:
 * the app runs unpaid.
 */
object LicenseManager {
    fun getState() = State(directPurchase = false)

    /**
     * directPurchase: the licence is bought in the app itself rather than through the store's sale.
     */
    class State(private val directPurchase: Boolean) {
        fun isDirectPurchase() = directPurchase
    }
}
