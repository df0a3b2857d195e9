/*
 * Feedback record for a group, built by chaining setters that each return this instance. Evidence
 * entries are appended one at a time, while local paths are set as a whole list.
 */
package com.vallezo.android.sdk.data.group;

import com.vallezo.android.sdk.utils.CollectionUtils;

import java.util.List;

public class GroupFeedbackBean {
    public String groupId, note, type;
    public List<String> evidences, localPaths;

    public GroupFeedbackBean setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public GroupFeedbackBean setNote(String note) {
        this.note = note;
        return this;
    }

    public GroupFeedbackBean setType(String type) {
        this.type = type;
        return this;
    }

    /**
     * evidences is reassigned from CollectionUtils.ensureList before every add, so the entry goes
     * into whatever list that call returns.
     */
    public GroupFeedbackBean addEvidence(String evidence) {
        evidences = CollectionUtils.ensureList(evidences);
        evidences.add(evidence);
        return this;
    }

    public GroupFeedbackBean setLocalPaths(List<String> localPaths) {
        this.localPaths = localPaths;
        return this;
    }
}
