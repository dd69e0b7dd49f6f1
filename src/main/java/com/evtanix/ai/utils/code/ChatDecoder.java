package com.evtanix.ai.utils.code;

import com.alibaba.fastjson.JSONObject;
import com.evtanix.ai.utils.ByteUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class ChatDecoder extends ByteToMessageDecoder {

    private int HEAD_LENGTH = 8;

    /**
     * Largest frame accepted, header included; a longer declared length closes the channel.
     */
    private static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

    /**
     * <pre>
     * | 0~3   | 4~7   | 8~n   |
     * | 类型 | 消息长度  | 消息内容   |
     * </pre>
     */

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) throws Exception {
        // Wait until the full 8-byte header is buffered.
        if (byteBuf.readableBytes() < HEAD_LENGTH) {
            return;
        }
        byteBuf.markReaderIndex();

        byte[] head = new byte[4];
        // getByte uses absolute indices. This holds only because discardReadBytes keeps the reader
        // index at 0 between frames.
        head[0] = byteBuf.getByte(4);
        head[1] = byteBuf.getByte(5);
        head[2] = byteBuf.getByte(6);
        head[3] = byteBuf.getByte(7);

        // 读取消息长度
        int datalen = ByteUtils.bytesToInt(head, 0);
        // The length includes the header, so anything below 8 is corrupt, and anything above
        // MAX_FRAME_LENGTH would be buffered without bound; drop the bytes and close.
        if (datalen < HEAD_LENGTH || datalen > MAX_FRAME_LENGTH) {
            byteBuf.skipBytes(byteBuf.readableBytes());
            channelHandlerContext.close();
            return;
        }
        // Partial frame: rewind and wait for more bytes.
        if (byteBuf.readableBytes() < datalen) {
            byteBuf.resetReaderIndex();
            return;
        }
        // 读取body
        byte[] data = new byte[datalen];
        // The whole frame, header included, goes downstream.
        byteBuf.readBytes(data);
        JSONObject json = new JSONObject();
        json.put("body", data);
        list.add(json);
        byteBuf.discardReadBytes();
    }
}
