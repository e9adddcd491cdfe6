package yo.lib.model.landscape.api.showcase.model

/**
 * A group of the showcase: its name and landscapes as served (serverModel), and what this device
 * keeps of it (localModel): whether it is new and whether the user was told of it.
 */
class GroupModel(val groupId: String, val serverModel: ServerModel, val localModel: LocalModel) {
    class ServerModel(val name: String, val landscapes: List<ShowcaseLandscapeModel>)

    /**
     * Only isNotified is written back to the device.
     */
    class LocalModel(var isNew: Boolean, var isNotified: Boolean)
}
