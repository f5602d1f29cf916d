package com.bramelio.plugin.params;

/**
 * 插件状态
 */
public final class PluginState {

    //是否已初始化
    public static boolean initialized;
}
