/*
 * Carries a document id, a text body and a file descriptor across process or component boundaries
 * as an Android Parcelable. writeToParcel and the Parcel constructor must handle the fields in the
 * same order: docId, content, then pfd. If the orders differ, each read picks up the wrong value.
 * CREATOR is the entry point the framework uses to rebuild an instance from a parcel.
 */
package com.vallezo.android.sdk.note;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public class NoteContentIntentArgs implements Parcelable {
    private String docId;
    private String content;

    private ParcelFileDescriptor pfd;

    public NoteContentIntentArgs() {
    }

    public String getContent() {
        return content;
    }

    public String getDocId() {
        return docId;
    }

    public ParcelFileDescriptor getPfd() {
        return pfd;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns this so docId and pfd can be set in one chain; setContent returns nothing and so
     * ends any chain.
     */
    public NoteContentIntentArgs setDocId(String docId) {
        this.docId = docId;
        return this;
    }

    public NoteContentIntentArgs setPfd(ParcelFileDescriptor pfd) {
        this.pfd = pfd;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.docId);
        dest.writeString(this.content);
        dest.writeParcelable(this.pfd, flags);
    }

    protected NoteContentIntentArgs(Parcel in) {
        this.docId = in.readString();
        this.content = in.readString();
        // The descriptor's own class loader is passed so the nested Parcelable can be resolved
        // when unparceling.
        this.pfd = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
    }

    public static final Parcelable.Creator<NoteContentIntentArgs> CREATOR = new Parcelable.Creator<NoteContentIntentArgs>() {
        @Override
        public NoteContentIntentArgs createFromParcel(Parcel source) {
            return new NoteContentIntentArgs(source);
        }

        @Override
        public NoteContentIntentArgs[] newArray(int size) {
            return new NoteContentIntentArgs[size];
        }
    };
}
