/*
 * Holds the custom permission name that restricts JPush message delivery.
 */
package com.eltatix.ledi;

public final class Manifest {
	
	public static final class permission
	{
        //jpush-sdk之接收消息权限 限制（权限的名称）
        public static final String JPUSH_MESSAGE = "com.eltatix.ledi.permission.JPUSH_MESSAGE";
    }
}
