package app.milavia.data.remote

import kotlin.time.Instant

/** One stored stroke version of a note and when its file was written. */
data class StrokeVersionInfo(val version: Int, val createdAt: Instant?)
