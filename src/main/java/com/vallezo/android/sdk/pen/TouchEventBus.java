/*
 * Provides one process-wide instance, created eagerly when the class loads, which owns a single
 * EventBusHolder shared by every caller.
 */
package com.vallezo.android.sdk.pen;

import com.vallezo.android.sdk.utils.EventBusHolder;

public class TouchEventBus {
    private final static TouchEventBus instance = new TouchEventBus();
    private EventBusHolder eventBusHolder = new EventBusHolder();
    /**
     * Private, so getInstance is the only way to reach the instance.
     */
    private TouchEventBus() {
    }

    public static TouchEventBus getInstance() {
        return instance;
    }

    public EventBusHolder getEventBusHolder() {
        return eventBusHolder;
    }
}
