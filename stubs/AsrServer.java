/*
 * Stand-in for the speech-recognition server. It is not the real server and recognises no speech:
 * each result's text describes the audio it received (length at 32 bytes a millisecond, mean
 * absolute level, where sound first rises above a level of 1000). It speaks the SDK's frame format
 * (8-byte header: byte 0 type, byte 3 = 6, bytes 4-7 big-endian total length; JSON body) and
 * listens on 127.0.0.1 only.
 *
 * Run: java stubs/AsrServer.java PORT APPKEY [MAX_SESSIONS]   (port 0 picks a free port)
 */

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsrServer {

    private static final int SOUND_LEVEL = 1000;

    private static String appKey;
    private static int maxSessions;
    private static final AtomicInteger HELD = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        appKey = args[1];
        maxSessions = args.length > 2 ? Integer.parseInt(args[2]) : 10;
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("AsrServer listening on 127.0.0.1:" + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> new Session(socket).run()).start();
        }
    }

    /** One connection: at most one token, and the audio of the current segment. */
    static class Session {
        private final Socket socket;
        private OutputStream out;
        private boolean token;
        private boolean separation;
        private String separationType;
        private long bytes;
        private long levelSum;
        private long soundFrom = -1;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (socket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                while (true) {
                    byte[] head = new byte[8];
                    in.readFully(head);
                    int length = ((head[4] & 0xFF) << 24) | ((head[5] & 0xFF) << 16) | ((head[6] & 0xFF) << 8) | (head[7] & 0xFF);
                    byte[] body = new byte[Math.max(0, length - 8)];
                    in.readFully(body);
                    if (!handle(head[0], body)) {
                        break;
                    }
                }
            } catch (EOFException e) {
                // the client closed the connection
            } catch (IOException e) {
                System.out.println("connection error: " + e.getMessage());
            } finally {
                release();
            }
        }

        /** Returns false when the connection is to be closed. */
        boolean handle(byte type, byte[] body) throws IOException {
            String json = new String(body, StandardCharsets.UTF_8);
            switch (type) {
                case 30:
                    int code = 0;
                    if (appKey.equals(field(json, "appKey"))) {
                        code = 2;
                        if (token || HELD.incrementAndGet() <= maxSessions) {
                            token = true;
                            code = 1;
                        } else {
                            HELD.decrementAndGet();
                        }
                    }
                    separation = "1".equals(field(json, "separation"));
                    separationType = field(json, "separationType");
                    send(40, 0, "{\"code\":" + code + "}");
                    return true;
                case 31:
                    if (!token) {
                        send(43, 51, "");
                        return false;
                    }
                    addAudio(body);
                    send(42, 0, "{\"text\":\"" + describe() + "\"}");
                    return true;
                case 36:
                    String index = field(json, "index");
                    send(45, 0, "{\"index\":" + index + ",\"userNumber\":" + quote(field(json, "userNumber"))
                            + ",\"expects\":" + quote(field(json, "expects")) + ",\"text\":\"" + describe() + "\"}");
                    if (separation) {
                        send(44, 0, "{\"index\":" + index + ",\"separationType\":" + separationType
                                + ",\"text\":\"" + describe() + "\"}");
                    }
                    clear();
                    return true;
                case 32:
                    send(41, 0, "{\"index\":" + field(json, "index") + ",\"text\":\"" + describe() + "\"}");
                    send(46, 0, "");
                    clear();
                    release();
                    return true;
                case 34:
                    release();
                    return false;
                case 100:
                    clear();
                    return true;
                default:
                    return true;
            }
        }

        void addAudio(byte[] data) {
            for (int i = 0; i + 1 < data.length; i += 2) {
                int sample = Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8)));
                if (soundFrom < 0 && sample > SOUND_LEVEL) {
                    soundFrom = bytes + i;
                }
                levelSum += sample;
            }
            bytes += data.length;
        }

        String describe() {
            long samples = bytes / 2;
            return bytes / 32 + " ms of audio, mean level " + (samples == 0 ? 0 : levelSum / samples)
                    + (soundFrom < 0 ? ", no sound" : ", sound from " + soundFrom / 32 + " ms");
        }

        void clear() {
            bytes = 0;
            levelSum = 0;
            soundFrom = -1;
        }

        void release() {
            if (token) {
                token = false;
                HELD.decrementAndGet();
            }
        }

        void send(int type, int code, String json) throws IOException {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            int length = body.length + 8;
            byte[] frame = new byte[length];
            frame[0] = (byte) type;
            frame[1] = (byte) code;
            frame[3] = 6;
            frame[4] = (byte) (length >>> 24);
            frame[5] = (byte) (length >>> 16);
            frame[6] = (byte) (length >>> 8);
            frame[7] = (byte) length;
            System.arraycopy(body, 0, frame, 8, body.length);
            out.write(frame);
            out.flush();
        }
    }

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\":(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}]*)");

    /** The value of a top-level field of a flat JSON object, or null when it is absent or null. */
    static String field(String json, String key) {
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            if (m.group(1).equals(key)) {
                String value = m.group(3) != null ? m.group(3) : m.group(2).trim();
                return "null".equals(value) ? null : value;
            }
        }
        return null;
    }

    static String quote(String value) {
        return value == null ? "null" : "\"" + value + "\"";
    }
}
