/*
 * Stand-in for the stream provider that the player's URLs point at, which can't be had here.
 * A small HTTP server on 127.0.0.1: a path ending in one of the served extensions gets a generated
 * WAV body (G.711 mu-law silence) of the given length, a .srt or .vtt path a small generated cue
 * file, any other path 404. Each request is printed with its User-Agent and Referer. ExoPlayer
 * loads and times that body; Robolectric has no decoder for it and no audio device, so nothing is
 * rendered and the player keeps time on the looper's clock, as a TV keeps real time.
 *
 *   java stubs/provider/StreamServer.java PORT SECONDS EXT[,EXT...]
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class StreamServer {
    private static final int SAMPLE_RATE = 8000;

    /** One line a request: path and query, User-Agent and Referer, as printed. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final int seconds;
    private final List<String> extensions;

    public StreamServer(int port, int seconds, String... extensions) throws IOException {
        this.seconds = seconds;
        this.extensions = Arrays.asList(extensions);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String line = exchange.getRequestURI() + " UA=" + exchange.getRequestHeaders().getFirst("User-Agent")
            + " Referer=" + exchange.getRequestHeaders().getFirst("Referer");
        requests.add(line);
        System.out.println("[server] " + exchange.getRequestMethod() + " " + line);
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        byte[] body;
        if (ext.equals("srt") || ext.equals("vtt")) {
            body = cues(ext.equals("vtt")).getBytes(StandardCharsets.UTF_8);
        } else if (path.contains(".") && extensions.contains(ext)) {
            body = wav();
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } catch (IOException ignored) {
            // The player closed the connection early, as it does when it seeks or is released.
        }
    }

    /** Mono 8-bit mu-law silence (format 7), with the 44-byte RIFF header. */
    private byte[] wav() {
        int data = seconds * SAMPLE_RATE;
        ByteBuffer buf = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data);
        buf.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 7).putShort((short) 1);
        buf.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
        buf.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        while (buf.hasRemaining()) buf.put((byte) 0xFF);
        return buf.array();
    }

    /** One cue every two seconds of the stream, in WebVTT or SubRip form. */
    private String cues(boolean vtt) {
        StringBuilder out = new StringBuilder(vtt ? "WEBVTT\n\n" : "");
        for (int i = 0; i * 2 < seconds; i++) {
            if (!vtt) out.append(i + 1).append('\n');
            out.append(cueTime(i * 2, vtt)).append(" --> ").append(cueTime(i * 2 + 2, vtt)).append('\n');
            out.append("Line ").append(i + 1).append("\n\n");
        }
        return out.toString();
    }

    private static String cueTime(int second, boolean vtt) {
        return String.format(Locale.US, "%02d:%02d:%02d%s000", second / 3600, second / 60 % 60, second % 60, vtt ? "." : ",");
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2].split(","));
        System.out.println("[server] on http://127.0.0.1:" + server.port() + "/, serving " + server.extensions + " for " + args[1] + " s");
    }
}
