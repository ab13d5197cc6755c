/*
 * String constants: list item keys for new friends, groups, chat rooms and robots, an
 * account-removed marker, and the attribute names used to tag voice calls, video calls and robot
 * message types.
 */
package com.eltatix.ledi.em;

/**
 * 常量类
 * 
 */
public class Constant {
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    public static final String GROUP_USERNAME = "item_groups";
    public static final String CHAT_ROOM = "item_chatroom";
    public static final String CHAT_ROBOT = "item_robots";

    /** 账号在别处登录 */
    public static final String ACCOUNT_REMOVED = "account_removed";
    /** 语音通话 */
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    /** 视频通话 */
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
    
    public static final String MESSAGE_ATTR_ROBOT_MSGTYPE = "msgtype";
}
