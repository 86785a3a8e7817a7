/*
 * Stand-in for the content servers that the playlists' remote entries point at (they can't be had
 * here). A small HTTP server on 127.0.0.1 that serves the files in stubs/content/files/:
 *   GET /audio/<name>   a short audio file
 *   GET /playlist.m3u   the M3U list that expandable playlist entries name (relative entries)
 *   GET /stream         an endless live stream: stream.mp3 looped at its own bitrate
 *   GET /7.html         SHOUTCAST v1 status of that stream, computed from the open /stream connections
 * Anything else is 404. Start it with: java stubs/content/ContentServer.java [port]  (default 8642,
 * the port that R.string.content_server names), from the project folder.
 */
package content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer {
    static final File FILES = new File("stubs/content/files");
    /**
     * Only reported on the status page: no connection is refused when more than this many are
     * open, unlike a SHOUTCAST server, which turns listeners away once it is full.
     */
    static final int MAX_LISTENERS = 32;
    private static final int[] MPEG1_LAYER3_KBPS = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
    private static final int[] MPEG2_LAYER3_KBPS = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "content-server");
        t.setDaemon(true);
        return t;
    });
    /** Open /stream connections and the address of each client. */
    private final Map<HttpExchange, String> listeners = new ConcurrentHashMap<>();
    private volatile int peakListeners = 0;
    private volatile boolean stopped = false;

    private ContentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static ContentServer start(int port) throws IOException {
        return new ContentServer(port);
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if( !"GET".equals(exchange.getRequestMethod()) ) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
            else if( path.startsWith("/audio/") && isPlainName(path.substring(7)) && new File(FILES, path.substring(7)).isFile() ) {
                send(exchange, 200, contentType(path), Files.readAllBytes(new File(FILES, path.substring(7)).toPath()));
            }
            else if( "/playlist.m3u".equals(path) ) {
                send(exchange, 200, "audio/x-mpegurl", Files.readAllBytes(new File(FILES, "playlist.m3u").toPath()));
            }
            else if( "/stream".equals(path) ) {
                stream(exchange);
            }
            else if( "/7.html".equals(path) ) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            }
            else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
        finally {
            exchange.close();
        }
    }

    private static boolean isPlainName(String name) {
        return name.length() > 0 && !name.contains("/") && !name.contains("\\") && !name.startsWith(".");
    }

    private static String contentType(String path) {
        if( path.endsWith(".mp3") ) return "audio/mpeg";
        if( path.endsWith(".ogg") ) return "audio/ogg";
        if( path.endsWith(".wav") ) return "audio/wav";
        if( path.endsWith(".m4a") ) return "audio/mp4";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try( OutputStream out = exchange.getResponseBody() ) {
            out.write(body);
        }
    }

    /**
     * Loops the audio frames of stream.mp3 at the file's bitrate until the client goes away.
     */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] file = Files.readAllBytes(new File(FILES, "stream.mp3").toPath());
        byte[] audio = Arrays.copyOfRange(file, id3v2Size(file), file.length - (hasId3v1(file) ? 128 : 0));
        int bytesPerQuarter = Math.max(1, bitrate(file) * 1000 / 8 / 4);
        listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
        synchronized( this ) {
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Only icy-name is sent and an Icy-MetaData request header is ignored, so this stub
            // sets no icy-metaint and puts no metadata into the audio, unlike a SHOUTCAST server,
            // which does both for clients that ask.
            exchange.getResponseHeaders().set("icy-name", title(file));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for( int at = 0; !stopped; at = (at + bytesPerQuarter) % audio.length ) {
                int n = Math.min(bytesPerQuarter, audio.length - at);
                out.write(audio, at, n);
                out.flush();
                Thread.sleep(250L * n / bytesPerQuarter);
            }
        }
        catch( IOException | InterruptedException e ) {
            // The listener went away, or the server stops.
        }
        finally {
            listeners.remove(exchange);
        }
    }

    /**
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
     */
    String statusPage() throws IOException {
        File source = new File(FILES, "stream.mp3");
        byte[] file = source.isFile() ? Files.readAllBytes(source.toPath()) : new byte[0];
        int current = listeners.size();
        int unique = new HashSet<>(listeners.values()).size();
        // In this stub, streamstatus is 1 whenever stream.mp3 exists and is not empty, rather than
        // when a source is connected as on a SHOUTCAST server.
        return "<html><body>" + current + "," + (file.length > 0 ? 1 : 0) + "," + peakListeners + ","
                + MAX_LISTENERS + "," + unique + "," + bitrate(file) + "," + title(file) + "</body></html>";
    }

    private static int id3v2Size(byte[] f) {
        if( f.length < 10 || f[0] != 'I' || f[1] != 'D' || f[2] != '3' )
            return 0;
        return 10 + ((f[6] & 0x7f) << 21 | (f[7] & 0x7f) << 14 | (f[8] & 0x7f) << 7 | (f[9] & 0x7f));
    }

    private static boolean hasId3v1(byte[] f) {
        int at = f.length - 128;
        return at >= 0 && f[at] == 'T' && f[at + 1] == 'A' && f[at + 2] == 'G';
    }

    /**
     * The kbps of the first MPEG layer III frame header, 0 if there is none.
     */
    static int bitrate(byte[] f) {
        for( int i = id3v2Size(f); i + 2 < f.length; i++ ) {
            if( (f[i] & 0xff) == 0xff && (f[i + 1] & 0xe6) == 0xe2 ) {
                int index = (f[i + 2] & 0xf0) >> 4;
                if( index == 0 || index == 15 )
                    continue;
                boolean mpeg1 = (f[i + 1] & 0x18) == 0x18;
                return (mpeg1 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS)[index];
            }
        }
        return 0;
    }

    /**
     * The title from the file's ID3v1 tag, else "stream".
     */
    static String title(byte[] f) {
        if( hasId3v1(f) ) {
            String title = new String(f, f.length - 125, 30, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
            if( title.length() > 0 )
                return title;
        }
        return "stream";
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("Content stand-in serving " + FILES.getAbsolutePath() + " on http://127.0.0.1:" + server.port());
    }
}
