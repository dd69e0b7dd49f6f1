/*
 * Holds the wire codes and the process-wide registries that link frames to users. Client-sent
 * types run from 0x1e to 0x64 and server-sent types from 0x28 to 0x2e, all carried in byte 0 of a
 * frame header. Token-reply status bytes and the numeric error codes handed to listeners are also
 * kept here. The static concurrent maps are shared by all connections, and their entries stay
 * until code removes them.
 */
package com.evtanix.ai.utils;

import com.evtanix.ai.entity.User;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Constant {
    public static final int SHORT = 1;
    public static final int LONG_VOICE = 6;
    /**
     * Written into byte 3 of every outgoing header by MsgUtil.
     */
    public static final byte V6 = 6;
    public static final int LONG_VOICE_OVERTIME = 7195;
    public static final int SHORT_VOICE_OVERTIME = 55;

    //client
    public static final byte C_TOKEN = 0x1e;//30
    public static final byte C_DATA = 0x1f;//31
    public static final byte C_END = 0x20;//32
    public static final byte C_NOWDATA = 0x21;//33
    public static final byte C_RECOVERY = 0x22;//34
    public static final byte C_MUTE_END = 0x24;//36
    public static final byte C_CLEAR_RECORD = 0x64;//100

    //server
    public static final byte S_TOEKN = 0X28;//40
    public static final byte S_DATA = 0X29;//41
    public static final byte S_NOWDATA = 0X2a;//42
    public static final byte S_EXCEPTION = 0X2b;//43
    public static final byte S_REALTIME_SEPARATE_DATA = 0X2c;//44
    public static final byte S_MUTE_DATA = 0X2d;//45
    public static final byte S_END_DATA = 0X2e;//46

    /**
     * The three values that NettyClientListenerHandler tests in the token reply's "code" field.
     */
    public static final byte S_FAIL = 0x00;//0
    public static final byte S_SUCCESS = 0x01;//1
    public static final byte S_BUSY = 0x02;//2


    //error
    public static final byte E_TOKEN = 0X32;//50,gettoken error
    public static final byte E_ILLEGALDATA = 0X33;//51,data error
    public static final byte E_BUSY = 0x34;//52,server busy
    public static final byte E_DATA = 0x35;//53,data error
    public static final byte E_END = 0x36;//54
    public static final byte E_NOWDATA = 0x37;//55

    //user queue
    public static final int USER_QUEUE = 1000;
    public static final int ERR_ACCESS = 1002;//access failed
    public static final int ERR_MUTE = 1003;
    public static final int CONNECT_ERROR = 1008;
    public static final int TOKEN_ERROR = 1009;

    /**
     * Read by NettyClientListenerHandler for each frame and cleared in its handlerRemoved.
     */
    public static final ConcurrentMap<Channel, User> CHANNEL_USER_MAP = new ConcurrentHashMap<>();

    /**
     * Looked up by LogUtil and MsgUtil.sendSocketMsg to resolve a clientId into its user.
     */
    public static final ConcurrentMap<String, User> USER_MAP = new ConcurrentHashMap<>();

    public static final ConcurrentHashMap<String/*clientId*/, Long/*countDownTimer*/> TIMEOUT_MAP = new ConcurrentHashMap<>();
    /**
     * The inner map turns a result index into a time, which the handler copies into the result's
     * "endTime" field.
     */
    public static final ConcurrentHashMap<String/*clientId*/, ConcurrentHashMap<Integer/*index*/, Integer/*time*/>> ID_TIME_MAP = new ConcurrentHashMap<>();

    /**
     * Only key presence is checked by the handler; the Boolean value itself is never read there.
     */
    public static final ConcurrentHashMap<String/*reqCode*/, Boolean/*valid*/> REQCODE_VALID = new ConcurrentHashMap<>();

    public static final String SDK_TYPE = "01";
    public static final String SDK_VERSION = "3.4.2";
    public static final int TERMINAL_TYPE = 5;

    /**
     * Unlike the other fields here, IP and PORT are mutable, so they must be assigned before any
     * code reads them.
     */
    public static String IP;
    public static Integer PORT;

    public static final Integer FIRST_INDEX = 1;
}
