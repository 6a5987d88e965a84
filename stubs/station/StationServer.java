/*
 * Stand-in for the stations' SHOUTcast-style stream server, which can't be had here. On
 * 127.0.0.1:18736 it serves every address that res/values/stations.xml names: each live stream
 * (a generated tone, sent as 16-bit mono WAV in real time until the listener goes away), the
 * /7.html status line computed from its own counts, the two playlist files listing its other
 * streams, and the downloadable episodes. Anything else is 404.
 *
 * Run alone:  java stubs/station/StationServer.java
 * The start (HomeStartTest) runs it in-process.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers every HTTP request on a local port through one handler that routes by path to the status
 * page, a station's stream, its playlists or a short episode file, and otherwise returns 404.
 * Streams and the episode are generated sine tones in WAV, with the streams paced to real time and
 * changing tone and title every 30 seconds. The open and peak stream counts are shared between
 * handler threads under the instance lock. Call start to get a running server and stop to release
 * the port and the threads.
 */
public final class StationServer {
    public static final int PORT = 18736;
    private static final int SAMPLE_RATE = 8000;
    /** 16-bit mono PCM at SAMPLE_RATE, in kbit/s. */
    private static final int BITRATE = SAMPLE_RATE * 16 / 1000;
    private static final int MAX_LISTENERS = 16;
    private static final long SONG_MILLIS = 30000;
    private static final int EPISODE_SECONDS = 3;
    private static final int EPISODE_TONE = 440;

    /** The program every stream sends, one song after another: its title and its tone in Hz. */
    private static final String[] SONG_TITLES = {"The Tuners - Concert A", "The Tuners - High C", "The Tuners - Low E"};
    private static final int[] SONG_TONES = {440, 523, 330};

    /** Each station's streams by path, with their titles. */
    private static final Map<String, Map<String, String>> STATIONS = new LinkedHashMap<>();
    static {
        STATIONS.put("/radio87361", streams("/radio87361/live", "Radio 87361 Live",
                "/radio87361/jazz", "Radio 87361 Jazz", "/radio87361/news", "Radio 87361 News"));
        STATIONS.put("/radio87363", streams("/radio87363/live", "Radio 87363 Live",
                "/radio87363/rock", "Radio 87363 Rock", "/radio87363/talk", "Radio 87363 Talk"));
    }

    private final long started = System.currentTimeMillis();
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;
    private int openStreams;
    private int peakStreams;

    private StationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
    }

    /** Starts serving; throws a BindException while another server holds the port. */
    public static StationServer start() throws IOException {
        StationServer stations = new StationServer();
        stations.server.start();
        return stations;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Station server on http://localhost:" + PORT + "/ (Ctrl-C stops it)");
    }

    private static Map<String, String> streams(String... pathsAndTitles) {
        Map<String, String> streams = new LinkedHashMap<>();
        for (int i = 0; i < pathsAndTitles.length; i += 2)
            streams.put(pathsAndTitles[i], pathsAndTitles[i + 1]);
        return streams;
    }

    private int songIndex() {
        return (int) ((System.currentTimeMillis() - started) / SONG_MILLIS % SONG_TITLES.length);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int slash = path.lastIndexOf('/');
        Map<String, String> station = STATIONS.get(path.substring(0, Math.max(slash, 0)));
        try {
            if (path.equals("/7.html")) {
                sendStatus(exchange);
            }
            else if (station != null && station.containsKey(path)) {
                sendStream(exchange);
            }
            else if (station != null && (path.endsWith("/stations.pls") || path.endsWith("/stations.m3u"))) {
                send(exchange, path.endsWith(".pls") ? "audio/x-scpls" : "audio/x-mpegurl",
                        playlist(station, path.endsWith(".pls")).getBytes(StandardCharsets.UTF_8));
            }
            else if (station != null && path.endsWith("/episode.wav")) {
                int samples = SAMPLE_RATE * EPISODE_SECONDS;
                byte[] episode = new byte[44 + 2 * samples];
                wavHeader(episode, 2 * samples);
                tone(episode, 44, EPISODE_TONE, 0, samples);
                send(exchange, "audio/wav", episode);
            }
            else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /** currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle */
    private void sendStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The second field is always 1 here, whereas a SHOUTcast server reports 0 there while
            // no source feeds the stream.
            line = openStreams + ",1," + peakStreams + "," + MAX_LISTENERS + "," + listenerAddresses.size() + ","
                    + BITRATE + "," + SONG_TITLES[songIndex()];
        }
        send(exchange, "text/html", ("<html><head><title>Status</title></head><body>" + line + "</body></html>")
                .getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The station's streams but its live one, as a .pls or an .m3u file. */
    private static String playlist(Map<String, String> station, boolean pls) {
        StringBuilder text = new StringBuilder(pls ? "[playlist]\n" : "#EXTM3U\n");
        int n = 0;
        for (Map.Entry<String, String> stream : station.entrySet()) {
            if (stream.getKey().endsWith("/live"))
                continue;
            n++;
            String url = "http://localhost:" + PORT + stream.getKey();
            text.append(pls ? "File" + n + "=" + url + "\nTitle" + n + "=" + stream.getValue() + "\n"
                    : "#EXTINF:-1," + stream.getValue() + "\n" + url + "\n");
        }
        return pls ? text.append("NumberOfEntries=").append(n).append("\nVersion=2\n").toString() : text.toString();
    }

    private void sendStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (openStreams >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            openStreams++;
            peakStreams = Math.max(peakStreams, openStreams);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The stream is sent as a plain HTTP response that ignores any Icy-MetaData request
            // header, so no title metadata is interleaved, unlike SHOUTcast, which inserts it at
            // icy-metaint intervals when a client asks.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] header = new byte[44];
            wavHeader(header, Integer.MAX_VALUE - 36);  // no end: as long as the listener stays
            out.write(header);
            // A tenth of a second at a time, in real time, in the tone of the song on air.
            int block = SAMPLE_RATE / 10;
            byte[] pcm = new byte[2 * block];
            long sent = 0;
            long begin = System.nanoTime();
            while (!Thread.currentThread().isInterrupted()) {
                tone(pcm, 0, SONG_TONES[songIndex()], sent, block);
                out.write(pcm);
                out.flush();
                sent += block;
                long ahead = sent * 1000 / SAMPLE_RATE - (System.nanoTime() - begin) / 1000000;
                if (ahead > 0)
                    Thread.sleep(ahead);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                openStreams--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The 44-byte RIFF header of 16-bit mono PCM at SAMPLE_RATE with dataLength bytes of samples. */
    private static void wavHeader(byte[] to, int dataLength) {
        putText(to, 0, "RIFF");
        putInt(to, 4, 36 + dataLength, 4);
        putText(to, 8, "WAVEfmt ");
        putInt(to, 16, 16, 4);
        putInt(to, 20, 1, 2);                   // PCM
        putInt(to, 22, 1, 2);                   // mono
        putInt(to, 24, SAMPLE_RATE, 4);
        putInt(to, 28, SAMPLE_RATE * 2, 4);     // bytes a second
        putInt(to, 32, 2, 2);                   // bytes a sample
        putInt(to, 34, 16, 2);                  // bits a sample
        putText(to, 36, "data");
        putInt(to, 40, dataLength, 4);
    }

    /** count samples of a sine at hz, continuing from sample number first, little-endian at offset. */
    private static void tone(byte[] to, int offset, int hz, long first, int count) {
        for (int i = 0; i < count; i++) {
            double t = (double) (first + i) / SAMPLE_RATE;
            putInt(to, offset + 2 * i, (int) (Math.sin(2 * Math.PI * hz * t) * 8000), 2);
        }
    }

    private static void putText(byte[] to, int offset, String text) {
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, to, offset, text.length());
    }

    private static void putInt(byte[] to, int offset, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            to[offset + i] = (byte) (value >> (8 * i));
    }
}
