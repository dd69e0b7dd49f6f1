/*
 * Runs one speech-recognition session. getASRToken opens a Netty channel, sends a JSON token
 * request and seeds per-client timing state, and sendASRData then frames audio chunks and sends
 * them. When muting is on, each chunk first goes through the mute checker. Audio that arrives
 * before a reported start is held in a rolling cache and flushed at the start, and an end state
 * sends a mute-end message that advances the segment index. State is shared through Constant's
 * static maps, keyed by clientId, channel or reqCode.
 */
package com.evtanix.ai.speech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evtanix.ai.client.BaseClient;
import com.evtanix.ai.client.MuteCheckClient;
import com.evtanix.ai.entity.Environment;
import com.evtanix.ai.entity.User;
import com.evtanix.ai.enums.ErrorEnum;
import com.evtanix.ai.param.ClientParam;
import com.evtanix.ai.param.MuteParam;
import com.evtanix.ai.param.SeparateParam;
import com.evtanix.ai.tcp.NettyClientListener;
import com.evtanix.ai.utils.Constant;
import com.evtanix.ai.utils.LogUtil;
import com.evtanix.ai.utils.MsgUtil;

import io.netty.channel.Channel;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ASRClient extends BaseClient {

    /**
     * Random UUID with the dashes removed, made once per instance; it keys USER_MAP, ID_TIME_MAP
     * and TIMEOUT_MAP and addresses every outgoing socket message.
     */
    private String clientId;
    /**
     * Set by BaseClient.init and nulled by destoryClient; after that, any method that reads it
     * throws NullPointerException.
     */
    public User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    private Environment environment;
    /**
     * Chunks kept while the detector reports no state, oldest first.
     */
    private List<byte[]> audioCache = new CopyOnWriteArrayList<>();
    /**
     * Byte total of audioCache, updated on every add and remove so getCacheByte can size its
     * buffer exactly.
     */
    private int cacheLen = 0;

    public String getClientId() {
        return clientId;
    }

    /**
     * Package-private so that clients are created through ASRFactory. Registering the user under
     * clientId is what bindAsrListener depends on.
     */
    ASRClient(ClientParam clientParam, MuteParam muteParam, SeparateParam separateParam, Environment environment) {
        this.clientId = UUID.randomUUID().toString().replaceAll("-", "");
        this.environment = environment;
        this.user = super.init(this.clientId, clientParam, muteParam, separateParam);
        Constant.USER_MAP.put(this.user.getClientId(), this.user);

    }

    /**
     * A null argument leaves that part of the configuration unchanged. Putting the user again
     * under the same key replaces the USER_MAP entry rather than adding a second one.
     */
    public void changeParam(ClientParam clientParam, MuteParam muteParam, SeparateParam separateParam, Environment environment){
        if(environment!=null){
            this.environment = environment;
        }
        if(clientParam!=null) {
            super.dealClientParam(user, clientParam);
        }
        if(muteParam!=null){
            super.dealVadParam(user,muteParam);
        }
        if(separateParam!=null){
            super.dealSeparateParam(user,separateParam);
        }
        Constant.USER_MAP.put(this.user.getClientId(), this.user);
    }

    /**
     * 申请token
     *
     */
    public String getASRToken() {
        // resetClient closes any earlier channel, resets the mute checker and drops the old
        // reqCode before the fresh one is registered as valid.
        resetClient();
        String reqCode = UUID.randomUUID().toString().replace("-", "");
        user.setReqCode(reqCode);
        Constant.REQCODE_VALID.put(reqCode,true);
        try {
            LogUtil.info(user.getClientId(), "receive get token msg");

            // If no open channel is available, CONNECT_ERROR goes to the listener, but the new
            // reqCode is still returned and stays in REQCODE_VALID.
            Channel channel = NettyClientListener.getChannel(environment.getIp(),environment.getPort());
            if(channel!=null&&channel.isOpen()) {
                Constant.CHANNEL_USER_MAP.put(channel, user);
                user.setChannel(channel);
                JSONObject json = new JSONObject();
                json.put("appId", this.user.getAppId());
                json.put("appKey", this.user.getAppKey());
                json.put("userNumber", this.user.getUserNumber());
                json.put("macId", this.user.getMacId());
                json.put("serviceId", this.user.getServiceId());
                json.put("sex", this.user.getSex());
                json.put("sexType",this.user.getSexType());
                json.put("emotion", this.user.getEmotion());
                json.put("emotionType", this.user.getEmotionType());
                json.put("sdkType", Constant.SDK_TYPE);
                json.put("sdkVersion", Constant.SDK_VERSION);
                json.put("terminal", Constant.TERMINAL_TYPE);
                json.put("separation", this.user.getSeparation());
                json.put("separationType", this.user.getSeparationType());
                // newEngineType is sent only when it is non-empty, and asrParams travels as a
                // nested JSON string, not as an object.
                if(user.getNewEngineType()!=null&&!"".equals(user.getNewEngineType())){
                    json.put("newEngineType",user.getNewEngineType());
                }
                if(user.getAsrParams()!=null){
                    json.put("asrParams",JSON.toJSONString(user.getAsrParams()));
                }
                json.put("fullDeplex",user.getFullDeplex());
                byte[] tokenData = json.toJSONString().getBytes();
                // 日志中不输出appKey
                JSONObject logJson = (JSONObject) json.clone();
                logJson.remove("appKey");
                LogUtil.info(this.user.getClientId(), "init asr param:" + logJson.toJSONString());

                // The VAD must reset successfully before the token is requested. On failure, error
                // 1003 is reported, the channel is closed, the reqCode is dropped, null is returned
                // and nothing is sent.
                if (this.user.isMuteOpen()) {
                    MuteCheckClient checkClient = this.user.getMuteCheckClient();
                    LogUtil.info(this.user.getClientId(), "init vad param, id:" + checkClient.muteCheckId);
                    int flag = checkClient.resetAndInit();
                    if (flag != 0) {
                        LogUtil.info(this.user.getClientId(), "init vad param fail, flag:" + flag + ", id:" + checkClient.muteCheckId);
                        this.user.getAsrListener().getErrorInfo(Constant.ERR_MUTE, "vad client init fail, flag:" + flag + ", id:" + checkClient.muteCheckId, this.user.getClientId());
                        channel.close();
                        Constant.REQCODE_VALID.remove(reqCode);
                        return null;
                    }
                }
                byte[] message = MsgUtil.constructMsg(tokenData, Constant.C_TOKEN);

                LogUtil.info(this.user.getClientId(), "send apply token msg");

                MsgUtil.sendSocketMsg(clientId, message);
                // The deadline depends on the service: LONG_VOICE services get LONG_VOICE_OVERTIME
                // seconds and all others get SHORT_VOICE_OVERTIME. For example, a 60-second limit
                // stores now plus 60000 ms.
                int speechTimeMax = this.user.getServiceId()==Constant.LONG_VOICE?Constant.LONG_VOICE_OVERTIME:Constant.SHORT_VOICE_OVERTIME;
                Long outTime = System.currentTimeMillis() + (speechTimeMax * 1000);
                Constant.TIMEOUT_MAP.put(user.getClientId(), outTime);
                // A fresh timing map in which the first index starts at 0 ms. sendASRData reads it
                // for every muted chunk, so it must exist before one arrives.
                ConcurrentHashMap<Integer,Integer> map = new ConcurrentHashMap<>();
                map.put(Constant.FIRST_INDEX,0);
                Constant.ID_TIME_MAP.put(clientId,map);
            }else {
                LogUtil.error(user.getClientId(), "connect asr server fail:" + Constant.IP+" "+Constant.PORT);
                user.getAsrListener().getErrorInfo(Constant.CONNECT_ERROR, "connect asr server fail", this.user.getClientId());
            }
            return reqCode;
        } catch (Exception e) {
            // Any exception reports TOKEN_ERROR through the listener and returns null instead of
            // the reqCode.
            LogUtil.error(user.getClientId(), "apply token error:" + e.getMessage());
            user.getAsrListener().getErrorInfo(Constant.TOKEN_ERROR, "apply token error", this.user.getClientId());
            return null;
        }
    }

    /**
     * 发送音频
     * 数据格式要求 pcm
     * 单声道
     * 16位
     *
     * @param data 音频数据
     */
    public String sendASRData(byte[] data) {
        // Refuses data until the user is marked as holding a token, and returns the NO_TOKEN_ERROR
        // JSON instead of throwing.
        if (!user.isApplyTokenSuccess()) {
            LogUtil.error(user.getClientId(), "command not permit, please apply token first");
            return errorRes(ErrorEnum.NO_TOKEN_ERROR);
        }
        // Without mute checking, each chunk is framed and sent unchanged and the result is the
        // empty string.
        if (!user.isMuteOpen()) {
            byte[] dataMessage = MsgUtil.constructMsg(data, Constant.C_DATA);
            MsgUtil.sendSocketMsg(clientId, dataMessage);
            return "";
        } else {
            // Bytes per millisecond for 16-bit mono audio. At 16000 Hz, 2 bytes per sample gives
            // 32 bytes/ms; any other rate is treated as 16 bytes/ms, which matches 8000 Hz.
            int bytesPerMillisecond = 16;
            if(user.getMuteCheckClient().sampleRate==16000) {
                bytesPerMillisecond = 32;
            }
            MuteCheckClient muteCheckClient = user.getMuteCheckClient();
            try {
                // Adds this chunk's duration to the total for the current index. For example, a
                // 3200-byte chunk at 16000 Hz is 100 ms, so a total of 500 ms becomes 600 ms.
                ConcurrentHashMap<Integer,Integer> map = Constant.ID_TIME_MAP.get(clientId);
                int voiceTime = data.length/bytesPerMillisecond;
                Integer preTime = map.get(user.getIndex());
                if(preTime==null) preTime=0;
                map.put(user.getIndex(),voiceTime+preTime);
                byte[] dataMessage = MsgUtil.constructMsg(data, Constant.C_DATA);
                String sadRes = muteCheckClient.decodeData(data);
                LogUtil.debug(user.getClientId(), "sad result:" + sadRes);
                JSONObject json = JSON.parseObject(sadRes);
                // A non-zero error_code is passed back unchanged, and the chunk is neither sent
                // nor cached.
                if (json.getInteger("error_code") != 0) {
                    return sadRes;
                } else {
                    JSONArray jsonArray = json.getJSONArray("result");
                    // An empty result list means this chunk carries no state, so the chunk is kept
                    // in case a start follows instead of being sent.
                    if (jsonArray.isEmpty()) {
                        LogUtil.debug(user.getClientId(), "send voice data, data length:" + data.length + ", minSaveLen:" + muteCheckClient.minSaveLen + ", cacheLen:" + cacheLen);
                        //缓存语音开始前的数据
                        if (cacheLen < muteCheckClient.minSaveLen) {
                            audioCache.add(data);
                            cacheLen += data.length;
                        } else {
                            cacheLen -= audioCache.remove(0).length;
                            audioCache.add(data);
                            cacheLen += data.length;
                        }
                        LogUtil.debug(user.getClientId(), "deal cache, cacheLen:" + cacheLen);
                        return sadRes;
                    } else {
                        // State 1 sends the chunk. State 0 flushes the cache and then sends the
                        // chunk. State 2 sends the chunk and closes the segment. Any other state
                        // is ignored.
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject result = jsonArray.getJSONObject(i);
                            int state = result.getIntValue("state");
                            switch (state) {
                                case 1:
                                    LogUtil.debug(user.getClientId(), "send voice data, data length:" + data.length);
                                    MsgUtil.sendSocketMsg(clientId, dataMessage);
                                    break;
                                case 0:
                                    // Saves the start so that the later state-2 result can report
                                    // the same begin value.
                                    muteCheckClient.begin = result.getLongValue("begin");
                                    // The cache goes out before the current chunk, so the server
                                    // gets the audio in arrival order; getCacheByte also empties
                                    // the cache.
                                    byte[] total = getCacheByte();
                                    dataMessage = MsgUtil.constructMsg(total, Constant.C_DATA);
                                    LogUtil.debug(user.getClientId(), "send cache voice data, data length:" + total.length);
                                    MsgUtil.sendSocketMsg(clientId, dataMessage);

                                    dataMessage = MsgUtil.constructMsg(data, Constant.C_DATA);
                                    LogUtil.debug(user.getClientId(), "send voice data, data length:" + data.length);
                                    MsgUtil.sendSocketMsg(clientId, dataMessage);

                                    break;
                                case 2:
                                    LogUtil.debug(user.getClientId(), "send voice data, data length:" + data.length);
                                    MsgUtil.sendSocketMsg(clientId, dataMessage);

                                    // Writes the saved begin into this result and re-serializes
                                    // the whole response, so the returned JSON includes it.
                                    result.put("begin", muteCheckClient.begin);
                                    sadRes = json.toJSONString();
                                    // sendMuteEnd(null) advances the index, and the new index is
                                    // seeded with the finished segment's total. Durations
                                    // therefore accumulate across segments instead of restarting
                                    // at 0.
                                    sendMuteEnd(null);
                                    map.put(user.getIndex(),map.get(user.getIndex()-1));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                return sadRes;
            } catch (Exception e) {
                // Any exception during detection, caching or sending yields the SEND_DATA_ERROR
                // JSON instead of propagating.
                e.printStackTrace();
                return errorRes(ErrorEnum.SEND_DATA_ERROR);
            }
        }
    }

    /**
     * Sends C_MUTE_END with the current index, userNumber and expects. The index advances only
     * when expects is null; a call from resetExcepts reports the same index without closing it.
     */
    private void sendMuteEnd(String expects) {
        JSONObject param = new JSONObject();
        param.put("index", user.getIndex());
        param.put("userNumber", user.getUserNumber());
        param.put("expects",expects);
        byte[] msg = MsgUtil.constructMsg(param.toJSONString().getBytes(), Constant.C_MUTE_END);
        MsgUtil.sendSocketMsg(clientId, msg);
        LogUtil.info(user.getClientId(), "find eos... send end data");
        if(null==expects) {
            user.setIndex(user.getIndex() + 1);
        }
    }

    /**
     * Joins the cached chunks in order into one array of exactly cacheLen bytes and then empties
     * the cache. cacheLen must equal the sum of the chunk lengths for the copies to fill the array
     * exactly.
     */
    private byte[] getCacheByte() {
        byte[] bytes = new byte[cacheLen];
        int size = audioCache.size();
        int index = 0;
        for (int i = 0; i < size; i++) {
            byte[] data = audioCache.get(i);
            System.arraycopy(data, 0, bytes, index, data.length);
            index += data.length;
        }
        audioCache.clear();
        cacheLen = 0;
        return bytes;
    }


    private String errorRes(ErrorEnum errorEnum) {
        JSONObject json = new JSONObject();
        json.put("error_code", errorEnum.getCode());
        json.put("msg", errorEnum.getMsg());
        return json.toJSONString();
    }

    /**
     * 获取最终结果
     *
     */
    public void getFinalASRResult() {
        // Requests the final result for the current index. The finally block resets the index and
        // the cache even if sending fails, though the timing map is left as it is.
        if (!user.isApplyTokenSuccess()) {
            LogUtil.error(user.getClientId(), "command not permit, please apply token first");
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("index", user.getIndex());
            byte[] msg = MsgUtil.constructMsg(json.toJSONString().getBytes(), Constant.C_END);
            LogUtil.info(user.getClientId(), "get final asr result, msg len:" + msg.length);
            MsgUtil.sendSocketMsg(clientId, msg);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            user.setIndex(Constant.FIRST_INDEX);
            audioCache.clear();
            cacheLen = 0;
        }
    }

    public void resetUserNumber(String userNumber){
        user.setUserNumber(userNumber);
    }

    public void resetExcepts(String expects){
        sendMuteEnd(expects);
    }

    /**
     * The new userNumber is set before the mute-end message is built, so that message carries it.
     */
    public void finishCurrentAsr(String userNumber){
        user.setUserNumber(userNumber);
        sendMuteEnd(null);
    }

    /**
     * 清除记录
     *
     */
    public void clearRecord() {
        byte[] msg = MsgUtil.constructMsg(new byte[0], Constant.C_CLEAR_RECORD);
        LogUtil.info(user.getClientId(), "send clear record msg");
        MsgUtil.sendSocketMsg(clientId, msg);
    }

    /**
     * 回收token
     *
     */
    public void recoveryToken() {
        // Clears local state first, including removing the reqCode from REQCODE_VALID, then sends
        // the recovery message and then closes the channel.
        resetCache();
        byte[] msg = MsgUtil.constructRecoveryMsg();
        LogUtil.info(user.getClientId(), "user recycle token");
        MsgUtil.sendSocketMsg(clientId, msg);
        Channel channel = user.getChannel();
        if(channel!=null){
            channel.close();
        }
    }

    /**
     * Closes an open channel, reinitializes the mute checker while ignoring its return code, and
     * clears the cache and timing state; a new getASRToken can follow.
     */
    public void resetClient(){
        if(user!=null) {
            Channel channel = user.getChannel();
            if (channel != null&&channel.isOpen()) {
                channel.close();
            }
            if(null!=user.getMuteCheckClient()){
                user.getMuteCheckClient().resetAndInit();
            }
            resetCache();
            LogUtil.info(user.getClientId(), "reset client success");
        }
    }

    /**
     * 销毁资源
     */
    public void destoryClient() {
        // Unregisters the client from both maps and closes its channel. free must run before user
        // is nulled because free reads user.
        Constant.USER_MAP.remove(clientId);
        Constant.ID_TIME_MAP.remove(clientId);
        if(user!=null) {
            Channel channel = user.getChannel();
            if (channel != null&&channel.isOpen()) {
                channel.close();
            }
        }
        free();
        user=null;
    }

    private void free(){
        if(user.isMuteOpen()){
            user.getMuteCheckClient().freeResource();
            LogUtil.info(user.getClientId(), "free vad");
        }
    }

    /**
     * Returns to the first index and drops this client's timing map, cached audio and reqCode
     * registration; getASRToken creates a new timing map later.
     */
    private void resetCache(){
        user.setIndex(Constant.FIRST_INDEX);
        Constant.ID_TIME_MAP.remove(clientId);
        audioCache.clear();
        cacheLen = 0;
        if(null!=user.getReqCode()) {
            Constant.REQCODE_VALID.remove(user.getReqCode());
        }
    }
}
