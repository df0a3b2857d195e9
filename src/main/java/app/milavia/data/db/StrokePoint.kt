/*
 * One sampled pen position; pressure defaults to 1f when omitted.
 */
package app.milavia.data.db

data class StrokePoint(val x: Float, val y: Float, val pressure: Float = 1f)
