/*
 * One call that fills in a landscape item when it is shown.
 */
package landscape

import landscape.model.LandscapeItem

interface OrganizerModel {
    fun bindItem(item: LandscapeItem)
}
