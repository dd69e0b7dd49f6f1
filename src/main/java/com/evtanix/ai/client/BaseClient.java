/*
 * Builds a User for a new client from three parameter groups: init creates it with the client id,
 * copies the app, engine and recognition options, then sets up optional mute detection and source
 * separation before returning it. The deal methods are public, so a subclass can also reapply one
 * group to an existing User.
 */
package com.evtanix.ai.client;

import com.evtanix.ai.entity.User;
import com.evtanix.ai.param.ClientParam;
import com.evtanix.ai.param.MuteParam;
import com.evtanix.ai.param.SeparateParam;

/**
 * client抽象类
 *
 */
public abstract class BaseClient {

    protected BaseClient() {
    }

    /**
     * 静音检测
     */
    private void initMuteCheckClient(User user, MuteParam muteParam) {
        // The constructor opens the native detection resource right away; on failure it logs and
        // leaves the id at -1 instead of throwing, so init still completes.
        MuteCheckClient muteCheckClient = new MuteCheckClient(user.getClientId(), muteParam.getSampleRate(),
                muteParam.getModelPath(), muteParam.getParams());
        user.setMuteCheckClient(muteCheckClient);
    }

    /**
     * The three deal steps write separate fields of the User, so their order does not change the
     * result.
     */
    protected User init(String clientId, ClientParam clientParam, MuteParam muteParam, SeparateParam separateParam) {
        User user = new User(clientId);

        dealClientParam(user, clientParam);
        dealVadParam(user, muteParam);
        dealSeparateParam(user, separateParam);

        return user;
    }

    public void dealClientParam(User user, ClientParam clientParam) {
        user.setAppId(clientParam.getAppId())
                .setAppKey(clientParam.getAppKey())
                .setServiceId(clientParam.getServiceId())
                .setAsrParams(clientParam.getAsrParams())
                .setEmotion(clientParam.getEmotion())
                .setEmotionType(clientParam.getEmotionType())
                .setSex(clientParam.getSex())
                .setSexType(clientParam.getSexType())
                .setUserNumber(clientParam.getUserNumber())
                .setNewEngineType(clientParam.getNewEngineType())
                .setMacId(clientParam.getMacId())
                .setFullDeplex(clientParam.getFullDeplex());
    }

    public void dealVadParam(User user, MuteParam muteParam) {
        user.setMuteOpen(muteParam.isMuteOpen());
        // 静音检测配置
        if (muteParam.isMuteOpen()) {
            // A MuteCheckClient is created only here; with mute detection off the User keeps a
            // null one.
            initMuteCheckClient(user, muteParam);
        }
    }

    public void dealSeparateParam(User user, SeparateParam separateParam) {
        // Stored as an integer flag: true becomes 1, false becomes 0.
        user.setSeparation(separateParam.getSeparation() ? 1 : 0);
        user.setSeparationType(separateParam.getSeparationType());
    }

}
