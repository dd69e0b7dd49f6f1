/*
 * Maps recognition-service state codes 50 to 57, without 56, to their messages.
 */
package com.evtanix.ai.enums;

/**
 * 鉴权回调枚举
 */
public enum AsrStateEnum {
    /**
     * 异常状态码
     */
    GET_TOKEN_ERROR(50, "获取令牌异常"),
    NO_TOKEN_ERROR(51, "未申请令牌的非法操作"),
    REQUEST_LIMIT_ERROR(52, "请求量超过上限"),
    SEND_ASR_REQUEST_ERROR(53, "发送识别请求异常"),
    SEND_VOICE_END_ERROR(54, "发送结束包异常"),
    GET_VOICE_NOW_ERROR(55, "获取当前识别结果异常"),
    CONCURRENT_LIMIT_ERROR(57, "并发超过上限");

    private String msg;
    private int code;

    AsrStateEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Scans every constant in order and returns the first matching message, or null for an unknown
     * code; for example 56 matches no constant and yields null.
     */
    public static String getMsg(int code) {
        for (AsrStateEnum asrStateEnum : values()) {
            if (asrStateEnum.getCode() == code) {
                return asrStateEnum.getMsg();
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
