package app.milavia.editor

// Page background styles.
enum class BackgroundType { NONE, LINES, TODO }
