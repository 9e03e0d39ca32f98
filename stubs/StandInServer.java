/*
 * Stand-in for the outside servers the app calls by name, none of which can be reached from here.
 * It is reached as the JVM's HTTP proxy on a loopback port (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so every http:// request of the app arrives here with its full URL:
 *   - share service www.iradio-share.example: getRadio.php serves the station list, one station a
 *     line as name%host:port%path%bitrate; addRadio.php?n=NAME&u=HOST:PORT/PATH adds to it;
 *   - log upload www.radio-vendor.example: handleUploadImagePost.php stores the posted text in a
 *     new .txt file and names it in its answer;
 *   - stream relays sr.php and iRadio.php?h=&p=&f=: fetch the station at h:p, path f, and pass on
 *     its status, Content-Type, icy-br and audio while the app reads;
 *   - ad networks (ad.qwapi.com, adfonic.net, www.mojiva.com, BuzzCity): a plain stand-in that
 *     answers a click link and a banner in the networks' markup, and a blank banner image.
 * Usage: java StandInServer PORT DIR   (DIR keeps stations.txt, first copied from
 * stubs/stations.txt, and the uploaded logs)
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer {

    private final File dir;
    private final File stations;
    private final byte[] banner;

    private StandInServer(File dir) throws IOException {
        this.dir = dir;
        this.stations = new File(dir, "stations.txt");
        if (!stations.exists()) {
            Files.copy(new File("stubs/stations.txt").toPath(), stations.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        BufferedImage image = new BufferedImage(120, 24, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        banner = png.toByteArray();
    }

    public static HttpServer start(int port, File dir) throws IOException {
        dir.mkdirs();
        StandInServer standIn = new StandInServer(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", exchange -> {
            try {
                standIn.handle(exchange);
            } catch (IOException e) {
                // the app closed the connection
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = String.valueOf(uri.getHost());
        String path = uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());
        if (path.endsWith("/getRadio.php")) {
            synchronized (this) {
                answer(exchange, 200, "text/plain", Files.readAllBytes(stations.toPath()));
            }
        } else if (path.endsWith("/addRadio.php")) {
            addStation(exchange, query.get("n"), query.get("u"));
        } else if (path.endsWith("/handleUploadImagePost.php")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            File log;
            synchronized (this) {
                log = new File(dir, "upload-" + dir.list().length + (query.containsKey("ext") ? query.get("ext") : ".txt"));
                Files.write(log.toPath(), body);
            }
            answerText(exchange, 200, "Uploaded " + body.length + " bytes as " + log.getName());
        } else if (path.endsWith("/sr.php") || path.endsWith("/iRadio.php")) {
            relay(exchange, query.get("h"), query.get("p"), query.get("f"));
        } else if (host.equals("ad.qwapi.com") && path.equals("/adserver/render")) {
            answerText(exchange, 200, "<a href=\"http://ad.qwapi.com/adserver/click?pid=" + query.get("pid")
                    + "&amp;sid=" + query.get("sid") + "\"><img src=\"http://ad.qwapi.com/adserver/banner.png\" alt=\"Ad\"/></a>");
        } else if (host.equals("adfonic.net") && path.startsWith("/js/")) {
            String slot = path.substring(4);
            answerText(exchange, 200, "document.write('<a href=\"http://adfonic.net/click/" + slot + "?r.id=" + query.get("r.id")
                    + "\"><img src=\"http://adfonic.net/banner/" + slot + ".png\"/></a>');");
        } else if (host.equals("www.mojiva.com") && path.equals("/adstatic.php")) {
            answerText(exchange, 200, "<a href=\"http://www.mojiva.com/click.php?site=" + query.get("site") + "&zone=" + query.get("zone")
                    + "\" ><img src=\"http://www.mojiva.com/banner.png\" alt=\"Ad\"/></a>");
        } else if (path.endsWith(".png") || path.endsWith(".gif") || path.equals("/show.php")) {
            answer(exchange, 200, "image/png", banner);
        } else {
            answerText(exchange, 404, "Not found: " + uri);
        }
    }

    /** Adds NAME at HOST:PORT/PATH to the list, with the bitrate the station announces. */
    private void addStation(HttpExchange exchange, String name, String url) throws IOException {
        if (name == null || url == null || url.indexOf(':') < 0) {
            answerText(exchange, 400, "Usage: addRadio.php?n=NAME&u=HOST:PORT/PATH");
            return;
        }
        int slash = url.indexOf('/');
        String server = slash < 0 ? url : url.substring(0, slash);
        String path = slash < 0 ? "/" : url.substring(slash);
        int colon = server.lastIndexOf(':');
        String bitrate;
        try (Station station = new Station(server.substring(0, colon), server.substring(colon + 1), path)) {
            bitrate = station.headers.get("icy-br");
            if (!station.status.equals("200") || bitrate == null) {
                answerText(exchange, 200, "Radio " + url + " was not added: it answers " + station.status + " without a bitrate");
                return;
            }
        } catch (IOException e) {
            answerText(exchange, 200, "Radio " + url + " was not added: " + e.getMessage());
            return;
        }
        String line = name + "%" + server + "%" + path + "%" + bitrate + "\r\n";
        synchronized (this) {
            Files.write(stations.toPath(), line.getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
        }
        answerText(exchange, 200, "Thank you! Radio " + name + " (" + url + ", " + bitrate + "kbps) is shared.");
    }

    /** Passes on the station's answer while the app reads it. */
    private void relay(HttpExchange exchange, String host, String port, String path) throws IOException {
        try (Station station = new Station(host, port, path == null ? "/" : path)) {
            for (String name : new String[] {"content-type", "icy-br", "icy-name"}) {
                if (station.headers.containsKey(name)) {
                    exchange.getResponseHeaders().set(name, station.headers.get(name));
                }
            }
            exchange.sendResponseHeaders(Integer.parseInt(station.status), 0);
            station.in.transferTo(exchange.getResponseBody());
        } catch (NumberFormatException | IOException e) {
            if (exchange.getResponseCode() < 0) {
                answerText(exchange, 502, "Radio " + host + ":" + port + path + " does not answer: " + e);
            }
        }
    }

    /** A station's answer to GET path: its status code, its headers in lower case and its body. */
    private static final class Station implements AutoCloseable {
        final Socket socket;
        final InputStream in;
        final String status;
        final Map<String, String> headers = new HashMap<>();

        Station(String host, String port, String path) throws IOException {
            socket = new Socket(host, Integer.parseInt(port));
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nUser-Agent: iRadio relay\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            in = socket.getInputStream();
            String[] statusLine = line(in).split(" ");
            status = statusLine.length > 1 ? statusLine[1] : "";
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
                }
            }
        }

        private static String line(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            return sb.toString();
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
                }
            }
        }
        return query;
    }

    private static void answerText(HttpExchange exchange, int status, String text) throws IOException {
        answer(exchange, status, "text/plain", text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
    }
}
