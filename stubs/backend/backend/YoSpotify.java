// Stand-in for the Yo RPC API (newapi.justyo.co) and the Spotify accounts page and Web API (accounts.spotify.com, api.spotify.com), state in memory.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The three hosts on 127.0.0.1:443 (the test JVM's hosts file names them there), over HTTPS with a
 * key made at start for those names, which the JVM's HTTPS connections are then set to trust.
 * Yo: login gives a token, with it the account's contacts and a yo to one of them. Spotify: the
 * accounts page stands for a browser signed in to the last added user and grants a token by its
 * redirect (with no user it answers access_denied); with the token the Web API gives the user,
 * the user's playlists and the player.
 */
public final class YoSpotify {
    private static final String[] HOSTS = {"newapi.justyo.co", "api.spotify.com", "accounts.spotify.com"};
    private static SSLContext tls;

    private final HttpsServer server;
    private final Map<String, String> yoPasswords = new HashMap<>();
    private final Map<String, List<String>> yoContacts = new HashMap<>();
    private final List<String> yos = new ArrayList<>();
    private final Map<String, List<String>> playlists = new LinkedHashMap<>();
    private final List<String> player = new ArrayList<>();
    /** Token to Yo user name or Spotify user id. */
    private final Map<String, String> tokens = new HashMap<>();
    private String browserUser;

    private YoSpotify() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::serve);
        server.start();
    }

    public static YoSpotify start() throws Exception {
        return new YoSpotify();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addYoAccount(String userName, String password, String... contacts) {
        yoPasswords.put(userName, password);
        yoContacts.put(userName, List.of(contacts));
    }

    /** Each yo sent, as "FROM>TO". */
    public synchronized List<String> yos() {
        return new ArrayList<>(yos);
    }

    /** A Spotify user with playlists of these names; the accounts page is signed in to it. */
    public synchronized void addSpotifyUser(String id, String... playlistNames) {
        playlists.put(id, List.of(playlistNames));
        browserUser = id;
    }

    public static String playlistUri(String userId, int index) {
        return "spotify:user:" + userId + ":playlist:" + index;
    }

    /** Each player call, as "play <context uri>" or "pause". */
    public synchronized List<String> player() {
        return new ArrayList<>(player);
    }

    /** Keys made once per JVM for the three names; HTTPS connections of this JVM trust them. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            char[] pass = "stand-in".toCharArray();
            File file = File.createTempFile("yospotify", ".p12");
            file.delete();
            StringBuilder names = new StringBuilder("SAN=");
            for (String host : HOSTS) {
                names.append(names.length() > 4 ? "," : "").append("dns:").append(host);
            }
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in", "-alias", "stand-in",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=stand-in", "-ext", names.toString())
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, pass);
            }
            file.delete();
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("stand-in", keys.getCertificate("stand-in"));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        }
        return tls;
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String reply = "";
        String location = null;
        try (InputStream in = ex.getRequestBody()) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":.*", "");
            String path = ex.getRequestURI().getPath();
            JsonObject body = Backend.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            synchronized (this) {
                String user = tokens.get(auth.replaceFirst("^Bearer ", ""));
                JsonObject out = new JsonObject();
                if (host.equals("newapi.justyo.co") && path.equals("/rpc/login")) {
                    String name = Backend.str(body, "username");
                    if (name != null && String.valueOf(Backend.str(body, "password")).equals(yoPasswords.get(name))) {
                        out.addProperty("tok", issue(name));
                    } else {
                        status = 401;
                    }
                } else if (host.equals("newapi.justyo.co") && path.equals("/rpc/get_contacts") && yoContacts.containsKey(user)) {
                    out.add("contacts", Backend.strings(yoContacts.get(user)));
                } else if (host.equals("newapi.justyo.co") && path.equals("/rpc/yo") && yoContacts.containsKey(user)
                        && yoContacts.get(user).contains(Backend.str(body, "to"))) {
                    yos.add(user + ">" + Backend.str(body, "to"));
                    out.addProperty("success", true);
                } else if (host.equals("accounts.spotify.com") && path.equals("/authorize")) {
                    Map<String, String> query = new HashMap<>();
                    Backend.parseQuery(ex.getRequestURI().getRawQuery(), query);
                    status = 302;
                    // Unlike Spotify, any redirect_uri is taken, the request's state is not handed
                    // back, no scope is kept, and the grant comes at once with no login or consent
                    // page.
                    location = query.get("redirect_uri") + (query.get("client_id") == null || !"token".equals(query.get("response_type"))
                            ? "?error=invalid_request" : browserUser == null ? "?error=access_denied"
                            : "#access_token=" + issue(browserUser) + "&token_type=Bearer&expires_in=3600");
                } else if (host.equals("api.spotify.com") && playlists.containsKey(user)) {
                    if (path.equals("/v1/me")) {
                        out.addProperty("id", user);
                    } else if (path.equals("/v1/users/" + user + "/playlists")) {
                        JsonArray items = new JsonArray();
                        for (int i = 0; i < playlists.get(user).size(); i++) {
                            JsonObject item = new JsonObject();
                            item.addProperty("name", playlists.get(user).get(i));
                            // Spotify's playlist URIs end in a base-62 id, not the playlist's
                            // position in the user's list.
                            item.addProperty("uri", playlistUri(user, i));
                            items.add(item);
                        }
                        out.add("items", items);
                    } else if (path.equals("/v1/me/player/play") || path.equals("/v1/me/player/pause")) {
                        // Spotify answers these with an error when the account is not Premium or
                        // no device is active; here each call is recorded and answered 204.
                        player.add(path.endsWith("play") ? ("play " + Backend.str(body, "context_uri")).replace(" null", "") : "pause");
                        status = 204;
                    } else {
                        // Spotify's errors carry a body of {"error":{"status":…,"message":…}};
                        // here a 404 answers {}.
                        status = 404;
                    }
                } else {
                    status = user == null ? 401 : 404;
                }
                reply = status == 204 || status == 302 ? "" : out.toString();
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        if (location != null) {
            ex.getResponseHeaders().set("Location", location);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String issue(String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }
}
