/*
 * Edit field that intercepts the paste action to overwrite its whole content with the first
 * clipboard item and move the cursor to the start. Any other menu action, or a paste with an empty
 * clipboard, falls through to the normal handling.
 */
package com.eltatix.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 自定义的EditText，粘贴时用剪贴板内容替换全部文字
 *
 */
public class ClipEditText extends EditText {
	
	private static final int ID_PASTE = android.R.id.paste;

	public ClipEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == ID_PASTE) {
            final ClipboardManager cm = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);  
			ClipData data = cm.getPrimaryClip();  
			if( data != null && data.getItemCount()>0 ){
				// coerceToText turns a URI or intent item into text as well, so non-text clips
				// still paste something.
				String msg = cm.getPrimaryClip().getItemAt(0).coerceToText(getContext()).toString();
				setText(msg);
				setSelection(0);
				return true;
			}
        }

        return super.onTextContextMenuItem(id);
    }
}
