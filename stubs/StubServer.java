/*
 * A single handler routes every request by its path, and the exchange is always closed afterwards,
 * even when writing the response fails. start() must run before stop(), and before getPort() can
 * report a port the system picked; until then getPort() returns the port given to the constructor.
 * The listener counters are shared between the threads of the cached pool, so each /stream thread
 * updates them, and statusPage reads them, under the object's lock. A feed gives each enclosure's
 * length by building the same WAV bytes that /audio serves for that episode name, so the two
 * always agree.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's remote audio server, which the track arrays point at
 * (http://localhost:8089/). Plain JDK, no dependencies. Start it with
 * {@code java stubs/StubServer.java [port]} (port 8089 by default), or in-process from a test with
 * {@code new StubServer(port).start()} and {@code stop()} (port 0 picks a free port, see getPort()).
 *
 * It serves:
 * - /audio/NAME.wav: a short tone it generates, with RIFF INFO tags (title, artist, album, year)
 *   made from NAME; Content-Type audio/wav.
 * - /feed/NAME.xml: an RSS feed of the episodes listed in FEEDS, each pointing at /audio/EPISODE.wav.
 * - /stream: a live stream of silent MP3 frames (audio/mpeg) that runs until the client hangs up;
 *   it counts the current, peak and unique (by client address) listeners.
 * - /7.html: the Shoutcast-style status page of /stream, computed from those counts:
 *   CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
 *   with the song title changing every minute.
 * - /html: an HTML page (text/html), which the track cache refuses as audio.
 * Anything else, e.g. /missing, is 404.
 */
public class StubServer {

    /** The episodes of each feed, by feed name. */
    static final Map<String, String[]> FEEDS = new LinkedHashMap<>();
    static {
        FEEDS.put("weekly", new String[] {"week_01_opening", "week_02_tides", "week_03_lanterns"});
        FEEDS.put("stories", new String[] {"story_the_fox", "story_the_lighthouse"});
    }

    /** The songs the live stream plays, one a minute. */
    static final String[] SONGS = {"Live Radio - Morning Set", "Live Radio - Harbor Lights", "Live Radio - Night Drive"};
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;

    /** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, mono, 417 bytes, 26 ms. */
    private static final byte[] SILENT_FRAME = new byte[417];
    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0xC0;
    }

    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    public StubServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        final StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        stub.start();
        System.out.println("Stub server on http://localhost:" + stub.getPort() + "/");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port it listens on (the chosen one when started with port 0). */
    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        try {
            if (path.matches("/audio/[A-Za-z0-9_-]+\\.wav")) {
                send(exchange, 200, "audio/wav", wav(path.substring(7, path.length() - 4)));
            } else if (path.matches("/feed/[A-Za-z0-9_-]+\\.xml") && FEEDS.containsKey(path.substring(6, path.length() - 4))) {
                final String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                send(exchange, 200, "application/rss+xml", rss(base, path.substring(6, path.length() - 4)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/html")) {
                send(exchange, 200, "text/html", "<html><body><h1>Not audio</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends silent frames in real time until the client hangs up or the server stops. */
    private void stream(HttpExchange exchange) throws IOException {
        final String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(address);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            while (!Thread.currentThread().isInterrupted()) {
                out.write(SILENT_FRAME);
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up, or the server is stopping.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private synchronized String statusPage() {
        final String song = SONGS[(int) (System.currentTimeMillis() / 60000 % SONGS.length)];
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + BITRATE + "," + song + "</body></html>";
    }

    private static String rss(String base, String feed) {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n")
                .append("<title>").append(titleOf(feed)).append("</title>\n<link>").append(base).append("/</link>\n")
                .append("<description>The ").append(feed).append(" feed of the stub server</description>\n");
        final String[] episodes = FEEDS.get(feed);
        for (int i = 0; i < episodes.length; i++) {
            final String url = base + "/audio/" + episodes[i] + ".wav";
            xml.append("<item><title>").append(titleOf(episodes[i])).append("</title>")
                    .append("<description>Episode ").append(i + 1).append(" of ").append(episodes.length)
                    .append(" in the ").append(feed).append(" feed</description>")
                    .append("<enclosure url=\"").append(url).append("\" length=\"").append(wav(episodes[i]).length)
                    .append("\" type=\"audio/wav\"/><guid>").append(url).append("</guid></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    /** "week_01_opening" gives "Week 01 Opening". */
    static String titleOf(String name) {
        final StringBuilder title = new StringBuilder();
        for (String word : name.split("[_-]+")) {
            if (!word.isEmpty()) {
                title.append(title.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return title.toString();
    }

    /**
     * One second of a quiet tone (8 kHz, 8-bit mono) whose pitch and year depend on the name, tagged
     * INAM (title from the name), IART, IPRD (album) and ICRD (year).
     */
    static byte[] wav(String name) {
        final int rate = 8000;
        final int hash = name.hashCode() & 0x7fffffff;
        final double frequency = 300 + hash % 500;
        final byte[] samples = new byte[rate];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (128 + 24 * Math.sin(2 * Math.PI * frequency * i / rate));
        }
        final ByteArrayOutputStream fmt = new ByteArrayOutputStream();
        le(fmt, 1, 2); le(fmt, 1, 2); le(fmt, rate, 4); le(fmt, rate, 4); le(fmt, 1, 2); le(fmt, 8, 2);
        final ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.writeBytes("INFO".getBytes(StandardCharsets.US_ASCII));
        chunk(info, "INAM", (titleOf(name) + "\0").getBytes(StandardCharsets.UTF_8));
        chunk(info, "IART", "Stub Artists\0".getBytes(StandardCharsets.UTF_8));
        chunk(info, "IPRD", "Stub Server Sounds\0".getBytes(StandardCharsets.UTF_8));
        chunk(info, "ICRD", (2000 + hash % 25 + "\0").getBytes(StandardCharsets.UTF_8));
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes("WAVE".getBytes(StandardCharsets.US_ASCII));
        chunk(body, "fmt ", fmt.toByteArray());
        chunk(body, "LIST", info.toByteArray());
        chunk(body, "data", samples);
        final ByteArrayOutputStream riff = new ByteArrayOutputStream();
        chunk(riff, "RIFF", body.toByteArray());
        return riff.toByteArray();
    }

    /** A RIFF chunk: id, little-endian length, data, a pad byte when the length is odd. */
    private static void chunk(ByteArrayOutputStream out, String id, byte[] data) {
        out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
        le(out, data.length, 4);
        out.writeBytes(data);
        if (data.length % 2 != 0) {
            out.write(0);
        }
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >>> (8 * i));
        }
    }
}
