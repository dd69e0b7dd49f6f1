package com.evtanix.ai.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evtanix.ai.jni.Sad;
import com.evtanix.ai.utils.LogUtil;

/**
 * 静音检测
 */
public class MuteCheckClient {

    /**
     * One Sad instance is shared by all clients. Each client is told apart only by the muteCheckId
     * that OpenResource returns.
     */
    private static Sad sad = new Sad();

    /**
     * 静音检测id
     */
    public int muteCheckId;
    /**
     * 采样率
     */
    public int sampleRate;
    /**
     * 有效音频开始时间
     */
    public long begin;
    /**
     * vad模型参数
     */
    private String params;
    /**
     * 最小保存的语音长度
     */
    public long minSaveLen;

    MuteCheckClient(String clientId, int sampleRate, String path, String params) {
        this.sampleRate = sampleRate;
        this.params = params;

        // If opening or parsing fails, the error is logged and muteCheckId is set to -1, which
        // names no resource, so later calls fail instead of using another client's id.
        // minSaveLen keeps its default of 0.
        try {
            String res = sad.OpenResource(path, params);
            JSONObject json = JSON.parseObject(res);
            muteCheckId = json.getInteger("id");
            minSaveLen = json.getLongValue("min_save_len");
        } catch (Exception e) {
            muteCheckId = -1;
            LogUtil.error(clientId, "vad init resource fail！");
        }
    }

    public String decodeData(byte[] audioData) {
        return sad.DecodeData(muteCheckId, audioData, audioData.length, 0);
    }

    /**
     * Clears the start time and reopens the resource with the same params. A reply without
     * "result" fails when it is unboxed to int.
     */
    public int resetAndInit() {
        begin = 0;
        String res = sad.ResetResource(muteCheckId, params);
        JSONObject json = JSON.parseObject(res);
        return json.getInteger("result");
    }

    public void freeResource() {
        begin = 0;
        params = "";
        sad.CloseResource(muteCheckId);
    }
}
