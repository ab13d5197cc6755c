/*
 * Declares two callbacks, each receiving an int id, for implementers to handle.
 */
package com.eltatix.view;

public interface IDownloadFinishCallBack {
    void onFinishStatus1(int id);

    void onFinishStatus2(int id);
}
