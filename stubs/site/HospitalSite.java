/*
 * Stand-in for the hospital's web sites (every *.example host the app reads), which are not on
 * this machine. One server answers them all, on port 80 (http) and 443 (https), by Host header and
 * path. Pages are built from the files in stubs/site/data; sessions, captcha codes, bookings and
 * reminders live in memory for as long as the site runs. Each captcha code issued is also written
 * to the log, since nobody reads the pictures here.
 *
 * Run: java stubs/site/HospitalSite.java <data folder> <keystore.p12> <log file>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HospitalSite {
    static final String[] WEEKDAYS = {"", "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    static final String[] SESSIONS = {"上午", "下午", "晚上"};
    static final int PAGE_SIZE = 3;
    static final int DAYS_AHEAD = 28;
    static final String COOKIE = "ASP.NET_SessionId";

    /** One clinic session on one day, made from a line of schedule.txt. */
    record Clinic(LocalDate date, int time, String deptID, String deptName, String roomID, String roomName,
                  String doctor, String title, int status) {
        String key() {
            return String.format("S%04d%02d%02d%d%s", date.getYear(), date.getMonthValue(), date.getDayOfMonth(), time, roomID);
        }

        String rocDate() {
            return String.format("%03d/%02d/%02d", date.getYear() - 1911, date.getMonthValue(), date.getDayOfMonth());
        }

        String plainDept() {
            return deptName.split("\\(")[0];
        }

        boolean bookable() {
            return status == 0 && (date.isAfter(LocalDate.now()) || date.equals(LocalDate.now()) && LocalTime.now().getHour() < new int[]{12, 17, 21}[time]);
        }
    }

    record Patient(String id, int year, int month, int day, String name) {
    }

    static final class Booking {
        final int id;
        final Clinic clinic;
        final Patient patient;
        final int number;
        boolean cancelled;

        Booking(int id, Clinic clinic, Patient patient, int number) {
            this.id = id;
            this.clinic = clinic;
            this.patient = patient;
            this.number = number;
        }
    }

    /** What the site remembers for one cookie. */
    static final class Session {
        String captcha;
        Clinic chosen;
        Patient patient;
    }

    final Path data;
    final PrintWriter log;
    final SecureRandom random = new SecureRandom();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Patient> patients = new ConcurrentHashMap<>();
    final List<Booking> bookings = new ArrayList<>();
    final Map<String, String> reminders = new LinkedHashMap<>();
    final Map<String, Integer> called = new HashMap<>();

    HospitalSite(Path data, PrintWriter log) throws IOException {
        this.data = data;
        this.log = log;
        for (String[] row : rows("patients.txt")) {
            String[] birthday = row[1].split("/");
            patients.put(row[0], new Patient(row[0], Integer.parseInt(birthday[0]), Integer.parseInt(birthday[1]), Integer.parseInt(birthday[2]), row[2]));
        }
    }

    public static void main(String[] args) throws Exception {
        PrintWriter log = new PrintWriter(new FileWriter(args[2], StandardCharsets.UTF_8, true), true);
        HospitalSite site = new HospitalSite(Path.of(args[0]), log);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", site::handle);
            server.setExecutor(Executors.newFixedThreadPool(8));
            server.start();
        }
        log.println("site ready");
        // The site ends with the process that ran start.sh: Maven in a test run, else the user's shell.
        ProcessHandle.of(Long.parseLong(args[3])).ifPresentOrElse(starter -> starter.onExit().thenRun(() -> System.exit(0)), () -> System.exit(0));
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            log.println(exchange.getRequestMethod() + " " + host + path + " " + form.keySet());
            route(exchange, host, path, form);
        } catch (Exception e) {
            e.printStackTrace(log);
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    void route(HttpExchange ex, String host, String path, Map<String, String> form) throws IOException {
        switch (host + path) {
            case "www.clinic.example/yzNews.aspx" -> html(ex, newsPage(page(form)));
            case "www.clinic.example/yzNewsContent.aspx" -> html(ex, newsContent(form.get("r")));
            case "www.clinic.example/yzHealth.aspx" -> html(ex, healthPage(page(form)));
            case "www.clinic.example/ViewData.aspx" -> healthArticle(ex, form);
            case "clinic-schedule.example/common/showWeeklyClinicTable" -> text(ex, clinicTable());
            case "register.example/team/clinic/memo.txt" -> text(ex, Files.readString(data.resolve("memo.txt")));
            case "www.hospital.example/ClinicStatus_L.aspx" -> registerTable(ex, form);
            case "clinic.example/NetReg/KRegnew/DoctorList.aspx" -> doctorList(ex, form);
            case "clinic.example/NetReg/KRegnew/RegDate.aspx" -> regDate(ex, form);
            case "clinic.example/NetReg/KRegnew/RegInput.aspx" -> regInput(ex, form);
            case "booking.hospital.example/NetReg/KRegnew/ValidCode.aspx", "registration.example/NetReg/KRegNEW/LoginCode.aspx" -> captcha(ex);
            case "clinic.example/NetReg/KRegnew/Login.aspx" -> login(ex, form);
            case "clinic.example/NetReg/KRegnew/QueryResult.aspx" -> cancel(ex, form);
            case "remind-service.example/yz/getUserRemindList" -> remind(ex, form);
            default -> {
                if (host.equals("file-storage.example") && path.startsWith("/team/site/")) {
                    Path file = data.resolve(path.substring("/team/site/".length())).normalize();
                    if (file.startsWith(data) && Files.isRegularFile(file)) {
                        text(ex, Files.readString(file));
                        return;
                    }
                } else if (path.matches("/team/(clinic|hospital|drugs)/.+\\.(jpg|png)") && !host.equals("file-storage.example")) {
                    picture(ex, path);
                    return;
                }
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    // ---- news and health ----------------------------------------------------------------------

    String newsPage(int page) throws IOException {
        List<String[]> news = rows("news.txt");
        StringBuilder sb = new StringBuilder("<html><body><table id=\"cph2_dlWorkPlace\">");
        int index = 0;
        for (String[] item : pageOf(news, page)) {
            sb.append("<tr><td><a onclick=\"ShowNews(").append(item[0]).append(")\" href=\"#\">")
                    .append("<span id=\"cph2_dlWorkPlace_lbBDDate_").append(index).append("\">").append(item[1]).append("</span>")
                    .append("<span id=\"cph2_dlWorkPlace_lbBDTitle_").append(index).append("\" class=\"title\">").append(item[2]).append("</span></a></td></tr>");
            index++;
        }
        return sb.append("</table><table><tr><td class=\"dlfStyle\">第 ").append(page).append(" 頁 / 共 ")
                .append(pages(news)).append(" 頁</td></tr></table></body></html>").toString();
    }

    String newsContent(String id) throws IOException {
        for (String[] item : rows("news.txt")) {
            if (item[0].equals(id)) {
                return "<html><body><h1>" + item[2] + "</h1><iframe width=\"100%\" src=\"https://www.hospital.example/NewsContent.aspx?r="
                        + id + "\"></iframe></body></html>";
            }
        }
        return "<html><body>查無此消息</body></html>";
    }

    String healthPage(int page) throws IOException {
        List<String[]> articles = rows("health.txt");
        StringBuilder sb = new StringBuilder("<html><body><table class=\"list\"><tr><td>");
        int index = 0;
        for (String[] item : pageOf(articles, page)) {
            sb.append("<div class=\"row clearfix\"><input type=\"hidden\" id=\"lbKLUTname_").append(index).append("\" value=\"").append(item[2]).append("\">")
                    .append("<span id=\"lbKLDate_").append(index).append("\">").append(item[3]).append("</span>")
                    .append("<a id=\"lbKLTitle_").append(index).append("\" title=\"").append(item[4]).append("\" href=\"#\" onclick='ShowData(\"").append(item[0]).append("\",\"")
                    .append(item[1]).append("\")'>").append(item[4]).append("</a></div>");
            index++;
        }
        return sb.append("</td></tr></table><div class=\"pager\"><a href=\"?page=").append(page + 1).append("&\">下一頁</a> 第 ")
                .append(page).append(" 頁，共 ").append(pages(articles)).append(" 頁</div></body></html>").toString();
    }

    void healthArticle(HttpExchange ex, Map<String, String> form) throws IOException {
        for (String[] item : rows("health.txt")) {
            if (item[0].equals(form.get("rowid")) && item[1].equals(form.get("rtype"))) {
                ex.getResponseHeaders().set("Location", "/HealthData/" + item[1] + "/Article" + item[0] + ".html");
                send(ex, 302, "text/html", new byte[0]);
                return;
            }
        }
        html(ex, "<html><body>查無此文章</body></html>");
    }

    // ---- clinic table and register progress ---------------------------------------------------

    List<Clinic> clinics() throws IOException {
        List<Clinic> clinics = new ArrayList<>();
        List<String[]> plan = rows("schedule.txt");
        LocalDate today = LocalDate.now();
        for (int i = 0; i < DAYS_AHEAD; i++) {
            LocalDate date = today.plusDays(i);
            int dayOfWeek = date.getDayOfWeek().getValue() % 7 + 1;
            for (String[] row : plan) {
                if (Integer.parseInt(row[0]) == dayOfWeek) {
                    clinics.add(new Clinic(date, Integer.parseInt(row[1]), row[2], row[3], row[4], row[5], row[6], row[7], Integer.parseInt(row[8])));
                }
            }
        }
        return clinics;
    }

    Clinic clinic(String key) throws IOException {
        for (Clinic clinic : clinics()) {
            if (clinic.key().equals(key)) {
                return clinic;
            }
        }
        return null;
    }

    String clinicTable() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Clinic c : clinics()) {
            int dayOfWeek = c.date().getDayOfWeek().getValue() % 7 + 1;
            sb.append(String.join("#", String.valueOf(c.date().getYear() - 1911), String.valueOf(c.date().getMonthValue()),
                    String.valueOf(c.date().getDayOfMonth()), String.valueOf(dayOfWeek), WEEKDAYS[dayOfWeek], c.deptName(), c.deptID(),
                    String.valueOf(c.time()), String.valueOf(c.status()), c.roomName(), c.roomID(), c.doctor(), c.title(), c.key())).append("\n");
        }
        return sb.toString();
    }

    /** Today's sessions by Clinic_APN (1 to 3); a GET shows the current one and calls the next numbers. */
    void registerTable(HttpExchange ex, Map<String, String> form) throws IOException {
        Session session = session(ex, false);
        int apn;
        if (form.containsKey("Clinic_APN")) {
            // The check is only that a session cookie exists and __VIEWSTATE equals
            // "ClinicStatus". ASP.NET would decode and, with MAC checking on, verify the posted
            // view state, and this page's __EVENTVALIDATION is ignored.
            if (session == null || !"ClinicStatus".equals(form.get("__VIEWSTATE"))) {
                send(ex, 400, "text/plain", "bad postback".getBytes(StandardCharsets.UTF_8));
                return;
            }
            apn = Integer.parseInt(form.get("Clinic_APN"));
        } else {
            int hour = LocalTime.now().getHour();
            apn = hour < 12 ? 1 : hour < 17 ? 2 : 3;
        }
        StringBuilder rows = new StringBuilder();
        for (Clinic c : clinics()) {
            if (c.date().equals(LocalDate.now()) && c.time() == apn - 1 && c.status() == 0) {
                int number;
                synchronized (called) {
                    number = called.merge(c.key(), 1, (old, one) -> form.containsKey("Clinic_APN") ? old : old + one);
                }
                rows.append("<tr class='show_clinic'><td>").append(c.roomID()).append("</td><td>").append(c.doctor()).append("</td><td>")
                        .append(c.title()).append("</td><td>").append(c.plainDept()).append("</td><td>").append(SESSIONS[c.time()])
                        .append("</td><td>").append(number).append("</td></tr>\n");
            }
        }
        StringBuilder page = new StringBuilder("<html><body><form method=\"post\" action=\"ClinicStatus_L.aspx\">")
                .append(hidden("__VIEWSTATE", "ClinicStatus")).append(hidden("__EVENTVALIDATION", "ClinicStatus"))
                .append("<div class=\"container\"><h2>看診進度</h2>");
        for (int i = 1; i <= 3; i++) {
            page.append("<input id=\"Clinic_APN_").append(i).append("\" type=\"radio\" name=\"Clinic_APN\" value=\"").append(i).append("\"")
                    .append(i == apn ? " checked=\"checked\"" : "").append(" /><label>").append(SESSIONS[i - 1]).append("</label>");
        }
        page.append("</div><div class=\"container\"><span id=\"lbStatus\"><table>").append(rows)
                .append("</table></span></div></form></body></html>");
        setSession(ex, session);
        html(ex, page.toString());
    }

    // ---- online booking -------------------------------------------------------------------------

    void doctorList(HttpExchange ex, Map<String, String> form) throws IOException {
        String dept = form.get("DivInfo");
        if (form.containsKey("__EVENTTARGET")) {
            String target = form.get("__EVENTTARGET");
            List<Clinic> open = bookable(dept);
            int row = target.matches("gvDoctor\\$ctl\\d+\\$lbReg") ? Integer.parseInt(target.replaceAll("\\D", "")) : -1;
            // The postback is matched only on __VIEWSTATE equal to the plain label "DoctorList"
            // plus the department, and __EVENTVALIDATION is never read. ASP.NET instead decodes
            // the view state and, with event validation on as by default, rejects a postback whose
            // event target the page did not register. Here any gvDoctor$ctlNN$lbReg target with an
            // in-range row number is accepted.
            Clinic chosen = row >= 0 && row < open.size() && ("DoctorList" + dept).equals(form.get("__VIEWSTATE")) ? open.get(row) : null;
            if (chosen == null || !chosen.bookable()) {
                html(ex, "<html><body>查無此診次</body></html>");
                return;
            }
            Session session = new Session();
            session.chosen = chosen;
            setSession(ex, session);
            ex.getResponseHeaders().set("Location", "/NetReg/KRegnew/RegDate.aspx?Func=Reg&DivInfo=" + dept);
            send(ex, 302, "text/html", new byte[0]);
            return;
        }
        // The hidden __VIEWSTATE and __EVENTVALIDATION fields carry a fixed readable label, the
        // same on every load. ASP.NET writes a Base64-encoded serialized state in these fields.
        StringBuilder page = new StringBuilder("<html><body><form method=\"post\" action=\"DoctorList.aspx?Func=Reg&amp;DivInfo=").append(dept).append("\">")
                .append(hidden("__VIEWSTATEGENERATOR", "DL01")).append(hidden("__VIEWSTATE", "DoctorList" + dept))
                .append(hidden("__EVENTVALIDATION", "DoctorList" + dept)).append("<table id=\"gvDoctor\">");
        List<Clinic> open = bookable(dept);
        for (int row = 0; row < open.size(); row++) {
            Clinic c = open.get(row);
            // The link calls __doPostBack, but this page defines no such script and no
            // __EVENTTARGET or __EVENTARGUMENT inputs, unlike ASP.NET, which emits both for
            // postback controls. A client must post __EVENTTARGET itself.
            page.append("<tr><td>").append(c.rocDate()).append(" ").append(SESSIONS[c.time()]).append("</td><td>").append(c.doctor())
                    .append("</td><td><span>").append(c.key()).append("</span></td><td><a href=\"javascript:__doPostBack(&#39;gvDoctor$ctl")
                    .append(String.format("%02d", row)).append("$lbReg&#39;,&#39;&#39;)\">掛號</a></td></tr>");
        }
        setSession(ex, null);
        html(ex, page.append("</table></form></body></html>").toString());
    }

    List<Clinic> bookable(String dept) throws IOException {
        List<Clinic> open = new ArrayList<>();
        for (Clinic c : clinics()) {
            if (c.deptID().equals(dept) && c.bookable()) {
                open.add(c);
            }
        }
        return open;
    }

    void regDate(HttpExchange ex, Map<String, String> form) throws IOException {
        Session session = session(ex, false);
        if (session == null || session.chosen == null) {
            html(ex, "<html><body>連線逾時，請重新掛號</body></html>");
            return;
        }
        if ("POST".equals(ex.getRequestMethod())) {
            if (!"確定".equals(form.get("btnOK"))) {
                html(ex, "<html><body>請選擇日期</body></html>");
                return;
            }
            ex.getResponseHeaders().set("Location", "/NetReg/KRegnew/RegInput.aspx?Func=Reg");
            send(ex, 302, "text/html", new byte[0]);
            return;
        }
        Clinic c = session.chosen;
        html(ex, "<html><body><form method=\"post\" action=\"RegDate.aspx\">" + hidden("__VIEWSTATEGENERATOR", "RD01")
                + hidden("__VIEWSTATE", "RegDate") + hidden("__EVENTVALIDATION", "RegDate") + "<table><tr><td>" + c.rocDate() + " "
                + SESSIONS[c.time()] + " " + c.doctor() + "</td><td><input type=\"submit\" name=\"btnOK\" value=\"確定\" /></td></tr></table></form></body></html>");
    }

    void regInput(HttpExchange ex, Map<String, String> form) throws IOException {
        Session session = session(ex, false);
        if (session == null || session.chosen == null) {
            html(ex, "<html><body>連線逾時，請重新掛號</body></html>");
            return;
        }
        Clinic c = session.chosen;
        String fields = hidden("__VIEWSTATEGENERATOR", "RI01") + hidden("__VIEWSTATE", "RegInput") + hidden("__EVENTVALIDATION", "RegInput");
        if (!"POST".equals(ex.getRequestMethod())) {
            html(ex, "<html><body><form method=\"post\" action=\"RegInput.aspx?Func=Reg\">" + fields + "目前掛號人數:<span id=\"REG_NUM\"><font size=\"4\">"
                    + booked(c).size() + "</font></span></form></body></html>");
            return;
        }
        String error = null;
        Patient patient = patients.get(form.getOrDefault("ID_NO", ""));
        if (session.captcha == null || !session.captcha.equals(form.get("VALID_CODE"))) {
            error = "驗證碼錯誤，請重新輸入";
        } else if (!c.bookable()) {
            error = "此診次已停止掛號";
        } else if (patient == null && form.getOrDefault("NAME", "").isEmpty()) {
            error = "初診病患請填寫姓名";
        } else if (patient != null && !birthdayMatches(patient, form)) {
            error = "生日與病歷資料不符";
        }
        session.captcha = null;
        if (error == null) {
            if (patient == null) {
                patient = new Patient(form.get("ID_NO"), Integer.parseInt(form.get("BIRTH_YEAR")), Integer.parseInt(form.get("BIRTH_MONTH")),
                        Integer.parseInt(form.get("BIRTH_DAY")), form.get("NAME"));
                patients.put(patient.id(), patient);
            }
            for (Booking b : booked(c)) {
                if (b.patient.id().equals(patient.id())) {
                    error = "您已預約此診次";
                }
            }
        }
        if (error != null) {
            html(ex, "<html><body><form method=\"post\" action=\"RegInput.aspx?Func=Reg\">" + fields
                    + "<span id=\"ERR_MSG\"><font size=\"3\">" + error + "</font></span></form><script>alert('" + error + "');</script></body></html>");
            return;
        }
        Booking booking;
        synchronized (bookings) {
            booking = new Booking(bookings.size() + 1, c, patient, booked(c).size() + 1);
            bookings.add(booking);
        }
        html(ex, "<html><body><form method=\"post\" action=\"RegResult.aspx?Func=Reg&amp;No=" + booking.id + "\">" + fields
                + "<span id=\"PT_NAME\">" + patient.name() + "</span> 您好，看診號碼 <span id=\"VIEW_NO\">" + booking.number + "</span></form></body></html>");
    }

    List<Booking> booked(Clinic c) {
        List<Booking> list = new ArrayList<>();
        synchronized (bookings) {
            for (Booking b : bookings) {
                if (!b.cancelled && b.clinic.key().equals(c.key())) {
                    list.add(b);
                }
            }
        }
        return list;
    }

    // ---- query and cancel ------------------------------------------------------------------------

    void login(HttpExchange ex, Map<String, String> form) throws IOException {
        String fields = hidden("__VIEWSTATEGENERATOR", "LG01") + hidden("__VIEWSTATE", "Login") + hidden("__EVENTVALIDATION", "Login");
        if (!"POST".equals(ex.getRequestMethod())) {
            setSession(ex, null);
            html(ex, "<html><body><form method=\"post\" action=\"Login.aspx\">" + fields + "</form></body></html>");
            return;
        }
        Session session = session(ex, false);
        Patient patient = patients.get(form.getOrDefault("ID_NO", ""));
        String error = null;
        if (session == null || session.captcha == null || !session.captcha.equals(form.get("LOGIN_CODE"))) {
            error = "驗證碼錯誤，請重新輸入";
        } else if (patient == null || !birthdayMatches(patient, form)) {
            error = "查無您的病歷資料，請確認身分證號與生日";
        }
        if (session != null) {
            session.captcha = null;
        }
        if (error != null) {
            html(ex, "<html><body><form method=\"post\" action=\"Login.aspx\">" + fields + "<span id=\"ERR_MSG\"><font size=\"3\">"
                    + error + "</font></span></form></body></html>");
            return;
        }
        session.patient = patient;
        StringBuilder page = new StringBuilder("<html><body><form method=\"post\" action=\"QueryResult.aspx\">").append(fields)
                .append("<span id=\"PtName\"><font color=\"blue\">").append(patient.name()).append("</font></span><table>");
        synchronized (bookings) {
            for (Booking b : bookings) {
                if (!b.cancelled && b.patient.id().equals(patient.id()) && !b.clinic.date().isBefore(LocalDate.now())) {
                    page.append("<tr>").append(span("<input type=\"checkbox\" name=\"chk_" + b.id + "\" />")).append(bookingSpans(b))
                            .append(span(String.valueOf(b.number))).append(span("已掛號")).append("</tr>");
                }
            }
        }
        html(ex, page.append("</table></form></body></html>").toString());
    }

    void cancel(HttpExchange ex, Map<String, String> form) throws IOException {
        Session session = session(ex, false);
        if (session == null || session.patient == null) {
            html(ex, "<html><body><font style=\"font-size: X-Large; color: red;\">連線逾時，請重新查詢</font></body></html>");
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><table>");
        synchronized (bookings) {
            for (Booking b : bookings) {
                if (!b.cancelled && b.patient.id().equals(session.patient.id()) && "on".equals(form.get("chk_" + b.id))) {
                    b.cancelled = true;
                    page.append("<tr>").append(bookingSpans(b)).append(span("<font color=\"red\">已取消</font>")).append("</tr>");
                }
            }
        }
        html(ex, page.append("</table></body></html>").toString());
    }

    String bookingSpans(Booking b) {
        Clinic c = b.clinic;
        return span(c.rocDate()) + span(WEEKDAYS[c.date().getDayOfWeek().getValue() % 7 + 1]) + span(SESSIONS[c.time()] + "診")
                + span(c.roomID()) + span(c.plainDept()) + span(c.doctor());
    }

    static String span(String content) {
        return "<td><span class=\"styleTableListWord\">" + content + "</span></td>";
    }

    static boolean birthdayMatches(Patient patient, Map<String, String> form) {
        return String.valueOf(patient.year()).equals(form.get("BIRTH_YEAR")) && String.valueOf(patient.month()).equals(form.get("BIRTH_MONTH"))
                && String.valueOf(patient.day()).equals(form.get("BIRTH_DAY"));
    }

    // ---- captcha, pictures, reminders -------------------------------------------------------------

    /** A new code for the caller's session (a new session when it sends none), drawn as digits. */
    void captcha(HttpExchange ex) throws IOException {
        Session session = session(ex, true);
        String code = String.format("%04d", random.nextInt(10000));
        session.captcha = code;
        BufferedImage image = new BufferedImage(90, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 90, 30);
        g.setColor(Color.DARK_GRAY);
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] bars = {{2, 0, 10, 2}, {12, 0, 2, 12}, {12, 12, 2, 12}, {2, 24, 10, 2}, {0, 12, 2, 12}, {0, 0, 2, 12}, {2, 12, 10, 2}};
        for (int i = 0; i < 4; i++) {
            int mask = segments[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((mask & (1 << s)) != 0) {
                    g.fillRect(8 + i * 20 + bars[s][0], 2 + bars[s][1], bars[s][2], bars[s][3]);
                }
            }
        }
        g.dispose();
        setSession(ex, session);
        log.println("captcha " + sid(ex) + " " + code);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    void picture(HttpExchange ex, String path) throws IOException {
        int hash = path.hashCode();
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(80 + (hash & 0x7F), 80 + (hash >> 8 & 0x7F), 80 + (hash >> 16 & 0x7F)));
        g.fillRect(0, 0, 120, 90);
        g.dispose();
        boolean jpg = path.endsWith(".jpg");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, jpg ? "jpg" : "png", out);
        send(ex, 200, jpg ? "image/jpeg" : "image/png", out.toByteArray());
    }

    void remind(HttpExchange ex, Map<String, String> form) throws IOException {
        String entry = form.get("key") + "|" + form.get("token");
        String method = form.getOrDefault("method", "");
        synchronized (reminders) {
            if (method.equals("addRemind")) {
                reminders.put(entry, entry);
            } else if (method.equals("deleteRemind")) {
                reminders.remove(entry);
            }
            log.println("remind " + method + " " + entry);
            text(ex, String.join("\n", reminders.keySet()));
        }
    }

    // ---- plumbing ---------------------------------------------------------------------------------

    String sid(HttpExchange ex) {
        String set = ex.getResponseHeaders().getFirst("Set-Cookie");
        if (set != null) {
            return set.split(";")[0].split("=", 2)[1];
        }
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** The caller's session; with create, a new one when it has none. */
    Session session(HttpExchange ex, boolean create) {
        String sid = sid(ex);
        Session session = sid == null ? null : sessions.get(sid);
        return session == null && create ? new Session() : session;
    }

    /** Answers with the session's cookie, a new session when it is null or not yet stored. */
    void setSession(HttpExchange ex, Session session) {
        String sid = sid(ex);
        if (session == null || sid == null || sessions.get(sid) != session) {
            byte[] bytes = new byte[12];
            random.nextBytes(bytes);
            // The session id is 24 hex digits from 12 random bytes. ASP.NET's own
            // ASP.NET_SessionId values are also 24 characters but use lowercase letters and the
            // digits 0 to 5.
            sid = java.util.HexFormat.of().formatHex(bytes);
            sessions.put(sid, session == null ? new Session() : session);
        }
        ex.getResponseHeaders().set("Set-Cookie", COOKIE + "=" + sid + "; path=/; HttpOnly");
    }

    List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\\|"));
            }
        }
        return rows;
    }

    static int page(Map<String, String> form) {
        return Integer.parseInt(form.getOrDefault("page", "1"));
    }

    static int pages(List<String[]> items) {
        return (items.size() + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    static List<String[]> pageOf(List<String[]> items, int page) {
        int from = Math.min(items.size(), (page - 1) * PAGE_SIZE);
        return items.subList(from, Math.min(items.size(), from + PAGE_SIZE));
    }

    static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" id=\"" + name + "\" value=\"" + value + "\" />";
    }

    static Map<String, String> parse(String query) {
        Map<String, String> form = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return form;
    }

    static void html(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
