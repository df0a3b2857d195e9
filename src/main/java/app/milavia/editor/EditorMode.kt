package app.milavia.editor

// Editor modes.

enum class EditorMode { DRAW, ERASE, SELECT, PAN }
