/*
 * Hands each decoded server frame to the listener of the user bound to its channel. The message
 * must be a JSONObject whose "body" byte array is the whole frame, header included, as ChatDecoder
 * builds it. Frames are dropped when Constant.CHANNEL_USER_MAP has no user for the channel or the
 * user's reqCode is absent from REQCODE_VALID. The first body byte picks the branch. Exception and
 * end frames close the channel, and handlerRemoved then drops the channel-to-user mapping and
 * closes the channel if it is still open.
 */
package com.evtanix.ai.tcp;

import com.alibaba.fastjson.JSONObject;
import com.evtanix.ai.entity.User;
import com.evtanix.ai.enums.AsrStateEnum;
import com.evtanix.ai.utils.Constant;
import com.evtanix.ai.utils.LogUtil;
import com.evtanix.ai.utils.MsgUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Stateless per frame: every lookup goes through the static maps in Constant, keyed by channel,
 * reqCode and clientId.
 */
public class NettyClientListenerHandler extends ChannelInboundHandlerAdapter {

    /**
     * Works only after an upstream decoder has turned raw bytes into a JSONObject; any other
     * message type fails the cast below.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        JSONObject json = (JSONObject) msg;
        // The body still holds the 8-byte header, so index 0 is the message type and JSON payloads
        // start at index 8.
        byte[] resultByte = json.getBytes("body");

        User user = Constant.CHANNEL_USER_MAP.get(ctx.channel());
        if (user == null) {
            LogUtil.error("", "user is null");
            return;
        }

        String reqCode = user.getReqCode();
        // Only the key's presence is checked, so a reqCode mapped to Boolean.FALSE still passes;
        // removing the key is what discards later frames.
        if (Constant.REQCODE_VALID.get(reqCode) == null) {
            LogUtil.error(reqCode, "request is discard");
            return;
        }

        String clientId = user.getClientId();

        byte type = resultByte[0];
        if (type == Constant.S_TOEKN) {
            //token结果
            JSONObject tokenResponse = MsgUtil.parseResponse(resultByte);
            LogUtil.info(clientId, "receive apply token result: " + (tokenResponse == null ? "null" : tokenResponse.toJSONString()));
            // The code is matched against S_FAIL (0), S_BUSY (2) and S_SUCCESS (1); any other
            // value logs the reply but triggers no listener callback.
            Byte code = tokenResponse.getByte("code");
            if (code == Constant.S_FAIL) {
                LogUtil.info(clientId, "permission verification fail: " + tokenResponse.toJSONString());
                user.getAsrListener().getErrorInfo(Constant.ERR_ACCESS, "permission verification fail", clientId);
            }
            if (code == Constant.S_BUSY) {
                LogUtil.info(clientId, "user in the queue: " + tokenResponse.toJSONString());
                user.getAsrListener().getErrorInfo(Constant.USER_QUEUE, "user in the queue", clientId);
            }
            if (code == Constant.S_SUCCESS) {
                LogUtil.info(clientId, "get token success: " + tokenResponse.toJSONString());
                // The flag is set before the listener runs, so the callback already sees the token
                // as granted.
                user.setApplyTokenSuccess(true);
                user.getAsrListener().getTokenResult(clientId, tokenResponse.toJSONString());
            }
        } else if (type == Constant.S_EXCEPTION) {
            // Exception frames carry their error code in header byte 1 rather than in a JSON body,
            // so no parsing happens on this path.
            byte exceptionType = resultByte[1];
            LogUtil.info(clientId, "receive error info, exception: " + exceptionType + " " + AsrStateEnum.getMsg(exceptionType));
            user.getAsrListener().getErrorInfo(exceptionType, AsrStateEnum.getMsg(exceptionType), clientId);
            // The channel is closed only after the listener has been told, so closing follows the
            // error report.
            ctx.channel().close();
        } else if (type == Constant.S_END_DATA) {
            LogUtil.info(clientId, "receive asr end msg");
            user.getAsrListener().getEndMsg(clientId);
            ctx.channel().close();
        } else {
            // Every remaining type, including unknown ones, is parsed as JSON from byte 8 onward.
            JSONObject dataResponse = MsgUtil.parseResponse(resultByte);
            String dataStr = dataResponse.toJSONString();
            if (type == Constant.S_NOWDATA) {
                LogUtil.debug(clientId, "receive realtime asr result:" + dataStr);
                user.getAsrListener().getRealTimeResult(clientId, dataStr);
            } else if (type == Constant.S_REALTIME_SEPARATE_DATA) {
                LogUtil.info(clientId, "receive separation result: " + dataStr);
                user.getAsrListener().getSeparateResult(clientId, dataStr);
            } else {
                // Final and silence-split results carry an index that is looked up in the
                // per-client time table, so ID_TIME_MAP must already hold an entry for this
                // clientId.
                int index = dataResponse.getInteger("index");
                dataResponse.put("endTime", Constant.ID_TIME_MAP.get(clientId).get(index));
                dataStr = dataResponse.toJSONString();
                if (type == Constant.S_DATA) {
                    LogUtil.info(clientId, "receive final asr result: " + dataStr);
                    user.getAsrListener().getMuteFinalResult(clientId, dataStr);
                } else if (type == Constant.S_MUTE_DATA) {
                    LogUtil.info(clientId, "receive vad asr result: " + dataStr);
                    user.getAsrListener().getMuteFinalResult(clientId, dataStr);
                }
            }
        }
    }

    /**
     * Netty calls this when the handler leaves the pipeline, which also happens after the closes
     * above.
     */
    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();
        // Removing first means frames still in flight no longer find a user and are dropped at the
        // null check in channelRead.
        User user = Constant.CHANNEL_USER_MAP.remove(channel);
        if (user != null) {
            if (channel != null && channel.isOpen()) {
                LogUtil.info(user.getClientId(), "close channel");
                channel.close();
            }
            LogUtil.info(user.getClientId(), "clear user");
        }
    }
}
