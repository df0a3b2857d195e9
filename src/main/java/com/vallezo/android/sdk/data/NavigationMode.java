/*
 * Single page, or rows or columns, read left-to-right or right-to-left.
 */
package com.vallezo.android.sdk.data;

public enum NavigationMode {
    SINGLE_PAGE_MODE,
    ROWS_LEFT_TO_RIGHT_MODE,
    ROWS_RIGHT_TO_LEFT_MODE,
    COLUMNS_LEFT_TO_RIGHT_MODE,
    COLUMNS_RIGHT_TO_LEFT_MODE,
}
