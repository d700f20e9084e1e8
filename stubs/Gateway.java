// Stand-in for the gateway server: a small HTTP server on 127.0.0.1 that speaks the client's
// protocol. The application at url U is the file in DIR named by U's last path segment ("start"
// when empty); it answers the group's O or S record, and each later request carrying records for
// that group is answered with the next file NAME.1, NAME.2, ... Every request is printed.
// Run: java stubs/Gateway.java DIR [PORT]

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Gateway {
    final File dir;
    final HttpServer server;
    /** Everything printed so far. */
    final StringBuffer transcript = new StringBuffer();
    /** Per session: the application name and the number of the next file, per group. */
    private final Map<String, Map<Integer, Object[]>> sessions = new HashMap<>();
    private int lastSession;

    public Gateway(File dir, int port) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Gateway g = new Gateway(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8470);
        g.print("gateway on http://127.0.0.1:" + g.server.getAddress().getPort() + "/ serving " + g.dir);
    }

    synchronized void print(String line) {
        transcript.append(line).append('\n');
        System.out.println(line);
        System.out.flush();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try (InputStream in = exchange.getRequestBody()) {
            answer = answer(new Reader(in.readAllBytes()));
        } catch (RuntimeException e) {
            print("bad request: " + e);
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private byte[] answer(Reader r) throws IOException {
        int kind = r.number();
        String session = r.string();
        String tag = r.string();
        print("request kind=" + kind + " session=" + session + " tag=" + tag);
        if (kind == 0) {
            StringBuilder info = new StringBuilder("  device:");
            for (int n = r.number(), i = 0; i < n; i += 2)
                info.append(' ').append(r.string()).append('=').append(i + 1 < n ? r.string() : "");
            // Font metrics come as chars: control chars are printed as their numbers.
            for (int i = info.length() - 1; i >= 0; i--)
                if (info.charAt(i) < ' ')
                    info.replace(i, i + 1, "\\" + (int) info.charAt(i));
            print(info.toString());
            print("  keys: " + r.bytes().length / 16);
            session = "s" + ++lastSession;
            sessions.put(session, new HashMap<>());
        }
        Reader log = new Reader(r.bytes());
        while (log.more())
            print("  state record: " + log.number() + " " + log.number() + (log.flag() ? " " + log.string() : ""));
        Map<Integer, Object[]> groups = sessions.get(session);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (groups == null) {
            print("  unknown session");
            session = "";
        }
        writeString(out, session);
        for (int i = r.number(); i >= 0; i = r.number()) {
            String opened = records(i, new Reader(r.bytes()));
            if (groups == null)
                continue;
            Object[] app = groups.get(i);
            if (opened != null)
                groups.put(i, app = new Object[] { opened, 0 });
            if (app == null)
                continue;
            int next = (Integer) app[1];
            File f = new File(dir, next == 0 ? (String) app[0] : app[0] + "." + next);
            if (!f.isFile())
                continue;
            app[1] = next + 1;
            byte[] frame = Files.readAllBytes(f.toPath());
            print("  group " + i + " <- " + f.getName());
            out.write(num(i));
            out.write(num(frame.length));
            out.write(frame);
        }
        if (kind == 25)
            sessions.remove(session);
        return out.toByteArray();
    }

    /** Prints one group's records; returns the application that an O or S record opens. */
    private String records(int group, Reader r) {
        String opened = null;
        while (r.more()) {
            char c = (char) r.b[r.p++];
            String line = "  group " + group + " " + c;
            if (c == 'E') {
                line += " object=" + r.number();
                byte[] e = r.bytes();
                line += " event=" + ((e[0] << 8) + (e[1] & 0xff)) + " "
                        + new String(e, 2, e.length - 2, StandardCharsets.UTF_8);
            } else if (c == 'X') {
                line += " " + r.number() + " " + r.number();
            } else if (c == 'C') {
                line += " " + r.number();
            } else if (c == 'O' || c == 'S') {
                String url = c == 'S' ? "seq=" + r.number() + " " : "";
                String u = r.string();
                opened = u.substring(u.lastIndexOf('/') + 1);
                if (opened.isEmpty())
                    opened = "start";
                line += " " + url + u;
                if (c == 'S')
                    line += " state=" + new String(r.bytes(), StandardCharsets.UTF_8);
            } else {
                print(line + " (unknown record)");
                break;
            }
            print(line);
        }
        return opened;
    }

    static byte[] num(int n) {
        return (n + "!").getBytes(StandardCharsets.US_ASCII);
    }

    static void writeString(ByteArrayOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(num(b.length));
        out.write(b);
    }

    /** Reads the client's encoding: a number is decimal text ended by '!'. */
    static class Reader {
        final byte[] b;
        int p;

        Reader(byte[] b) {
            this.b = b;
        }

        boolean more() {
            return p < b.length;
        }

        int number() {
            int end = p;
            while (b[end] != '!')
                end++;
            String s = new String(b, p, end - p, StandardCharsets.US_ASCII);
            p = end + 1;
            return s.isEmpty() ? 0 : Integer.parseInt(s);
        }

        boolean flag() {
            return b[p++] == 'Y';
        }

        byte[] bytes() {
            int n = number();
            byte[] r = java.util.Arrays.copyOfRange(b, p, p + n);
            p += n;
            return r;
        }

        String string() {
            return new String(bytes(), StandardCharsets.UTF_8);
        }
    }
}
