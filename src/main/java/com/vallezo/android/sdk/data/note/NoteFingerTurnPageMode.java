/*
 * Finger page-turn modes: 0 off, 1 one finger, 2 two fingers.
 */
package com.vallezo.android.sdk.data.note;

public class NoteFingerTurnPageMode {
    public final static int DISABLE_FINGER_TURN_PAGE = 0;
    public final static int SINGLE_FINGER_TURN_PAGE = 1;
    public final static int TWO_FINGER_TURN_PAGE = 2;
}
