/*
 * Every three seconds, checks each client deadline in the shared TIMEOUT_MAP. Entries whose User
 * is gone from USER_MAP, or whose channel is null or closed, are dropped without sending anything.
 * For an expired client it clears the token flag, sends an end packet carrying the current index,
 * resets the index and mute detector, and removes the entry so that deadline triggers only one end
 * packet.
 */
package com.evtanix.ai.daemon;

import com.alibaba.fastjson.JSONObject;
import com.evtanix.ai.entity.User;
import com.evtanix.ai.utils.Constant;
import com.evtanix.ai.utils.LogUtil;
import com.evtanix.ai.utils.MsgUtil;

import io.netty.channel.Channel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时检测超时线程
 *
 */
@Component
@EnableScheduling
public class DaemonThread {

    @Scheduled(cron = "0/3 * * * * ?")
    public void checkTime() {
        try {
            ConcurrentHashMap<String, Long> timeMap = Constant.TIMEOUT_MAP;
            Set<String> clientIds = timeMap.keySet();
            // Removing keys mid-loop is allowed: this key set's iterator is weakly consistent and
            // does not throw ConcurrentModificationException.
            for (String clientId : clientIds) {
                User user = Constant.USER_MAP.get(clientId);

                if (null == user) {
                    timeMap.remove(clientId);
                    continue;
                }
                Channel channel = user.getChannel();
                if (null == channel || !channel.isOpen()) {
                    timeMap.remove(clientId);
                    continue;
                }
                Long timeOut = timeMap.get(clientId);
                Long timeNow = System.currentTimeMillis();

                // Deadlines are epoch milliseconds; a deadline equal to the current time already
                // counts as expired, e.g. 5000 <= 5000.
                if (timeOut <= timeNow) {
                    LogUtil.info(user.getClientId(), "find timeout, send end data");
                    user.setApplyTokenSuccess(false);
                    // 告诉服务端结束识别
                    JSONObject json = new JSONObject();
                    json.put("index", user.getIndex());
                    byte[] endMsg = MsgUtil.constructMsg(json.toJSONString().getBytes(), Constant.C_END);
                    MsgUtil.sendSocketMsg(clientId, endMsg);

                    user.setIndex(Constant.FIRST_INDEX);
                    if (user.isMuteOpen()) {
                        user.getMuteCheckClient().resetAndInit();
                    }
                    timeMap.remove(clientId);
                }
            }
        } catch (Exception e) {
            // Any exception ends this sweep early; the remaining clients are checked on the next
            // tick three seconds later.
            e.printStackTrace();
            return;
        }

    }


}
