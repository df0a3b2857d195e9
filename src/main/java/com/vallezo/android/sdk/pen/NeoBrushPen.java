/*
 * Draws a brush stroke by having NeoPenUtils compute sized points with pen type 1, then painting
 * them through PenUtils. The two computeStrokePoints overloads differ only in parameter order, and
 * the list-first one forwards to the width-first one.
 */
package com.vallezo.android.sdk.pen;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.vallezo.android.sdk.data.note.TouchPoint;

import java.util.List;

public class NeoBrushPen {

    public static List<TouchPoint> computeStrokePoints(List<TouchPoint> bigStrokePoints, float strokeWidth, float minWidth) {
        return computeStrokePoints(strokeWidth, bigStrokePoints, minWidth);
    }

    public static void drawStroke(Canvas canvas, Paint paint, List<TouchPoint> normalStrokePoints, float strokeWidth, float minWidth, boolean erase) {
        List<TouchPoint> points = computeStrokePoints(normalStrokePoints, strokeWidth, minWidth);
        // Null means there is nothing to draw, so the canvas is left untouched.
        if (points == null) {
            return;
        }
        PenUtils.drawStrokeByPointSize(canvas, paint, points, erase);
    }

    public static List<TouchPoint> computeStrokePoints(float strokeWidth, List<TouchPoint> bigStrokePoints, float minWidth) {
        return NeoPenUtils.computeStrokePoints(1, bigStrokePoints, strokeWidth, minWidth);
    }
}
