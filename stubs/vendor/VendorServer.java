// Stand-in for the vendor server (LocationService), which can't be had: a small working replacement on the
// JDK's HTTP server, loopback only, with in-memory state seeded from vendor-data.json beside this file.
// Only the methods the app calls. Each PIN it "texts" is printed to stdout (the SMS stand-in).
package vendor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {

    private static final String API = "/LocationService/api.Servlet";
    private static final String UPLOAD = "/LocationService/UploadShipImgs";
    private static final String FILES = "/LocationService/files/";
    /** The phones' inboxes: the last PIN "texted" to each number, by any running server. */
    private static final Map<String, String> SMS = new ConcurrentHashMap<>();

    static class User { String userId, userName, phoneNo, password, userType, lawExecutor, registerFlag, characters; }
    static class Relation { String userId, communityId, relationship; }
    static class Device { String imei, sn, userId; }
    static class Ship {
        String shipNo, shipName, deviceId, shipOwner, phoneNo, identityCardNo, contacts, contactsPhoneNo, typeId, regDate;
        Map<String, String> appendix;
    }
    static class Data {
        List<User> users; List<Relation> relationships; List<Device> devices; List<Ship> ships;
        Map<String, String> shipTypes; List<Map<String, String>> notices; Map<String, List<Map<String, String>>> instructions;
    }
    record Pin(String pin, long until) { }
    record Reply(int code, String message, Object data) { }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Data data;
    private final Map<String, Pin> pins = new HashMap<>();
    private final Map<String, Map<String, byte[]>> files = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final HttpServer http;

    private VendorServer(int port) throws IOException {
        try (Reader in = new InputStreamReader(VendorServer.class.getResourceAsStream("/vendor/vendor-data.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(in, Data.class);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static VendorServer start(int port) throws IOException {
        VendorServer server = new VendorServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last PIN sent to this number (what its owner would read in the SMS), or null. */
    public static String lastPin(String phoneNo) {
        return SMS.get(phoneNo);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        System.out.println("Vendor server stand-in on http://127.0.0.1:" + start(port).getPort() + "/");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            if (path.equals(API)) {
                reply(ex, api(p, host(ex)));
            } else if (path.equals(UPLOAD)) {
                reply(ex, upload(ex, p));
            } else if (path.startsWith(FILES) && path.substring(FILES.length()).split("/").length == 2) {
                String[] s = path.substring(FILES.length()).split("/");
                byte[] bytes = files.getOrDefault(decode(s[0]), Map.of()).get(decode(s[1]));
                String type = s[1].endsWith(".png") ? "image/png" : s[1].endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
                send(ex, bytes == null ? 404 : 200, bytes == null ? "text/plain" : type, bytes == null ? "not found".getBytes() : bytes);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Reply api(Map<String, String> p, String host) {
        String phone = p.get("phoneNo");
        switch (p.getOrDefault("method", "")) {
            case "SendPIN": {
                if (empty(phone)) return fail("手机号不能为空");
                String pin = String.format("%06d", random.nextInt(1000000));
                pins.put(phone, new Pin(pin, System.currentTimeMillis() + 1000L * num(p.get("expireTm"), 180)));
                SMS.put(phone, pin);
                System.out.println("[SMS] " + phone + " PIN: " + pin);
                return ok("验证码已发送", null);
            }
            case "CheckPIN":
                return pinOk(p) ? ok("验证成功", null) : fail("验证码错误");
            case "Register": {
                if (!pinOk(p)) return fail("验证码错误");
                if (user(phone) != null) return fail("该手机号已注册");
                if (empty(p.get("password"))) return fail("密码不能为空");
                User u = new User();
                u.userId = String.valueOf(data.users.stream().mapToInt(x -> num(x.userId, 0)).max().orElse(1000) + 1);
                u.userName = u.phoneNo = phone;
                u.password = p.get("password");
                u.userType = "2";
                u.lawExecutor = u.registerFlag = u.characters = "0";
                data.users.add(u);
                return ok("注册成功", userInfo(u));
            }
            case "ResetPassword": {
                if (!pinOk(p)) return fail("验证码错误");
                User u = user(phone);
                if (u == null) return fail("该手机号未注册");
                if (empty(p.get("password"))) return fail("密码不能为空");
                u.password = p.get("password");
                return ok("密码已重置", null);
            }
            case "Login": {
                User u = user(p.get("account"));
                return u != null && u.password.equals(p.get("password")) ? ok("登录成功", userInfo(u)) : fail("账号或密码错误");
            }
            case "GetAccountRelationship":
                for (Relation r : data.relationships) {
                    if (r.userId.equals(p.get("userId")) && r.communityId.equals(p.get("communityId"))) {
                        return ok("查询成功", Map.of("communityId", r.communityId, "relationship", r.relationship));
                    }
                }
                return fail("无用户关系");
            case "Feedback":
                if (empty(p.get("content"))) return fail("反馈内容不能为空");
                feedback.add(Map.of("userId", p.getOrDefault("userId", ""), "content", p.get("content")));
                return ok("提交成功", null);
            case "GetNotices":
                return ok("查询成功", data.notices);
            case "GetInstructions":
                return ok("查询成功", data.instructions.getOrDefault(p.getOrDefault("type", ""), List.of()));
            case "BindDevice": {
                Device d = data.devices.stream().filter(x -> x.imei.equals(p.get("deviceId"))).findFirst().orElse(null);
                if (d == null) return fail("设备不存在");
                if (!d.sn.equals(p.get("extraCode"))) return fail("设备序列号错误");
                if (d.userId != null) return fail("该设备已被绑定");
                if (data.users.stream().noneMatch(x -> x.userId.equals(p.get("userId")))) return fail("用户不存在");
                d.userId = p.get("userId");
                return ok("绑定成功", null);
            }
            case "GetShips": {
                List<Ship> list = new ArrayList<>();
                String shipNo = p.get("shipNo"), key = p.getOrDefault("keyword", "");
                for (Ship s : data.ships) {
                    if (shipNo != null ? s.shipNo.equals(shipNo) : s.shipNo.contains(key) || s.shipOwner != null && s.shipOwner.contains(key)) {
                        Ship c = gson.fromJson(gson.toJson(s), Ship.class);
                        c.appendix = new LinkedHashMap<>();
                        for (String name : files.getOrDefault(s.shipNo, Map.of()).keySet()) {
                            c.appendix.put(name, "http://" + host + FILES + encode(s.shipNo) + "/" + encode(name));
                        }
                        list.add(c);
                    }
                }
                return ok("查询成功", list);
            }
            case "GetShipType":
                return ok("查询成功", data.shipTypes);
            case "AddShip": {
                if (empty(p.get("shipNo"))) return fail("船舶编号不能为空");
                if (ship(p.get("shipNo")) != null) return fail("船舶已存在");
                Ship s = new Ship();
                s.shipNo = p.get("shipNo");
                fill(s, p);
                data.ships.add(s);
                return ok("添加成功", null);
            }
            case "ModifyShip": {
                Ship s = ship(p.get("shipNo"));
                if (s == null) return fail("船舶不存在");
                fill(s, p);
                return ok("修改成功", null);
            }
            case "DismantleDevice": {
                Ship s = ship(p.get("shipNo"));
                if (s == null) return fail("船舶不存在");
                if ("1".equals(p.get("operateFlag"))) {
                    if (empty(p.get("deviceId"))) return fail("新设备IMEI号不能为空");
                    s.deviceId = p.get("deviceId");
                    return ok("设备更换成功", null);
                }
                if ("0".equals(p.get("operateFlag"))) {
                    s.deviceId = null;
                    return ok("设备拆除成功", null);
                }
                return fail("操作类型错误");
            }
            default:
                return fail("未知方法: " + p.get("method"));
        }
    }

    /** multipart/form-data: a field shipNo (or the query's) and file parts stored under their file names. */
    private Reply upload(HttpExchange ex, Map<String, String> p) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!m.find()) return fail("不是multipart请求");
        byte[] body = ex.getRequestBody().readAllBytes(), delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String shipNo = p.get("shipNo");
        for (int at = indexOf(body, delim, 0); at >= 0; ) {
            int start = at + delim.length, next = indexOf(body, delim, start);
            if (next < 0 || body[start] == '-') break;
            int head = indexOf(body, "\r\n\r\n".getBytes(), start), end = next - (body[next - 2] == '\r' ? 2 : 1);
            if (head < 0 || head > next) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, end));
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                parts.put(file.group(1).replaceAll(".*[/\\\\]", ""), content);
            } else if (name.find() && name.group(1).equals("shipNo")) {
                shipNo = new String(content, StandardCharsets.UTF_8);
            }
            at = next;
        }
        if (ship(shipNo) == null) return fail("船舶不存在");
        if (parts.isEmpty()) return fail("未收到文件");
        files.computeIfAbsent(shipNo, k -> new LinkedHashMap<>()).putAll(parts);
        return ok("上传成功", new ArrayList<>(parts.keySet()));
    }

    private boolean pinOk(Map<String, String> p) {
        Pin pin = pins.get(p.get("phoneNo"));
        return pin != null && pin.pin().equals(p.get("pin")) && System.currentTimeMillis() <= pin.until();
    }

    private User user(String account) {
        return data.users.stream().filter(u -> u.userName.equals(account) || u.phoneNo.equals(account)).findFirst().orElse(null);
    }

    private Ship ship(String shipNo) {
        return data.ships.stream().filter(s -> s.shipNo.equals(shipNo)).findFirst().orElse(null);
    }

    private static Map<String, String> userInfo(User u) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("userId", u.userId);
        m.put("userName", u.userName);
        m.put("userType", u.userType);
        m.put("lawExecutor", u.lawExecutor);
        m.put("registerFlag", u.registerFlag);
        m.put("characters", u.characters);
        return m;
    }

    /** AddShip and ModifyShip: the fields the request names; an empty deviceId means no device. */
    private static void fill(Ship s, Map<String, String> p) {
        s.shipName = p.getOrDefault("shipName", s.shipName);
        s.shipOwner = p.getOrDefault("shipOwner", s.shipOwner);
        s.phoneNo = p.getOrDefault("phoneNo", s.phoneNo);
        s.deviceId = empty(p.getOrDefault("deviceId", s.deviceId)) ? null : p.getOrDefault("deviceId", s.deviceId);
        s.identityCardNo = p.getOrDefault("identityCardNo", s.identityCardNo);
        s.contacts = p.getOrDefault("contacts", s.contacts);
        s.contactsPhoneNo = p.getOrDefault("contactsPhoneNo", s.contactsPhoneNo);
        s.typeId = p.getOrDefault("typeId", s.typeId);
        s.regDate = p.getOrDefault("regDate", s.regDate);
    }

    private static Reply ok(String message, Object data) {
        return new Reply(0, message, data);
    }

    private static Reply fail(String message) {
        return new Reply(1, message, null);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return empty(host) ? "127.0.0.1:" + getPort() : host;
    }

    private void reply(HttpExchange ex, Reply r) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** Query string to parameters: %XX as UTF-8 bytes, '+' as a space, anything else (unencoded text) kept as is. */
    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            if (s.charAt(i) == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                int n = Character.charCount(s.codePointAt(i));
                b.writeBytes((s.charAt(i) == '+' ? " " : s.substring(i, i + n)).getBytes(StandardCharsets.UTF_8));
                i += n;
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
