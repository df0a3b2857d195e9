/*
 * A note layer's id, title, visibility and lock flag, both serializable and cloneable. New layers
 * start shown and unlocked.
 */
package com.vallezo.android.sdk.data.note;

import com.alibaba.fastjson2.annotation.JSONField;
import com.vallezo.android.sdk.utils.StringUtils;

import java.io.Serializable;

public class LayerInfo implements Serializable, Cloneable {
    private int id;
    private String title;
    private boolean show = true;
    private boolean lock = false;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isLock() {
        return lock;
    }

    public boolean isShow() {
        return show;
    }

    /**
     * Copies show, lock and title from another layer but keeps this layer's id. A null argument
     * throws NullPointerException, and the method is marked serialize = false for fastjson2.
     */
    @JSONField(serialize = false)
    public void mergeLayerInfo(LayerInfo info) {
        setShow(info.show);
        setLock(info.lock);
        setTitle(info.title);
    }

    public LayerInfo setId(int id) {
        this.id = id;
        return this;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public LayerInfo setShow(boolean show) {
        this.show = show;
        return this;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Compares all four fields, matching titles through StringUtils.safelyEquals. A null or
     * non-LayerInfo argument fails the instanceof check and gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LayerInfo)) {
            return false;
        }
        LayerInfo info = (LayerInfo) obj;
        return show == info.show && id == info.id && lock == info.lock
                && StringUtils.safelyEquals(title, info.title);
    }

    /**
     * Built from the same four fields that equals compares.
     */
    @Override
    public int hashCode() {
        return java.util.Objects.hash(id, show, lock, title);
    }

    /**
     * Shallow copy through Object.clone; every field is a primitive or a String, so the copy needs
     * no further steps.
     */
    @Override
    public LayerInfo clone() throws CloneNotSupportedException {
        return (LayerInfo) super.clone();
    }

}
