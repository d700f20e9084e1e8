import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs MyZooNow in MicroEmulator's headless mode, in the test's own VM, against a gateway
 * stand-in serving application files that the test writes.
 */
class Device {
    final File apps;
    final Gateway gateway;

    Device() throws IOException {
        apps = Files.createTempDirectory("apps").toFile();
        gateway = new Gateway(apps, 0);
    }

    Device app(String name, String commands) throws IOException {
        Files.write(new File(apps, name).toPath(), commands.getBytes("ISO-8859-1"));
        return this;
    }

    String url(String app) {
        return "http://127.0.0.1:" + gateway.server.getAddress().getPort() + "/" + app;
    }

    /** Starts the MIDlet with these JAD lines and emulator options, and waits for startApp. */
    RemoteMidlet start(String jad, String... options) throws IOException {
        File f = new File(apps, "MyZooNow.jad");
        Files.write(f.toPath(), ("MIDlet-1: MyZooNow, , MyZooNow\n"
                + (jad.contains("MIDlet-Data-Size") ? "" : "MIDlet-Data-Size: 64000\n") + jad).getBytes("UTF-8"));
        RemoteMidlet before = RemoteMidlet.instance;
        String[] args = new String[4 + options.length];
        args[0] = "MyZooNow";
        args[1] = "--propertiesjad";
        args[2] = f.getPath();
        args[3] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 4, options.length);
        Headless.main(args);
        waitFor("the MIDlet to start", () -> RemoteMidlet.instance != before && null != RemoteMidlet.instance.display
                && RemoteMidlet.instance.getState() != 4);
        return RemoteMidlet.instance;
    }

    /** Starts the MIDlet with the application "start" as its gateway, and waits for its session. */
    RemoteMidlet startSession(String... options) throws IOException {
        RemoteMidlet m = start("Remote-Gateway: " + url("start") + "\n", options);
        waitFor("the session", () -> Task.sessionLive && (null == Task.actions[0] || 1 == Task.actions[0].kind));
        return m;
    }

    void stop() {
        if (null != RemoteMidlet.instance && !RemoteMidlet.instance.destroyed)
            RemoteMidlet.instance.destroyApp(true);
        waitFor("the close request", () -> null == Task.actions[0]);
        gateway.server.stop(0);
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        if (null != files)
            for (File c : files)
                delete(c);
        f.delete();
    }

    boolean printed(String text) {
        return gateway.transcript.indexOf(text) >= 0;
    }

    void waitForPrinted(String text) {
        waitFor("the gateway to print " + text + " in:\n" + gateway.transcript, () -> printed(text));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The client's encoding of a number. */
    static String n(int n) {
        return n + "!";
    }

    static String s(String text) {
        return n(text.length()) + text;
    }

    /** Resource entry t holding data; cached under the 16-char key unless it is null. */
    static String entry(int t, String key, String data) {
        return "R" + n(t) + (null == key ? "N" : "Y" + key) + "00" + n(data.length()) + data;
    }

    /** Runs the operations ops on object obj. */
    static String op(int obj, String ops) {
        return "M" + n(obj) + n(ops.length()) + ops;
    }

    /**
     * A script function, object obj, read from the uncached entry t: it takes args arguments and
     * runs code with these constants.
     */
    static String function(int obj, int t, int args, String code, String... constants) {
        StringBuilder b = new StringBuilder(n(args) + n(constants.length));
        for (String c : constants)
            b.append('Y').append(s(c));
        b.append(n(code.length())).append(code);
        return entry(t, null, b.toString()) + "N" + n(obj) + "RS" + n(0) + n(t) + "N";
    }

    /** Code that keeps its argument i as property constants[0] of the object it runs on and returns 1. */
    static String keep(int i) {
        return "\u0006\0" + (char) i + "\u0011\u0003\0\0\u0029\u00091!\u0004";
    }

    static final String KEEP_ARGUMENT = keep(0);

    // Script code: each returns the bytes of one instruction.
    static final String APPLICATION = "\u003a", LOOKUP = "\f", RETURN = "\u0004";

    static String constant(int k) {
        return "\u0003\0" + (char) k;
    }

    static String number(int n) {
        return "\t" + n + "!";
    }

    /** Runs the object operation code on the object depth places below the top of the stack. */
    static String call(int depth, String code) {
        return "\u0002\0" + (char) depth + "N" + code;
    }

    /** Sets the application object's property name to object obj. */
    static String property(String name, int obj) {
        return property(0, name, obj);
    }

    static String property(int owner, String name, int obj) {
        return op(owner, "SAB" + n(obj) + "Y" + s(name));
    }

    /** A form (object 3) titled title, holding a string item (2) and a command (1) whose events go now. */
    static String form(String title, String text) {
        return "N1!CI0!" + s("Next") + "4!1!" + "N2!ST0!" + s("Status") + s(text) + "N3!FM0!" + s(title)
                + "1!2!1!1!" + op(3, "RWACN") + op(3, "SV") + op(0, "UC");
    }
}
