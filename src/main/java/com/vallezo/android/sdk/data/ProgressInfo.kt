/*
 * Holds byte-based progress: bytes done, bytes total, and a percentage computed from them by the
 * two-number constructors. The no-argument constructor is fastjson2's creator and leaves every
 * field at zero.
 */
package com.vallezo.android.sdk.data

import com.alibaba.fastjson2.annotation.JSONCreator

class ProgressInfo {
    var soFarBytes: Long = 0
    var totalBytes: Long = 0
    var progress = 0.0

    @JSONCreator
    constructor()

    /**
     * True at 100 or above. The copy constructor recomputes progress from the bytes instead of
     * copying the field.
     */
    val isCompete: Boolean
        get() = progress >= 100

    constructor(current: Int, total: Int) : this(current.toLong(), total.toLong())

    constructor(current: Long, total: Long) {
        soFarBytes = current
        totalBytes = total
        // Gives a percentage of total; for example, 25 of 200 gives 12.5. A zero total gives NaN
        // or Infinity, because the division is done in Double.
        progress = current.toDouble() * 100 / total
    }

    constructor(progressInfo: ProgressInfo) : this(progressInfo.soFarBytes, progressInfo.totalBytes)

    override fun toString(): String {
        return "ProgressInfo{" +
                "soFarBytes=" + soFarBytes +
                ", totalBytes=" + totalBytes +
                ", progress=" + progress +
                '}'
    }

    companion object {
        fun onComplete(): ProgressInfo {
            // Reports 100 of 100 bytes, so progress is exactly 100 and isCompete is true.
            return ProgressInfo(100, 100)
        }
    }
}
