/*
 * Enumerates the four phases that a selection can be in.
 */
package app.milavia.editor

enum class SelectionPhase { IDLE, DRAWING, SELECTED, DRAGGING }
