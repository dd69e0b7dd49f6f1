package com.evtanix.ai.tcp;

import com.evtanix.ai.utils.Constant;
import com.evtanix.ai.utils.LogUtil;
import com.evtanix.ai.utils.code.ChatDecoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * Opens the TCP connection to the recognition server. All clients share one event-loop group whose
 * threads are daemons, so they never keep the caller's JVM alive.
 */
public class NettyClientListener {

    private static final EventLoopGroup GROUP = new NioEventLoopGroup(0, new DefaultThreadFactory("asr-client", true));

    /**
     * Connects and waits for the connection. Returns the open channel, or null when the server
     * cannot be reached.
     */
    public static Channel getChannel(String ip, int port) {
        Constant.IP = ip;
        Constant.PORT = port;
        Bootstrap bootstrap = new Bootstrap()
                .group(GROUP)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new ChatDecoder(), new ByteArrayEncoder(), new NettyClientListenerHandler());
                    }
                });
        try {
            return bootstrap.connect(ip, port).sync().channel();
        } catch (Exception e) {
            LogUtil.error("", "connect fail: " + ip + ":" + port + ", " + e.getMessage());
            return null;
        }
    }
}
