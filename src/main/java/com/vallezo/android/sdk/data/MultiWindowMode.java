/*
 * Three window layouts: none, side by side, or stacked.
 */
package com.vallezo.android.sdk.data;

public enum MultiWindowMode {
    NONE,
    LEFT_RIGHT,
    TOP_BOTTOM
}
