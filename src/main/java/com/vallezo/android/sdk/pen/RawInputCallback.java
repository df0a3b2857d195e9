/*
 * Defines the callback contract for raw pen input: subclasses must implement begin, end, per-point
 * move and point-list handlers, each in a drawing and an erasing variant.
 */
package com.vallezo.android.sdk.pen;

import android.graphics.RectF;

import com.vallezo.android.sdk.data.note.TouchPoint;
import com.vallezo.android.sdk.pen.data.TouchPointList;

public abstract class RawInputCallback {
    public abstract void onBeginRawDrawing(boolean b, TouchPoint touchPoint);
    public abstract void onEndRawDrawing(boolean b, TouchPoint touchPoint);
    public abstract void onRawDrawingTouchPointMoveReceived(final TouchPoint touchPoint);
    public abstract void onRawDrawingTouchPointListReceived(final TouchPointList plist);
    public abstract void onBeginRawErasing(boolean b, TouchPoint touchPoint);
    public abstract void onEndRawErasing(boolean b, TouchPoint touchPoint);
    public abstract void onRawErasingTouchPointMoveReceived(final TouchPoint touchPoint);
    public abstract void onRawErasingTouchPointListReceived(final TouchPointList plist);

    /**
     * Unlike the abstract handlers above, this and onPenUpRefresh have empty bodies, so a subclass
     * overrides them only when it needs them.
     */
    public void onPenActive(TouchPoint point){};
    public void onPenUpRefresh(RectF penUpRefreshRect){};
}
