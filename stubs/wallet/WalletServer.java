/*
 * Stand-in for the wallet's server at https://wallet.example, which can't be had here. Written from
 * DappBrowserPlugin's calls alone: sign-in by a plain form that sets the talvevel_session cookie, dapp
 * RPC, requests that wait for the user's approval, WalletConnect pairing and the Android update.
 * It keeps its state in memory. Approved signatures and transactions are digests of the request:
 * no real signature is made and nothing reaches a chain.
 * It listens on 127.0.0.1:443 with target/wallet.p12; stubs/hosts points wallet.example here.
 */
package wallet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WalletServer {
  public static final String SESSION_COOKIE = "talvevel_session";
  private static final char[] STORE_PASSWORD = "changeit".toCharArray();

  // Settings: how long a request waits for the user, and the Android build offered as the update.
  public long requestLifetimeMs = 120000;
  public int updateVersionCode;
  public String updateVersionName = "";
  public Path updateApk;

  private final HttpsServer server;
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final Map<String, Request> requests = new ConcurrentHashMap<>();

  private static final class Session {
    final String address;
    final Set<String> connectedOrigins = ConcurrentHashMap.newKeySet();

    Session(String address) {
      this.address = address;
    }
  }

  private static final class Request {
    final String id = UUID.randomUUID().toString();
    final Session session;
    final String method;
    final JSONArray params;
    final String origin;
    final String source;
    final long expiresAt;
    String status = "pending";
    Object result = JSONObject.NULL;
    String error = "";

    Request(Session session, String method, JSONArray params, String origin, String source, long expiresAt) {
      this.session = session;
      this.method = method;
      this.params = params;
      this.origin = origin;
      this.source = source;
      this.expiresAt = expiresAt;
    }

    synchronized JSONObject toJson() throws Exception {
      if ("pending".equals(status) && System.currentTimeMillis() > expiresAt) {
        status = "expired";
        error = "Request expired.";
      }
      return new JSONObject().put("id", id).put("status", status).put("method", method).put("params", params)
          .put("origin", origin).put("source", source).put("result", result).put("error", error)
          .put("expiresAt", expiresAt);
    }
  }

  private static final class Failure extends Exception {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  public WalletServer(String keyStore) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(keyStore)) {
      store.load(input, STORE_PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, STORE_PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    // Made before Robolectric puts Conscrypt first among the providers; without it the first handshake fails.
    tls.createSSLEngine();
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** What the login page's form sends: signs in under the account name and answers the session cookie. */
  private String signIn(String account) throws Exception {
    String token = UUID.randomUUID().toString();
    // The account's address is "0x" and the first 40 hex digits of the SHA-256 of the account
    // name, so the same name always gives the same address; it is not derived from a key pair
    // through Keccak-256, as an Ethereum account address is.
    sessions.put(token, new Session("0x" + sha256(account).substring(0, 40)));
    return SESSION_COOKIE + "=" + token;
  }

  private void handle(HttpExchange exchange) {
    try {
      String path = exchange.getRequestURI().getPath();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (path.startsWith("/downloads/")) {
        serveApk(exchange, path.substring("/downloads/".length()));
      } else if (path.startsWith("/api/")) {
        try {
          JSONObject answer = api(exchange.getRequestMethod(), path,
              body.isEmpty() ? new JSONObject() : new JSONObject(body), sessionOf(exchange)).put("ok", true);
          send(exchange, 200, "application/json", answer.toString());
        } catch (Failure failure) {
          send(exchange, failure.status, "application/json",
              new JSONObject().put("ok", false).put("error", failure.getMessage()).toString());
        }
      } else if ("POST".equals(exchange.getRequestMethod()) && "/login".equals(path)) {
        String account = URLDecoder.decode(body.replaceFirst("^account=", ""), StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Set-Cookie", signIn(account) + "; Path=/; Secure; HttpOnly");
        exchange.getResponseHeaders().add("Location", "/?tab=dapps");
        send(exchange, 303, "text/plain", "");
      } else {
        send(exchange, 200, "text/html", "<!doctype html><title>Sandbox</title><form method=\"post\" action=\"/login\">"
            + "<input name=\"account\" placeholder=\"Account\"><button>Sign in</button></form>");
      }
    } catch (Exception error) {
      try {
        send(exchange, 500, "text/plain", String.valueOf(error));
      } catch (Exception ignored) {}
    }
  }

  private JSONObject api(String verb, String path, JSONObject body, Session session) throws Exception {
    if ("/api/mobile/android-version".equals(path)) return androidVersion();
    if (session == null) throw new Failure(401, "Log in to Sandbox first.");
    if ("/api/dapp/rpc".equals(path)) return rpc(body, session);
    if ("/api/dapp/summary".equals(path)) {
      JSONArray pending = new JSONArray();
      for (Request request : requests.values()) {
        JSONObject row = request.toJson();
        if (request.session == session && "pending".equals(row.getString("status"))) pending.put(row);
      }
      return new JSONObject().put("pendingRequests", pending);
    }
    if ("/api/dapp/walletconnect/pair".equals(path)) return pair(body.optString("uri"), session);
    String[] parts = path.split("/");
    if (parts.length < 5 || !"requests".equals(parts[3])) throw new Failure(404, "Not found.");
    Request request = requests.get(parts[4]);
    if (request == null || request.session != session) throw new Failure(404, "Request not found.");
    if (parts.length == 5 && "GET".equals(verb)) return new JSONObject().put("request", request.toJson());
    if (parts.length != 6 || !"POST".equals(verb)) throw new Failure(404, "Not found.");
    synchronized (request) {
      if (!"pending".equals(request.toJson().getString("status"))) throw new Failure(409, "Request is " + request.status + ".");
      if ("approve".equals(parts[5])) {
        request.result = approvedResult(request);
        request.status = "approved";
      } else if ("reject".equals(parts[5])) {
        request.error = body.optString("reason", "Rejected.");
        request.status = "rejected";
      } else {
        throw new Failure(404, "Not found.");
      }
      return new JSONObject().put("request", request.toJson());
    }
  }

  private JSONObject rpc(JSONObject body, Session session) throws Exception {
    String method = body.optString("method");
    String origin = body.optString("origin");
    boolean connected = session.connectedOrigins.contains(origin);
    JSONArray accounts = connected ? new JSONArray().put(session.address) : new JSONArray();
    Object result;
    switch (method) {
      case "eth_chainId":
        result = "0x8f";
        break;
      case "eth_accounts":
        result = accounts;
        break;
      case "eth_coinbase":
        result = connected ? session.address : JSONObject.NULL;
        break;
      case "wallet_getPermissions":
        result = connected ? new JSONArray().put(new JSONObject().put("parentCapability", "eth_accounts")) : new JSONArray();
        break;
      case "eth_requestAccounts":
      case "personal_sign":
      case "eth_signTypedData_v4":
      case "eth_sendTransaction":
        JSONArray params = body.optJSONArray("params");
        return pending(new Request(session, method, params == null ? new JSONArray() : params, origin,
            body.optString("source"), System.currentTimeMillis() + requestLifetimeMs));
      default:
        throw new Failure(400, "Unsupported method " + method + ".");
    }
    return new JSONObject().put("status", "done").put("result", result);
  }

  private JSONObject pending(Request request) throws Exception {
    requests.put(request.id, request);
    return new JSONObject().put("status", "pending").put("requestId", request.id).put("expiresAt", request.expiresAt);
  }

  // A WalletConnect pairing URI: wc:<topic>@2?relay-protocol=...&symKey=...; the topic names the dapp here.
  private JSONObject pair(String uri, Session session) throws Exception {
    // The pattern only checks the URI's shape and does not require the relay-protocol parameter.
    // Nothing contacts a relay: a real WalletConnect pairing subscribes to the topic on the relay
    // and receives the dapp's proposal, with its metadata, from there, while here the request is
    // built from the URI alone.
    Matcher matcher = Pattern.compile("^wc:([0-9A-Za-z]+)@2\\?(.*&)?symKey=[0-9A-Fa-f]+(&.*)?$").matcher(uri);
    if (!matcher.matches()) throw new Failure(400, "Not a WalletConnect pairing URI.");
    JSONArray params = new JSONArray().put(new JSONObject().put("name", matcher.group(1)));
    return pending(new Request(session, "walletconnect_sessionProposal", params, "", "walletconnect",
        System.currentTimeMillis() + requestLifetimeMs));
  }

  private Object approvedResult(Request request) throws Exception {
    switch (request.method) {
      case "eth_requestAccounts":
        request.session.connectedOrigins.add(request.origin);
        return new JSONArray().put(request.session.address);
      case "walletconnect_sessionProposal":
        return new JSONObject().put("accounts", new JSONArray().put(request.session.address));
      default:
        // Not a signature: a digest of who approved what, standing in for a signature or a transaction hash.
        return "0x" + sha256(request.session.address + request.method + request.params);
    }
  }

  private JSONObject androidVersion() throws Exception {
    JSONObject answer = new JSONObject().put("available", updateApk != null);
    if (updateApk == null) return answer.put("versionCode", 0);
    String name = updateApk.getFileName().toString();
    return answer.put("versionCode", updateVersionCode).put("version", updateVersionName)
        .put("bytes", Files.exists(updateApk) ? Files.size(updateApk) : 0)
        .put("apkUrl", new URI("https", "wallet.example", "/downloads/" + name, null).toASCIIString())
        .put("apkFileName", name);
  }

  private void serveApk(HttpExchange exchange, String name) throws Exception {
    if (updateApk == null || !updateApk.getFileName().toString().equals(name) || !Files.exists(updateApk)) {
      send(exchange, 404, "text/plain", "Not found.");
      return;
    }
    byte[] bytes = Files.readAllBytes(updateApk);
    exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private Session sessionOf(HttpExchange exchange) {
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    if (cookies == null) return null;
    for (String cookie : cookies.split(";")) {
      String[] pair = cookie.trim().split("=", 2);
      if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) return sessions.get(pair[1]);
    }
    return null;
  }

  private static void send(HttpExchange exchange, int status, String type, String text) throws Exception {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private static String sha256(String text) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
