/*
 * A stand-in for the two outside web pages that the app reads, not the real sites. Started on a
 * loopback port, it takes the app's requests through the JVM's proxy setting and renders each page
 * from a data file in its folder, read anew for each request, in just the markup that the app's
 * parsers read. Any other page is answered with 404. A test can hold the answers back, as a slow
 * site does, to run the app's reads at once.
 */
package webpages;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class StandInSite {

    private final Path data;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Semaphore waiting = new Semaphore(0);
    private volatile CountDownLatch held = new CountDownLatch(0);

    /** Serves the pages from servers.txt and countries.txt in the data folder. */
    public StandInSite(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.setExecutor(threads);
        server.start();
    }

    /** Points the JVM's proxy setting at this site, so that the app's requests reach it. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Keeps each answer back from now until {@link #letGo()}. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    /** True once n more requests are kept back, false after 30 s. */
    public boolean awaitHeld(int n) throws InterruptedException {
        return waiting.tryAcquire(n, 30, TimeUnit.SECONDS);
    }

    public void letGo() {
        held.countDown();
    }

    public void stop() {
        letGo();
        server.stop(0);
        threads.shutdown();
    }

    private void answer(HttpExchange exchange) throws IOException {
        CountDownLatch latch = held;
        if (latch.getCount() > 0) {
            waiting.release();
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        String page = exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        String html = null;
        if (page.equals("www.mmoserverstatus.com/pokemon_go")) {
            html = servers();
        } else if (page.equals("ispokemongoavailableyet.com/")) {
            html = countries();
        }
        byte[] body = ("<html><body>" + (html == null ? "Not found" : html) + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(html == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The lines of a data file split at "|", leaving out blank lines and "#" comments. */
    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] fields = line.split("\\|", -1);
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = fields[i].trim();
                }
                rows.add(fields);
            }
        }
        return rows;
    }

    /**
     * A region header (class s-header, holding an a) before the list of its servers (class
     * counter), each li holding the status icon, an i with the given class and text, and the name.
     */
    private String servers() throws IOException {
        StringBuilder html = new StringBuilder();
        String region = null;
        for (String[] row : rows("servers.txt")) {
            if (!row[0].equals(region)) {
                html.append(region == null ? "" : "</ul>");
                region = row[0];
                html.append("<div class=\"s-header\"><a>").append(region).append("</a></div><ul class=\"counter\">");
            }
            html.append("<li><i class=\"").append(row[1]).append("\">").append(row[2]).append("</i> ")
                    .append(row[3]).append("</li>");
        }
        return html.append(region == null ? "" : "</ul>").toString();
    }

    /** A table of class table, a row per country with its name in the second cell. */
    private String countries() throws IOException {
        StringBuilder html = new StringBuilder("<table class=\"table\">");
        for (String[] row : rows("countries.txt")) {
            html.append(row[1].equals("available") ? "<tr class=\"available\">" : "<tr>")
                    .append("<td></td><td>").append(row[0]).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }
}
