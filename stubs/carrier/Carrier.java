/*
 * Stand-in for the carriers' usage pages, for runs and tests on this machine (the real servers
 * can't be reached here). Not carrier code: an HTTP proxy on 127.0.0.1 that answers the addresses
 * the providers fetch, unchanged:
 *   https://datapass.de                                              (Telekom, Congstar)
 *   https://center.vodafone.de/vfcenter/verbrauch.html?browser=web    (Vodafone, 1&1)
 *   http://center.vodafone.de/dr/s/qg!d                               (their fallback)
 * Any other host gets 502. For https it answers CONNECT and speaks TLS with a self-signed
 * certificate made at run time by the JDK's keytool (SAN datapass.de, center.vodafone.de).
 *
 * start() routes this JVM to it: http(s).proxyHost/Port, http.nonProxyHosts cleared,
 * jsoup.useHttpClient=false (jsoup's HttpClient path ignores the system proxy settings, its
 * HttpURLConnection path honours them), and a default SSLContext and HttpsURLConnection socket
 * factory that trust the certificate. stop() puts all of that back.
 *
 * Each page is drawn per request from the account state and the clock (percent, bar width, days
 * left, "Stand:" time), in the shapes the provider parsers read. State keys (java.util.Properties;
 * a state file is read as UTF-8 and read again when it changes):
 *   page     telekom-status (default) | telekom-pass | vodafone-content | vodafone-handset
 *            | vodafone-fallback (first address has no data, the fallback has the content block)
 *            | oneandone
 *   used     used volume with unit, e.g. "3,5 GB", "750 MB" (default 2,5 GB)
 *   total    total volume with unit, e.g. "5 GB" (default 5 GB)
 *   end      period end or pass expiry, yyyy-MM-dd (default: last day of this month)
 *   prepaid  true: Telekom shows the expiry date instead of the days left (default false)
 *   speed    reduced speed once the volume is used up, e.g. "64 kbit/s" (optional)
 *   name     pass or tariff name, Telekom's subtitle (default "Datenvolumen <Monat Jahr>")
 *   error    error text: Telekom's error page, 1&1's alert, a page without data for Vodafone
 *
 * Command line: java carrier.Carrier STATE_FILE [PORT] prints the port, then the JVM options a
 * client in another JVM needs, and serves until killed.
 */
package carrier;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public final class Carrier {

    private static final String TELEKOM = "datapass.de";
    private static final String VODAFONE = "center.vodafone.de";
    private static final String PASS = "changeit";
    private static final List<String> ROUTING = List.of("http.proxyHost", "http.proxyPort",
            "https.proxyHost", "https.proxyPort", "http.nonProxyHosts", "jsoup.useHttpClient");

    private static Carrier current;
    private static SSLContext serverTls, clientTls;
    private static Path trustStore;

    private final ServerSocket server;
    private final Map<String, String> saved = new HashMap<>();
    private volatile Properties state;
    private Path stateFile;
    private long stateStamp;
    private SSLContext savedContext;
    private SSLSocketFactory savedFactory;

    /** Starts the stand-in on a free loopback port and routes this JVM's fetches to it. */
    public static Carrier start(Properties state) throws IOException {
        return start(state, 0);
    }

    public static synchronized Carrier start(Properties state, int port) throws IOException {
        if (current != null) {
            current.stop();
        }
        makeCertificate();
        current = new Carrier(state, port);
        current.install();
        return current;
    }

    private Carrier(Properties state, int port) throws IOException {
        setState(state);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "carrier-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void setState(Properties state) {
        Properties copy = new Properties();
        copy.putAll(state);
        this.state = copy;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Closes the port and puts the JVM's proxy settings and TLS defaults back. */
    public void stop() {
        synchronized (Carrier.class) {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
            if (current != this) {
                return;
            }
            current = null;
            saved.forEach((key, value) -> {
                if (value == null) {
                    System.clearProperty(key);
                } else {
                    System.setProperty(key, value);
                }
            });
            SSLContext.setDefault(savedContext);
            HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java carrier.Carrier STATE_FILE [PORT]");
            System.exit(2);
        }
        Path file = Path.of(args[0]);
        Carrier carrier = start(load(file), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        carrier.stateStamp = Files.getLastModifiedTime(file).toMillis();
        carrier.stateFile = file;
        String port = String.valueOf(carrier.port());
        System.out.println(port);
        System.out.println("-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="
                + port + " -Djavax.net.ssl.trustStore=" + trustStore + " -Djavax.net.ssl.trustStorePassword=" + PASS
                + " -Djsoup.useHttpClient=false");
        System.out.flush();
        Thread.currentThread().join();
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    private synchronized Properties state() throws IOException {
        if (stateFile != null && Files.getLastModifiedTime(stateFile).toMillis() != stateStamp) {
            stateStamp = Files.getLastModifiedTime(stateFile).toMillis();
            state = load(stateFile);
        }
        return state;
    }

    private void install() throws IOException {
        for (String key : ROUTING) {
            saved.put(key, System.getProperty(key));
        }
        String port = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.clearProperty("http.nonProxyHosts");
        System.setProperty("jsoup.useHttpClient", "false");
        try {
            savedContext = SSLContext.getDefault();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext.setDefault(clientTls);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
    }

    /** One key pair per JVM, in a key store that the clients also take as their trust store. */
    private static synchronized void makeCertificate() throws IOException {
        if (serverTls != null) {
            return;
        }
        try {
            Path dir = Files.createTempDirectory("carrier");
            trustStore = dir.resolve("carrier.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "carrier", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-startdate", "-1d", "-dname", "CN=" + TELEKOM, "-ext", "SAN=dns:" + TELEKOM + ",dns:" + VODAFONE,
                    "-storetype", "PKCS12", "-keystore", trustStore.toString(), "-storepass", PASS, "-keypass", PASS)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed with exit code " + keytool.exitValue());
            }
            trustStore.toFile().deleteOnExit();
            dir.toFile().deleteOnExit();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(trustStore)) {
                keys.load(in, PASS.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASS.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            clientTls = SSLContext.getInstance("TLS", "SunJSSE");
            clientTls.init(null, tmf.getTrustManagers(), null);
            serverTls = SSLContext.getInstance("TLS", "SunJSSE");
            serverTls.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("cannot make the stand-in's certificate", e);
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> handle(socket), "carrier-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Either CONNECT host:port, then TLS and a request for a path, or a request with an absolute http URI. */
    private void handle(Socket socket) {
        try (socket) {
            if (!socket.getInetAddress().isLoopbackAddress()) {
                return;
            }
            socket.setSoTimeout(30000);
            String[] request = readHead(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (request == null) {
                return;
            }
            boolean connect = "CONNECT".equals(request[0]);
            URI uri = URI.create(connect ? "https://" + request[1] : request[1]);
            String host = uri.getHost();
            if (!TELEKOM.equals(host) && !VODAFONE.equals(host) || !connect && !"http".equals(uri.getScheme())) {
                respond(out, 502, "Kein Zugang zu " + request[1] + " über den Stand-in");
            } else if (!connect) {
                page(out, host, uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            } else {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                try (SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(socket, host, 443, true)) {
                    tls.setUseClientMode(false);
                    String[] inner = readHead(tls.getInputStream());
                    if (inner != null) {
                        page(tls.getOutputStream(), host, inner[1]);
                    }
                }
            }
        } catch (Exception e) {
            // the client went away or spoke no HTTP; nothing to answer
        }
    }

    /** Reads the request head up to its blank line; returns method, target and version, or null. */
    private static String[] readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        for (int b = 0; head.indexOf("\r\n\r\n") < 0 && (b = in.read()) != -1; ) {
            head.append((char) b);
        }
        String[] parts = head.toString().split("[ \r\n]", 4);
        return head.indexOf("\r\n\r\n") < 0 || parts.length < 4 ? null : parts;
    }

    private void page(OutputStream out, String host, String path) throws IOException {
        Account a;
        try {
            a = new Account(state());
        } catch (RuntimeException e) {
            respond(out, 500, "Zustand des Stand-ins unlesbar: " + e.getMessage());
            return;
        }
        boolean first = path.startsWith("/vfcenter/verbrauch.html");
        if (host.equals(TELEKOM)) {
            respond(out, 200, a.page.startsWith("telekom") ? a.telekom() : a.noData());
        } else if (!first && !path.startsWith("/dr/s/qg!d")) {
            respond(out, 404, "Diese Seite gibt es nicht.");
        } else if (a.page.equals("oneandone")) {
            respond(out, 200, a.oneAndOne());
        } else if (a.page.startsWith("vodafone") && !(first && a.page.equals("vodafone-fallback"))) {
            respond(out, 200, a.vodafone());
        } else {
            respond(out, 200, a.noData());
        }
    }

    private static void respond(OutputStream out, int code, String body) throws IOException {
        byte[] bytes = (code == 200 ? body : html("Fehler " + code, "<p>" + esc(body) + "</p>")).getBytes(StandardCharsets.UTF_8);
        String reason = Map.of(200, "OK", 404, "Not Found", 500, "Internal Server Error").getOrDefault(code, "Bad Gateway");
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"de\"><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n"
                + body + "\n</body></html>\n";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A volume such as "3,5 GB". */
    private record Amount(double value, String unit) {
        private static final Pattern FORM = Pattern.compile("([0-9.,]+)\\s*([KMGT]?B)", Pattern.CASE_INSENSITIVE);

        static Amount parse(String text) {
            Matcher m = FORM.matcher(text.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("volume like \"3,5 GB\" expected, got \"" + text + "\"");
            }
            String number = m.group(1).contains(",") ? m.group(1).replace(".", "").replace(',', '.') : m.group(1);
            return new Amount(Double.parseDouble(number), m.group(2).toUpperCase(Locale.ROOT));
        }

        double megabytes() {
            return value * Math.pow(1024, "KMGT".indexOf(unit.charAt(0)) - 1);
        }

        @Override
        public String toString() {
            return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.GERMANY)).format(value) + " " + unit;
        }
    }

    /** The state as of now, and the pages drawn from it. */
    private static final class Account {
        final LocalDateTime now = LocalDateTime.now();
        final String page, speed, name, error;
        final Amount used, total, left;
        final int percent, bar;
        final LocalDate end;
        final long days;
        final boolean prepaid;

        Account(Properties p) {
            page = p.getProperty("page", "telekom-status").trim();
            used = Amount.parse(p.getProperty("used", "2,5 GB"));
            total = Amount.parse(p.getProperty("total", "5 GB"));
            double share = used.megabytes() / total.megabytes();
            left = new Amount(Math.max(0, 1 - share) * total.value(), total.unit());
            percent = (int) Math.floor(share * 100 + 1e-9);
            bar = Math.max(0, Math.min(100, percent));
            String endText = p.getProperty("end", "").trim();
            end = endText.isEmpty() ? YearMonth.now().atEndOfMonth() : LocalDate.parse(endText);
            days = Math.max(0, ChronoUnit.DAYS.between(now.toLocalDate(), end));
            prepaid = Boolean.parseBoolean(p.getProperty("prepaid", "false").trim());
            speed = esc(p.getProperty("speed", ""));
            name = esc(p.getProperty("name", "Datenvolumen " + german("MMMM yyyy", end)));
            error = p.getProperty("error") == null ? null : esc(p.getProperty("error"));
        }

        static String german(String pattern, LocalDate date) {
            return DateTimeFormatter.ofPattern(pattern, Locale.GERMANY).format(date);
        }

        String daysLeft() {
            return days == 1 ? "1 Tag" : days + " Tage";
        }

        String status() {
            return percent >= 100 ? "Datenvolumen aufgebraucht" : "noch " + left + " verfügbar";
        }

        /** The status, plus the reduced speed for the pages that have no field of their own for it. */
        String statusWithSpeed() {
            return status() + (percent >= 100 && !speed.isEmpty() ? ", Geschwindigkeit reduziert auf " + speed : "");
        }

        String stand() {
            return "Stand: " + DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(now) + " Uhr";
        }

        String telekom() {
            if (error != null) {
                return html("Fehler", """
                        <div id="page_error"><h1>Es ist ein Fehler aufgetreten</h1>
                        <p class="emphasized">%s</p></div>""".formatted(error));
            }
            if (page.equals("telekom-pass")) {
                // the parser takes <strong> as what is left and the rest as the whole volume
                return html("Datennutzung", """
                        <div class="pass-instance-wrapper"><div class="pass-name">%s</div>
                        <div class="volume"><strong>%s /</strong> %s</div>
                        <div class="volume-bar-wrapper"><div class="volume-bar" style="width:%d%%"></div></div>
                        %s</div>""".formatted(name, left, total, bar, prepaid
                        ? "<div class=\"info-row\">Gültig bis: " + german("dd. MMMM yyyy", end) + "</div>"
                        : "<div class=\"remaining-duration\">verbleibend für " + daysLeft() + "</div>"));
            }
            return html("Datennutzung", """
                    <div id="content"><h1>Ihre Datennutzung</h1>
                    <div class="passStatus"><div class="progressBar"><div class="indicator" style="width:%d%%"></div></div>
                    <div class="barTextBelow color_default"><span class="colored">%s</span> %s verbraucht</div></div>
                    <p>%s von %s genutzt<br>%s</p>
                    <table class="info"><tr><td class="infoLabel">Tarif</td><td class="infoValue billingPeriod">%s</td></tr>
                    <tr>%s</tr>
                    <tr><td class="infoLabel">Inklusivvolumen</td><td class="infoValue totalVolume">%s</td></tr>
                    %s</table></div>""".formatted(bar, status(), used, used, total, stand(), name, prepaid
                    ? "<td class=\"infoLabel\">Gültig bis</td><td class=\"infoValue expiryTime\">" + german("dd. MMMM yyyy", end) + "</td>"
                    : "<td class=\"infoLabel\">Verbleibende Zeit</td><td class=\"infoValue remainingTime\">noch " + daysLeft() + "</td>",
                    total, speed.isEmpty() ? "" : "<tr><td class=\"infoLabel\">Geschwindigkeit danach</td>"
                    + "<td class=\"infoValue maxBandwidth\">" + speed + "</td></tr>"));
        }

        String vodafone() {
            if (error != null) {
                return html("Verbrauch", "<div class=\"notice\"><p>" + error + "</p></div>");
            }
            if (page.equals("vodafone-handset")) {
                return html("Verbrauch", """
                        <div class="divArticleBasic">
                        <div class="alertMessage"><div class="alertMessageContent">%d %% Ihres Datenvolumens sind verbraucht.</div></div>
                        <div class="teaserHandsetContent">Status: %s<br>Verbraucht: %s von %s<br>Aktueller Abrechnungszeitraum \
                        bis %s (noch %s)<br>%s</div></div>""".formatted(percent, statusWithSpeed(), used, total,
                        german("dd.MM.yyyy", end), daysLeft(), stand()));
            }
            // the parser reads the first span, then lines 2, 5 and 8 once the nested divs are gone
            return html("Verbrauch", """
                    <div class="content"><span class="percent">%d %%</span> Ihres Datenvolumens verbraucht<br>
                    <div class="bar"><div class="fill" style="width:%d%%"></div></div>
                    <strong>Status</strong><br>%s<br><br>
                    <strong>Verbraucht</strong><br>%s von %s<br><br>
                    <strong>Abrechnungszeitraum</strong><br>noch %s (bis %s)<br>
                    %s</div>""".formatted(percent, bar, statusWithSpeed(), used, total, daysLeft(), german("dd.MM.yyyy", end), stand()));
        }

        String oneAndOne() {
            if (error != null) {
                return html("Verbrauch", "<div class=\"alertMessage\"><div class=\"alertMessageContent\"><p>" + error + "</p></div></div>");
            }
            // the billing day is the day after the period's end
            return html("Verbrauch", """
                    <div id="alert"><strong>%d %%</strong> Ihres Inklusivvolumens verbraucht</div>
                    <div id="anzeige">Status: %s<br>Verbraucht: %s von %s<br>Nächste Abrechnung: %s</div>"""
                    .formatted(percent, statusWithSpeed(), used, total, german("d. MMMM yyyy", end.plusDays(1))));
        }

        String noData() {
            return html("Anmeldung", "<div class=\"login\"><h1>Anmeldung</h1>\n<p>"
                    + (error != null ? error : "Bitte melden Sie sich an, um Ihren Verbrauch zu sehen.") + "</p></div>");
        }
    }
}
