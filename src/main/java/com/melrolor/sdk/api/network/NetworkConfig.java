package com.melrolor.sdk.api.network;

/**
 * 网络调试开关：由SDK初始化读取存储的调试模式设置，调试时请求日志会输出完整内容
 */
public class NetworkConfig {
    public static boolean isDebug;
}
