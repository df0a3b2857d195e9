/*
 * Holds the note's active scene, which stays -1 until it is set.
 */
package com.vallezo.android.sdk.data.note;

public class NoteExtraInfo {

    private int activeScene = -1;

    public int getActiveScene() {
        return activeScene;
    }

    public void setActiveScene(int activeScene) {
        this.activeScene = activeScene;
    }
}
