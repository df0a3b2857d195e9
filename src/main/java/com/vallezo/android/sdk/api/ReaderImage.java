package com.vallezo.android.sdk.api;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * Supplies an image bitmap with its position, as object or int, and its rectangle.
 */
public interface ReaderImage {

    Bitmap getBitmap();

    ReaderPosition getPosition();

    int getPositionInt();

    RectF getRectangle();
}
