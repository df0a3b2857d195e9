/*
 * Modes for converting Chinese text in notes: NONE, T_TO_S and S_TO_T.
 */
package com.vallezo.android.sdk.data.note;

public enum NoteChineseConvertType {
    NONE,
    T_TO_S,
    S_TO_T
}
