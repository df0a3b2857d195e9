/*
 * One page of group results: a count plus the GroupInfoBean entries.
 */
package com.vallezo.android.sdk.data.group;

import java.util.List;

public class GroupInfoListBean {
    public int count;
    public List<GroupInfoBean> results;
}
