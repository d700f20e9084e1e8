/*
 * Drives the client MIDlet end to end against a gateway set up through Device. Each test scripts
 * the gateway's answers by application name: "start" answers the opening request, and "start.1"
 * answers the next request that carries that group's records. The test then starts a session and
 * checks what the gateway printed and what the MIDlet's display and menu objects hold. Restart
 * tests run two devices in turn with a file-backed record store, so state written in the first run
 * is still there in the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

public class SessionTest {
    /**
     * Some tests stop this device and then assign a new one to simulate a restart, so the hook
     * below only has to stop the last one.
     */
    Device device;

    /**
     * JUnit runs this even when the test fails, so the device a test started is stopped before the
     * next test builds its own.
     */
    @After
    public void stop() {
        device.stop();
    }

    @Test
    public void startsTheSessionWithTheConfiguredGateway() throws Exception {
        device = new Device().app("start", Device.form("Zoo", "Welcome"));
        RemoteMidlet midlet = device.startSession();
        // The gateway prints the request line, the device info, the key count and each group's
        // records before it prints what it served. Waiting for the served line therefore
        // guarantees that every printed() check below can already see its text.
        device.waitForPrinted("group 0 <- start");
        // The session field is empty because no session exists yet. Kind 0 is the request on which
        // the gateway opens a new session.
        assertTrue(device.printed("request kind=0 session= tag="));
        assertTrue(device.printed(" width=176 "));
        // The gateway prints the key block's length divided by 16, so "1" means a block of 16 to
        // 31 bytes.
        assertTrue(device.printed("keys: 1"));
        assertTrue(device.printed("group 0 O " + device.url("start")));
        assertEquals(1, midlet.mode);
        assertEquals(3, midlet.getState());
    }

    @Test
    public void opensTheGatewayChosenFromTheList() throws Exception {
        device = new Device().app("start", Device.form("Zoo", "Welcome")).app("second", Device.form("Second", "Two"));
        // With two gateway properties the MIDlet offers a List instead of connecting at once. The
        // display is polled because it is set after start returns.
        RemoteMidlet midlet = device.start("Remote-Gateway-1: " + device.url("start") + "\nRemote-Gateway-2: "
                + device.url("second") + "\n");
        Device.waitFor("the list", () -> midlet.display.getCurrent() instanceof List);
        List list = (List) midlet.display.getCurrent();
        assertEquals(2, list.size());
        list.setSelectedIndex(1, true);
        // Selecting index 1 and firing the MIDlet's command at index 4 on the list must open the
        // second gateway. The gateway confirms this by serving "second" to group 0.
        midlet.commandAction(midlet.commands[4], list);
        device.waitForPrinted("group 0 <- second");
        Device.waitFor("the second form", () -> midlet.display.getCurrent() instanceof Form);
        assertEquals("Second", midlet.display.getCurrent().getTitle());
    }

    @Test
    public void buildsTheScreenFromTheGatewayCommands() throws Exception {
        device = new Device().app("start", Device.form("Zoo", "Welcome"));
        RemoteMidlet midlet = device.startSession();
        Device.waitFor("the form", () -> midlet.display.getCurrent() instanceof Form);
        Form form = (Form) midlet.display.getCurrent();
        assertEquals("Zoo", form.getTitle());
        assertEquals("Welcome", ((StringItem) form.get(0)).getText());
        // Object 1 of the menu group holds the command added by the form answer. Object 3 holds
        // the form, which the event tests rely on.
        assertEquals("Next", ((Command) midlet.menu.getItem(1).value).getLabel());
    }

    @Test
    public void sendsAnEventAndAppliesTheAnswer() throws Exception {
        device = new Device().app("start", Device.form("Zoo", "Welcome"))
                .app("start.1", Device.op(2, "ST" + Device.s("Answered")));
        RemoteMidlet midlet = device.startSession();
        Device.waitFor("the form", () -> midlet.display.getCurrent() instanceof Form);
        Form form = (Form) midlet.display.getCurrent();
        GuiObject formObject = midlet.menu.getItem(3);
        // Firing that command sends an E record for object 3. The gateway prints its event as the
        // first two payload bytes read big-endian, then the rest as text, and answers with
        // start.1, whose ST op replaces the item text.
        formObject.commandAction((Command) midlet.menu.getItem(1).value, form);
        device.waitForPrinted("group 0 E object=3 event=16707 1!");
        Device.waitFor("the answer", () -> "Answered".equals(((StringItem) form.get(0)).getText()));
    }

    @Test
    public void anUnknownCommandClosesItsGroup() throws Exception {
        // The trailing "Z" comes after a complete form answer. The group must leave state 0 and
        // queue an alert naming the reason, and the whole task must be marked failed.
        device = new Device().app("start", Device.form("Zoo", "Welcome") + "Z");
        device.startSession();
        ChatScreen group = Task.getChats()[0];
        Device.waitFor("the group to fail", () -> 0 != group.state && !group.alerts.isEmpty());
        assertTrue(((Alert) group.alerts.firstElement()).getString().indexOf("(Reason: A6)") > 0);
        assertTrue(Task.failed);
    }

    @Test
    public void aStoreOfAnotherCacheVersionIsWipedAndTheStartGoesOn() throws Exception {
        device = new Device().app("start", Device.form("Zoo", "Welcome"));
        // "--rms file" keeps record stores on disk, so the record change made between the two runs
        // reaches the second start.
        device.startSession("--rms", "file");
        RemoteMidlet.recordOp(3, 1, 0);
        device.stop();
        device = new Device().app("start", Device.form("Zoo", "Welcome"));
        RemoteMidlet midlet = device.startSession("--rms", "file");
        // The second start must both return 2 from this record operation and still go on to show
        // the form.
        assertEquals(2, RemoteMidlet.recordOp(3, 0, 1));
        Device.waitFor("the form", () -> midlet.display.getCurrent() instanceof Form);
    }

    @Test
    public void aClearedDeviceIdIsNotSentAtTheNextStart() throws Exception {
        // Deleting the emulator's home folder removes stores left by earlier runs, so the first
        // start sends no ID.
        Device.delete(new File(System.getProperty("user.home"), ".microemulator"));
        device = new Device().app("start", Device.form("Zoo", "Welcome") + Device.op(0, "IDY" + Device.n(987654)))
                .app("start.1", Device.op(0, "IDN") + Device.op(2, "ST" + Device.s("Cleared")));
        RemoteMidlet midlet = device.startSession("--rms", "file");
        Form form = LifecycleTest.shownForm(midlet, "Zoo");
        // The answer to this event (start.1) both clears the ID and sets the text. Waiting for the
        // text before stopping ensures the clear was applied.
        midlet.menu.getItem(3).commandAction((Command) midlet.menu.getItem(1).value, form);
        Device.waitFor("the answer", () -> "Cleared".equals(((StringItem) form.get(0)).getText()));
        device.stop();
        device = new Device().app("start", Device.form("Zoo", "Welcome"));
        device.startSession("--rms", "file");
        // The restarted device's printed device info must carry no ID key.
        assertFalse(device.printed(" ID="));
    }
}
