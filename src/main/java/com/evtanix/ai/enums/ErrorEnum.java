/*
 * Pairs error codes 1006 to 1008 with messages; unlike AsrStateEnum it has no lookup from a code
 * to its message.
 */
package com.evtanix.ai.enums;

/**
 * 错误状态枚举
 */
public enum ErrorEnum {
    /**
     * 异常状态码
     */
    SAD_ERROR(1006, "发送数据静音检测异常"),
    NO_TOKEN_ERROR(1007, "未申请令牌的非法操作异常"),
    SEND_DATA_ERROR(1008, "发送识别数据异常");

    private String msg;
    private int code;

    ErrorEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
