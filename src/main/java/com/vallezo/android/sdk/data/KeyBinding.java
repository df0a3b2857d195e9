/*
 * Holds a table from Android key-code names (the strings KeyEvent.keyCodeToString returns) to
 * CustomBindKeyBean actions such as nextScreen or close. defaultValue builds one shared instance
 * on its first call and copies the fixed default pairs into its map. An object made with the
 * public constructor starts with an empty map. Callers read or swap that map through the getter
 * and setter.
 */
package com.vallezo.android.sdk.data;

import android.util.Pair;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public class KeyBinding {

    /**
     * The shared object from defaultValue; it stays null until the first call.
     */
    private static KeyBinding instance;
    /**
     * Keys are names, not numeric codes. Several keys share an action: page down and volume down
     * both give nextScreen, and three keys give changeToScribbleMode.
     */
    private Pair<String, CustomBindKeyBean>[] defaultBindings = new Pair[]{
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_PAGE_DOWN),
                    CustomBindKeyBean.createKeyBean("", "nextScreen")),
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_PAGE_UP),
                    CustomBindKeyBean.createKeyBean("", "prevScreen")),
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_VOLUME_DOWN),
                    CustomBindKeyBean.createKeyBean("", "nextScreen")),
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_VOLUME_UP),
                    CustomBindKeyBean.createKeyBean("", "prevScreen")),
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_DPAD_RIGHT),
                    CustomBindKeyBean.createKeyBean("", "moveRight")),
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_DPAD_LEFT),
                    CustomBindKeyBean.createKeyBean("", "moveLeft")),
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_DPAD_UP),
                    CustomBindKeyBean.createKeyBean("", "moveUp")),
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_DPAD_DOWN),
                    CustomBindKeyBean.createKeyBean("", "moveDown")),
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_MENU),
                    CustomBindKeyBean.createKeyBean("", "showMenu")),
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_DPAD_CENTER),
                    CustomBindKeyBean.createKeyBean("", "toggleBookmark")),
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_CLEAR),
                    CustomBindKeyBean.createKeyBean("", "changeToEraseMode")),
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_ALT_LEFT),
                    CustomBindKeyBean.createKeyBean("", "changeToScribbleMode")),
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_ALT_RIGHT),
                    CustomBindKeyBean.createKeyBean("", "changeToScribbleMode")),
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_START),
                    CustomBindKeyBean.createKeyBean("", "changeToScribbleMode")),
            new Pair<>(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BACK),
                    CustomBindKeyBean.createKeyBean("", "close"))
    };


    /**
     * Leaves handlerManager empty; only defaultValue fills it.
     */
    public KeyBinding(){

    }

    private Map<String, CustomBindKeyBean> handlerManager = new HashMap<>();

    private void populateHandlerManager(){
        for (Pair<String,CustomBindKeyBean> pair : defaultBindings){
            // A later pair with the same key name would overwrite an earlier one, but every
            // default name is distinct.
            handlerManager.put(pair.first,pair.second);
        }
    }


    /**
     * Later calls return the same object with any edits made to its map, and they never add the
     * defaults again.
     */
    public static KeyBinding defaultValue(){
        if (instance == null){
            instance = new KeyBinding();
            instance.populateHandlerManager();
        }
        return instance;
    }


    /**
     * Returns the field itself, not a copy, so edits are seen by every caller of defaultValue.
     */
    public Map<String, CustomBindKeyBean> getHandlerManager() {
        return handlerManager;
    }

    /**
     * Swaps the reference without repopulating, so the new map is used as given and the defaults
     * are dropped.
     */
    public void setHandlerManager(Map<String, CustomBindKeyBean> handlerManager) {
        this.handlerManager = handlerManager;
    }

}
