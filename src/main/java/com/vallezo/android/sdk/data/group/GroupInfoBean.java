/*
 * Group details mapped by fastjson2, with the JSON key "_id" filling groupId and members held as
 * GroupUserBean entries with their roles.
 */
package com.vallezo.android.sdk.data.group;

import com.alibaba.fastjson2.annotation.JSONField;

import java.util.Date;
import java.util.List;

public class GroupInfoBean {

    @JSONField(name = "_id")
    public String groupId;
    public String name;
    public String description;
    public String parentUniqueId;
    public String creater;
    public int type;
    public String status;
    public List<GroupUserBean> userlist;
    public Date createdAt;
    public Date updatedAt;
}
