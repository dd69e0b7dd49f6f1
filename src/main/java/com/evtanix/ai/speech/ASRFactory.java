/*
 * Singleton entry point that loads the native library, builds validated clients and attaches
 * listeners by clientId.
 */
package com.evtanix.ai.speech;

import com.evtanix.ai.entity.Environment;
import com.evtanix.ai.entity.User;
import com.evtanix.ai.param.ClientParam;
import com.evtanix.ai.param.MuteParam;
import com.evtanix.ai.param.SeparateParam;
import com.evtanix.ai.utils.Constant;

import org.springframework.util.StringUtils;

public class ASRFactory {
    private static final ASRFactory INSTANCE = new ASRFactory();

    public static ASRFactory getInstance() {
        return INSTANCE;
    }

    private ASRFactory() {

    }

    /**
     * Returns null when either parameter object fails validation; clientParam and muteParam must
     * not be null.
     */
    public ASRClient getAsrClient(ClientParam clientParam,MuteParam muteParam,SeparateParam separateParam,Environment defaultEnv) {
        if(clientParam.checkParams()&&muteParam.checkParams()) {
            return new ASRClient(clientParam, muteParam, separateParam,defaultEnv);
        }else return null;
    }

    /**
     * A null or empty path skips loading; otherwise System.load requires an absolute path.
     */
    public void initLibConfig(String path){
        if(!StringUtils.isEmpty(path)) {
            System.load(path);
        }
    }

    /**
     * clientId must already be in USER_MAP. Bind the listener before calling getASRToken, which
     * reports failures through it.
     */
    public void bindAsrListener(String clientId,ASRListener listener){
        User user = Constant.USER_MAP.get(clientId);
        user.setAsrListener(listener);
    }
}
