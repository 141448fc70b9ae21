/* Stand-in for the app's remote server (https://api.rental.example/api, https://admin.rental.example
 * and the static pages under https://api.rental.example/static/motorental): a JDK HttpsServer on
 * 127.0.0.1 behind a CONNECT tunnel on its port, which runs reach through the JVM's proxy settings
 * (https.proxyHost, https.proxyPort), so it routes by the Host of each request and its path. Its key and
 * self-signed certificate for both hosts are made by the JDK's keytool once per JVM into KEY_STORE, which
 * clients take as their trust store (javax.net.ssl.trustStore). State and rules are in Rental, in memory.
 * The SMS gateway is its log; the billing provider's payment notice is the Java call confirmPayment. */
package rentalserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RentalServer {

    interface Handler {
        JsonObject handle(Object me, JsonObject p);
    }

    interface Open {
        JsonObject handle(JsonObject p);
    }

    interface AsUser {
        JsonObject handle(Rental.User me, JsonObject p);
    }

    interface AsPartner {
        JsonObject handle(Rental.Partner me, JsonObject p);
    }

    private static final int OPEN = 0, USER = -1, AGENT = 1, STAFF = 2;
    private static final String[][] PAGES = {
            {"guide/register.html", "注册协议", "用户注册即表示同意本平台的服务条款与隐私政策。"},
            {"guide/rent.html", "租还须知", "租车需实名认证并缴纳押金，归还车辆与电池后可申请退还押金。"},
            {"guide/index.html", "租车流程", "到附近的代理网点，出示手机号，由代理商扫码下单，支付后即可用车。"},
            {"guide/instruction.html", "公司简介", "我们为城市出行提供电动车与电池租赁服务。"},
            {"guide/service.html", "我的服务", "提供车辆租赁、续租、维修救援与网点查询服务。"},
            {"cooperation/index.html", "合作共赢", "欢迎成为我们的代理商或维修服务商。"}};

    /** PKCS12, made once per JVM (each Robolectric sandbox loads this class anew: the system property keeps its path). */
    public static final String KEY_STORE_PASSWORD = "changeit";
    public static final String KEY_STORE = keyStore();

    private final HttpsServer https;
    private final ServerSocket proxy;
    private final ExecutorService pool;
    private final Rental rental = new Rental();
    private final Map<String, Object[]> routes = new HashMap<>();

    private RentalServer(int port) throws IOException {
        open("api POST /api/sms_code", p -> rental.smsCode(Rental.param(p, "phone")));
        open("api POST /api/login", rental::login);
        open("api PUT /api/user/password", rental::userPassword);
        user("api POST /api/user/identify", rental::identify);
        user("api GET /api/self", (me, p) -> Rental.ok("获取成功", "user", me));
        user("api POST /api/user/portrait", rental::portrait);
        user("api POST /api/device_token", rental::deviceToken);
        user("api GET /api/device", rental::device);
        user("api GET /api/bike", (me, p) -> Rental.ok("获取成功", "bike", rental.bikeOf(me)));
        user("api POST /api/bike/rpc", rental::bikeRpc);
        user("api GET /api/group_list", (me, p) -> rental.groupList(p));
        user("api GET /api/order_list", rental::orderList);
        user("api GET /api/order", (me, p) -> rental.orderDetail(rental.order(p, me.id, 0, 0)));
        user("api DELETE /api/order", (me, p) -> rental.cancel(rental.order(p, me.id, 0, 0)));
        user("api POST /api/pay", rental::pay);
        user("api POST /api/budget/renew", rental::budgetRenew);
        user("api POST /api/renew", rental::renew);
        user("api POST /api/service", rental::createService);
        user("api GET /api/service", (me, p) -> rental.serviceDetail(rental.myService(me, p), false));
        user("api DELETE /api/service", rental::cancelService);
        user("api GET /api/service_list", rental::serviceList);
        user("api POST /api/service/appraisal", rental::appraisal);
        user("api GET /api/notification_list", rental::notificationList);

        open("admin POST /common/sms_code", rental::adminSmsCode);
        open("admin POST /agent/login", p -> rental.partnerLogin(AGENT, p));
        open("admin POST /staff/login", p -> rental.partnerLogin(STAFF, p));
        open("admin PUT /agent/password", p -> rental.partnerPassword(AGENT, p));
        open("admin PUT /staff/password", p -> rental.partnerPassword(STAFF, p));
        partner("admin POST /agent/device_token", AGENT, rental::deviceToken);
        partner("admin POST /staff/device_token", STAFF, rental::deviceToken);
        partner("admin GET /agent/self", AGENT, (me, p) -> Rental.ok("获取成功", "self", rental.figures(me)));
        partner("admin GET /staff/self", STAFF, (me, p) -> Rental.ok("获取成功", "self", rental.figures(me)));
        partner("admin GET /agent/user", AGENT, (me, p) -> rental.agentUser(p));
        partner("admin POST /agent/budget", AGENT, rental::agentBudget);
        partner("admin POST /agent/order", AGENT, rental::agentOrder);
        partner("admin GET /agent/order", AGENT, (me, p) -> rental.orderDetail(rental.order(p, 0, me.id, 0)));
        partner("admin DELETE /agent/order", AGENT, (me, p) -> rental.cancel(rental.order(p, 0, me.id, 0)));
        partner("admin GET /agent/unified_order_list", AGENT, rental::agentOrderList);
        partner("admin POST /agent/bike/return", AGENT, (me, p) -> rental.giveBack(p, true));
        partner("admin POST /agent/battery/return", AGENT, (me, p) -> rental.giveBack(p, false));
        partner("admin POST /agent/bike/refund", AGENT, (me, p) -> rental.refund(p, true));
        partner("admin POST /agent/battery/refund", AGENT, (me, p) -> rental.refund(p, false));
        partner("admin POST /agent/bike", AGENT, rental::createBike);
        partner("admin POST /agent/bike/bind", AGENT, (me, p) -> rental.bindEcu(p));
        partner("admin POST /agent/battery", AGENT, rental::createBattery);
        partner("admin POST /agent/ecu", AGENT, (me, p) -> rental.ecu(p));
        partner("admin POST /agent/gumi/bind", AGENT, (me, p) -> rental.bindGumi(p));
        partner("admin GET /staff/service_list", STAFF, rental::staffServiceList);
        partner("admin PUT /staff/service/process", STAFF, rental::process);
        partner("admin GET /staff/service", STAFF, (me, p) -> rental.serviceDetail(rental.staffService(me, p), true));
        partner("admin POST /staff/order", STAFF, rental::staffOrder);
        partner("admin GET /staff/order", STAFF, (me, p) -> rental.orderDetail(rental.order(p, 0, 0, me.id)));
        partner("admin DELETE /staff/order", STAFF, (me, p) -> rental.cancel(rental.order(p, 0, 0, me.id)));

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEY_STORE_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        pool = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "rental-server");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(pool);
        https.createContext("/", this::handle);
        https.start();
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        pool.execute(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    pool.execute(() -> tunnel(client));
                } catch (IOException closed) {
                    // stop()
                }
            }
        });
    }

    private static String keyStore() {
        String path = System.getProperty("rentalserver.keystore");
        if (path != null) return path;
        try {
            File file = File.createTempFile("rental-server", ".p12");
            path = file.getPath();
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", path, "-storetype", "PKCS12", "-storepass", KEY_STORE_PASSWORD, "-alias", "rental",
                    "-keyalg", "EC", "-dname", "CN=api.rental.example", "-ext", "SAN=dns:api.rental.example,dns:admin.rental.example")
                    .redirectErrorStream(true).start();
            String out = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("rentalserver.keystore", path);
        return path;
    }

    /** A proxy's CONNECT (to either host): answered, then its bytes piped both ways to the HttpsServer. */
    private void tunnel(Socket client) {
        try (Socket c = client) {
            StringBuilder head = new StringBuilder();
            for (int b; head.indexOf("\r\n\r\n") < 0 && (b = c.getInputStream().read()) >= 0; ) head.append((char) b);
            // Unlike an ordinary HTTPS proxy, which connects to the host and port named in the
            // CONNECT line, this tunnel never reads that target: every CONNECT, whatever host it
            // names, is joined to the local HttpsServer. A request that is not a CONNECT gets no
            // reply, and its socket is closed.
            if (head.toString().startsWith("CONNECT ")) {
                Socket server = new Socket("127.0.0.1", https.getAddress().getPort());
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                pool.execute(() -> pipe(server, c));
                pipe(c, server);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Copies until either side closes, then closes both. */
    private static void pipe(Socket from, Socket to) {
        try (Socket a = from; Socket b = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = a.getInputStream().read(buffer)) > 0; ) b.getOutputStream().write(buffer, 0, n);
        } catch (IOException e) {
            // the other side closed
        }
    }

    private void open(String key, Open h) {
        routes.put(key, new Object[]{OPEN, (Handler) (me, p) -> h.handle(p)});
    }

    private void user(String key, AsUser h) {
        routes.put(key, new Object[]{USER, (Handler) (me, p) -> h.handle((Rental.User) me, p)});
    }

    private void partner(String key, int role, AsPartner h) {
        routes.put(key, new Object[]{role, (Handler) (me, p) -> h.handle((Rental.Partner) me, p)});
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost()
                    : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = uri.getPath(), method = ex.getRequestMethod();
            String side = host.startsWith("admin.") || !host.startsWith("api.") && !path.startsWith("/api/")
                    && !path.startsWith("/static/") ? "admin" : "api";
            byte[] body = readAll(ex.getRequestBody());
            if (side.equals("api") && method.equals("GET") && path.startsWith("/static/")) {
                serveStatic(ex, path);
                return;
            }
            Object[] route = routes.get(side + " " + method + " " + path);
            if (route == null) {
                send(ex, 404, "application/json; charset=utf-8", "{\"status\":404000,\"message\":\"接口不存在\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject out;
            synchronized (rental) {
                out = answer((Integer) route[0], (Handler) route[1], ex, uri, body);
            }
            send(ex, 200, "application/json; charset=utf-8", Rental.GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject answer(int access, Handler handler, HttpExchange ex, URI uri, byte[] body) {
        try {
            Object me = rental.tokens.get(ex.getRequestHeaders().getFirst("token"));
            if (access == USER && !(me instanceof Rental.User)
                    || access > 0 && !(me instanceof Rental.Partner && ((Rental.Partner) me).role == access)) {
                throw Rental.refuse(403001, "登录已过期，请重新登录");
            }
            JsonObject p = new JsonObject();
            form(uri.getRawQuery(), p);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (type.startsWith("multipart/") && boundary.find()) {
                multipart(body, boundary.group(1), p);
            } else {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet())
                        p.add(e.getKey(), e.getValue());
                } else {
                    form(text, p);
                }
            }
            return handler.handle(me, p);
        } catch (RuntimeException e) {
            Rental.Refused refused = e instanceof Rental.Refused ? (Rental.Refused) e : Rental.refuse(400000, "请求参数错误");
            JsonObject out = new JsonObject();
            out.addProperty("status", refused.status);
            out.addProperty("message", refused.getMessage());
            return out;
        }
    }

    private static void form(String text, JsonObject p) {
        if (text == null || text.isEmpty()) return;
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    p.addProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Text parts as text, file parts as base64. */
    private static void multipart(byte[] body, String boundary, JsonObject p) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) continue;
            String data = part.substring(split + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            p.addProperty(name.group(1), part.substring(0, split).contains("filename=")
                    ? Base64.getEncoder().encodeToString(bytes) : new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private void serveStatic(HttpExchange ex, String path) throws IOException {
        byte[] file;
        synchronized (rental) {
            file = rental.files.get(path);
        }
        if (file != null) {
            send(ex, 200, "image/png", file);
            return;
        }
        for (String[] page : PAGES)
            if (path.equals("/static/motorental/" + page[0])) {
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page[1] + "</title></head><body><h1>"
                        + page[1] + "</h1><p>" + page[2] + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
        send(ex, 404, "text/html; charset=utf-8", "<html><head><title>404</title></head><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- Java API for tests and the start ----

    /** Starts on 127.0.0.1 at the port (0: a free one). */
    public static RentalServer start(int port) {
        try {
            return new RentalServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        https.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code sent to the phone (customer or partner), or null. */
    public String lastSmsCode(String phone) {
        synchronized (rental) {
            return rental.lastCodes.get(phone);
        }
    }

    /** The billing provider's notice: the pending order is paid (throws when it isn't pending). */
    public void confirmPayment(String unifiedOrderNo) {
        synchronized (rental) {
            rental.confirmPayment(unifiedOrderNo);
        }
    }

    /** A partner: role 1 agent, 2 repair staff; the raw password is stored as the app's PasswordEncoder sends it. Returns its id. */
    public int addPartner(int role, String phone, String password, String name) {
        synchronized (rental) {
            return rental.addPartner(role, phone, Rental.encodePassword(password), name).id;
        }
    }

    /** A station (group_list) kept by the agent; an agent's first station is its group. Returns its id. */
    public int addStation(int agentId, String city, String name, String address, double lat, double lng) {
        synchronized (rental) {
            return rental.addStation(agentId, city, name, address, lat, lng).id;
        }
    }

    /** Signs a customer in as the SMS login does (creating them on first sign-in); returns a token. */
    public String userToken(String phone) {
        synchronized (rental) {
            return rental.token(rental.signUp(phone));
        }
    }

    public static void main(String[] args) {
        RentalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        int agent = server.addPartner(AGENT, "13900000001", "123456", "演示代理商");
        server.addPartner(STAFF, "13900000002", "123456", "演示维修员");
        server.addStation(agent, "杭州市", "西湖网点", "浙江省杭州市西湖区文三路100号", 30.2741, 120.1551);
        server.addStation(agent, "杭州市", "滨江网点", "浙江省杭州市滨江区江南大道200号", 30.2084, 120.2120);
        server.addStation(agent, "上海市", "徐汇网点", "上海市徐汇区漕溪北路300号", 31.1880, 121.4365);
        System.out.println("Rental server stand-in on 127.0.0.1:" + server.port() + " (use -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="
                + server.port() + " -Djavax.net.ssl.trustStore=" + KEY_STORE + " -Djavax.net.ssl.trustStorePassword=" + KEY_STORE_PASSWORD + ")");
        System.out.println("Agent login: 13900000001 / 123456");
        System.out.println("Staff login: 13900000002 / 123456");
    }
}
