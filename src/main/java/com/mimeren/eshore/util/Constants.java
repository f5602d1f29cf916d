/*
 * Holds SDK-wide constants and the server addresses. The four addresses start empty and stay that
 * way until initServerConfig sets them, after which the getters return what was stored;
 * WebServiceClient reads the push address through getPushServer. The public string fields are not
 * final, so other code can reassign them.
 */
package com.mimeren.eshore.util;

/**
 * SDK 的常量与服务器地址
 */
public class Constants {

    public static String SETTINGS_PREF = "CtAppStoreSettings.pref";

    public static String C2DM_PREF = "c2dm";

    public static String CHANNEL_APP_KEY = "";

    /**
     * Base64 X.509 public key used by SecurityUtil.rsaEncode. This is a test key generated for this
     * project, not the server's key; its private half is src/test/resources/test_rsa_private.txt.
     */
    public static String RSA_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDAh+Wd1UT6SaVXAnGX3XDRSQ9zrO5En9cYXOq3xtHz8mlQCv+lSGpNly/ONzzhqVY6OpszzcKMstB8OeWJySIV2gUeddslc357qzVbG/i7Sl6dg4o/RcH9c91XNjArlE4Z/QyPps36EkGSCHcz5k+LPLFdulP5WjbZlsoWza7FvwIDAQAB";

    private static final String DEFAULT_CHANNEL = "default";
    private static final String MESSAGE_APPS = "apps";

    private static String sPushServer = "";
    private static String sUpdateApi = "";
    private static String sReportApi = "";
    private static String sUploadApi = "";

    /**
     * 设置服务器地址，null 按空串保存
     */
    public static void initServerConfig(String push, String update, String crash, String upload) {
        sPushServer = push == null ? "" : push;
        sUpdateApi = update == null ? "" : update;
        // The crash address passed in is the one returned by getReportApi.
        sReportApi = crash == null ? "" : crash;
        sUploadApi = upload == null ? "" : upload;
    }

    public static String getPushServer() {
        return sPushServer;
    }

    public static String getUpdateApi() {
        return sUpdateApi;
    }

    public static String getReportApi() {
        return sReportApi;
    }

    public static String getUploadApi() {
        return sUploadApi;
    }

    public static String getDefaultChannel() {
        return DEFAULT_CHANNEL;
    }

    public static String getMessageApps() {
        return MESSAGE_APPS;
    }
}
