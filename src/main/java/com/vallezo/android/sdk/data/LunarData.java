/*
 * Serializable holder for one string, lunarStr, set through a chainable setter.
 */
package com.vallezo.android.sdk.data;

import java.io.Serializable;

public class LunarData implements Serializable {
    public String lunarStr;

    public LunarData setLunarStr(String lunarStr) {
        this.lunarStr = lunarStr;
        return this;
    }

}
