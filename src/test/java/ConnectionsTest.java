import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

public class ConnectionsTest {
    Device device;

    @After
    public void stop() {
        device.stop();
    }

    RemoteMidlet start(String commands) throws Exception {
        device = new Device().app("start", Device.form("Zoo", "1") + commands);
        return device.startSession("--impl", "Loopback");
    }

    RemoteMidlet start(String commands, String next) throws Exception {
        device = new Device().app("start", Device.form("Zoo", "1") + commands).app("start.1", next);
        return device.startSession("--impl", "Loopback");
    }

    /** Code that adds 1 to the vector in the application's property constants[0]. */
    static final String TICK = Device.APPLICATION + Device.constant(0) + Device.LOOKUP + Device.number(1)
            + Device.call(1, "AE") + Device.RETURN;

    static Vector vector(GuiObject application, String name) {
        return (Vector) ((GuiObject) application.getSlot(name)).value;
    }

    @Test
    public void timersRunTheirHandlerUntilCancelled() throws Exception {
        device = new Device().app("start", Device.form("Zoo", "1") + "N10!RA0!" + Device.property("_ticks", 10)
                + "N11!RA0!" + Device.property("_once", 11) + Device.function(12, 1, 0, TICK, "_ticks")
                + Device.function(13, 2, 0, TICK, "_once") + "N14!TT0!12!10!20!" + "N15!TT0!13!10!-1!")
                .app("start.1", Device.op(14, "CL"));
        RemoteMidlet midlet = device.startSession();
        GuiObject application = midlet.menu.getItem(0);
        Device.waitFor("three ticks", () -> vector(application, "_ticks").size() >= 3);
        assertEquals(1, vector(application, "_once").size());
        assertTrue(!midlet.menu.connections.contains(midlet.menu.getItem(15)));
        Form form = (Form) midlet.menu.current;
        midlet.menu.getItem(3).commandAction((Command) midlet.menu.getItem(1).value, form);
        Device.waitFor("the cancel", () -> midlet.menu.connections.isEmpty());
        int ticks = vector(application, "_ticks").size();
        Thread.sleep(100);
        assertEquals(ticks, vector(application, "_ticks").size());
    }

    @Test
    public void aTextMessageGoesRoundTheLoop() throws Exception {
        RemoteMidlet midlet = start(Device.op(0, "SP" + Device.n(100)) + "N10!MC0!" + Device.s("sms://:5000")
                + Device.op(10, "RWMRN") + Device.op(10, "MS" + Device.s("sms://+15550000:5000") + Device.s("hello")),
                Device.op(10, "CC"));
        device.waitForPrinted("group 0 E object=10 event=19794 Y20!sms://+15550000:5000");
        assertTrue(device.printed("hello"));
        assertTrue(device.printed("group 0 E object=10 event=19793"));
        device.waitForPrinted("group 0 E object=10 event=17217");
        assertTrue(midlet.menu.connections.isEmpty());
    }

    @Test
    public void aMessageConnectionThatCannotOpenReportsItsError() throws Exception {
        start("N10!MC0!" + Device.s("sms://:bad") + Device.op(10, "RWCEN") + Device.op(10, "RWMRN"));
        device.waitForPrinted("group 0 E object=10 event=17221");
        assertTrue(device.printed("Bad address: sms://:bad"));
    }

    @Test
    public void registersAlarmsAndConnectionsWithThePushRegistry() throws Exception {
        String check = Device.APPLICATION + Device.constant(0) + Device.LOOKUP
                + Device.APPLICATION + Device.constant(1) + Device.LOOKUP + Device.constant(2) + "\u0050\0"
                + Device.call(1, "AE")
                + Device.APPLICATION + "\u0012N" + "\u0050\u0001" + Device.call(1, "AE")
                + Device.APPLICATION + Device.constant(1) + Device.LOOKUP + Device.constant(2) + Device.call(1, "CU")
                + Device.call(1, "AE")
                + Device.APPLICATION + Device.constant(1) + Device.LOOKUP + Device.constant(2) + Device.call(1, "CU")
                + Device.call(1, "AE") + Device.RETURN;
        RemoteMidlet midlet = start("N10!PR0!" + Device.property("_pr", 10) + "N11!RA0!" + Device.property("_out", 11)
                + Device.function(12, 1, 0, check, "_out", "_pr", "sms://:6000") + Device.property("_check", 12)
                + Device.op(10, "RWARN") + Device.op(10, "RWCRN") + Device.op(10, "AR" + Device.n(1000))
                + Device.op(10, "AR" + Device.n(2000)) + Device.op(10, "CR" + Device.s("sms://:6000") + Device.s("*")));
        device.waitForPrinted("group 0 E object=10 event=16722 1000!!!");
        device.waitForPrinted("group 0 E object=10 event=16722 2000!1000!!");
        device.waitForPrinted("group 0 E object=10 event=17234 11!sms://:60001!*!");
        GuiObject application = midlet.menu.getItem(0);
        application.callScript("_check", new Stack());
        Vector out = vector(application, "_out");
        assertEquals("*", out.elementAt(0));
        assertEquals(Arrays.asList("sms://:6000"), ((GuiObject) out.elementAt(1)).value);
        assertEquals(Arrays.asList("*", out.elementAt(1), GuiObject.TRUE_VALUE, GuiObject.FALSE_VALUE), out);
    }

    @Test
    public void aSocketEchoesWhatIsWritten() throws Exception {
        ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        CountDownLatch echoed = new CountDownLatch(1);
        Thread server = new Thread(() -> {
            try (Socket s = echo.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] b = new byte[4];
                for (int n = 0; n < 4;)
                    n += in.read(b, n, 4 - n);
                out.write(b);
                out.flush();
                echoed.countDown();
                in.read();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        String onConnect = Device.APPLICATION + Device.constant(0) + Device.LOOKUP + Device.constant(1)
                + Device.call(1, "wt") + Device.call(0, "CT") + Device.RETURN;
        String read = Device.APPLICATION + Device.constant(0) + Device.LOOKUP
                + Device.APPLICATION + Device.constant(1) + Device.LOOKUP + Device.call(0, "av") + Device.call(1, "AE")
                + Device.APPLICATION + Device.constant(1) + Device.LOOKUP + Device.call(0, "rd") + Device.call(1, "AE")
                + Device.APPLICATION + Device.constant(1) + Device.LOOKUP + Device.call(0, "CC") + Device.RETURN;
        RemoteMidlet midlet = start("N10!so0!" + Device.s("socket://127.0.0.1:" + echo.getLocalPort())
                + Device.property("_so", 10) + "N11!RA0!" + Device.property("_out", 11)
                + Device.function(12, 1, 1, onConnect, "_so", "ping") + Device.property(10, "_onSocketConnect", 12)
                + Device.function(13, 2, 0, read, "_out", "_so") + Device.property("_read", 13) + Device.op(10, "oc"));
        GuiObject application = midlet.menu.getItem(0);
        assertTrue("the echo", echoed.await(10, TimeUnit.SECONDS));
        Thread.sleep(100);
        application.callScript("_read", new Stack());
        assertEquals(Arrays.asList(GuiObject.boxInt(4), "ping"), vector(application, "_out"));
        server.join(5000);
        echo.close();
    }

    @Test
    public void aRefusedSocketReportsTheError() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        RemoteMidlet midlet = start("N10!so0!" + Device.s("socket://127.0.0.1:" + port) + Device.property("_so", 10)
                + Device.function(11, 1, 1, Device.KEEP_ARGUMENT, "_error") + Device.property(10, "_onSocketConnect", 11)
                + Device.op(10, "oc"));
        GuiObject socket = midlet.menu.getItem(10);
        Device.waitFor("the error", () -> null != socket.getSlot("_error"));
        assertTrue(((String) socket.getSlot("_error")).indexOf("onnect") >= 0);
    }
}
