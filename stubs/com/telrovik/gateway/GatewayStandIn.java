/*
 * Each request under /script/ is routed by its script name: handle decodes the query as
 * ISO-8859-1, runs dispatch while holding the instance lock so that every piece of state is
 * changed under one lock, and answers 404 with an empty body when dispatch returns null. Signing
 * in takes two calls, because get_reg_key.pl opens a session only for a temporary sid that
 * create_session.pl issued, and it uses that sid up. Every script except create_session.pl,
 * get_reg_key.pl and getHelp.pl then needs that session's sid. Both buddy_txt_list.pl and
 * getChatData.pl move the account's delivered event id forward, so each later poll carries only
 * events it has not yet seen.
 */
package com.telrovik.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the telroVik gateway, which can't be had: a small working replacement written from
 * the client's own code (TelroVikProxyImpl, PrepareUrl, TokenizingUtils, UrlEncoder). It serves
 * the client's HTTP GET requests under /script/*.pl on 127.0.0.1 and keeps everything in memory:
 * accounts, sessions, contacts with presence, authorization requests, phone (SkypeOut) contacts,
 * credit, call forwarding, prepared calls, gateway regions and chat rooms whose events carry
 * increasing event ids. Every reply is computed from the requests it got. It offers no push
 * address (the client always dials port 80 for push), so the client polls every
 * {@link #setPollInterval poll interval} seconds.
 *
 * Runs alone with: java -cp target/test-classes com.telrovik.gateway.GatewayStandIn [port]
 * (a demo account "demouser"/"demo1234" with two contacts is created).
 */
public class GatewayStandIn {

    private static final String SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._-";

    private final HttpServer server;
    private final String baseUrl;

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> tempSessions = new HashMap<String, Account>();
    private final Map<String, Account> sessions = new HashMap<String, Account>();
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private final List<Event> events = new ArrayList<Event>();
    private final Map<String, String[]> calls = new HashMap<String, String[]>();
    /** Per session: each contact's full name and presence as the last buddy list carried them. */
    private final Map<String, Map<String, String[]>> sentContacts = new HashMap<String, Map<String, String[]>>();
    private final String[][] regions = {
            {"1", "Europe:Germany:Berlin", "DE"},
            {"2", "Europe:France:Paris", "FR"},
            {"3", "North America:USA:New York", "US"}};

    private int nextId = 100;
    private int lastEventId;
    private int pollInterval = 2;
    private String serverVersion = "2.0";
    private String accessNumber = "+15550100";
    private String newestClientVersion;
    private String oldestClientVersion;

    static class Account {
        String name, password, fullName, id;
        String status = "ONLINE";
        String forwardNumber = "";
        boolean forwardEnabled;
        int creditCents;
        String currency = "EUR";
        int delivered;
        final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
        final Map<String, String[]> requests = new LinkedHashMap<String, String[]>();
    }

    static class Contact {
        String name, displayName, id;
        boolean pending, phone;
    }

    static class Room {
        String id, chatName, topic = "", adder;
        long start;
        int changed;
        final List<String> members = new ArrayList<String>();
    }

    static class Event {
        int id;
        long sent;
        Room room;
        String kind, body;
        final List<String> recipients = new ArrayList<String>();
    }

    public GatewayStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/script/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        GatewayStandIn gateway = new GatewayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        gateway.seedDemo();
        System.out.println("telroVik gateway stand-in on " + gateway.getBaseUrl()
                + ": sign in as demouser / demo1234");
    }

    /** A demo account with credit and two contacts, one of them online. */
    public synchronized void seedDemo() {
        addAccount("demouser", "demo1234", "Demo User", 1250);
        addAccount("alice.smith", "alice1234", "Alice Smith", 0);
        addAccount("bob.jones", "bob12345", "Bob Jones", 0);
        addContact("demouser", "alice.smith");
        addContact("demouser", "bob.jones");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setPollInterval(int seconds) {
        pollInterval = seconds;
    }

    /** Clients older than newest are told an upgrade is available; older than oldest must upgrade. */
    public synchronized void setClientVersions(String newest, String oldest) {
        newestClientVersion = newest;
        oldestClientVersion = oldest;
    }

    public synchronized void addAccount(String name, String password, String fullName, int creditCents) {
        Account account = new Account();
        account.name = name;
        account.password = password;
        account.fullName = fullName;
        account.creditCents = creditCents;
        account.id = String.valueOf(++nextId);
        accounts.put(name.toLowerCase(), account);
    }

    /** Makes the two accounts each other's authorized contacts. */
    public synchronized void addContact(String owner, String other) {
        link(accounts.get(owner.toLowerCase()), accounts.get(other.toLowerCase()), false);
        link(accounts.get(other.toLowerCase()), accounts.get(owner.toLowerCase()), false);
    }

    /** As when the password is changed elsewhere. */
    public synchronized void setPassword(String name, String password) {
        accounts.get(name.toLowerCase()).password = password;
    }

    /** Ends every session of the account, as when the gateway drops them. */
    public synchronized void expireSessions(String name) {
        sessions.values().removeIf(a -> a.name.equalsIgnoreCase(name));
    }

    /** The number the account's calls are forwarded to, as the client set it. */
    public synchronized String getForwardNumber(String name) {
        return accounts.get(name.toLowerCase()).forwardNumber;
    }

    public synchronized boolean isSignedIn(String name) {
        return sessions.containsValue(accounts.get(name.toLowerCase()));
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
        String reply;
        synchronized (this) {
            reply = dispatch(name, q);
        }
        byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            q.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1), "ISO-8859-1"));
        }
        return q;
    }

    private static String decode(String value, String charset) {
        try {
            return URLDecoder.decode(value, charset);
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return value;
        }
    }

    private String dispatch(String script, Map<String, String> q) {
        switch (script) {
            case "create_session.pl":
                return createSession(q);
            case "get_reg_key.pl":
                return getRegKey(q);
            case "getHelp.pl":
                return "http://help.example/" + q.getOrDefault("lang", "EN").toLowerCase();
            default:
                break;
        }
        Account me = sessions.get(q.get("sid"));
        if (script.equals("buddy_txt_list.pl")) {
            return me == null ? "status=8" : buddyList(me, q);
        }
        if (me == null) {
            return "status=BADSID";
        }
        switch (script) {
            case "getChatData.pl":
                return "status=ok" + chatData(me, q.get("lastevent"));
            case "logoff.pl":
                sessions.remove(q.get("sid"));
                return "status=good";
            case "change_own_state.pl":
                return changeStatus(me, q.get("status"));
            case "set_call_fwd.pl":
                me.forwardNumber = q.getOrDefault("nbr", "");
                me.forwardEnabled = "1".equals(q.get("act"));
                return "status=good";
            case "addbuddy.pl":
                return addBuddy(me, q);
            case "rembuddy.pl":
                return me.contacts.remove(key(q.get("buddy"))) != null ? "status=good" : "status=error&msg=" + enc1("No such contact");
            case "auth.pl":
                return authorize(me, q.get("id"), "11".equals(q.get("resp")));
            case "prepare_call.pl":
                return prepareCall(me, q);
            case "createChatRoom.pl":
                return createRoom(me, q.get("target"), q.get("hint"));
            case "send_txt.pl":
                return roomAction(me, q.get("chatroom"), "message", q.getOrDefault("message", ""));
            case "changeChatTopic.pl":
                return roomAction(me, q.get("chatroom"), "topic", new String(q.getOrDefault("topic", "")
                        .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            case "addChatBuddies.pl":
                return roomAction(me, q.get("chatroom"), "newmember", q.getOrDefault("buddies", ""));
            case "leaveChat.pl":
                return roomAction(me, q.get("chatroom"), "leftmember", me.name);
            case "get_gw_list.pl": {
                StringBuilder sb = new StringBuilder("status=good");
                for (String[] region : regions) {
                    sb.append("&gateway=").append(region(region));
                }
                return sb.toString();
            }
            case "set_gateway.pl":
                for (String[] region : regions) {
                    if (region[0].equals(q.get("id")) || ("auto".equals(q.get("id")) && region == regions[0])) {
                        return "status=good&gateway=" + region(region);
                    }
                }
                return "status=error&msg=" + enc1("No such gateway");
            default:
                return null;
        }
    }

    private static String region(String[] region) {
        return "id:" + region[0] + ";name:" + utf8(region[1]) + ";code:" + region[2];
    }

    // ------------------------------------------------------------------ sign-in

    private String createSession(Map<String, String> q) {
        String old = q.get("oldsid");
        if (old != null) {
            sessions.remove(old);
        }
        String tempSid = newId("T");
        tempSessions.put(tempSid, null);
        return "status=good&sid=" + tempSid + "&baseurl=" + baseUrl + "&callurl=" + baseUrl;
    }

    private String getRegKey(Map<String, String> q) {
        if (!tempSessions.containsKey(q.get("sid"))) {
            return "status=error&msg=" + enc1("Invalid session");
        }
        tempSessions.remove(q.get("sid"));
        String name = q.getOrDefault("name", "");
        String password = q.getOrDefault("pass", "");
        Account account = accounts.get(name.toLowerCase());
        if ("1".equals(q.get("new"))) {
            if (account != null) {
                return "status=error&msg=" + enc1("Account already exists");
            }
            addAccount(name, password, name, 0);
            account = accounts.get(name.toLowerCase());
        } else if (account == null || !account.password.equals(password)) {
            return "status=error&msg=" + enc1("Wrong username or password");
        }
        String fwd = q.get("fwdnbr");
        if (fwd != null && fwd.length() > 1) {
            account.forwardNumber = fwd;
            account.forwardEnabled = "1".equals(q.get("act"));
        }
        account.status = "ONLINE";
        String sid = newId("S");
        sessions.put(sid, account);
        return "status=good&key=" + sid + "&baseurl=" + baseUrl + "&dial=" + accessNumber
                + "&ver=" + serverVersion + upgradeNotice(q.get("version"));
    }

    private String upgradeNotice(String version) {
        String client = version == null ? "" : version;
        if (oldestClientVersion != null && compareVersions(client, oldestClientVersion) < 0) {
            return "&upg_msg=" + enc1("Version " + newestClientVersion + " is required") + "&url=forced";
        }
        if (newestClientVersion != null && compareVersions(client, newestClientVersion) < 0) {
            return "&upg_msg=" + enc1("Version " + newestClientVersion + " is available")
                    + "&upg_url=" + enc1("http://download.example/telrovik");
        }
        return "";
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = number(i < x.length ? x[i] : "0") - number(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ contacts and presence

    private String buddyList(Account me, Map<String, String> q) {
        boolean withChat = !q.containsKey("full") || "1".equals(q.get("gcd"));
        String chat = withChat ? chatData(me, q.get("lastevent")) : "";
        StringBuilder sb = new StringBuilder("status=3&fg=").append(pollInterval).append("&bg=60&so=1")
                .append("&pstnbalance=").append(me.creditCents).append("&pstncurrency=").append(me.currency)
                .append("&messages=").append(!withChat && pendingEvents(me) ? "yes" : "no");
        // A delta (full=0) carries only the contacts whose full name or presence changed since the
        // last reply to this session, with a full name of a single space when only the presence did.
        boolean delta = "0".equals(q.get("full")) && sentContacts.containsKey(q.get("sid"));
        Map<String, String[]> sent = delta ? sentContacts.get(q.get("sid")) : new HashMap<String, String[]>();
        sentContacts.put(q.get("sid"), sent);
        sent.keySet().retainAll(me.contacts.keySet());
        for (Contact c : me.contacts.values()) {
            String[] now = {c.displayName, presence(c)};
            String[] was = sent.put(key(c.name), now);
            boolean nameSent = delta && was != null && was[0].equals(now[0]);
            if (!nameSent || !was[1].equals(now[1])) {
                sb.append('&').append(c.id).append('=').append(utf8(c.name)).append(':')
                        .append(utf8(nameSent ? " " : now[0])).append(':').append(now[1]);
            }
        }
        for (Map.Entry<String, String[]> r : me.requests.entrySet()) {
            Account from = accounts.get(key(r.getValue()[0]));
            sb.append("&auth=").append(r.getKey()).append(':').append(from.name).append(':')
                    .append(utf8(from.fullName)).append(':').append(utf8(r.getValue()[1]));
        }
        return sb.append(chat).toString();
    }

    private String presence(Contact c) {
        if (c.phone) {
            return "SKYPEOUT";
        }
        if (c.pending) {
            return "PENDING";
        }
        Account other = accounts.get(key(c.name));
        if (!sessions.containsValue(other) || "INVISIBLE".equals(other.status)) {
            return "OFFLINE";
        }
        return other.status;
    }

    private String changeStatus(Account me, String status) {
        if (status != null && status.matches("ONLINE|AWAY|NA|INVISIBLE|DND|SKYPEME")) {
            me.status = status;
        }
        return "status=good";
    }

    private String addBuddy(Account me, Map<String, String> q) {
        String name = q.getOrDefault("buddy", "");
        if (me.contacts.containsKey(key(name)) || name.equalsIgnoreCase(me.name)) {
            return "status=error&msg=" + enc1("Contact already exists");
        }
        if (name.matches("\\+[0-9]{9,30}")) {
            Contact c = new Contact();
            c.name = name;
            c.displayName = q.getOrDefault("dname", name);
            c.id = String.valueOf(++nextId);
            c.phone = true;
            me.contacts.put(key(name), c);
            return "status=good&fg=" + pollInterval;
        }
        Account other = accounts.get(key(name));
        if (other == null) {
            return "status=error&msg=" + enc1("No such user");
        }
        link(me, other, true);
        other.requests.put(newId(""), new String[] {me.name, q.getOrDefault("msg", "")});
        return "status=good&fg=" + pollInterval;
    }

    private String authorize(Account me, String id, boolean accept) {
        String[] request = me.requests.remove(id);
        if (request == null) {
            return "status=error&msg=" + enc1("No such request");
        }
        Account from = accounts.get(key(request[0]));
        if (accept) {
            link(from, me, false);
            link(me, from, false);
        } else {
            from.contacts.remove(key(me.name));
        }
        return "status=good&fg=" + pollInterval;
    }

    private static void link(Account owner, Account other, boolean pending) {
        Contact c = new Contact();
        c.name = other.name;
        c.displayName = other.fullName;
        c.id = other.id;
        c.pending = pending;
        owner.contacts.put(key(other.name), c);
    }

    private String prepareCall(Account me, Map<String, String> q) {
        String dest = q.getOrDefault("dest", "");
        String dialName;
        if (q.containsKey("name")) {
            Contact callee = null;
            for (Contact c : me.contacts.values()) {
                if (c.id.equals(dest) || c.name.equalsIgnoreCase(q.get("name"))) {
                    callee = c;
                }
            }
            if (callee == null || callee.pending || (callee.phone && me.creditCents <= 0)) {
                return "status=FAIL&msg=" + enc1("Contact can't be called");
            }
            dialName = callee.displayName;
            dest = callee.phone ? callee.name : callee.id;
        } else {
            if (me.creditCents <= 0) {
                return "status=FAIL&msg=" + enc1("No credit for calls to phones");
            }
            dialName = dest;
        }
        String secret = String.valueOf(1000 + calls.size());
        calls.put(secret, new String[] {me.name, dest});
        return "status=good&dial=" + accessNumber + "&secret=" + secret + "&dial_name=" + enc1(dialName);
    }

    // ------------------------------------------------------------------ chat

    private String createRoom(Account me, String target, String hint) {
        if (hint != null) {
            for (Room room : rooms.values()) {
                if (room.chatName.equals(hint) && room.members.contains(me.name)) {
                    return "status=good&telrovikId=" + room.id;
                }
            }
        }
        List<String> members = new ArrayList<String>();
        members.add(me.name);
        for (String name : (target == null ? "" : target).split(",")) {
            Account other = accounts.get(key(name));
            if (other == null) {
                return "status=error&msg=" + enc1("No such user " + name);
            }
            if (!members.contains(other.name)) {
                members.add(other.name);
            }
        }
        if (members.size() < 2) {
            return "status=error&msg=" + enc1("No one to chat with");
        }
        Room room = new Room();
        room.id = String.valueOf(++nextId);
        room.chatName = hint != null ? hint : "#" + me.name + "/$" + members.get(1);
        room.adder = me.name;
        room.start = System.currentTimeMillis() / 1000;
        room.members.addAll(members);
        room.changed = ++lastEventId;
        rooms.put(room.id, room);
        return "status=good&telrovikId=" + room.id;
    }

    private String roomAction(Account me, String roomId, String kind, String value) {
        Room room = rooms.get(roomId);
        if (room == null || !room.members.contains(me.name)) {
            return "status=error&msg=" + enc1("No such chat room");
        }
        if (kind.equals("newmember")) {
            for (String name : value.split(",")) {
                Account other = accounts.get(key(name));
                if (other != null && !room.members.contains(other.name)) {
                    room.members.add(other.name);
                    addEvent(room, me, kind, "member:" + other.name + "+" + enc1(other.fullName) + ";adder:" + me.name);
                }
            }
        } else if (kind.equals("leftmember")) {
            room.members.remove(me.name);
            addEvent(room, me, kind, "member:" + me.name);
        } else if (kind.equals("topic")) {
            room.topic = value;
            // The event's name is read once decoded, from the body split at '&' and ';'.
            addEvent(room, me, kind, "name:" + utf8(value.replaceAll("[&;]", " ")) + ";changer:" + me.name);
        } else {
            addEvent(room, me, kind, "body:" + enc3(value) + ";from:" + me.name);
        }
        room.changed = lastEventId;
        return "status=good&fg=" + pollInterval;
    }

    private void addEvent(Room room, Account actor, String kind, String body) {
        Event event = new Event();
        event.id = ++lastEventId;
        event.sent = System.currentTimeMillis() / 1000;
        event.room = room;
        event.kind = kind;
        event.body = body;
        for (String member : room.members) {
            if (!member.equals(actor.name)) {
                event.recipients.add(member);
            }
        }
        events.add(event);
    }

    private boolean pendingEvents(Account me) {
        for (Event event : events) {
            if (event.id > me.delivered && event.recipients.contains(me.name)) {
                return true;
            }
        }
        return false;
    }

    /** The rooms that changed and the events after the client's last event id, oldest first. */
    private String chatData(Account me, String lastEvent) {
        int cursor = Math.max(me.delivered, number(lastEvent == null ? "" : lastEvent));
        StringBuilder sb = new StringBuilder();
        for (Room room : rooms.values()) {
            if (room.changed > cursor && room.members.contains(me.name)) {
                sb.append("&modchat=id:").append(room.id).append(";chatname:").append(enc2(room.chatName))
                        .append(";topic:").append(enc2(room.topic)).append(";start:").append(room.start)
                        .append(";adder:").append(room.adder).append(";members:");
                for (Iterator<String> it = room.members.iterator(); it.hasNext();) {
                    Account member = accounts.get(key(it.next()));
                    sb.append(member.name).append('+').append(enc1(member.fullName)).append(it.hasNext() ? "|" : "");
                }
            }
        }
        for (Event event : events) {
            if (event.id > cursor && event.recipients.contains(me.name)) {
                sb.append('&').append(event.kind).append("=roomid:").append(event.room.id).append(';')
                        .append(event.body).append(";sent:").append(event.sent).append(";evtid:").append(event.id);
            }
        }
        me.delivered = lastEventId;
        return sb.toString();
    }

    // ------------------------------------------------------------------ encoding

    private String newId(String prefix) {
        return prefix + (++nextId) + Long.toString(System.nanoTime() % 100000);
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase();
    }

    /**
     * Percent-encodes the UTF-8 bytes of every character outside [A-Za-z0-9._-]. The client
     * decodes it once; the separators &amp; ; : | + can't be told from its own, so they become
     * spaces.
     */
    static String enc1(String value) {
        return utf8(value.replaceAll("[&;:|+]", " "));
    }

    /** For the fields the client decodes twice (message body, room name and topic). */
    static String enc2(String value) {
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            sb.append(ch < 0x80 && SAFE.indexOf(ch) < 0 ? String.format("%%%02X", (int) ch) : String.valueOf(ch));
        }
        return utf8(sb.toString());
    }

    /**
     * For a message body, which the sender URL-encoded and the client shows through a URLDecoder
     * (ISO-8859-1): it decodes the reply, then the body.
     */
    static String enc3(String value) {
        return utf8(value.replace("%", "%25").replace("+", "%2B"));
    }

    private static String utf8(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
