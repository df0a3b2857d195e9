package app.milavia.editor

/**
 * Per-page background configuration.
 * - type: BackgroundType name or "TEMPLATE"
 * - templateId: template id when type == "TEMPLATE", null otherwise
 * - spacingLevel: index into LineSpacing.levels
 * - showDate: whether to show the date on this page
 */
data class PageBackgroundConfig(
    val type: String = "NONE",
    val templateId: String? = null,
    val spacingLevel: Int = LineSpacing.DEFAULT_LEVEL,
    val showDate: Boolean = false
) {
    /**
     * An unknown name, including "TEMPLATE", falls back to NONE instead of throwing.
     */
    fun toBackgroundType(): BackgroundType = try {
        BackgroundType.valueOf(type)
    } catch (_: Exception) { BackgroundType.NONE }

    /**
     * A TEMPLATE type without a templateId is not treated as a template.
     */
    fun isTemplate(): Boolean = type == "TEMPLATE" && templateId != null

    companion object {
        /**
         * Always builds a non-template config, so templateId stays null.
         */
        fun fromBackgroundType(bgType: BackgroundType, spacingLevel: Int = LineSpacing.DEFAULT_LEVEL, showDate: Boolean = false): PageBackgroundConfig {
            return PageBackgroundConfig(
                type = bgType.name,
                spacingLevel = spacingLevel,
                showDate = showDate
            )
        }
    }
}
