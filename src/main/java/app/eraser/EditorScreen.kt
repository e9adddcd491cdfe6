package app.eraser

/**
 * The editor's screens, named in its launch extras.
 */
enum class EditorScreen {
    ROTATE, ERASER_CHOICE, SKY_EDITOR, OUTLINE, CROP, HORIZON_LEVEL, PROPERTIES;

    /**
     * The id is the lowercase name, e.g. SKY_EDITOR is "sky_editor"; onCreate matches the extra on
     * it.
     */
    fun id(): String = name.lowercase()
}
