/*
 * Holds the per-connection state for one client: its id and Netty channel, the credentials and
 * recognition options copied in by BaseClient, the optional mute detector, the ASR listener, the
 * token flag and the packet index. Most setters return this so BaseClient can chain them;
 * setMuteCheckClient, setAsrListener, setIndex and setSeparationType return nothing.
 * DaemonThread's timeout sweep reads the channel and resets the token flag, index and mute
 * detector of a User it finds in USER_MAP.
 */
package com.evtanix.ai.entity;

import com.evtanix.ai.client.MuteCheckClient;
import com.evtanix.ai.param.AsrParam;
import com.evtanix.ai.speech.ASRListener;
import com.evtanix.ai.utils.Constant;

import io.netty.channel.Channel;

/**
 * 保存clientId和Channel键值对
 *
 */
public class User {

    /**
     * Only the id is set here; every other field keeps its default until the BaseClient deal
     * methods or later setters run.
     */
    public User(String clientId) {
        this.clientId = clientId;
    }

    /**
     * 静音检测配置
     */
    private MuteCheckClient muteCheckClient;
    /**
     * Not set by BaseClient.init; it stays null until setAsrListener is called.
     */
    private ASRListener asrListener;

    private boolean muteOpen;
    /**
     * DaemonThread drops a client's timeout entry without sending anything when this is null or
     * closed.
     */
    private Channel channel;

    /**
     * token获取标识
     */
    private boolean applyTokenSuccess = false;

    /**
     * 硬件唯一标识
     */
    private String macId;

    /**
     * 新引擎识别参数
     */
    private String newEngineType;

    private String clientId;
    /**
     * Not filled by BaseClient.dealClientParam, so it stays null unless setReqCode is called.
     */
    private String reqCode;
    private String appId;
    private String appKey;
    private AsrParam asrParams;
    /**
     * 是否进行风险检测
     */
    private Integer emotion = 0;
    /**
     * 风险检测类型
     */
    private Integer emotionType;
    /**
     * Defaults to 0 like emotion, while emotionType and sexType default to null, so unboxing those
     * needs a value to have been set first.
     */
    private Integer sex = 0;
    private Integer sexType;
    private String userNumber;
    /**
     * Boxed, so it is null until set.
     */
    private Integer serviceId;
    /**
     * Packet counter for the current session. It starts at Constant.FIRST_INDEX, and DaemonThread
     * resets it to that on timeout.
     */
    private int index = Constant.FIRST_INDEX;

    /**
     * 声源分离标识
     */
    private Integer separation;
    /**
     * 声源分离类型
     */
    private Integer separationType;
    /**
     * 是否是全双工
     */
    private int fullDeplex = 0;

    public boolean isMuteOpen() {
        return muteOpen;
    }

    public User setMuteOpen(boolean muteOpen) {
        this.muteOpen = muteOpen;
        return this;
    }

    public String getMacId() {
        return macId;
    }

    public User setMacId(String macId) {
        this.macId = macId;
        return this;
    }

    public String getNewEngineType() {
        return newEngineType;
    }

    public User setNewEngineType(String newEngineType) {
        this.newEngineType = newEngineType;
        return this;
    }

    /**
     * Returns null when mute detection was off at init, because BaseClient creates the detector
     * only when muteOpen is true; check isMuteOpen first, as DaemonThread does.
     */
    public MuteCheckClient getMuteCheckClient() {
        return muteCheckClient;
    }

    public void setMuteCheckClient(MuteCheckClient muteCheckClient) {
        this.muteCheckClient = muteCheckClient;
    }

    public ASRListener getAsrListener() {
        return asrListener;
    }

    public void setAsrListener(ASRListener asrListener) {
        this.asrListener = asrListener;
    }

    public Channel getChannel() {
        return channel;
    }

    public User setChannel(Channel channel) {
        this.channel = channel;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public User setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public User setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppKey() {
        return appKey;
    }

    public User setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public Integer getSex() {
        return sex;
    }

    public User setSex(Integer sex) {
        this.sex = sex;
        return this;
    }

    public Integer getEmotion() {
        return emotion;
    }

    public User setEmotion(Integer emotion) {
        this.emotion = emotion;
        return this;
    }

    public Integer getEmotionType() {
        return emotionType;
    }

    public User setEmotionType(Integer emotionType) {
        this.emotionType = emotionType;
        return this;
    }

    public Integer getSexType() {
        return sexType;
    }

    public User setSexType(Integer sexType) {
        this.sexType = sexType;
        return this;
    }

    public boolean isApplyTokenSuccess() {
        return applyTokenSuccess;
    }

    /**
     * DaemonThread sets this to false when a client's deadline passes.
     */
    public User setApplyTokenSuccess(boolean applyTokenSuccess) {
        this.applyTokenSuccess = applyTokenSuccess;
        return this;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public User setUserNumber(String userNumber) {
        this.userNumber = userNumber;
        return this;
    }

    public AsrParam getAsrParams() {
        return asrParams;
    }

    public User setAsrParams(AsrParam asrParams) {
        this.asrParams = asrParams;
        return this;
    }

    public String getReqCode() {
        return reqCode;
    }

    public User setReqCode(String reqCode) {
        this.reqCode = reqCode;
        return this;
    }

    public Integer getServiceId() {
        return serviceId;
    }

    public User setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns void, so it cannot be chained; DaemonThread uses it to put the counter back to
     * Constant.FIRST_INDEX.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public Integer getSeparation() {
        return separation;
    }

    /**
     * BaseClient passes 1 or 0 here, derived from the separation boolean.
     */
    public User setSeparation(Integer separation) {
        this.separation = separation;
        return this;
    }

    public Integer getSeparationType() {
        return separationType;
    }

    /**
     * Like setIndex, returns void and so breaks a setter chain.
     */
    public void setSeparationType(Integer separationType) {
        this.separationType = separationType;
    }

    public int getFullDeplex() {
        return fullDeplex;
    }

    /**
     * Stored as a primitive int defaulting to 0, so it is never null, unlike the boxed option
     * fields.
     */
    public User setFullDeplex(int fullDeplex) {
        this.fullDeplex = fullDeplex;
        return this;
    }
}
