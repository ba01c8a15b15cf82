// Stand-in for the QQ Connect SDK's IUiListener: how a QQ login, share or profile request answers.
package com.tencent.tauth;

public interface IUiListener {
    /** The QQ app's answer, a JSONObject. */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
