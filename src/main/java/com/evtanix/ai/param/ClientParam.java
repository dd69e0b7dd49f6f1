/*
 * Holds the identity and feature settings that a recognition client is built from; ASRFactory
 * validates them before creating the client. appId, appKey, serviceId, userNumber and
 * newEngineType come through the constructor. macId and asrParams start null and are set later.
 * The feature flags keep their defaults unless a setter changes them: sex 0, sexType 1, emotion 0,
 * emotionType 4 and fullDeplex 0.
 */
package com.evtanix.ai.param;

import org.springframework.util.StringUtils;

public class ClientParam {
    private String userNumber;
    private String macId;
    private String appId;
    private String appKey;
    private Integer serviceId;
    private Integer sex = 0;
    private Integer sexType = 1;
    private Integer emotion = 0;
    private Integer emotionType = 4;
    private String newEngineType;
    private AsrParam asrParams;
    private int fullDeplex = 0;

    /**
     * userNumber and newEngineType are not validated. A null or empty newEngineType is left out of
     * the token request that ASRClient builds.
     */
    public ClientParam(String userNumber, String appId, String appKey, Integer serviceId, String newEngineType) {
        this.userNumber = userNumber;
        this.appId = appId;
        this.appKey = appKey;
        this.serviceId = serviceId;
        this.newEngineType = newEngineType;
    }

    public void setNewEngineType(String newEngineType) {
        this.newEngineType = newEngineType;
    }

    public String getMacId() {
        return macId;
    }

    public void setMacId(String macId) {
        this.macId = macId;
    }

    public String getNewEngineType() {
        return newEngineType;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public Integer getServiceId() {
        return serviceId;
    }

    public void setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public Integer getSexType() {
        return sexType;
    }

    public void setSexType(Integer sexType) {
        this.sexType = sexType;
    }

    public Integer getEmotion() {
        return emotion;
    }

    public void setEmotion(Integer emotion) {
        this.emotion = emotion;
    }

    public Integer getEmotionType() {
        return emotionType;
    }

    public void setEmotionType(Integer emotionType) {
        this.emotionType = emotionType;
    }

    public AsrParam getAsrParams() {
        return asrParams;
    }

    public void setAsrParams(AsrParam asrParams) {
        this.asrParams = asrParams;
    }

    public int getFullDeplex() {
        return fullDeplex;
    }

    public void setFullDeplex(int fullDeplex) {
        this.fullDeplex = fullDeplex;
    }

    /**
     * Only serviceId, appId and appKey are required. StringUtils.isEmpty treats null and the empty
     * string as empty, so the Integer serviceId fails only when it is null.
     */
    public boolean checkParams(){
        if(StringUtils.isEmpty(serviceId)||StringUtils.isEmpty(appId)||StringUtils.isEmpty(appKey)){
            return false;
        }
        return true;
    }

}
