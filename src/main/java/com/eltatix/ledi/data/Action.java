/*
 * Two string constants that name intent actions for picking one item or several items.
 */
package com.eltatix.ledi.data;

public class Action {

	public Action() {
		
	}
	
	public final static String ACTION_PICK = "com.eltatix.ACTION_PICK";
	public final static String ACTION_MULTIPLE_PICK = "com.eltatix.ACTION_MULTIPLE_PICK";
}
