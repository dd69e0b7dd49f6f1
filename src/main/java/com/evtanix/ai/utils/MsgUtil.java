/*
 * Builds outgoing frames and handles the JSON on both ends of the link. Each frame starts with an
 * 8-byte header whose byte 0 is the message type and byte 3 is Constant.V6, and the total length
 * goes to ByteUtils.intToByteArrays along with the array. sendSocketMsg finds the user's channel
 * through USER_MAP and writes only while it is open. parseResponse reverses the framing for server
 * bodies, and the two JSON builders give a uniform code/note result shape.
 */
package com.evtanix.ai.utils;

import com.alibaba.fastjson.JSONObject;
import com.evtanix.ai.entity.User;

import io.netty.channel.Channel;

import java.io.UnsupportedEncodingException;

public class MsgUtil {

    /**
     * Matches ChatDecoder's HEAD_LENGTH, which is why parseResponse reads the payload from offset
     * 8.
     */
    private static int HEADER_LENGTH = 8;

    /**
     * Control frames have no payload, so their declared length is just the header: 8.
     */
    public static byte[] constructEndMsg() {
        byte[] message = new byte[HEADER_LENGTH];
        message[0] = Constant.C_END;
        message[3] = Constant.V6;
        message = ByteUtils.intToByteArrays(HEADER_LENGTH, message);
        return message;
    }

    public static byte[] constructRecoveryMsg() {
        byte[] message = new byte[HEADER_LENGTH];
        message[0] = Constant.C_RECOVERY;
        message[3] = Constant.V6;
        message = ByteUtils.intToByteArrays(HEADER_LENGTH, message);
        return message;
    }

    public static byte[] constructRealMsg() {
        byte[] message = new byte[HEADER_LENGTH];
        message[0] = Constant.C_NOWDATA;
        message[3] = Constant.V6;
        message = ByteUtils.intToByteArrays(HEADER_LENGTH, message);
        return message;
    }

    /**
     * The payload is copied after intToByteArrays, into the array it returned. Example: 100 data
     * bytes give a 108-byte frame whose declared length is 108, with data at indexes 8 to 107.
     */
    public static byte[] constructMsg(byte[] data, byte type) {
        int dataLen = data.length;
        byte[] message = new byte[dataLen + HEADER_LENGTH];
        message[0] = type;
        message[3] = Constant.V6;
        message = ByteUtils.intToByteArrays(dataLen + HEADER_LENGTH, message);
        for (int i = 0; i < dataLen; i++) {
            message[i + HEADER_LENGTH] = data[i];
        }
        return message;
    }

    /**
     * Failures never propagate: an unknown clientId or a closed channel is only logged, and
     * exceptions are printed.
     */
    public static void sendSocketMsg(String clientId, byte[] msg) {
        try {
            User user = Constant.USER_MAP.get(clientId);
            if (user == null) {
                LogUtil.error("", "user is null");
                return;
            }

            Channel socket = user.getChannel();
            if (socket != null && socket.isOpen()) {
                socket.writeAndFlush(msg);
            } else {
                LogUtil.error(user.getClientId(), "socket channel is closed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 0 means success; getFailedMsg carries the caller's error code instead and has no
     * "result" key.
     */
    public static JSONObject getSuccessMsg(Object data, String msg) {
        JSONObject res = new JSONObject();
        res.put("code", 0);
        res.put("result", data);
        res.put("note", msg);
        return res;
    }

    public static JSONObject getFailedMsg(Integer errCode, String msg) {
        JSONObject res = new JSONObject();
        res.put("code", errCode);
        res.put("note", msg);
        return res;
    }

    public static JSONObject parseResponse(byte[] data) {
        // The payload is the bytes after the header as returned by ByteUtils.getByteArray, decoded
        // as UTF-8 JSON.
        byte[] dataBytes = ByteUtils.getByteArray(HEADER_LENGTH, data);
        try {
            String dataStr = new String(dataBytes, "utf-8");
            return JSONObject.parseObject(dataStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }
}
