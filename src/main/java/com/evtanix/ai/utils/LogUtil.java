/*
 * Writes log lines that carry the clientId plus the appId and reqCode found for it in
 * Constant.USER_MAP, then the message with an "[sdk] " prefix, then the caller's source file and
 * method. All three methods build the same line and differ only in the commons-logging level used.
 * Any exception while building the line is printed to stderr and not rethrown, so a logging
 * failure never reaches the caller.
 */
package com.evtanix.ai.utils;

import com.evtanix.ai.entity.User;

import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogUtil {

    private static Log log = LogFactory.getLog(LogUtil.class);

    /**
     * Six slots, filled in the order of the array below: clientId, appId, reqCode, message, file,
     * method.
     */
    private static String message = "[{0}][{1}][{2}][{3}][{4}][{5}]";

    public static void info(String clientId, String msg) {
        try {
            // An unknown clientId, such as the empty one the handler passes, leaves appId and
            // reqCode empty. A null clientId makes the ConcurrentHashMap lookup throw, and the
            // line is then lost to the catch.
            User user = Constant.USER_MAP.get(clientId);
            String appId = "";
            String reqCode = "";
            if (null != user) {
                appId = user.getAppId();
                reqCode = user.getReqCode();
            }
            msg = "[sdk] " + msg;
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Index 0 is getStackTrace, index 1 is this method and index 2 is its caller.
            // getFileName yields the source file name, for example "MsgUtil.java", not the class
            // name.
            String className = stack[2].getFileName();
            String functionName = stack[2].getMethodName();

            Object[] array = {clientId, appId, reqCode, msg, className, functionName};

            String value = MessageFormat.format(message, array);

            log.info(value);
        } catch (Exception e) {
            // Logging failures end here, so callers never see an exception from this method.
            e.printStackTrace();
        }
    }

    public static void error(String clientId, String msg) {
        try {
            User user = Constant.USER_MAP.get(clientId);
            String appId = "";
            String reqCode = "";
            if (null != user) {
                appId = user.getAppId();
                reqCode = user.getReqCode();
            }
            msg = "[sdk] " + msg;
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String className = stack[2].getFileName();
            String functionName = stack[2].getMethodName();

            Object[] array = {clientId, appId, reqCode, msg, className, functionName};

            String value = MessageFormat.format(message, array);

            // Same line as info; only the level differs.
            log.error(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called for each realtime result; whether it prints depends on the debug level configured for
     * commons-logging.
     */
    public static void debug(String clientId, String msg) {
        try {
            User user = Constant.USER_MAP.get(clientId);
            String appId = "";
            String reqCode = "";
            if (null != user) {
                appId = user.getAppId();
                reqCode = user.getReqCode();
            }
            msg = "[sdk] " + msg;
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String className = stack[2].getFileName();
            String functionName = stack[2].getMethodName();

            Object[] array = {clientId, appId, reqCode, msg, className, functionName};

            String value = MessageFormat.format(message, array);

            log.debug(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
