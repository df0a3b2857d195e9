package app.milavia.ui

/** A user template offered in the page background dialog. */
data class TemplateInfo(val id: String, val name: String)
