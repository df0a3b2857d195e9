/*
 * Carries a document id, a revision id and an export-record flag, all set through chainable
 * setters. Ordering and emptiness depend only on the revision id; the document id and flag play no
 * part in them.
 */
package com.vallezo.android.sdk.data;

import com.vallezo.android.sdk.utils.StringUtils;
import com.vallezo.android.sdk.utils.UUIDUtils;

public class PBDocumentArgs {
    private String documentId;
    private String revisionId;
    private boolean saveExportRecord;

    /**
     * Args that are null or have an empty revision sort first. Both empty gives 0, only l gives
     * -1, and only r gives 1. Otherwise the revision ids are compared with
     * UUIDUtils.safelyCompareTo.
     */
    public static int compare(final PBDocumentArgs l, final PBDocumentArgs r) {
        if (isNullOrEmpty(l) && isNullOrEmpty(r)) {
            return 0;
        }
        if (isNullOrEmpty(l)) {
            return -1;
        }
        if (isNullOrEmpty(r)) {
            return 1;
        }

        return UUIDUtils.safelyCompareTo(l.revisionId, r.revisionId);
    }

    public static boolean isNullOrEmpty(final PBDocumentArgs revisionArgs) {
        return revisionArgs == null || StringUtils.isNullOrEmpty(revisionArgs.revisionId);
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public boolean isSaveExportRecord() {
        return saveExportRecord;
    }

    public PBDocumentArgs setDocumentId(String documentId) {
        this.documentId = documentId;
        return this;
    }

    public PBDocumentArgs setRevisionId(String revisionId) {
        this.revisionId = revisionId;
        return this;
    }

    public PBDocumentArgs setSaveExportRecord(boolean saveExportRecord) {
        this.saveExportRecord = saveExportRecord;
        return this;
    }
}
