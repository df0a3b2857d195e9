/*
 * Holds two network flags. Each setter returns this so calls chain, e.g. new
 * NetWorkBean().setAvailable(true).setConnect(false).
 */
package com.vallezo.android.sdk.api.data.model;

public class NetWorkBean {

    public boolean available;

    public boolean connect;

    public NetWorkBean setAvailable(boolean available) {
        this.available = available;
        return this;
    }

    public NetWorkBean setConnect(boolean connect) {
        this.connect = connect;
        return this;
    }
}
