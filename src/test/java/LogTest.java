import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class LogTest {
    Device device;

    @After
    public void stop() {
        device.stop();
    }

    static final String LOG = "\u0006\0\0\u0006\0\u0001\u0006\0\u0002c\0\u0001" + Device.RETURN;
    static final String LOG_VALUE = "\u0006\0\0\u0006\0\u0001\u0006\0\u0002\u0006\0\u0003c\0\u0002" + Device.RETURN;

    static final String FETCHED = "event=19532 2!" + Device.s("10|fruit|null|5 apples") + Device.s("10|fruit|t1|kept");

    static String log(String format, String category, int level) {
        return Device.op(0, "XSY" + Device.s("_log") + "3!C" + Device.s(format) + "C" + Device.s(category) + "D"
                + Device.n(level));
    }

    @Test
    public void linesAreFilteredSentAndKeptAcrossRuns() throws Exception {
        Device.delete(new File(System.getProperty("user.home"), ".microemulator"));
        device = new Device().app("start", Device.form("Zoo", "1") + Device.function(10, 1, 3, LOG)
                + Device.property("_log", 10) + Device.function(11, 2, 4, LOG_VALUE) + Device.property("_logValue", 11)
                + Device.op(0, "RWLON") + log("first", "fruit", 10)
                + Device.op(0, "XSY" + Device.s("_logValue") + "4!C" + Device.s("%0 apples") + "D5!C"
                        + Device.s("fruit") + "D10!")
                + Device.op(0, "HV" + Device.s("t1")) + Device.op(0, "LN" + Device.s("")) + Device.op(0, "LY" + Device.s("fruit"))
                + log("a vegetable", "veg", 10) + log("kept", "fruit", 10) + Device.op(0, "vs5!")
                + log("too verbose", "fruit", 10) + Device.op(0, "LL0!"));
        device.start("Max-Log-Lines: 2\nRemote-Gateway: " + device.url("start") + "\n", "--rms", "file");
        device.waitForPrinted(FETCHED);
        assertTrue(device.printed("event=19535 " + Device.s("10|fruit|null|first")));
        assertTrue(device.printed("event=19535 " + Device.s("10|fruit|t1|kept")));
        assertFalse(device.printed("vegetable"));
        assertFalse(device.printed("too verbose"));
        device.stop();

        device = new Device().app("start", Device.form("Zoo", "1") + Device.op(0, "LL0!"));
        device.start("Max-Log-Lines: 2\nRemote-Gateway: " + device.url("start") + "\n", "--rms", "file");
        device.waitForPrinted(FETCHED);
    }

    @Test
    public void aPlaceholderPastTheValuesIsKeptAsText() throws Exception {
        device = new Device().app("start", Device.form("Zoo", "1") + Device.function(10, 1, 4, LOG_VALUE)
                + Device.property("_logValue", 10) + Device.op(0, "RWLON") + Device.op(0, "XSY"
                + Device.s("_logValue") + "4!C" + Device.s("%0 of %1") + "D3!C" + Device.s("fruit") + "D5!"));
        device.startSession();
        device.waitForPrinted("|3 of %1");
    }

    @Test
    public void aLogThatCannotBeReadIsDroppedAndTheNextStartGoesOn() throws Exception {
        Device.delete(new File(System.getProperty("user.home"), ".microemulator"));
        device = new Device().app("start", Device.form("Zoo", "1"));
        device.startSession("--rms", "file");
        // Record 1 is gone, so the next start cannot read the line it counts.
        RecordStore log = RecordStore.openRecordStore("scriptlog", true);
        log.addRecord(new byte[] { 'a' }, 0, 1);
        log.addRecord(new byte[] { 'b' }, 0, 1);
        log.deleteRecord(1);
        log.closeRecordStore();
        device.stop();
        device = new Device().app("start", Device.form("Zoo", "1"));
        LifecycleTest.shownForm(device.startSession("--rms", "file"), "Zoo");
    }

    @Test
    public void aHandlerOnAFormLogsThroughTheApplicationsFilter() throws Exception {
        // Level 5 passes the log level that the other test may have set in this VM.
        device = new Device().app("start", Device.form("Zoo", "1") + Device.function(4, 1, 1, Device.constant(0)
                + Device.constant(1) + Device.number(5) + "c\0\u0001" + Device.RETURN, "pressed", "fruit")
                + Device.property(3, "_onCommandAction", 4) + Device.op(0, "RWLON"));
        RemoteMidlet midlet = device.startSession();
        Form form = LifecycleTest.shownForm(midlet, "Zoo");
        midlet.menu.getItem(3).commandAction((Command) midlet.menu.getItem(1).value, form);
        device.waitForPrinted("5|fruit|");
    }
}
