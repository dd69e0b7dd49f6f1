/*
 * Immutable mute-check settings that ASRFactory validates before a client is built; when muteOpen
 * is false the other fields are not examined.
 */
package com.evtanix.ai.param;

import org.springframework.util.StringUtils;

public class MuteParam {
    private boolean muteOpen;
    private String modelPath;
    private Integer sampleRate;
    private String params;

    public MuteParam(boolean muteOpen, String modelPath, Integer sampleRate, String params) {
        this.muteOpen = muteOpen;
        this.modelPath = modelPath;
        this.sampleRate = sampleRate;
        this.params = params;
    }

    public boolean isMuteOpen() {
        return muteOpen;
    }

    public String getModelPath() {
        return modelPath;
    }

    public Integer getSampleRate() {
        return sampleRate;
    }

    public String getParams() {
        return params;
    }

    /**
     * With mute checking on, modelPath must be non-empty and sampleRate and params must be
     * non-null, though an empty params string still passes. With it off, any values pass.
     */
    public boolean checkParams(){
        if(muteOpen){
            if(StringUtils.isEmpty(modelPath)||sampleRate==null||params==null){
                return false;
            }
        }
        return true;
    }
}
