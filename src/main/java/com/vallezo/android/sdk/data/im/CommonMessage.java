/*
 * Instant message holder for the raw JSON payload, sender, receiver, time and sequence id, plus a
 * flag marking whether the current user sent it. Every field stays null or false until its setter
 * runs, and the getters return the stored values unchanged.
 */
package com.vallezo.android.sdk.data.im;

import java.util.Date;

public class CommonMessage {
    private String json;
    private String sender;
    private String receiver;
    private Date time;
    private String msgSeq;
    private boolean self;


    public void setMsgSeq(String msgSeq) {
        this.msgSeq = msgSeq;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setTime(Date time) {
        this.time = time;
    }


    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getJson() {
        return json;
    }

    public String getMsgSeq() {
        return msgSeq;
    }

    public String getSender() {
        return sender;
    }

    public Date getTime() {
        return time;
    }

    public String getReceiver() {
        return receiver;
    }

    public boolean isSelf() {
        return self;
    }

    /**
     * Set by the caller; nothing in this class derives it from sender.
     */
    public void setSelf(boolean self) {
        this.self = self;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

}
