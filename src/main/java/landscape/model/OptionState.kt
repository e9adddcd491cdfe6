/*
 * Holds an option's enabled flag and its optional text.
 */
package landscape.model

class OptionState {
    var enabled = false
    var text: String? = null
}
