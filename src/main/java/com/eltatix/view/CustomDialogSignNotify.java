/*
 * Shows a centered, content-sized dialog with a name, an avatar image, a text input and two
 * buttons. The constructor stores the type, name, image URL and IDialogCallback, and onCreate
 * binds them to the views. It also makes each button call its callback method and then dismiss.
 * getInputContent returns the typed text, and because callbacks run before dismiss(), a callback
 * can read it while the dialog is still showing.
 */
package com.eltatix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.eltatix.ledi.R;
import com.eltatix.util.AccountUtil;
import com.eltatix.util.CommonUtil;
import com.eltatix.util.ImageUtil;

public class CustomDialogSignNotify extends Dialog {
    private final String TAG = "Wheel365--Ledi--" + this.getClass().getSimpleName();
    /**
     * Passed unchanged to AccountUtil.setAccountTypeDrawable together with the name TextView.
     */
    private int type;
    private String name;
    /**
     * May be null; it is passed as-is to ImageUtil.setImageUrlAndBorder along with two drawable
     * resources.
     */
    private String imgUrl = null;
    private IDialogCallback callback;
    /**
     * Assigned in onCreate; until then getInputContent returns null.
     */
    private EditText edtContent;
    private Button btn1;
    private Button btn2;

    public CustomDialogSignNotify(Context context) {
        super(context);
    }

    public CustomDialogSignNotify(Context context, int theme) {
        super(context, theme);
    }

    public CustomDialogSignNotify(Context context, int type, String name, String imgUrl, IDialogCallback callback) {
        super(context, R.style.CustomDialog);
        this.type = type;
        this.callback = callback;
        this.name = name;
        this.imgUrl = imgUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CommonUtil.debug(TAG, "onCreate");
        setContentView(R.layout.custom_dialog_sign_notify);

        edtContent = (EditText) findViewById(R.id.edt_content);
        btn1 = (Button) findViewById(R.id.btn_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.debug(TAG, "btn_1 click.");
                if (null != callback) {
                    callback.onBtn1Click();
                }
                dismiss();
            }
        });

        btn2 = (Button) findViewById(R.id.btn_2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.debug(TAG, "btn_2 click.");
                if (null != callback) {
                    callback.onBtn2Click();
                }
                dismiss();
            }
        });

        TextView txt = (TextView) findViewById(R.id.txt_name);
        txt.setText(name);
        AccountUtil.setAccountTypeDrawable(type, txt);

        GlideCircleImageView img_head = (GlideCircleImageView) findViewById(R.id.img_head);
        ImageUtil.setImageUrlAndBorder(img_head, imgUrl, R.drawable.portrait_man, R.drawable.portrait_intimate_0);

        super.onCreate(savedInstanceState);

        // Centers the window and sizes it to its content in both directions, in contrast to the
        // full-width bottom placement used by CustomDialogShare.
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
    }

    /**
     * Returns null before onCreate has run; otherwise it returns the current text with leading and
     * trailing whitespace removed, so an input of "  hi " gives "hi" and input of only spaces
     * gives an empty string.
     */
    public String getInputContent() {
        return null == edtContent ? null : edtContent.getText().toString().trim();
    }
}
