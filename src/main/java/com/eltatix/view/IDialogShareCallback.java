/*
 * Callback for CustomDialogShare's five action buttons; cancel has no method here.
 */
package com.eltatix.view;

public interface IDialogShareCallback {
    void onBtn1Click();

    void onBtn2Click();

    void onBtn3Click();

    void onBtn4Click();

    void onBtn5Click();
}
