package hud

/**
 * Where the landscape collection is offered on the HUD: the collection dialog shows over it.
 */
class CollectionSource(val hud: LandscapeHud)
