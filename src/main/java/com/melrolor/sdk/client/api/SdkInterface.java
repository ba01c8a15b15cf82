package com.melrolor.sdk.client.api;

import com.melrolor.sdk.api.callback.LifecycleCallback;

/**
 * 游戏持有的SDK接口，各方法的作用见README
 */
public interface SdkInterface extends LifecycleCallback {
}
