/*
 * Wraps a float array of matrix values for JSON storage.
 */
package com.vallezo.android.sdk.data.note;

import com.alibaba.fastjson2.annotation.JSONField;

public class MatrixValues {

    public float[] values;

    public MatrixValues() {

    }

    public MatrixValues(float[] values) {
        this.values = values;
    }

    /**
     * True for a null or zero-length array; fastjson2 neither writes nor reads it as a property.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean isEmpty() {
        return this.values == null || this.values.length == 0;
    }
}
