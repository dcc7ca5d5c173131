// Stand-in for the lobby's bootstrap, CDN and analytics servers, on 127.0.0.1 over HTTPS with the
// certificate made at build time (keystore in the system property lobby.keystore, password
// lobbypass). GET /bootstrap/NAME.json serves root/bootstrap/NAME.json with an ssaci header,
// GET /cdn/PATH serves root/cdn/PATH, POST /records keeps and prints the analytics records.
package com.evrivio.lobbyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LobbyServer {
    private static final char[] PASSWORD = "lobbypass".toCharArray();

    private final HttpsServer m_server;
    private final ExecutorService m_executor = Executors.newCachedThreadPool();
    private final File m_root;
    private final List<String> m_records = new ArrayList<>();

    private LobbyServer(int port, File root) throws IOException {
        m_root = root;
        m_server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        m_server.createContext("/bootstrap/", this::bootstrap);
        m_server.createContext("/cdn/", this::cdn);
        m_server.createContext("/records", this::record);
        m_server.setExecutor(m_executor);
    }

    public static LobbyServer start(int port, File root) throws IOException {
        LobbyServer server = new LobbyServer(port, root);
        server.m_server.start();
        return server;
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
        m_executor.shutdownNow();
    }

    /** Bodies received at /records, in order. */
    public List<String> records() {
        synchronized (m_records) {
            return new ArrayList<>(m_records);
        }
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("lobby.keystore", "target/lobby.p12"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("lobby keystore", e);
        }
    }

    private void bootstrap(HttpExchange ex) throws IOException {
        // The client info the server saw: the caller's address and the server's time (seconds).
        String ssaci = "ip=" + ex.getRemoteAddress().getAddress().getHostAddress()
                + "&servertime=" + System.currentTimeMillis() / 1000;
        ex.getResponseHeaders().set("ssaci", ssaci);
        serveFile(ex, new File(m_root, ex.getRequestURI().getPath()));
    }

    private void cdn(HttpExchange ex) throws IOException {
        serveFile(ex, new File(m_root, ex.getRequestURI().getPath()));
    }

    private void serveFile(HttpExchange ex, File file) throws IOException {
        if (!"GET".equals(ex.getRequestMethod()) || !file.isFile()) {
            answer(ex, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (file.getName().endsWith(".json")) type = "application/json";
        ex.getResponseHeaders().set("Content-Type", null == type ? "application/octet-stream" : type);
        answer(ex, 200, Files.readAllBytes(file.toPath()));
    }

    private void record(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, new byte[0]);
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(body);
        String text = body.toString(StandardCharsets.UTF_8);
        synchronized (m_records) {
            m_records.add(text);
        }
        System.out.println("[lobby] records: " + text);
        answer(ex, 200, new byte[0]);
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        File root = new File(args.length > 1 ? args[1] : "stubs/lobby/www");
        LobbyServer server = start(port, root);
        System.out.println("[lobby] https://127.0.0.1:" + server.getPort() + "/ serving " + root.getAbsolutePath());
    }
}
