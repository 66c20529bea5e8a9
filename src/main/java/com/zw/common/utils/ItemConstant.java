/*
 * Constants for the management page login and for the web push-to-all subscription prefix.
 */
package com.zw.common.utils;

public class ItemConstant {
    /**
     * 管理页面登录账号
     */
    public static final String F3_LOGIN_USER_NAME = "admin";

    public static final String F3_LOGIN_PASSWORD = "f3admin";

    /**
     * 推送给所有web客户端的订阅前缀
     */
    public static final String WEB_SUBSCRIBE_PUSH_ALL = "all_";
}
