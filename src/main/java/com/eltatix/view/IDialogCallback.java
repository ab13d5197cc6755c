/*
 * Callback for a two-button dialog; CustomDialogSignNotify calls it before dismissing.
 */
package com.eltatix.view;

public interface IDialogCallback {
    void onBtn1Click();

    void onBtn2Click();
}
