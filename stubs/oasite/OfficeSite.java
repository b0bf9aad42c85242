/*
 * Stand-in for the school's web office site (ASP.NET pages under http://oa.wap.sdedu.net/), which
 * can't be had here. It keeps users, departments and messages in memory from a small seed and
 * computes each page from that state, in the form the app's parsers read. Plain JDK, on
 * 127.0.0.1. Run it alone with: java -cp target/classes oasite.OfficeSite [port]
 */
package oasite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class OfficeSite {

    static final int PAGE_SIZE = 15;

    static class User {
        final String id, account, password, name;

        User(String id, String account, String password, String name) {
            this.id = id;
            this.account = account;
            this.password = password;
            this.name = name;
        }
    }

    static class Attachment {
        final String id, name;
        final byte[] data;

        Attachment(String id, String name, byte[] data) {
            this.id = id;
            this.name = name;
            this.data = data;
        }
    }

    static class Message {
        int id;
        String title, content, time;
        User sender;
        List<User> receivers = new ArrayList<>();
        Set<User> read = new HashSet<>();
        Set<User> deleted = new HashSet<>();
        List<Attachment> attachments = new ArrayList<>();
    }

    private final Map<String, List<User>> departments = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Attachment> files = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private int nextId = 1000;
    private HttpServer server;
    private String failing;
    private int failStatus;

    public static void main(String[] args) throws IOException {
        OfficeSite site = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Office site stand-in on " + site.url());
    }

    /** Starts a seeded site on 127.0.0.1; port 0 takes a free one. */
    public static OfficeSite start(int port) throws IOException {
        OfficeSite site = new OfficeSite();
        site.seed();
        site.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        site.server.createContext("/", site::handle);
        site.server.start();
        return site;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Ends every session, as the site does after a while. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /**
     * Makes each request that starts with this method and path, such as "POST /index.aspx", fail:
     * status 0 loses the connection partway through the reply, as a dropped network does; another
     * is answered with that status. Null ends it.
     */
    public synchronized void fail(String request, int status) {
        failing = request;
        failStatus = status;
    }

    /** Titles in an account's inbox, newest first. */
    public synchronized List<String> inboxTitles(String account) {
        List<String> titles = new ArrayList<>();
        for (Message m : inbox(users.get(account))) {
            titles.add(m.title);
        }
        return titles;
    }

    private void seed() {
        String[][] people = {{"语文组", "101", "zhangsan", "张三"}, {"语文组", "102", "lisi", "李四"},
                {"语文组", "103", "wangwu", "王五"}, {"数学组", "201", "zhaoliu", "赵六"},
                {"数学组", "202", "sunqi", "孙七"}, {"语文组", "104", "zhouba", "周八"}};
        for (String[] p : people) {
            User u = new User(p[1], p[2], "123456", p[3]);
            users.put(u.account, u);
            departments.computeIfAbsent(p[0], k -> new ArrayList<>()).add(u);
        }
        // the last one joined after these messages: an empty inbox
        List<User> all = new ArrayList<>(users.values()).subList(0, people.length - 1);
        String[] topics = {"教研活动", "会议通知", "值班安排", "作业检查", "安全教育"};
        for (int i = 1; i <= 32; i++) {
            Message m = add(all.get(1 + i % 4), topics[i % 5] + i, "请各位老师按时参加" + topics[i % 5] + "。",
                    String.format("2026-11-%02d %02d:%02d", 1 + i / 2, 8 + i % 9, i), all);
            if (i % 3 != 0) {
                m.read.addAll(all);
            }
        }
        Message exam = add(users.get("lisi"), "期末考试安排", "", "2026-12-15 09:30", all);
        exam.content = "期末考试安排见附件。<br><img src=\"" + "DownFile.aspx?id=img" + exam.id + "\">";
        exam.read.add(users.get("lisi"));
        Attachment doc = new Attachment("a" + exam.id, "考试安排.doc", "考试安排：一月八日起".getBytes(StandardCharsets.UTF_8));
        exam.attachments.add(doc);
        files.put(doc.id, doc);
    }

    private Message add(User sender, String title, String content, String time, List<User> receivers) {
        Message m = new Message();
        m.id = nextId++;
        m.sender = sender;
        m.title = title;
        m.content = content;
        m.time = time;
        m.receivers.addAll(receivers);
        messages.add(m);
        return m;
    }

    private List<Message> inbox(User u) {
        List<Message> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (m.receivers.contains(u) && !m.deleted.contains(u)) {
                list.add(m);
            }
        }
        return list;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        if (failing != null && (ex.getRequestMethod() + " " + path).startsWith(failing)) {
            if (failStatus == 0) {
                ex.sendResponseHeaders(200, 100);
                ex.getResponseBody().close();
                return;
            }
            reply(ex, failStatus, "text/html; charset=utf-8", ("<html><body>" + failStatus + "</body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, List<String>> form = parse(query);
        if ("POST".equals(ex.getRequestMethod())) {
            form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII)));
        }
        Map<String, String> cookies = cookies(ex);
        User user = userOf(cookies.get("INFO_Login"));
        String session = cookies.get("ASP.NET_SessionId");
        String page;
        if (path.endsWith("/index.aspx") || "/".equals(path)) {
            if (form.containsKey("Button1")) {
                user = users.get(first(form, "txtName"));
                if (user == null || !user.password.equals(first(form, "txtPwd"))) {
                    user = null;
                } else {
                    ex.getResponseHeaders().add("Set-Cookie", "INFO_Login=USERName=" + user.account + "&USERPSW="
                            + user.password + "; expires=Fri, 31-Dec-9999 23:59:59 GMT; path=/");
                }
            }
            page = user == null ? loginPage() : index(ex, user, session, form);
        } else if (path.endsWith("/list.aspx")) {
            page = user == null ? loginPage() : detail(user, query);
        } else if (path.endsWith("/SendPost.aspx")) {
            if (user == null || session == null || !sessions.contains(session)) {
                page = "<html><body><script>alert('请重新登陆');location.href='index.aspx';</script></body></html>";
            } else if (form.containsKey("Button1")) {
                send(user, form);
                page = inboxPage(user, inbox(user), 1);
            } else {
                page = contactsPage();
            }
        } else if (path.endsWith("/DownFile.aspx")) {
            download(ex, user, first(form, "id"));
            return;
        } else {
            reply(ex, 404, "text/html; charset=utf-8", "<html><body>404</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private String index(HttpExchange ex, User user, String session, Map<String, List<String>> form) {
        if (session == null || !sessions.contains(session)) {
            // The session id is a random UUID with its dashes removed, so it is 32 hex digits.
            // ASP.NET issues session ids in its own format.
            session = UUID.randomUUID().toString().replace("-", "");
            sessions.add(session);
            ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + session + "; path=/");
        }
        List<Message> list = inbox(user);
        if (form.containsKey("Button3")) {
            String state = first(form, "__VIEWSTATE");
            int page = state.startsWith("page:") ? Integer.parseInt(state.substring(5)) : 1;
            return inboxPage(user, list, page + 1);
        }
        if (form.containsKey("Button5")) {
            String text = first(form, "TextBox2");
            List<Message> found = new ArrayList<>();
            for (Message m : list) {
                if (("3".equals(first(form, "DropDownList1")) ? m.sender.name : m.title).contains(text)) {
                    found.add(m);
                }
            }
            return inboxPage(user, found, 1);
        }
        if (form.containsKey("Button7")) {
            for (String id : form.getOrDefault("secondSort", new ArrayList<>())) {
                for (Message m : list) {
                    if (String.valueOf(m.id).equals(id)) {
                        m.deleted.add(user);
                    }
                }
            }
            list = inbox(user);
        }
        return inboxPage(user, list, 1);
    }

    private void send(User user, Map<String, List<String>> form) {
        List<User> receivers = new ArrayList<>();
        for (String id : form.getOrDefault("secondSort", new ArrayList<>())) {
            for (User u : users.values()) {
                if (u.id.equals(id)) {
                    receivers.add(u);
                }
            }
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        add(user, escape(first(form, "TextBox1")), escape(first(form, "TextBox3")).replace("\n", "<br>"), time, receivers);
    }

    private String detail(User user, String query) {
        String id = query == null ? "" : query.replaceAll("^id=(.*?)\\.html$", "$1");
        Message msg = null;
        for (Message m : inbox(user)) {
            if (String.valueOf(m.id).equals(id)) {
                msg = m;
            }
        }
        if (msg == null) {
            return "<html><body><img src=\"404.png\" width=\"307\" height=\"150\" /></body></html>";
        }
        msg.read.add(user);
        StringBuilder atts = new StringBuilder();
        for (Attachment a : msg.attachments) {
            atts.append("<a href=\"DownFile.aspx?id=").append(a.id).append("&disname=")
                    .append(URLEncoder.encode(a.name, java.nio.charset.Charset.forName("GBK")))
                    .append("\">").append(a.name).append("</a><br>");
        }
        StringBuilder receivers = new StringBuilder();
        StringBuilder unread = new StringBuilder();
        for (User u : msg.receivers) {
            receivers.append(receivers.length() > 0 ? "," : "").append(u.name);
            if (!msg.read.contains(u)) {
                unread.append(u.name).append(" ;");
            }
        }
        return "<html><head><meta charset=\"utf-8\"></head><body>\n<p>以下是信息的详细情况</p>\n"
                + "<div>" + msg.content.replace("src=\"DownFile", "src=\"" + url() + "DownFile") + "</div>\n"
                + "<table>\n<tr><td>标题：</td><td>" + msg.title + "</td></tr>\n"
                + "<tr><td>发件人：</td><td>" + msg.sender.name + "</td></tr>\n"
                + "<tr><td>时间：</td><td>" + msg.time + "</td></tr>\n"
                + "<tr><td>附件：</td><td>" + atts + "</td></tr>\n"
                + "<tr><td>接收人：</td><td><span class=\"dotted-table\">" + receivers + "</span></td></tr>\n"
                + "<tr><td>未读人：</td><td class=\"lgrey\" height=\"25\">" + unread + "</td></tr>\n"
                + "</table>\n</body></html>";
    }

    private void download(HttpExchange ex, User user, String id) throws IOException {
        if (id.startsWith("img")) {
            BufferedImage img = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setColor(new Color(0x1E88E5));
            g.fillRect(0, 0, 120, 60);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            reply(ex, 200, "image/png", out.toByteArray());
        } else if (user != null && files.containsKey(id)) {
            reply(ex, 200, "application/octet-stream", files.get(id).data);
        } else {
            reply(ex, 403, "text/plain", new byte[0]);
        }
    }

    /**
     * The __VIEWSTATE field holds plain text here: "login", "send" or "page:N". On a "next page"
     * post, index reads N back from it and shows page N+1. In ASP.NET, this field holds the page's
     * state serialized and base64-encoded, which the server restores on postback.
     */
    private static String hidden(String viewstate) {
        return "<input type=\"hidden\" name=\"__EVENTTARGET\" id=\"__EVENTTARGET\" value=\"\" />\n"
                + "<input type=\"hidden\" name=\"__EVENTARGUMENT\" id=\"__EVENTARGUMENT\" value=\"\" />\n"
                + "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + viewstate + "\" />\n"
                + "<input type=\"hidden\" name=\"__VIEWSTATEGENERATOR\" id=\"__VIEWSTATEGENERATOR\" value=\"90059987\" />\n";
    }

    private static String loginPage() {
        return "<html><head><meta charset=\"utf-8\"></head><body>\n<form method=\"post\" action=\"index.aspx\" id=\"form1\">\n"
                + hidden("login")
                + "用户名：<input name=\"txtName\" type=\"text\" id=\"txtName\" /><br>\n"
                + "密码：<input name=\"txtPwd\" type=\"password\" id=\"txtPwd\" /><br>\n"
                + "<input id=\"chkLogin\" type=\"checkbox\" name=\"chkLogin\" />记住我<br>\n"
                + "<input type=\"submit\" name=\"Button1\" value=\"登陆\" id=\"Button1\" />\n</form>\n</body></html>";
    }

    private static String inboxPage(User user, List<Message> list, int page) {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>\n"
                + "<form method=\"post\" action=\"index.aspx\" id=\"form1\">\n" + hidden("page:" + page)
                + "欢迎您，" + user.name + "<br>\n"
                + "<select name=\"DropDownList1\" id=\"DropDownList1\"><option value=\"1\">标题</option>"
                + "<option value=\"3\">发件人</option></select><input name=\"TextBox2\" type=\"text\" id=\"TextBox2\" />"
                + "<input type=\"submit\" name=\"Button5\" value=\"查找\" id=\"Button5\" /><br>\n");
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) {
            Message m = list.get(i);
            sb.append("<input name=\"secondSort\" type=\"checkbox\" id=\"secondSort\" value=").append(m.id)
                    .append(" runat=\"server\" >").append(m.read.contains(user) ? "" : "<font color=blue>(未读)</font>")
                    .append("<a href=\"list.aspx?id=").append(m.id).append(".html\" target=\"_blank\">").append(m.title)
                    .append("</a>&nbsp;").append(m.time).append("&nbsp;&nbsp;&nbsp;&nbsp;").append(m.sender.name)
                    .append("<br><br>\n");
        }
        return sb.append("<input type=\"submit\" name=\"Button3\" value=\"下一页\" id=\"Button3\" />")
                .append("<input type=\"submit\" name=\"Button7\" value=\"删除选中\" id=\"Button7\" />\n</form>\n</body></html>")
                .toString();
    }

    private String contactsPage() {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>\n"
                + "<form method=\"post\" action=\"SendPost.aspx\" id=\"form1\">\n" + hidden("send")
                + "标题：<input name=\"TextBox1\" type=\"text\" id=\"TextBox1\" /><br>\n"
                + "内容：<textarea name=\"TextBox3\" id=\"TextBox3\"></textarea><br>\n"
                + "<input id=\"chkMessage\" type=\"checkbox\" name=\"chkMessage\" />短信通知<br>\n"
                + "<input type=\"submit\" name=\"Button1\" value=\"发送\" id=\"Button1\" />"
                + "<input name=\"accstaffname\" type=\"hidden\" value=\"\" />\n<div id=\"receivers\">");
        for (Map.Entry<String, List<User>> d : departments.entrySet()) {
            sb.append("<br><strong>").append(d.getKey()).append("</strong><br>");
            for (User u : d.getValue()) {
                sb.append("<input name=\"secondSort\" type=\"checkbox\" value=").append(u.id)
                        .append("  runat=\"server\" >").append(u.name).append(" ");
            }
        }
        return sb.append("<br></div>\n</form>\n</body></html>").toString();
    }

    private User userOf(String login) {
        if (login == null) {
            return null;
        }
        Map<String, List<String>> parts = parse(login);
        User u = users.get(first(parts, "USERName"));
        return u != null && u.password.equals(first(parts, "USERPSW")) ? u : null;
    }

    /** Every Cookie header; the app sends its own and the HTTP client adds another. */
    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        return map;
    }

    private static Map<String, List<String>> parse(String text) {
        Map<String, List<String>> map = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    map.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            k -> new ArrayList<>()).add(value);
                }
            }
        }
        return map;
    }

    private static String first(Map<String, List<String>> map, String key) {
        List<String> values = map.get(key);
        return values == null || values.isEmpty() ? "" : values.get(0);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
