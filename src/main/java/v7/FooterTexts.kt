package v7

import i18n.Strings

/**
 * The footer text of an organizer cell, by its key.
 */
object FooterTexts {
    /**
     * A null key is looked up as the empty string.
     */
    fun getText(key: String?): String = Strings.get(key ?: "")
}
