/*
 * Integer codes 0 to 2 for how an attachment is styled.
 */
package com.vallezo.android.sdk.data.note;

public class AttachmentStyleType {
    public static final int RECT = 0;
    public static final int UNDERLINE = 1;
    public static final int SHRINK = 2;
}
