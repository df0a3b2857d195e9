/*
 * Favorite flag codes: 0 for not favorited, 1 for favorited.
 */
package com.vallezo.android.sdk.data.note;

public class NoteFavoriteMode {
    public final static int UNFAVORITE = 0;
    public final static int FAVORITE = 1;
}
