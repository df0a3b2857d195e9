/*
 * Orders stroke version entries from highest to lowest version by passing the arguments to
 * compareValues in swapped order.
 */
package app.milavia.data.remote

import java.util.Comparator

import kotlin.comparisons.compareValues

private class StrokeVersionsDescending : Comparator<StrokeVersionInfo> {
    override fun compare(a: StrokeVersionInfo, b: StrokeVersionInfo) =
        compareValues(b.version, a.version)
}
