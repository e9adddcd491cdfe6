package app.preview

/**
 * The editor's horizon level screen: the horizon dragged over the photo, the sky under it.
 */
class HorizonLevelFragment : PreviewFragment("HorizonLevelFragment") {
    init {
        mode = Mode.MODE_HORIZON_LEVEL
    }
}

/**
 * The editor's pan and crop screen.
 */
class CropFragment : PreviewFragment("CropFragment") {
    init {
        mode = Mode.MODE_CROP
    }
}
