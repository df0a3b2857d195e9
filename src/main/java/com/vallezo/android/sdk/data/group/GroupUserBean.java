/*
 * A group member with identity, contact and role fields.
 */
package com.vallezo.android.sdk.data.group;

import com.vallezo.android.sdk.utils.StringUtils;

public class GroupUserBean {
    public String id;
    public String uid;
    public String nickname;
    public String avatarUrl;
    public String name;
    public String avatar;
    public String email;
    public String area_code;
    public String phone;
    public String sex;
    public GroupRoleBean role;

    /**
     * Returns the first non-blank of nickname, name and phone, with the phone passed through
     * StringUtils.hidePartPhone. If all three are blank, it returns email as is, even when that is
     * blank or null.
     */
    public String getDisplayName() {
        if (StringUtils.isNotBlank(nickname)) {
            return nickname;
        }
        if (StringUtils.isNotBlank(name)) {
            return name;
        }
        if (StringUtils.isNotBlank(phone)) {
            return StringUtils.hidePartPhone(phone);
        }
        return email;
    }
}
