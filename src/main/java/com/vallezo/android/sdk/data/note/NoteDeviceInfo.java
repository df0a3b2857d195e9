/*
 * Device screen size and model name stored with a note; any field still unset is filled from the
 * current device when the object is constructed.
 */
package com.vallezo.android.sdk.data.note;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.alibaba.fastjson2.annotation.JSONField;
import com.vallezo.android.sdk.data.SizeF;
import com.vallezo.android.sdk.utils.ResManager;
import com.vallezo.android.sdk.utils.StringUtils;

import java.io.Serializable;

public class NoteDeviceInfo implements Serializable {
    public SizeF size;
    public String deviceName;


    public NoteDeviceInfo() {
        init();
    }

    /**
     * Both rects start at the origin and span size, and throw NullPointerException if size is
     * null. getDeviceRect truncates toward zero, so a width of 1404.7 becomes 1404.
     */
    @JSONField(serialize = false)
    public RectF getDeviceRectF() {
        return new RectF(0, 0, size.width, size.height);
    }

    @JSONField(serialize = false)
    public Rect getDeviceRect() {
        return new Rect(0, 0, (int)size.width, (int)size.height);
    }

    /**
     * Fills only missing values: size takes the shorter screen side as width and the longer as
     * height, and a null or empty deviceName becomes Build.MODEL.
     */
    public void init() {
        if (size == null) {
            size = new SizeF(ResManager.getShorterScreenSize(), ResManager.getLongerScreenSize());
        }
        if (StringUtils.isNullOrEmpty(deviceName)) {
            deviceName = Build.MODEL;
        }
    }
}
