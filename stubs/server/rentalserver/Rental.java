/* Stand-in for the app's remote server: its state and rules (customers, partners, bikes,
 * batteries, ECUs, stations, unified orders and their lines, repairs, notifications), in memory.
 * RentalServer routes each request here; every answer is {"status":200,"message":..} plus the
 * keys the app reads, and a refused request answers another status with a message the app shows. */
package rentalserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Rental {

    static final double BIKE_DEPOSIT = 500, BATTERY_DEPOSIT = 200;
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** A refusal: the status and the message the app shows. */
    static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // Field names are the JSON keys the app reads; transient fields stay on the server.
    static class Account {
        int id, group_id;
        String created, phone, device_token;
        boolean push_enable = true;
        transient String password;
    }

    static class User extends Account {
        String username, real_name, portrait_url;
        boolean identity_verified;
        double bike_deposit, battery_deposit;
        transient String identity;
    }

    /** A partner (the app's StaffInfo): role 1 agent, 2 repair staff. */
    static class Partner extends Account {
        int grade = 2, role;
        String name;
        int battery_amount, bike_amount, rented_battery_amount, rented_bike_amount,
                processing_service_amount, finished_service_amount;
    }

    /** What a customer rents: a bike or a battery. */
    static class Item {
        int id, user_id, group_id, agent_id, battery_level = 100;
        String created, startline, deadline;
        boolean is_rented;
        transient String code;
    }

    static class Bike extends Item {
        String bike_code, frame_serial, ecu_code, gumi_id, description;
        double bike_rent_price = 150, lat, lng;
        boolean is_locked = true;
    }

    static class Battery extends Item {
        String bms_id, battery_code;
        double battery_rent_price = 60;
    }

    static class Ecu {
        int id, bike_id;
        String created, ecu_uuid, token, secret, bluetooth, ecu_code, synced;
    }

    static class Station {
        int id, bike_total, bike_rented, battery_total, battery_rented;
        String description, address, city;
        double lat, lng;
        Partner agent;
    }

    /** A unified order (the app's Payment): unified_order_type 1 rental, 2 renewal, 3 repair fee; order_status 0 pending, 1 paid, 2 cancelled. */
    static class UnifiedOrder {
        int id, user_id, agent_id, staff_id, service_id, unified_order_type, order_status;
        String created, unified_order_no, description, paid;
        double amount;
    }

    /** A line of a unified order (the app's Order): order_type 1 deposit, 2 rent, 3 fee; identity type 1 bike, 2 battery, 3 repair. */
    static class UserOrder {
        int id, unified_order_id, user_id, order_type, order_identity_type, order_identity, lease;
        String created, identity_code;
        double identity_rent, amount;
    }

    /** A repair (the app's ServiceOrder): service_status 1 applied, 2 accepted, 3 done, 4 rejected, 5 cancelled. */
    static class Service {
        int id, user_id, bike_id, group_id, service_type, service_status, attitude_stars, speed_stars, staff_id, service_order_id;
        double lng, lat, amount;
        String created, subject, description, formatted_address, reserved_time, phone, appraisal;
    }

    static class Notification {
        int id, user_id, notification_identity_type, notification_identity;
        String title, body, created;
    }

    final List<User> users = new ArrayList<>();
    final List<Partner> partners = new ArrayList<>();
    final List<Bike> bikes = new ArrayList<>();
    final List<Battery> batteries = new ArrayList<>();
    final List<Ecu> ecus = new ArrayList<>();
    final List<Station> stations = new ArrayList<>();
    final List<UnifiedOrder> orders = new ArrayList<>();
    final List<UserOrder> lines = new ArrayList<>();
    final List<Service> services = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    final Map<String, Object> tokens = new HashMap<>();
    final Map<String, String[]> sms = new HashMap<>(); // phone -> code, nonce_str, millis sent
    final Map<String, String> lastCodes = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final SecureRandom random = new SecureRandom();

    // ---- helpers ----

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static Date parse(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
        } catch (Exception e) {
            return new Date();
        }
    }

    /** The deadline moved on by the months, from now when it has passed. */
    static String addMonths(String deadline, int months) {
        Calendar c = Calendar.getInstance();
        if (deadline != null && parse(deadline).after(c.getTime())) c.setTime(parse(deadline));
        c.add(Calendar.MONTH, months);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
    }

    static Refused refuse(int status, String message) {
        return new Refused(status, message);
    }

    static String param(JsonObject p, String k) {
        JsonElement e = p.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static int intParam(JsonObject p, String k, int def) {
        String v = param(p, k);
        try {
            return blank(v) ? def : (int) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw refuse(400001, "参数" + k + "格式不正确");
        }
    }

    static String need(JsonObject p, String k, String message) {
        if (blank(param(p, k))) throw refuse(400001, message);
        return param(p, k).trim();
    }

    /** A JSON array, or a comma-separated text, as strings. */
    static List<String> list(JsonObject p, String k) {
        List<String> out = new ArrayList<>();
        JsonElement e = p.get(k);
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        } else if (!blank(param(p, k))) {
            for (String x : param(p, k).split(",")) if (!blank(x)) out.add(x.trim());
        }
        return out;
    }

    /** {"status":200,"message":message} and the keys and values given. */
    static JsonObject ok(String message, Object... keysAndValues) {
        JsonObject r = new JsonObject();
        r.addProperty("status", 200);
        r.addProperty("message", message);
        for (int k = 0; k < keysAndValues.length; k += 2) r.add((String) keysAndValues[k], GSON.toJsonTree(keysAndValues[k + 1]));
        return r;
    }

    /** Newest first, one page (page from 1, per_page 10 by default). */
    static <T> List<T> page(List<T> all, JsonObject p) {
        List<T> out = new ArrayList<>();
        int per = Math.max(1, intParam(p, "per_page", 10)), from = (Math.max(1, intParam(p, "page", 1)) - 1) * per;
        for (int k = all.size() - 1 - from; k >= 0 && out.size() < per; k--) out.add(all.get(k));
        return out;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String digest(String algorithm, String text) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The digest the app's util.PasswordEncoder applies before sending a password. */
    static String encodePassword(String raw) {
        return digest("SHA-256", raw);
    }

    static void checkPhone(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) throw refuse(400001, "手机号码格式不正确");
    }

    User user(int id) {
        for (User u : users) if (u.id == id) return u;
        throw refuse(404001, "用户不存在");
    }

    User userByPhone(String phone) {
        for (User u : users) if (u.phone.equals(phone)) return u;
        return null;
    }

    Partner partner(int id) {
        for (Partner x : partners) if (x.id == id) return x;
        return null;
    }

    Bike bikeOf(User u) {
        for (Bike b : bikes) if (b.is_rented && b.user_id == u.id) return b;
        return null;
    }

    List<Battery> batteriesOf(User u) {
        List<Battery> out = new ArrayList<>();
        for (Battery b : batteries) if (b.is_rented && b.user_id == u.id) out.add(b);
        return out;
    }

    /** A bike or battery by its id or, when given, its code. */
    <T extends Item> T find(List<T> list, String id, String code) {
        for (T x : list) if (code != null ? code.equals(x.code) : String.valueOf(x.id).equals(id)) return x;
        throw refuse(404001, list == bikes ? "车辆不存在" : "电池不存在");
    }

    UnifiedOrder orderById(int id) {
        for (UnifiedOrder o : orders) if (o.id == id) return o;
        return null;
    }

    /** By unified_order_no, unified_order_id or (staff) user_order_id; owned by the user, agent or staff given (0: any). */
    UnifiedOrder order(JsonObject p, int userId, int agentId, int staffId) {
        String orderNo = param(p, "unified_order_no"), id = param(p, param(p, "unified_order_id") != null ? "unified_order_id" : "user_order_id");
        for (UnifiedOrder o : orders)
            if ((orderNo != null ? orderNo.equals(o.unified_order_no) : String.valueOf(o.id).equals(id)) && (userId == 0 || o.user_id == userId)
                    && (agentId == 0 || o.agent_id == agentId) && (staffId == 0 || o.staff_id == staffId)) return o;
        throw refuse(404001, "订单不存在");
    }

    Service service(int id) {
        for (Service x : services) if (x.id == id) return x;
        throw refuse(404001, "维修工单不存在");
    }

    void inform(int userId, int type, int identity, String title, String body) {
        Notification n = new Notification();
        n.id = notifications.size() + 1;
        n.user_id = userId;
        n.notification_identity_type = type;
        n.notification_identity = identity;
        n.title = title;
        n.body = body;
        n.created = now();
        notifications.add(n);
    }

    // ---- SMS codes and sign-in ----

    JsonObject smsCode(String phone) {
        checkPhone(phone);
        String code = String.format("%06d", random.nextInt(1000000)), nonce = hex(8);
        sms.put(phone, new String[]{code, nonce, String.valueOf(System.currentTimeMillis())});
        lastCodes.put(phone, code);
        // The code is printed to standard output and kept in lastCodes rather than sent by text
        // message.
        System.out.println("SMS to " + phone + ": " + code);
        return ok("验证码已发送", "nonce_str", nonce);
    }

    void checkCode(JsonObject p) {
        String phone = need(p, "phone", "请输入手机号码");
        String[] sent = sms.get(phone);
        if (sent == null || !sent[1].equals(param(p, "nonce_str"))) throw refuse(400002, "请先获取验证码");
        if (System.currentTimeMillis() - Long.parseLong(sent[2]) > 10 * 60 * 1000L) throw refuse(400003, "验证码已过期");
        if (!sent[0].equals(param(p, "code"))) throw refuse(400004, "验证码错误");
        sms.remove(phone);
    }

    String token(Object who) {
        String t = hex(16);
        tokens.put(t, who);
        return t;
    }

    User signUp(String phone) {
        User u = userByPhone(phone);
        if (u != null) return u;
        u = new User();
        u.id = users.size() + 1;
        u.phone = phone;
        u.username = "用户" + phone.substring(7);
        u.created = now();
        users.add(u);
        return u;
    }

    JsonObject login(JsonObject p) {
        checkPhone(param(p, "phone"));
        checkCode(p);
        User u = signUp(param(p, "phone"));
        return ok("登录成功", "user", u, "token", token(u));
    }

    JsonObject userPassword(JsonObject p) {
        User u = userByPhone(need(p, "phone", "请输入手机号码"));
        if (u == null) throw refuse(404001, "用户不存在");
        String password = need(p, "password", "请输入新密码");
        checkCode(p);
        u.password = password;
        return ok("密码设置成功");
    }

    JsonObject identify(User u, JsonObject p) {
        String name = need(p, "name", "请输入真实姓名"), identity = need(p, "identity", "请输入身份证号码");
        if (!identity.matches("\\d{17}[\\dXx]")) throw refuse(400001, "身份证号码格式不正确");
        if (u.identity_verified) throw refuse(409001, "用户已认证");
        u.real_name = name;
        u.identity = identity.toUpperCase();
        u.identity_verified = true;
        return ok("认证成功", "user", u);
    }

    JsonObject portrait(User u, JsonObject p) {
        String data = need(p, "portrait", "请选择头像图片");
        String path = "/static/portrait/" + u.id + "_" + (files.size() + 1) + ".png";
        files.put(path, Base64.getDecoder().decode(data));
        u.portrait_url = "https://api.rental.example" + path;
        return ok("头像上传成功", "user", u);
    }

    JsonObject deviceToken(Account who, JsonObject p) {
        who.device_token = param(p, "device_token");
        if (param(p, "push_enable") != null) who.push_enable = Boolean.parseBoolean(param(p, "push_enable"));
        return ok("设置成功");
    }

    // ---- partners and stations ----

    Partner addPartner(int role, String phone, String encodedPassword, String name) {
        Partner x = new Partner();
        x.id = partners.size() + 1;
        x.role = role;
        x.phone = phone;
        x.password = encodedPassword;
        x.name = name;
        x.created = now();
        partners.add(x);
        return x;
    }

    /** Counts items of the list: [all, rented] of those the agent or station holds. */
    static int[] count(List<? extends Item> list, int agentId, int groupId) {
        int[] counts = new int[2];
        for (Item x : list)
            if (agentId != 0 && x.agent_id == agentId || groupId != 0 && x.group_id == groupId) {
                counts[0]++;
                if (x.is_rented) counts[1]++;
            }
        return counts;
    }

    Partner figures(Partner x) {
        int[] bikeCounts = count(bikes, x.id, 0), batteryCounts = count(batteries, x.id, 0);
        x.bike_amount = bikeCounts[0];
        x.rented_bike_amount = bikeCounts[1];
        x.battery_amount = batteryCounts[0];
        x.rented_battery_amount = batteryCounts[1];
        x.processing_service_amount = x.finished_service_amount = 0;
        for (Service v : services)
            if (v.staff_id == x.id) {
                if (v.service_status == 2) x.processing_service_amount++;
                if (v.service_status == 3) x.finished_service_amount++;
            }
        return x;
    }

    JsonObject partnerLogin(int role, JsonObject p) {
        String phone = need(p, "phone", "请输入手机号码"), password = need(p, "password", "请输入密码");
        for (Partner x : partners)
            if (x.role == role && x.phone.equals(phone) && x.password.equals(password))
                return ok("登录成功", "self", figures(x), "token", token(x));
        throw refuse(400005, "账号或密码错误");
    }

    JsonObject adminSmsCode(JsonObject p) {
        checkPhone(param(p, "phone"));
        for (Partner x : partners) if (x.phone.equals(param(p, "phone"))) return smsCode(x.phone);
        throw refuse(404002, "该手机号未注册");
    }

    JsonObject partnerPassword(int role, JsonObject p) {
        String phone = need(p, "phone", "请输入手机号码"), password = need(p, "password", "请输入新密码");
        for (Partner x : partners)
            if (x.role == role && x.phone.equals(phone)) {
                checkCode(p);
                x.password = password;
                return ok("密码设置成功");
            }
        throw refuse(404002, "该手机号未注册");
    }

    Station addStation(int agentId, String city, String name, String address, double lat, double lng) {
        Station st = new Station();
        st.id = stations.size() + 1;
        st.city = city;
        st.description = name;
        st.address = address;
        st.lat = lat;
        st.lng = lng;
        st.agent = partner(agentId);
        if (st.agent != null && st.agent.group_id == 0) st.agent.group_id = st.id;
        stations.add(st);
        return st;
    }

    JsonObject groupList(JsonObject p) {
        String city = param(p, "address");
        List<Station> out = new ArrayList<>();
        for (Station st : stations) {
            if (!blank(city) && !city.equals(st.city) && !st.address.contains(city)) continue;
            int[] bikeCounts = count(bikes, 0, st.id), batteryCounts = count(batteries, 0, st.id);
            st.bike_total = bikeCounts[0];
            st.bike_rented = bikeCounts[1];
            st.battery_total = batteryCounts[0];
            st.battery_rented = batteryCounts[1];
            if (st.agent != null) figures(st.agent);
            out.add(st);
        }
        return ok("获取成功", "group_list", out);
    }

    // ---- devices and production ----

    JsonObject device(User u, JsonObject p) {
        return ok("获取成功", "bike", bikeOf(u), "battery_list", batteriesOf(u), "bike_deposit", u.bike_deposit,
                "battery_deposit", u.battery_deposit);
    }

    JsonObject bikeRpc(User u, JsonObject p) {
        Bike b = bikeOf(u);
        String action = param(p, "action");
        if (b == null || b.id != intParam(p, "bike_id", 0)) throw refuse(403002, "无权操作该车辆");
        if (!"lock".equals(action) && !"unlock".equals(action)) throw refuse(400001, "不支持的操作");
        if ("unlock".equals(action) && parse(b.deadline).before(new Date())) throw refuse(409002, "租期已到期，请先续租");
        b.is_locked = "lock".equals(action);
        return ok(b.is_locked ? "锁车成功" : "开锁成功");
    }

    <T extends Item> T addItem(T x, List<T> list, String code, Partner agent) {
        x.id = list.size() + 1;
        x.code = code;
        x.agent_id = agent.id;
        x.group_id = agent.group_id;
        x.created = now();
        list.add(x);
        return x;
    }

    JsonObject createBike(Partner me, JsonObject p) {
        String code = need(p, "bike_code", "请填写车辆编号");
        for (Bike b : bikes) if (b.code.equals(code)) throw refuse(409001, "车辆编号已存在");
        Bike b = addItem(new Bike(), bikes, code, me);
        b.bike_code = code;
        b.frame_serial = param(p, "frame_serial");
        b.description = "电动车 " + code;
        for (Station st : stations)
            if (st.id == me.group_id) {
                b.lat = st.lat;
                b.lng = st.lng;
            }
        return ok("创建成功", "bike", b);
    }

    JsonObject createBattery(Partner me, JsonObject p) {
        String bms = need(p, "bms_id", "请填写BMS编号"), code = need(p, "battery_code", "请填写电池外壳编号");
        for (Battery b : batteries)
            if (b.code.equals(code) || b.bms_id.equals(bms)) throw refuse(409001, b.code.equals(code) ? "电池编号已存在" : "BMS编号已存在");
        Battery b = addItem(new Battery(), batteries, code, me);
        b.battery_code = code;
        b.bms_id = bms;
        return ok("创建成功", "battery", b);
    }

    JsonObject bindEcu(JsonObject p) {
        Bike b = find(bikes, null, need(p, "bike_code", "请填写车辆编号"));
        String code = need(p, "ecu_code", "请填写ECU编号");
        for (Ecu ecu : ecus)
            if (code.equals(ecu.ecu_code)) {
                if (ecu.bike_id != 0 && ecu.bike_id != b.id) throw refuse(409001, "该ECU已绑定其他车辆");
                ecu.bike_id = b.id;
                b.ecu_code = code;
                return ok("绑定成功", "bike", b);
            }
        throw refuse(404001, "ECU不存在");
    }

    /** Registers an ECU (ecu_code, token, ecu_uuid, secret, bluetooth) or syncs one (uuid: its code or uuid). */
    JsonObject ecu(JsonObject p) {
        String uuid = param(p, "uuid");
        if (uuid != null) {
            for (Ecu ecu : ecus)
                if (uuid.equals(ecu.ecu_code) || uuid.equals(ecu.ecu_uuid)) {
                    ecu.synced = now();
                    return ok("同步成功", "ecu", ecu);
                }
            throw refuse(404001, "ECU不存在");
        }
        Ecu ecu = new Ecu();
        ecu.token = need(p, "token", "请填写TOKEN");
        ecu.ecu_code = need(p, "ecu_code", "请填写ECU编号");
        for (Ecu x : ecus) if (ecu.ecu_code.equals(x.ecu_code)) throw refuse(409001, "ECU编号已存在");
        ecu.id = ecus.size() + 1;
        ecu.ecu_uuid = param(p, "ecu_uuid");
        ecu.secret = param(p, "secret");
        ecu.bluetooth = param(p, "bluetooth");
        ecu.created = now();
        ecus.add(ecu);
        return ok("创建成功", "ecu", ecu);
    }

    JsonObject bindGumi(JsonObject p) {
        Bike b = find(bikes, null, need(p, "bike_code", "请填写车辆编号"));
        String gumi = need(p, "gumi_id", "请填写谷米IMEI");
        for (Bike x : bikes) if (x != b && gumi.equals(x.gumi_id)) throw refuse(409001, "该谷米设备已绑定其他车辆");
        b.gumi_id = gumi;
        return ok("绑定成功", "bike", b);
    }

    // ---- rentals: budgets, orders, payment, returns ----

    /** The items of a rental (agent given) or renewal request, and its price. */
    class Quote {
        User user;
        Bike bike;
        List<Battery> batteryList = new ArrayList<>();
        int bikeLease, batteryLease;
        double bikeDeposit, batteryDeposit, budget;

        Quote(User user, JsonObject p, Partner agent) {
            this.user = user;
            if (param(p, "bike_id") != null || param(p, "bike_code") != null) {
                bike = find(bikes, param(p, "bike_id"), param(p, "bike_code"));
                bikeLease = lease(intParam(p, "bike_lease", 0));
            }
            List<String> ids = list(p, "battery_id_list"), codes = list(p, "battery_code_list");
            for (String x : codes.isEmpty() ? ids : codes) {
                Battery b = codes.isEmpty() ? find(batteries, x, null) : find(batteries, null, x);
                if (batteryList.contains(b)) throw refuse(400001, "电池编号重复");
                batteryList.add(b);
            }
            if (!batteryList.isEmpty()) batteryLease = lease(intParam(p, "battery_lease", 0));
            if (agent != null) {
                if (bike != null) {
                    check(bike, agent, "该车辆");
                    if (bikeOf(user) != null) throw refuse(409003, "该用户已租用车辆");
                    bikeDeposit = Math.max(0, BIKE_DEPOSIT - user.bike_deposit);
                }
                for (Battery b : batteryList) check(b, agent, "电池" + b.code);
                if (!batteryList.isEmpty())
                    batteryDeposit = Math.max(0, (batteriesOf(user).size() + batteryList.size()) * BATTERY_DEPOSIT - user.battery_deposit);
            } else {
                if (bike == null && batteryList.isEmpty()) throw refuse(400001, "请选择续租的车辆或电池");
                if (bike != null && bike != bikeOf(user)) throw refuse(403002, "该车辆不是您租用的");
                for (Battery b : batteryList) if (!b.is_rented || b.user_id != user.id) throw refuse(403002, "电池" + b.code + "不是您租用的");
            }
            budget = bikeDeposit + batteryDeposit + (bike == null ? 0 : bike.bike_rent_price * bikeLease);
            for (Battery b : batteryList) budget += b.battery_rent_price * batteryLease;
        }

        int lease(int months) {
            if (months < 1 || months > 12) throw refuse(400001, "租期不正确");
            return months;
        }

        void check(Item x, Partner agent, String name) {
            if (x.is_rented) throw refuse(409003, name + "已被租用");
            if (x.agent_id != agent.id) throw refuse(403002, name + "不属于您");
            for (UserOrder line : lines)
                if (line.order_type == 2 && line.order_identity_type == (x instanceof Bike ? 1 : 2) && line.order_identity == x.id
                        && orderById(line.unified_order_id).order_status == 0) throw refuse(409003, name + "已在待支付订单中");
        }

        JsonObject answer(String message) {
            return ok(message, "budget", budget, "bike_deposit", bikeDeposit, "battery_deposit", batteryDeposit, "bike", bike,
                    "battery_list", batteryList);
        }

        UnifiedOrder order(int type, int agentId) {
            UnifiedOrder o = newOrder(user.id, type, budget, (type == 1 ? "租赁订单：" : "续租订单：") + (bike != null ? "车辆1台 " : "")
                    + (batteryList.isEmpty() ? "" : "电池" + batteryList.size() + "块 ") + "租期" + Math.max(bikeLease, batteryLease) + "个月");
            o.agent_id = agentId;
            if (bikeDeposit > 0) line(o, 1, 1, 0, null, 0, 0, bikeDeposit);
            if (batteryDeposit > 0) line(o, 1, 2, 0, null, 0, 0, batteryDeposit);
            if (bike != null) line(o, 2, 1, bike.id, bike.code, bike.bike_rent_price, bikeLease, bike.bike_rent_price * bikeLease);
            for (Battery b : batteryList) line(o, 2, 2, b.id, b.code, b.battery_rent_price, batteryLease, b.battery_rent_price * batteryLease);
            return o;
        }
    }

    UnifiedOrder newOrder(int userId, int type, double amount, String description) {
        UnifiedOrder o = new UnifiedOrder();
        o.id = orders.size() + 1;
        o.created = now();
        o.unified_order_no = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%06d", o.id);
        o.user_id = userId;
        o.unified_order_type = type;
        o.amount = amount;
        o.description = description;
        orders.add(o);
        inform(userId, 1, o.id, "订单待支付", "您有一笔订单待支付，订单号：" + o.unified_order_no + "，金额：¥" + amount);
        return o;
    }

    void line(UnifiedOrder o, int type, int identityType, int identity, String code, double rent, int lease, double amount) {
        UserOrder line = new UserOrder();
        line.id = lines.size() + 1;
        line.unified_order_id = o.id;
        line.user_id = o.user_id;
        line.order_type = type;
        line.order_identity_type = identityType;
        line.order_identity = identity;
        line.identity_code = code;
        line.identity_rent = rent;
        line.lease = lease;
        line.amount = amount;
        line.created = now();
        lines.add(line);
    }

    JsonObject agentBudget(Partner me, JsonObject p) {
        return new Quote(user(intParam(p, "user_id", 0)), p, me).answer("获取成功");
    }

    JsonObject agentOrder(Partner me, JsonObject p) {
        User u = user(intParam(p, "user_id", 0));
        if (!u.identity_verified) throw refuse(409004, "用户未实名认证，无法下单");
        Quote q = new Quote(u, p, me);
        if (q.bike == null && q.batteryList.isEmpty()) throw refuse(400001, "请扫描车辆或电池");
        return ok("下单成功", "unified_order", q.order(1, me.id));
    }

    JsonObject budgetRenew(User me, JsonObject p) {
        return new Quote(me, p, null).answer("获取成功");
    }

    JsonObject renew(User me, JsonObject p) {
        Quote q = new Quote(me, p, null);
        JsonObject r = q.answer("下单成功");
        r.add("unified_order", GSON.toJsonTree(q.order(2, 0)));
        return r;
    }

    JsonObject orderDetail(UnifiedOrder o) {
        List<UserOrder> list = new ArrayList<>();
        for (UserOrder line : lines) if (line.unified_order_id == o.id) list.add(line);
        return ok("获取成功", "user", user(o.user_id), "unified_order", o, "user_order_list", list);
    }

    List<UnifiedOrder> orders(JsonObject p, int userId, int agentId) {
        String status = param(p, "order_status");
        List<UnifiedOrder> out = new ArrayList<>();
        for (UnifiedOrder o : orders)
            if ((userId == 0 || o.user_id == userId) && (agentId == 0 || o.agent_id == agentId)
                    && (blank(status) || String.valueOf(o.order_status).equals(status))) out.add(o);
        return out;
    }

    JsonObject orderList(User me, JsonObject p) {
        List<UnifiedOrder> all = orders(p, me.id, 0);
        return ok("获取成功", "unified_order_list", page(all, p), "amount", all.size());
    }

    JsonObject agentOrderList(Partner me, JsonObject p) {
        return ok("获取成功", "unified_order_list", page(orders(p, 0, me.id), p));
    }

    JsonObject cancel(UnifiedOrder o) {
        if (o.order_status != 0) throw refuse(409005, "订单已支付或已取消，无法取消");
        o.order_status = 2;
        for (Service v : services) if (v.service_order_id == o.id) v.service_order_id = 0;
        inform(o.user_id, 1, o.id, "订单已取消", "订单" + o.unified_order_no + "已取消");
        return ok("订单已取消");
    }

    /** The parameters the app hands to the payment SDK of the channel (wxpay, alipay); paying is confirmed apart. */
    JsonObject pay(User me, JsonObject p) {
        UnifiedOrder o = order(p, me.id, 0, 0);
        if (o.order_status != 0) throw refuse(409005, "订单已支付或已取消");
        String channel = param(p, "channel"), timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        if ("wxpay".equals(channel)) {
            Map<String, String> m = new TreeMap<>();
            m.put("appid", "wxrentalexample");
            m.put("partnerid", "1900000109");
            // The prepay id is made here from the time and the order number, whereas WeChat Pay
            // issues a prepay id only in answer to its unified order request.
            m.put("prepayid", "wx" + timestamp + o.unified_order_no);
            m.put("noncestr", hex(16));
            m.put("timestamp", timestamp);
            m.put("package", "Sign=WXPay");
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : m.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            m.put("sign", digest("MD5", sb + "key=rentalexamplemerchantkey").toUpperCase());
            return ok("获取成功", "payment", m);
        } else if ("alipay".equals(channel)) {
            String info = "app_id=2021000000000000&biz_content={\"out_trade_no\":\"" + o.unified_order_no + "\",\"total_amount\":\""
                    + String.format("%.2f", o.amount) + "\",\"subject\":\"" + o.description + "\",\"product_code\":\"QUICK_MSECURITY_PAY\"}"
                    + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=" + now() + "&version=1.0";
            // This sign is a hex SHA-256 of the text and a fixed suffix, whereas Alipay's RSA2
            // sign is a Base64 SHA256withRSA signature made with the merchant's private key.
            return ok("获取成功", "payment", info + "&sign=" + digest("SHA-256", info + "rentalexample"));
        }
        throw refuse(400001, "不支持的支付方式");
    }

    /** The billing provider's notice that an order is paid. */
    void confirmPayment(String orderNo) {
        JsonObject p = new JsonObject();
        p.addProperty("unified_order_no", orderNo);
        UnifiedOrder o = order(p, 0, 0, 0);
        if (o.order_status != 0) throw refuse(409005, "订单已支付或已取消");
        o.order_status = 1;
        o.paid = now();
        User u = user(o.user_id);
        for (UserOrder line : lines) {
            if (line.unified_order_id != o.id) continue;
            if (line.order_type == 1 && line.order_identity_type == 1) u.bike_deposit += line.amount;
            if (line.order_type == 1 && line.order_identity_type == 2) u.battery_deposit += line.amount;
            if (line.order_type == 2) {
                String id = String.valueOf(line.order_identity);
                Item x = line.order_identity_type == 1 ? find(bikes, id, null) : find(batteries, id, null);
                if (o.unified_order_type == 1) {
                    x.is_rented = true;
                    x.user_id = u.id;
                    x.startline = now();
                    x.deadline = null;
                }
                if (x.is_rented && x.user_id == u.id) x.deadline = addMonths(x.deadline, line.lease);
            }
            if (line.order_type == 3) {
                Service v = service(line.order_identity);
                v.service_status = 3;
                inform(u.id, 2, v.id, "维修完成", "您的维修工单已付款，维修完成，欢迎评价");
            }
        }
        inform(u.id, 1, o.id, "支付成功", "订单" + o.unified_order_no + "已支付成功，金额：¥" + o.amount);
    }

    JsonObject agentUser(JsonObject p) {
        User u = userByPhone(need(p, "phone", "请输入手机号码"));
        if (u == null) throw refuse(404001, "用户不存在");
        List<Bike> bikeList = new ArrayList<>();
        if (bikeOf(u) != null) bikeList.add(bikeOf(u));
        return ok("获取成功", "user", u, "bike_list", bikeList, "battery_list", batteriesOf(u));
    }

    JsonObject giveBack(JsonObject p, boolean isBike) {
        User u = user(intParam(p, "user_id", 0));
        Item x = isBike ? find(bikes, null, need(p, "bike_code", "请填写车辆编号"))
                : find(batteries, null, need(p, "battery_code", "请填写电池编号"));
        if (!x.is_rented || x.user_id != u.id) throw refuse(409006, (isBike ? "该车辆" : "该电池") + "未被该用户租用");
        x.is_rented = false;
        x.user_id = 0;
        x.startline = x.deadline = null;
        if (isBike) ((Bike) x).is_locked = true;
        return ok("归还成功");
    }

    JsonObject refund(JsonObject p, boolean isBike) {
        User u = user(intParam(p, "user_id", 0));
        if (isBike ? bikeOf(u) != null : !batteriesOf(u).isEmpty()) throw refuse(409007, isBike ? "请先归还车辆" : "请先归还电池");
        if ((isBike ? u.bike_deposit : u.battery_deposit) <= 0) throw refuse(409007, "暂无可退押金");
        if (isBike) u.bike_deposit = 0;
        else u.battery_deposit = 0;
        return ok("押金已退还");
    }

    // ---- repairs ----

    JsonObject createService(User me, JsonObject p) {
        int type = intParam(p, "service_type", 0);
        if (type != 1 && type != 2) throw refuse(400001, "请选择维修方式");
        Service v = new Service();
        v.subject = need(p, "subject", "请选择故障类型");
        v.phone = need(p, "phone", "请输入联系电话");
        v.formatted_address = need(p, "address", "请选择维修地点");
        v.reserved_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date((long) Double.parseDouble(need(p, "reserved_time", "请选择预约时间")) * 1000));
        v.lat = Double.parseDouble(need(p, "lat", "请选择维修地点"));
        v.lng = Double.parseDouble(need(p, "lng", "请选择维修地点"));
        v.id = services.size() + 1;
        v.user_id = me.id;
        v.service_type = type;
        v.service_status = 1;
        v.description = param(p, "description");
        Bike b = bikeOf(me);
        if (b != null) {
            v.bike_id = b.id;
            v.group_id = b.group_id;
        }
        v.created = now();
        services.add(v);
        return ok("维修申请已提交", "service", v);
    }

    JsonObject serviceDetail(Service v, boolean staffSide) {
        UnifiedOrder o = v.service_order_id == 0 ? null : orderById(v.service_order_id);
        return staffSide ? ok("获取成功", "service", v, "unified_order", o, "user", user(v.user_id))
                : ok("获取成功", "service", v, "unified_order", o, "staff", v.staff_id == 0 ? null : partner(v.staff_id));
    }

    Service myService(User me, JsonObject p) {
        Service v = service(intParam(p, "service_id", 0));
        if (v.user_id != me.id) throw refuse(404001, "维修工单不存在");
        return v;
    }

    JsonObject cancelService(User me, JsonObject p) {
        Service v = myService(me, p);
        if (v.service_status != 1) throw refuse(409008, "工单已受理，无法取消");
        v.service_status = 5;
        return ok("维修申请已取消");
    }

    /** Mine by service_status (absent or 0: all). */
    JsonObject serviceList(User me, JsonObject p) {
        int status = intParam(p, "service_status", 0);
        List<Service> out = new ArrayList<>();
        for (Service v : services) if (v.user_id == me.id && (status == 0 || v.service_status == status)) out.add(v);
        return ok("获取成功", "service_list", page(out, p));
    }

    JsonObject appraisal(User me, JsonObject p) {
        Service v = myService(me, p);
        if (v.service_status != 3) throw refuse(409008, "维修尚未完成，无法评价");
        if (v.attitude_stars > 0 && v.speed_stars > 0) throw refuse(409008, "该工单已评价");
        int attitude = intParam(p, "attitude_stars", 0), speed = intParam(p, "speed_stars", 0);
        if (attitude < 1 || attitude > 5 || speed < 1 || speed > 5) throw refuse(400001, "请点击星评价");
        v.attitude_stars = attitude;
        v.speed_stars = speed;
        v.appraisal = param(p, "appraisal");
        return ok("评价成功");
    }

    /** service_status 1: every repair waiting to be accepted; 2, 3: mine in that state; 6: mine done and evaluated. */
    JsonObject staffServiceList(Partner me, JsonObject p) {
        int status = intParam(p, "service_status", 1);
        List<Service> out = new ArrayList<>();
        for (Service v : services)
            if (status == 1 ? v.service_status == 1 : v.staff_id == me.id && (status == 6
                    ? v.service_status == 3 && (v.attitude_stars > 0 || v.speed_stars > 0) : v.service_status == status)) out.add(v);
        return ok("获取成功", "service_list", page(out, p));
    }

    Service staffService(Partner me, JsonObject p) {
        Service v = service(intParam(p, "service_id", 0));
        if (v.service_status != 1 && v.staff_id != me.id) throw refuse(404001, "维修工单不存在");
        return v;
    }

    JsonObject process(Partner me, JsonObject p) {
        Service v = staffService(me, p);
        String action = param(p, "action");
        if ("accept".equals(action) || "reject".equals(action)) {
            if (v.service_status != 1) throw refuse(409008, "工单状态已变更");
            boolean accept = "accept".equals(action);
            v.staff_id = me.id;
            v.service_status = accept ? 2 : 4;
            inform(v.user_id, 2, v.id, accept ? "维修工单已受理" : "维修工单已拒绝",
                    "您的维修工单（" + v.subject + "）" + (accept ? "已由" + me.name + "受理" : "已被拒绝"));
        } else if ("finish".equals(action)) {
            if (v.service_status != 2) throw refuse(409008, "工单状态已变更");
            if (v.service_order_id != 0) throw refuse(409008, "该工单已有收款订单");
            v.service_status = 3;
            inform(v.user_id, 2, v.id, "维修完成", "您的维修工单（" + v.subject + "）已完成，本次维修免费");
        } else {
            throw refuse(400001, "不支持的操作");
        }
        return ok("操作成功");
    }

    /** A fee order for an accepted repair of mine: user_id, service_id, service_fee (whole yuan). */
    JsonObject staffOrder(Partner me, JsonObject p) {
        Service v = staffService(me, p);
        if (v.service_status != 2 || v.staff_id != me.id) throw refuse(409008, "工单状态已变更");
        if (v.user_id != intParam(p, "user_id", v.user_id)) throw refuse(400001, "用户与工单不符");
        if (v.service_order_id != 0) throw refuse(409008, "该工单已有收款订单");
        int fee = intParam(p, "service_fee", 0);
        if (fee <= 0) throw refuse(400001, "请输入正确的维修费用");
        UnifiedOrder o = newOrder(v.user_id, 3, fee, "维修费用：" + v.subject);
        o.staff_id = me.id;
        o.service_id = v.id;
        line(o, 3, 3, v.id, String.format("%08d", v.id), 0, 0, fee);
        v.service_order_id = o.id;
        v.amount = fee;
        return ok("收款订单已创建", "unified_order", o);
    }

    JsonObject notificationList(User me, JsonObject p) {
        List<Notification> out = new ArrayList<>();
        for (Notification n : notifications) if (n.user_id == me.id) out.add(n);
        return ok("获取成功", "notification_list", page(out, p));
    }
}
