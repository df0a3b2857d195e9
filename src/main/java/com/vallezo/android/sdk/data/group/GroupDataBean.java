/*
 * Mutable group record whose setters each return the same instance, so callers can chain them, as
 * in new GroupDataBean().setName(n).setType(t). The fields are also public, so direct assignment
 * and the getters read and write the same values.
 */
package com.vallezo.android.sdk.data.group;

import java.util.List;

public class GroupDataBean {
    public String groupId, name, description;
    public int type;
    public List<String> users;

    public String getGroupId() {
        return groupId;
    }

    public GroupDataBean setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public String getName() {
        return name;
    }

    public GroupDataBean setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public GroupDataBean setDescription(String description) {
        this.description = description;
        return this;
    }

    public int getType() {
        return type;
    }

    public GroupDataBean setType(int type) {
        this.type = type;
        return this;
    }

    public List<String> getUsers() {
        return users;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getUsers.
     */
    public GroupDataBean setUsers(List<String> users) {
        this.users = users;
        return this;
    }
}
