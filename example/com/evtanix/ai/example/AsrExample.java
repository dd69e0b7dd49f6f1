/*
 * Runs one recognition session against the server named on the command line. A Spring context
 * holding DaemonThread stays open for the whole run. The VAD library is loaded, and a client is
 * built with VAD on and separation off. The bound listener prints every callback and releases two
 * latches, one for the token and one for the end message. Audio goes out only after the token is
 * granted. The final-result request then waits for the end message, and the client is always
 * destroyed before the context closes.
 */
package com.evtanix.ai.example;

import com.evtanix.ai.daemon.DaemonThread;
import com.evtanix.ai.entity.Environment;
import com.evtanix.ai.param.ClientParam;
import com.evtanix.ai.param.MuteParam;
import com.evtanix.ai.param.SeparateParam;
import com.evtanix.ai.speech.ASRClient;
import com.evtanix.ai.speech.ASRFactory;
import com.evtanix.ai.speech.ASRListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does a caller's part: token, 16 kHz 16-bit mono PCM in 100 ms chunks through the VAD, final
 * result. Arguments: HOST PORT APPKEY PCM_FILE. Run from the project root after the build.
 */
public class AsrExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("usage: AsrExample HOST PORT APPKEY PCM_FILE");
            return;
        }
        // DaemonThread's @Scheduled timeout check runs while the context is open.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(DaemonThread.class)) {
            ASRFactory factory = ASRFactory.getInstance();
            factory.initLibConfig(new File("target/libsad.so").getAbsolutePath());

            // Only the app key comes from the command line (args[2]); the other values are fixed
            // for the example.
            ClientParam clientParam = new ClientParam("example-user", "example-app", args[2], 1, null);
            // The VAD stand-in takes any readable path as its model.
            MuteParam muteParam = new MuteParam(true, new File("target").getAbsolutePath(), 16000,
                    "{\"sample_rate\":16000,\"threshold\":500,\"tail_silence_ms\":300,\"min_save_len\":6400}");
            Environment environment = new Environment(args[0], Integer.parseInt(args[1]));
            ASRClient client = factory.getAsrClient(clientParam, muteParam, new SeparateParam(false, 0), environment);

            CountDownLatch tokenDone = new CountDownLatch(1);
            CountDownLatch endDone = new CountDownLatch(1);
            // A one-element array lets the anonymous listener set a flag that main can read, since
            // captured locals must be effectively final. It also tells a granted token apart from
            // an error, which counts down the same latch.
            boolean[] tokenOk = {false};
            factory.bindAsrListener(client.getClientId(), new ASRListener() {
                public void getTokenResult(String clientId, String result) {
                    System.out.println("token result: " + result);
                    tokenOk[0] = true;
                    tokenDone.countDown();
                }

                public void getRealTimeResult(String clientId, String result) {
                    System.out.println("realtime result: " + result);
                }

                public void getEndMsg(String clientId) {
                    System.out.println("end message");
                    endDone.countDown();
                }

                public void getMuteFinalResult(String clientId, String result) {
                    System.out.println("vad/final result: " + result);
                }

                public void getSeparateResult(String clientId, String result) {
                    System.out.println("separation result: " + result);
                }

                public void getErrorInfo(int errorCode, String errorMsg, String clientId) {
                    System.out.println("error: " + errorCode + " " + errorMsg);
                    // Counting down both latches stops main from waiting out either 10-second
                    // timeout. After a token error, tokenOk stays false, so no audio is sent.
                    tokenDone.countDown();
                    endDone.countDown();
                }
            });

            client.getASRToken();
            // If the token callback doesn't arrive within 10 seconds, or an error arrived instead,
            // the audio step is skipped and the code goes straight to destoryClient.
            if (tokenDone.await(10, TimeUnit.SECONDS) && tokenOk[0]) {
                byte[] pcm = Files.readAllBytes(Path.of(args[3]));
                // 3200 bytes is 100 ms at 16000 samples a second and 2 bytes a sample. The last
                // chunk may be shorter: a 10000-byte file goes out as 3200, 3200, 3200 and 400
                // bytes.
                for (int offset = 0; offset < pcm.length; offset += 3200) {
                    byte[] chunk = Arrays.copyOfRange(pcm, offset, Math.min(offset + 3200, pcm.length));
                    System.out.println("send " + chunk.length + " bytes: " + client.sendASRData(chunk));
                    // The pause paces the chunks at about real time, so the VAD and the server see
                    // audio at speaking speed.
                    Thread.sleep(100);
                }
                client.getFinalASRResult();
                // The result of the wait is ignored: after 10 seconds without an end message, the
                // client is destroyed anyway.
                endDone.await(10, TimeUnit.SECONDS);
            }
            client.destoryClient();
        }
    }
}
