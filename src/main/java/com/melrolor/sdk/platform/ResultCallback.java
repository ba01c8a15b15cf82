/*
 * Receives each PlatformManager flow's outcome: a result string or failure reason.
 */
package com.melrolor.sdk.platform;

public interface ResultCallback {

    void onSuccess(String result);

    void onFailure(String reason);

}
