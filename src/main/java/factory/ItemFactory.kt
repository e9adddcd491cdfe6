package factory

import landscape.LandscapeIds
import landscape.model.LandscapeItem
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeModel

/**
 * The list item of a showcase landscape, in the given category.
 */
object ItemFactory {
    /**
     * The showcase id becomes the landscape id via LandscapeIds, which keeps it unchanged.
     */
    fun create(categoryId: String, landscape: ShowcaseLandscapeModel) = LandscapeItem(LandscapeIds.toLandscapeId(landscape.id), categoryId)
}
