package yo.lib.model.landscape.api.showcase.model

/**
 * The showcase's groups of landscapes, once it has been read.
 */
class ShowcaseModel {
    var isLoaded = false
    /**
     * Empty until the showcase is read, then replaced whole.
     */
    var groups: List<GroupModel> = emptyList()
}
