package com.evtanix.ai.speech;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evtanix.ai.daemon.DaemonThread;
import com.evtanix.ai.entity.Environment;
import com.evtanix.ai.enums.AsrStateEnum;
import com.evtanix.ai.param.ClientParam;
import com.evtanix.ai.param.MuteParam;
import com.evtanix.ai.param.SeparateParam;
import com.evtanix.ai.utils.Constant;

import io.netty.channel.Channel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the SDK as a caller does, against the server stand-in (stubs/AsrServer.java) and the VAD
 * stand-in (target/libsad.so).
 */
class ASRClientTest {

    private static final String KEY = "test-key";
    /**
     * min_save_len 6400 bytes is 200 ms at 32 bytes a millisecond, the amount of pre-speech audio
     * the tests below expect to be kept.
     */
    private static final String VAD_PARAMS = "{\"sample_rate\":16000,\"threshold\":500,\"tail_silence_ms\":300,\"min_save_len\":6400}";
    private static final MuteParam MUTE_OFF = new MuteParam(false, null, null, null);
    private static final MuteParam MUTE_ON = new MuteParam(true, new File("target").getAbsolutePath(), 16000, VAD_PARAMS);

    private static final List<Process> SERVERS = new ArrayList<>();
    private static int port;
    private static int busyPort;

    @BeforeAll
    static void start() throws Exception {
        ASRFactory.getInstance().initLibConfig(new File("target/libsad.so").getAbsolutePath());
        for (String max : new String[]{"100", "1"}) {
            SERVERS.add(new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/AsrServer.java", "0", KEY, max).redirectErrorStream(true).start());
        }
        port = readPort(SERVERS.get(0));
        busyPort = readPort(SERVERS.get(1));
    }

    private static int readPort(Process server) throws Exception {
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
    }

    @AfterAll
    static void stop() {
        // The child servers would otherwise keep running after the test JVM finishes.
        SERVERS.forEach(Process::destroy);
    }

    /** Records every callback as "kind payload", and the client ids they came with. */
    static class Recorder implements ASRListener {
        /**
         * Copy-on-write collections let network threads append while the test thread iterates over
         * a snapshot, without ConcurrentModificationException.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final Set<String> ids = new CopyOnWriteArraySet<>();

        public void getTokenResult(String clientId, String result) {
            record(clientId, "token " + result);
        }

        public void getRealTimeResult(String clientId, String result) {
            record(clientId, "realtime " + result);
        }

        public void getEndMsg(String clientId) {
            record(clientId, "end");
        }

        public void getMuteFinalResult(String clientId, String result) {
            record(clientId, "result " + result);
        }

        public void getSeparateResult(String clientId, String result) {
            record(clientId, "separate " + result);
        }

        public void getErrorInfo(int errorCode, String errorMsg, String clientId) {
            record(clientId, "error " + errorCode + " " + errorMsg);
        }

        private void record(String clientId, String event) {
            ids.add(clientId);
            events.add(event);
        }

        /** Waits for the n-th event that starts with kind and holds all of parts. */
        List<String> await(int n, String kind, String... parts) throws InterruptedException {
            // Polls every 20 ms for up to 5 seconds. Each pass recounts all recorded events, so n
            // counts every match so far, not only new ones. The returned list can hold more than n
            // matches, and fail ends the loop by throwing.
            long deadline = System.currentTimeMillis() + 5000;
            while (true) {
                List<String> found = new ArrayList<>();
                for (String e : events) {
                    // kind is a prefix, and each entry of parts must occur somewhere in the event.
                    // For example, ("result ", "\"index\":1") matches "result
                    // {...\"index\":1...}".
                    if (e.startsWith(kind) && List.of(parts).stream().allMatch(e::contains)) {
                        found.add(e);
                    }
                }
                if (found.size() >= n) {
                    return found;
                }
                if (System.currentTimeMillis() > deadline) {
                    fail("no " + n + " x " + kind + " " + List.of(parts) + " in " + events);
                }
                Thread.sleep(20);
            }
        }

        String await(String kind, String... parts) throws InterruptedException {
            return await(1, kind, parts).get(0);
        }
    }

    private static ASRClient client(String appKey, MuteParam mute, boolean separation, int serverPort, Recorder rec) {
        // The separation type 2 passed here is what the separation test later expects to see
        // echoed back as separationType.
        ASRClient client = ASRFactory.getInstance().getAsrClient(new ClientParam("user-1", "app-1", appKey, 1, null),
                mute, new SeparateParam(separation, 2), new Environment("127.0.0.1", serverPort));
        ASRFactory.getInstance().bindAsrListener(client.getClientId(), rec);
        return client;
    }

    private static ASRClient tokenClient(MuteParam mute, boolean separation, Recorder rec) throws InterruptedException {
        ASRClient client = client(KEY, mute, separation, port, rec);
        client.getASRToken();
        // Waits for any token callback and doesn't check its code. Tests that need a granted token
        // rely on the key being right.
        rec.await("token ");
        return client;
    }

    private static byte[] silence(int ms) {
        // 32 bytes a millisecond is 16 samples of 2 bytes each; 100 ms gives 3200 zero bytes.
        return new byte[ms * 32];
    }

    private static byte[] tone(int ms) {
        byte[] pcm = new byte[ms * 32];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /** Sends each piece in 100 ms chunks and returns sendASRData's replies. */
    private static List<String> send(ASRClient client, byte[]... pieces) {
        List<String> replies = new ArrayList<>();
        for (byte[] piece : pieces) {
            for (int offset = 0; offset < piece.length; offset += 3200) {
                byte[] chunk = new byte[Math.min(3200, piece.length - offset)];
                System.arraycopy(piece, offset, chunk, 0, chunk.length);
                // Replies are in overall chunk order across all pieces. In audioWithVad, 300 + 300
                // + 400 ms gives chunks 0–2 silence, 3–5 tone and 6–9 silence.
                replies.add(client.sendASRData(chunk));
            }
        }
        return replies;
    }

    @Test
    void createClient() {
        ASRFactory factory = ASRFactory.getInstance();
        Environment environment = new Environment("127.0.0.1", port);
        // A null app key, or VAD on with an empty model path, makes the factory return no client
        // at all.
        assertNull(factory.getAsrClient(new ClientParam("u", "app-1", null, 1, null), MUTE_OFF, new SeparateParam(false, 0), environment));
        assertNull(factory.getAsrClient(new ClientParam("u", "app-1", KEY, 1, null),
                new MuteParam(true, "", 16000, VAD_PARAMS), new SeparateParam(false, 0), environment));
        Recorder rec = new Recorder();
        ASRClient client = client(KEY, MUTE_OFF, false, port, rec);
        assertSame(rec, Constant.USER_MAP.get(client.getClientId()).getAsrListener());
    }

    @Test
    void token() throws Exception {
        Recorder rec = new Recorder();
        ASRClient client = tokenClient(MUTE_OFF, false, rec);
        assertEquals(1, JSON.parseObject(rec.await("token ").substring(6)).getIntValue("code"));
        assertEquals(Set.of(client.getClientId()), rec.ids);
        assertTrue(client.getUser().isApplyTokenSuccess());

        Recorder wrongKey = new Recorder();
        client("wrong-key", MUTE_OFF, false, port, wrongKey).getASRToken();
        wrongKey.await("error 1002 ");

        Recorder holder = new Recorder();
        client(KEY, MUTE_OFF, false, busyPort, holder).getASRToken();
        holder.await("token ");
        Recorder busy = new Recorder();
        client(KEY, MUTE_OFF, false, busyPort, busy).getASRToken();
        busy.await("error 1000 ");

        int closedPort;
        // The port is bound and then closed at once, so nothing listens on it when the client
        // connects.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Recorder unreachable = new Recorder();
        client(KEY, MUTE_OFF, false, closedPort, unreachable).getASRToken();
        unreachable.await("error 1008 ");
        // Constant.IP and PORT are set from the arguments before connecting, so they hold the
        // unreachable address even though the connection failed.
        assertEquals("127.0.0.1", Constant.IP);
        assertEquals(closedPort, Constant.PORT);
    }

    @Test
    void audioWithoutVad() throws Exception {
        Recorder rec = new Recorder();
        ASRClient client = client(KEY, MUTE_OFF, false, port, rec);
        // Before any token, sendASRData sends nothing and returns a JSON reply with error_code
        // 1007.
        assertEquals(1007, JSON.parseObject(client.sendASRData(tone(100))).getIntValue("error_code"));
        client.getASRToken();
        rec.await("token ");
        // A token that is not (or no longer) granted: nothing reaches the server.
        client.getUser().setApplyTokenSuccess(false);
        assertEquals(1007, JSON.parseObject(client.sendASRData(tone(100))).getIntValue("error_code"));
        client.getUser().setApplyTokenSuccess(true);
        // With VAD off, a successful send returns an empty string. The audio goes straight to the
        // server, whose realtime text describes this one chunk.
        assertEquals("", client.sendASRData(silence(100)));
        rec.await("realtime ", "100 ms of audio, mean level 0, no sound");
    }

    @Test
    void audioWithVad() throws Exception {
        Recorder rec = new Recorder();
        ASRClient client = tokenClient(MUTE_ON, false, rec);
        List<String> replies = send(client, silence(300), tone(300), silence(400));
        // Chunk 3 is the first tone chunk, where speech starts. Chunk 8 comes 300 ms into the
        // trailing silence, matching tail_silence_ms, where the segment ends.
        assertTrue(replies.get(3).contains("\"state\":0"), replies.toString());
        assertTrue(replies.get(8).contains("\"state\":2"), replies.toString());

        // substring(7) strips "result ". endTime 900 is the end of chunk 8: 9 chunks of 100 ms.
        JSONObject result = JSON.parseObject(rec.await("result ", "\"index\":1").substring(7));
        assertEquals(900, result.getIntValue("endTime"));
        assertEquals(900, Constant.ID_TIME_MAP.get(client.getClientId()).get(1));
        // 200 ms of cached silence came before the 600 ms of speech.
        assertTrue(result.getString("text").matches("800 ms of audio, .*, sound from 200 ms"), result.getString("text"));
        // Closing the first segment moves the user's index from 1 to 2.
        assertEquals(2, client.getUser().getIndex());
    }

    @Test
    void finalResult() throws Exception {
        Recorder rec = new Recorder();
        ASRClient client = tokenClient(MUTE_ON, false, rec);
        send(client, tone(200));
        // The segment is closed by hand partway, so the final request closes a second segment.
        // That segment holds only the later 100 ms of tone, which gives endTime 100.
        client.finishCurrentAsr("user-1");
        send(client, tone(100));
        client.getFinalASRResult();
        JSONObject result = JSON.parseObject(rec.await("result ", "\"index\":2").substring(7));
        assertEquals(100, result.getIntValue("endTime"));
        rec.await("end");
        // After the final result, the index is back to 1.
        assertEquals(1, client.getUser().getIndex());
    }

    @Test
    void segmentEndByHand() throws Exception {
        Recorder rec = new Recorder();
        ASRClient client = tokenClient(MUTE_OFF, false, rec);
        send(client, tone(200));
        // The number passed here comes back in the result as userNumber, and the 200 ms in the
        // text shows the whole segment was sent.
        client.finishCurrentAsr("user-2");
        assertEquals(2, client.getUser().getIndex());
        rec.await("result ", "\"index\":1", "user-2", "200 ms of audio");
        // resetExcepts produces a result under the current index, 2, carrying the expects text,
        // and doesn't advance the index.
        client.resetExcepts("hello");
        assertEquals(2, client.getUser().getIndex());
        rec.await("result ", "\"index\":2", "\"expects\":\"hello\"");
    }

    @Test
    void separation() throws Exception {
        Recorder rec = new Recorder();
        ASRClient client = tokenClient(MUTE_OFF, true, rec);
        send(client, tone(100));
        client.finishCurrentAsr("user-1");
        rec.await("separate ", "\"index\":1", "\"separationType\":2");
    }

    @Test
    void serverErrorFrame() throws Exception {
        Recorder rec = new Recorder();
        ASRClient client = tokenClient(MUTE_OFF, false, rec);
        // The client's params now carry a wrong key. The token request is refused, but the SDK
        // still counts the earlier token as granted.
        client.changeParam(new ClientParam("user-1", "app-1", "wrong-key", 1, null), null, null, null);
        client.getASRToken();
        rec.await("error 1002 ");
        assertTrue(client.getUser().isApplyTokenSuccess());
        Channel channel = client.getUser().getChannel();
        // The test expects the server to answer this audio with an error frame of code 51 and to
        // close the channel captured above.
        send(client, tone(100));
        rec.await("error 51 " + AsrStateEnum.getMsg(51));
        assertTrue(channel.closeFuture().await(5, TimeUnit.SECONDS));
    }

    @Test
    void clearRecord() throws Exception {
        Recorder rec = new Recorder();
        ASRClient client = tokenClient(MUTE_OFF, false, rec);
        send(client, tone(300));
        client.clearRecord();
        send(client, silence(100));
        List<String> realtime = rec.await(4, "realtime ");
        assertTrue(realtime.get(3).contains("100 ms of audio, mean level 0, no sound"), realtime.toString());
    }

    @Test
    void recoveryToken() throws Exception {
        ASRClient client = tokenClient(MUTE_OFF, false, new Recorder());
        String reqCode = client.getUser().getReqCode();
        Channel channel = client.getUser().getChannel();
        client.recoveryToken();
        assertTrue(channel.closeFuture().await(5, TimeUnit.SECONDS));
        // Recovering the token closes the connection and removes the request code the token was
        // granted under.
        assertFalse(Constant.REQCODE_VALID.containsKey(reqCode));
    }

    @Test
    void changeParam() throws Exception {
        Recorder rec = new Recorder();
        ASRClient client = client("wrong-key", MUTE_OFF, false, port, rec);
        // The wrong key is replaced before any token request, so the request made afterward is
        // granted.
        client.changeParam(new ClientParam("user-1", "app-1", KEY, 1, null), null, null, null);
        client.getASRToken();
        rec.await("token ");
    }

    @Test
    void destoryClient() throws Exception {
        ASRClient client = tokenClient(MUTE_ON, false, new Recorder());
        String clientId = client.getClientId();
        Channel channel = client.getUser().getChannel();
        client.destoryClient();
        assertFalse(Constant.USER_MAP.containsKey(clientId));
        assertFalse(Constant.ID_TIME_MAP.containsKey(clientId));
        assertTrue(channel.closeFuture().await(5, TimeUnit.SECONDS));
    }

    @Test
    void timeout() throws Exception {
        Recorder rec = new Recorder();
        ASRClient client = tokenClient(MUTE_OFF, false, rec);
        send(client, tone(100));
        client.finishCurrentAsr("user-1");
        String clientId = client.getClientId();
        // A deadline 1 ms in the past makes the client's entry expired when the check runs. The
        // gone client's deadline of 0 is expired too.
        long deadline = System.currentTimeMillis() - 1;
        // The deadline of a client that is gone, met first, must not stop the check. Putting ours
        // back after it finds such a key even when ours sits in the first bin.
        for (int i = 0; ; i++) {
            Constant.TIMEOUT_MAP.remove(clientId);
            Constant.TIMEOUT_MAP.put("gone-" + i, 0L);
            Constant.TIMEOUT_MAP.put(clientId, deadline);
            List<String> order = new ArrayList<>(Constant.TIMEOUT_MAP.keySet());
            if (order.indexOf("gone-" + i) < order.indexOf(clientId)) {
                break;
            }
            Constant.TIMEOUT_MAP.remove("gone-" + i);
        }
        // The check is called directly instead of waiting for the scheduled run.
        new DaemonThread().checkTime();
        assertFalse(client.getUser().isApplyTokenSuccess());
        // Timing out withdraws the token, closes the open segment as index 2, sends the end
        // message and resets the index to 1.
        assertEquals(1, client.getUser().getIndex());
        rec.await("result ", "\"index\":2");
        rec.await("end");
    }

    @Test
    void vadModelThatCannotBeOpened() throws Exception {
        Recorder rec = new Recorder();
        // A model path that exists as a string but can't be opened passes client creation (unlike
        // the empty path in createClient), then fails at the token request with error 1003.
        client(KEY, new MuteParam(true, "/no/such/model", 16000, VAD_PARAMS), false, port, rec).getASRToken();
        rec.await("error 1003 ");
    }

    @Test
    void preSpeechCacheWithChunksOfOtherSizes() throws Exception {
        Recorder rec = new Recorder();
        ASRClient client = tokenClient(MUTE_ON, false, rec);
        for (int ms : new int[]{100, 100, 50, 200}) {
            // The chunks are 3200, 3200, 1600 and 6400 bytes. Before speech, each reply carries an
            // empty result list. The expected text implies this: the 50 ms chunk arrives when the
            // window already holds 6400 bytes, so the first chunk is dropped. The 200 ms chunk
            // then joins a 4800-byte window without a drop, leaving 350 ms in front of the tone.
            assertTrue(client.sendASRData(silence(ms)).contains("\"result\":[]"));
        }
        assertTrue(client.sendASRData(tone(100)).contains("\"state\":0"));
        // 100 + 50 + 200 ms kept: the oldest chunk gave way once the window held min_save_len.
        rec.await("realtime ", "450 ms of audio", "sound from 350 ms");
    }
}
