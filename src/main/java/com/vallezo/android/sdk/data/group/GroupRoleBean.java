/*
 * Read and write permission flags attached to a group member's record.
 */
package com.vallezo.android.sdk.data.group;

public class GroupRoleBean {
    public boolean read;
    public boolean write;
}
