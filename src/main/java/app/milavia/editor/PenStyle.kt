/*
 * Lists the two pen styles that a stroke can carry.
 */
package app.milavia.editor

enum class PenStyle { BALLPEN, FOUNTAIN }
