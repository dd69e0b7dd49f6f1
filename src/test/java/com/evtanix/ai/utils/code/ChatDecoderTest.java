/*
 * Feeds frames built by MsgUtil.constructMsg into a ChatDecoder on an EmbeddedChannel. It checks
 * that a frame split over three reads comes out whole and that two frames in one read come out
 * separately. It also checks that a length field below the header size or far above any maximum
 * closes the channel without output.
 */
package com.evtanix.ai.utils.code;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import com.evtanix.ai.utils.Constant;
import com.evtanix.ai.utils.MsgUtil;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

class ChatDecoderTest {

    private static byte[] body(Object decoded) {
        // The body field holds the whole frame, header included, as the equality with the built
        // frame shows.
        return ((JSONObject) decoded).getBytes("body");
    }

    @Test
    void joinsSplitFrameAndSeparatesTwoFramesInOneRead() {
        byte[] result = MsgUtil.constructMsg("{\"index\":3}".getBytes(), Constant.S_DATA);
        byte[] end = MsgUtil.constructMsg(new byte[0], Constant.S_END_DATA);
        EmbeddedChannel channel = new EmbeddedChannel(new ChatDecoder());

        // part of the header, then part of the body, then the rest
        channel.writeInbound(Unpooled.wrappedBuffer(result, 0, 5));
        // The first write ends inside the 8-byte header and the second ends inside the body, so
        // nothing is decoded yet.
        channel.writeInbound(Unpooled.wrappedBuffer(result, 5, 7));
        assertNull(channel.readInbound());
        channel.writeInbound(Unpooled.wrappedBuffer(result, 12, result.length - 12));
        byte[] frame = body(channel.readInbound());
        assertArrayEquals(result, frame);
        assertEquals(3, MsgUtil.parseResponse(frame).getIntValue("index"));

        // The end frame has an empty body, so it is just the 8-byte header. It arrives in front of
        // a full result frame in a single buffer.
        channel.writeInbound(Unpooled.wrappedBuffer(end, result));
        assertArrayEquals(end, body(channel.readInbound()));
        assertArrayEquals(result, body(channel.readInbound()));
        assertNull(channel.readInbound());
    }

    @Test
    void closesOnLengthBelowHeaderOrAboveMaximum() {
        // The length field, bytes 4–7, says 4, which is shorter than the 8-byte header itself.
        byte[] corrupt = {41, 0, 0, 6, 0, 0, 0, 4, 1, 2};
        EmbeddedChannel channel = new EmbeddedChannel(new ChatDecoder());
        channel.writeInbound(Unpooled.wrappedBuffer(corrupt));
        assertNull(channel.readInbound());
        assertFalse(channel.isOpen());

        // A length of 0x7fffffff is far beyond what the 10 bytes sent could ever complete.
        byte[] huge = {41, 0, 0, 6, 0x7f, -1, -1, -1, 1, 2};
        channel = new EmbeddedChannel(new ChatDecoder());
        channel.writeInbound(Unpooled.wrappedBuffer(huge));
        assertNull(channel.readInbound());
        assertFalse(channel.isOpen());
    }
}
