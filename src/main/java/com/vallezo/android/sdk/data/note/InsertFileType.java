/*
 * Codes for inserting a file all in one page or a file per page, and the key naming that choice.
 */
package com.vallezo.android.sdk.data.note;

public class InsertFileType {
    public static final int ALL_IN_ONE_PAGE = 0;
    public static final int FILE_PER_PAGE = 1;
    public static final String INSERT_FILE_TYPE_KEY = "InsertFileType";
}
