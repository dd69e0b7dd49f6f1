/*
 * Callbacks that deliver token, partial, final, separation, end and error results, each tagged
 * with its clientId.
 */
package com.evtanix.ai.speech;

public interface ASRListener {
    void getTokenResult(String clientId,String result);

    void getRealTimeResult(String clientId,String result);

    void getEndMsg(String clientId);

    void getMuteFinalResult(String clientId,String result);

    void getSeparateResult(String clientId,String result);

    void getErrorInfo(int errorCode,String errorMsg,String clientId);

}
