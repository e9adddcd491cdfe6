package ic

/**
 * The organizer's banner slot. No ad service is here (DEVELOPERS.md): the slot stays empty.
 */
class BannerController
