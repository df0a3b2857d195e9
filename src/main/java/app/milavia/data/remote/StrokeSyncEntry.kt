/*
 * Groups one stroke's points with the width, color and pen style they were drawn with.
 */
package app.milavia.data.remote

import app.milavia.data.db.StrokePoint

data class StrokeSyncEntry(
    val points: List<StrokePoint>,
    val strokeWidth: Float,
    val color: Int,
    val penStyle: String,
)
