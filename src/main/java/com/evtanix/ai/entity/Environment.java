/*
 * Holds the host and port of a recognition server, with a factory that fills in a fixed pair for
 * each EnvironmentEnum value.
 */
package com.evtanix.ai.entity;

import com.evtanix.ai.enums.EnvironmentEnum;

/**
 * 识别环境
 *
 */
public class Environment {

    /**
     * ip地址
     */
    private String ip;

    /**
     * 端口号
     */
    private int port;

    /**
     * Fields start as null and 0; createDefaultEnv fills them through the setters.
     */
    public Environment() {
    }

    public Environment(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * 创建默认的环境参数
     *
     * @return 环境参数
     */
    public static Environment createDefaultEnv(EnvironmentEnum environmentEnum) {
        Environment environment = new Environment();
        // A null argument throws NullPointerException at this switch; an unmatched value falls to
        // default and returns the unfilled instance.
        switch (environmentEnum) {
            // 生产环境
            case PROD:
                environment.setIp("speech-prod.example");
                environment.setPort(6001);
                break;
            // 测试环境
            case TEST:
                environment.setIp("172.19.81.34");
                environment.setPort(8002);
                break;

            case MIDDLE:
                environment.setIp("asr-middle.example");
                environment.setPort(13900);
                break;
            // 开发环境
            case DEV:
                environment.setIp("10.0.68.109");
                environment.setPort(13903);
                break;
            default:
                break;
        }
        return environment;
    }

    public int getPort() {
        return port;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

}
