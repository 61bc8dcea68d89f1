// Stand-in for the app's prices server (data: stubs/server/prices-data.txt). Run from the project root: java stubs/server/PricesServer.java [port]   (default port 80)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Answers two kinds of HTTP request on the loopback address. One returns gzip-compressed binary
 * price data for one fuel type, built from DATA_FILE. The other appends one reported place as a
 * line of REPORTS_FILE.
 */
public class PricesServer {
    /**
     * The path is relative to the working directory. The file is read again on every prices
     * request, so edits show without a restart.
     */
    public static final String DATA_FILE = "stubs/server/prices-data.txt";
    public static final String REPORTS_FILE = "target/sent-reports.txt";
    /**
     * Group 1 is the language and group 2 the fuel type id, so
     * /DataFuelPrices/FuelPricesV6_eng_2.gz gives "eng" and 2. Any other language gives 404.
     */
    private static final Pattern PRICES_PATH = Pattern.compile("/DataFuelPrices/FuelPricesV6_(eng|ell)_(\\d+)\\.gz");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * Set only after a successful start, so a failed bind leaves it null and a later start() tries
     * again.
     */
    private static HttpServer server;

    record Product(int id, int fuelTypeId, String name) {}
    /**
     * price holds the decimal text as parsed, and minutes counts whole minutes since the epoch in
     * UTC.
     */
    record Price(int productId, String price, long minutes, boolean current) {}
    /**
     * latMicro and lngMicro are degrees times one million, as made by micro.
     */
    record Station(int brandId, int latMicro, int lngMicro, String address, String tel, List<Price> prices) {}
    /**
     * seconds stays 0 when the data file has no time line.
     */
    record Data(long seconds, Map<Integer, String> brands, List<Product> products, List<Station> stations) {}

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port, false);
        System.out.println("PricesServer listening on http://127.0.0.1:" + port + "/");
    }

    /** For tests: starts the server on 127.0.0.1:80 once; if the port is taken, assumes it is already running. */
    public static synchronized void start() {
        if (server != null) return;
        // BindException is a subclass of IOException, so its catch must stay first. Any other I/O
        // failure is rethrown unchecked.
        try {
            start(80, true);
        } catch (BindException e) {
            // already running (e.g. started from another class loader)
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** daemon: start from a daemon thread so the JDK's dispatcher thread is a daemon too and won't keep a test JVM alive. */
    private static void start(int port, boolean daemon) throws IOException {
        // A backlog of 0 lets the system choose the queue length.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // Four threads can run handle at the same time, which is why sendPoi appends under a lock.
        s.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "PricesServer");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", PricesServer::handle);
        if (daemon) {
            Thread t = new Thread(s::start);
            t.setDaemon(true);
            t.start();
            // The join only waits for s.start() to return on the daemon thread, so the server is
            // running before server is set.
            try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        } else {
            s.start();
        }
        server = s;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Matcher m = PRICES_PATH.matcher(path);
            if (m.matches()) {
                // A digit group too long for an int makes parseInt throw, which ends in the 500
                // branch.
                prices(ex, m.group(1), Integer.parseInt(m.group(2)));
            } else if (path.equals("/FuelPrices/sendPoi")) {
                sendPoi(ex);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
        }
    }

    private static void prices(HttpExchange ex, String lang, int fuelTypeId) throws IOException {
        // A bad line in the data file therefore makes every prices request fail with 500.
        Data data = parse(Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8));
        String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (ims != null) {
            try {
                long since = ZonedDateTime.parse(ims.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
                // Both sides are whole seconds. A client that sends back the Last-Modified value
                // it got earlier receives 304 until the time line in the data file moves later.
                if (since >= data.seconds()) {
                    ex.sendResponseHeaders(304, -1);
                    return;
                }
            } catch (RuntimeException badHeader) {
                // ignore an unparsable header: send the full data
            }
        }
        byte[] body = encode(data, lang, fuelTypeId);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // Formatted in UTC with the same RFC 1123 pattern used to parse If-Modified-Since, so the
        // value round-trips.
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochSecond(data.seconds()).atZone(ZoneOffset.UTC)));
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    private static void sendPoi(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        // Pairs are split on & and = before decoding, so encoded & or = inside values survive. A
        // key without = gets an empty value, and a repeated key keeps its last value.
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        // Five fields in fixed order, each joined by tabs and ending in a newline. A missing
        // parameter gives an empty field, and tabs and line breaks become spaces, so each report
        // stays one five-column line.
        StringJoiner line = new StringJoiner("\t", "", "\n");
        for (String k : List.of("lat", "lng", "brandName", "name", "address"))
            line.add(q.getOrDefault(k, "").replaceAll("[\\t\\r\\n]", " "));
        synchronized (PricesServer.class) {
            Path p = Paths.get(REPORTS_FILE).toAbsolutePath();
            // Creates the folder if it is missing and does nothing if it exists.
            Files.createDirectories(p.getParent());
            Files.writeString(p, line.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    static Data parse(List<String> lines) {
        long seconds = 0;
        Map<Integer, String> brands = new LinkedHashMap<>();
        List<Product> products = new ArrayList<>();
        List<Station> stations = new ArrayList<>();
        for (String l : lines) {
            l = l.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            // Splitting into at most four words keeps spaces inside a product name in w[3].
            String[] w = l.split("\\s+", 4);
            switch (w[0]) {
                // A later time line replaces an earlier one.
                case "time" -> seconds = utc(w[1], w[2]).getEpochSecond();
                // "brand 3 Two Words" gives 3 mapped to "Two Words". A repeated id replaces the
                // name but keeps its first place in iteration order.
                case "brand" -> brands.put(Integer.parseInt(w[1]), l.split("\\s+", 3)[2]);
                case "product" -> products.add(new Product(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3]));
                case "station" -> {
                    // The limit of -1 keeps empty fields. Part 0 holds the keyword, brand id,
                    // latitude and longitude, part 1 the address, and an optional part 2 the
                    // phone, which defaults to empty.
                    String[] parts = l.split("\\|", -1);
                    String[] s = parts[0].trim().split("\\s+");
                    stations.add(new Station(Integer.parseInt(s[1]), micro(s[2]), micro(s[3]),
                            parts[1].trim(), parts.length > 2 ? parts[2].trim() : "", new ArrayList<>()));
                }
                case "price" -> {
                    // Words are id, price, date, time, an unread word, then a flag. Only "current"
                    // sets the flag. A price line before any station throws
                    // IndexOutOfBoundsException.
                    String[] p = l.split("\\s+");
                    stations.get(stations.size() - 1).prices().add(new Price(Integer.parseInt(p[1]),
                            new BigDecimal(p[2]).toPlainString(), utc(p[3], p[4]).getEpochSecond() / 60, p[6].equals("current")));
                }
                default -> throw new IllegalArgumentException("bad line in " + DATA_FILE + ": " + l);
            }
        }
        return new Data(seconds, brands, products, stations);
    }

    private static Instant utc(String date, String time) {
        // Minute precision only: "HH:mm" has no seconds field.
        return LocalDateTime.parse(date + " " + time, DATE_TIME).toInstant(ZoneOffset.UTC);
    }

    private static int micro(String degrees) {
        // "37.5" gives 37500000. More than six decimals, or a result outside int range, makes
        // intValueExact throw.
        return new BigDecimal(degrees).movePointRight(6).intValueExact();
    }

    /** Reverses the low 9 decimal digits and XORs with 0x1c3b8f; the app's descramble undoes it. */
    static int scramble(int v) {
        // Exactly nine digits are taken, so 1234 reverses to 432100000 and 123456789 to 987654321.
        // A negative value keeps its sign because Java's % and / keep it.
        int r = 0;
        for (int k = 0; k < 9; k++) {
            r = r * 10 + v % 10;
            v /= 10;
        }
        return r ^ 0x1c3b8f;
    }

    /**
     * The field order must match the app's readers: brands as short id and UTF name, and products
     * as short id, UTF name and short fuel type id, as Brand and Product read them.
     */
    static byte[] encode(Data d, String lang, int fuelTypeId) throws IOException {
        // Only products of the requested fuel type are sent, but every brand is sent whatever the
        // fuel type.
        Set<Integer> wanted = new HashSet<>();
        List<Product> products = new ArrayList<>();
        for (Product p : d.products())
            if (p.fuelTypeId() == fuelTypeId) { products.add(p); wanted.add(p.id()); }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the bytes are complete only after this
        // block ends.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeLong(d.seconds());
            out.writeUTF(lang);
            out.writeShort(d.brands().size());
            for (Map.Entry<Integer, String> b : d.brands().entrySet()) {
                out.writeShort(b.getKey());
                out.writeUTF(b.getValue());
            }
            out.writeShort(products.size());
            for (Product p : products) {
                out.writeShort(p.id());
                out.writeUTF(p.name());
                out.writeShort(p.fuelTypeId());
            }
            List<Station> stations = new ArrayList<>();
            for (Station s : d.stations())
                if (s.prices().stream().anyMatch(p -> wanted.contains(p.productId()))) stations.add(s);
            out.writeShort(stations.size());
            for (Station s : stations) {
                out.writeShort(s.brandId());
                out.writeUTF(s.address());
                out.writeInt(scramble(s.latMicro()));
                out.writeInt(scramble(s.lngMicro()));
                out.writeUTF(s.tel());
                List<Price> prices = s.prices().stream().filter(p -> wanted.contains(p.productId())).toList();
                out.writeShort(prices.size());
                for (Price p : prices) {
                    out.writeShort(p.productId());
                    out.writeUTF(p.price());
                    out.writeLong(p.minutes());
                    out.writeBoolean(p.current());
                }
            }
        }
        // Read after the try block has closed the stream, so the gzip data is finished.
        return bytes.toByteArray();
    }
}
