/*
 * Request data for a user joining a group, with a type and a note.
 */
package com.vallezo.android.sdk.data.group;

public class JoinGroupBean {

    public String userId;
    public String groupId;
    public String type;
    public String note;
}
