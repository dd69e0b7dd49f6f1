/*
 * The four targets that Environment.createDefaultEnv maps to a host and port.
 */
package com.evtanix.ai.enums;

/**
 * 运行环境枚举
 */
public enum EnvironmentEnum {
    DEV,
    MIDDLE,
    TEST,
    PROD
}
