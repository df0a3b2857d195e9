/*
 * Renders charcoal strokes by configuring NeoPen, running the touch points through it, and
 * stamping the bitmaps it produces at the computed positions. Each render point pairs a position
 * with an index into the bitmap list that computeStrokeRenderPoints appends to. That list must
 * therefore outlive the drawing loop and is recycled afterward. drawNormalStroke stamps straight
 * onto the target canvas, while drawBigStroke stamps onto a canvas-sized surface and draws that
 * surface once through a display matrix.
 */
package com.vallezo.android.sdk.pen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.vallezo.android.sdk.data.note.ShapeCreateArgs;
import com.vallezo.android.sdk.data.note.TouchPoint;
import com.vallezo.android.sdk.utils.BitmapUtils;
import com.vallezo.android.sdk.utils.CollectionUtils;
import com.vallezo.android.sdk.utils.MatrixUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NeoCharcoalPen {

    private static final int MAX_POINTS_BEFORE_GC = 5000;
    /**
     * Running total of touch points drawn by drawBigStroke, shared across all calls and reset to
     * zero once it passes MAX_POINTS_BEFORE_GC.
     */
    private static int drawnPointCount = 0;

    public static float[] computeStrokePoints(final Context context, final float strokeWidth, final int color,
                                              final List<TouchPoint> points, List<Bitmap> bitmaps, final ShapeCreateArgs shapeArgs, final Matrix matrix) {
        NeoRenderPoint currentPoints[] = computeStrokeRenderPoints(context, strokeWidth, color, points, bitmaps, shapeArgs, matrix);
        if (currentPoints == null) {
            return new float[]{};
        }
        // Flattens each point into three floats: x, y and bitmap index. Two points give six
        // floats: x0, y0, i0, x1, y1, i1.
        final float[] renderPoints = new float[currentPoints.length * 3];
        for (int i = 0; i < currentPoints.length; i++) {
            int index = i * 3;
            renderPoints[index] = currentPoints[i].x;
            renderPoints[index + 1] = currentPoints[i].y;
            renderPoints[index + 2] = currentPoints[i].bitmapIndex;
        }
        return renderPoints;
    }

    public static NeoRenderPoint[] computeStrokeRenderPoints(final Context context, final float strokeWidth, final int color,
                                                             final List<TouchPoint> points, List<Bitmap> bitmaps, final ShapeCreateArgs shapeArgs, final Matrix matrix) {
        // The matrix rotation, truncated to an int, is passed into the pen config along with
        // color, width and the args' maximum pressure.
        int angle = (int) MatrixUtils.getMatrixRotateAngel(matrix);

        NeoPenConfig config = new NeoPenConfig().setType(4)
                .setColor(color).setWidth(strokeWidth).setRotateAngle(angle).setMaxTouchPressure(shapeArgs.getMaxPressure());
        NeoPenConfig.initPenConfig(config, shapeArgs);

        if (!NeoPen.initPen(config)) {
            return new NeoRenderPoint[0];
        }

        // Only a pen that initialized reaches this block, and its finally destroys the pen on
        // every later return, including the empty-array ones.
        try {
            NeoRenderPoint normalizedRenderPoints[];
            List<TouchPoint> samplingPoints = NeoPenUtils.mapToPenCanvas(points, matrix);
            normalizedRenderPoints = NeoPen.computeRenderPoints(samplingPoints);
            if (normalizedRenderPoints == null) {
                return new NeoRenderPoint[0];
            }

            Bitmap renderBitmaps[] = NeoPen.getRenderedBitmaps();
            if (renderBitmaps == null) {
                return new NeoRenderPoint[0];
            }
            // Appended to the caller's list, so each bitmapIndex is a position in that list; both
            // drawing methods pass a fresh empty list so the indices line up.
            bitmaps.addAll(Arrays.asList(renderBitmaps));
            Matrix reverseMatrix = new Matrix();
            // A matrix that cannot be inverted, such as one with zero scale, gives no way back
            // from pen coordinates, so an empty result is returned.
            if (!matrix.invert(reverseMatrix)) {
                return new NeoRenderPoint[0];
            }
            return NeoPenUtils.mapFromPenCanvas(normalizedRenderPoints, renderBitmaps, reverseMatrix);
        } finally {
            NeoPen.destroyPen();
        }
    }

    public static void drawBigStroke(final Context context, final Canvas canvas, final Paint paint, final List<TouchPoint> points,
                                     final Matrix displayMatrix, final int color, final float strokeWidth,
                                     final ShapeCreateArgs shapeArgs, final Matrix matrix, boolean erase) {
        // The surface matches the target canvas size; stamps are drawn on it at their computed
        // positions, and the whole surface is placed afterward through displayMatrix.
        Bitmap surface = PenUtils.ensurePenBitmapCreated(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
        Canvas overlayCanvas = new Canvas(surface);

        List<Bitmap> bitmaps = new ArrayList<>();
        NeoRenderPoint[] renderPoints = computeStrokeRenderPoints(context, strokeWidth, color, points, bitmaps, shapeArgs, matrix);
        if (renderPoints == null) {
            return;
        }

        Paint xfPaint = null;
        // With DST_OUT, the stroke's pixels wipe the target instead of painting. A null paint
        // draws normally.
        if (erase) {
            xfPaint = new Paint();
            xfPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }

        // The surface takes the stroke's shape either way.
        for (NeoRenderPoint point : renderPoints) {
            Bitmap bitmap = bitmaps.get(point.bitmapIndex);
            overlayCanvas.drawBitmap(bitmap, point.x, point.y, null);
        }

        // Recycled only after every stamp is drawn, because the loop reads bitmaps by index;
        // clearing the list then drops the recycled entries.
        BitmapUtils.recycle(bitmaps);
        bitmaps.clear();

        drawnPointCount += CollectionUtils.getSize(points);
        // For example, strokes of 2000, 2000 and 1500 points bring the count to 5500 on the third
        // call, which forces a collection and resets the count.
        if (drawnPointCount > MAX_POINTS_BEFORE_GC) {
            System.gc();
            drawnPointCount = 0;
        }

        // The same paint is used here, so erasing clears the target canvas where the stroke lies.
        canvas.drawBitmap(surface, displayMatrix, xfPaint);
    }

    public static void drawNormalStroke(final Context context, final Canvas canvas, final Paint paint, final List<TouchPoint> points,
                                        final int color, final float strokeWidth, final ShapeCreateArgs shapeArgs,
                                        final Matrix matrix, boolean erase) {
        List<Bitmap> bitmaps = new ArrayList<>();
        NeoRenderPoint[] renderPoints = computeStrokeRenderPoints(context, strokeWidth, color, points, bitmaps, shapeArgs, matrix);
        if (renderPoints == null) {
            return;
        }
        Paint xfPaint = null;
        if (erase) {
            xfPaint = new Paint();
            xfPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        for (NeoRenderPoint point : renderPoints) {
            Bitmap bitmap = bitmaps.get(point.bitmapIndex);
            // Each stamp goes straight to the target with the erase paint, so under DST_OUT it
            // removes the pixels beneath that stamp.
            canvas.drawBitmap(bitmap, point.x, point.y, xfPaint);
        }
        BitmapUtils.recycle(bitmaps);
    }

}
