/*
 * Integer codes 0 to 3 for message kinds: custom, group, feedback and push.
 */
package com.vallezo.android.sdk.data.im;

public class IMMessageType {
    public static final int MESSAGE_CUSTOM = 0;//自定义消息
    public static final int MESSAGE_GROUP = 1;//群消息
    public static final int MESSAGE_FEEDBACK = 2;//反馈消息
    public static final int MESSAGE_PUSH = 3;//推送消息
}
