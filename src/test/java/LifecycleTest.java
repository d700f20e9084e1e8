/*
 * Drives whole application lifecycles through the emulator and the gateway. The tests cover
 * opening further applications and switching back through a list, quitting, recovering after the
 * gateway stops, script handlers for network errors and pausing, and timed polling followed by an
 * exit. Commands are pressed by calling commandAction directly with objects taken from the chat's
 * items. The tests then wait on the display, on Task's static fields or on lines in the gateway
 * transcript.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class LifecycleTest {
    Device device;

    @After
    public void stop() {
        device.stop();
    }

    /**
     * Matching the title as well as the type keeps an earlier form, still current for a moment,
     * from passing.
     */
    static Form shownForm(RemoteMidlet midlet, String title) {
        Device.waitFor("the form " + title, () -> midlet.display.getCurrent() instanceof Form
                && title.equals(midlet.display.getCurrent().getTitle()));
        return (Form) midlet.display.getCurrent();
    }

    @Test
    public void opensSecondApplicationsAndSwitchesBetweenThem() throws Exception {
        device = new Device();
        // The start answer ends with OY and the second application's URL. second.1 answers the
        // Next press on the Second form with the third URL, so one session ends with three
        // applications.
        device.app("start", Device.form("First", "1") + "OY" + Device.s(device.url("second")))
                .app("second", Device.form("Second", "2"))
                .app("second.1", Device.op(0, "UL" + Device.s(device.url("third"))))
                .app("third", Device.form("Third", "3"));
        RemoteMidlet midlet = device.startSession();
        Form second = shownForm(midlet, "Second");
        // Items 1 and 3 are the command and the form that Device.form builds; calling
        // commandAction directly acts as the user's press.
        midlet.menu.getItem(3).commandAction((Command) midlet.menu.getItem(1).value, second);
        Form third = shownForm(midlet, "Third");
        // There are three groups, First, Second and Third, and the gateway numbers them from 0, so
        // Third is printed as group 2.
        assertEquals(3, Task.groupCount);
        device.waitForPrinted("group 2 O " + device.url("third"));
        // commands[0] on the Third form brings up a List with one entry for each open application.
        // Selecting index 0 goes back to First.
        midlet.commandAction(midlet.commands[0], third);
        Device.waitFor("the list", () -> midlet.display.getCurrent() instanceof List);
        List list = (List) midlet.display.getCurrent();
        assertEquals(3, list.size());
        list.setSelectedIndex(0, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
        shownForm(midlet, "First");
    }

    @Test
    public void quittingTheLastApplicationExits() throws Exception {
        // The replace turns the last flag of the form's RWAC operation from N to Y. Pressing Next
        // then brings the start.1 answer, Q with an empty text.
        device = new Device().app("start", Device.form("Zoo", "1").replace("RWACN", "RWACY"))
                .app("start.1", "Q" + Device.s(""));
        RemoteMidlet midlet = device.startSession();
        Form form = shownForm(midlet, "Zoo");
        midlet.menu.getItem(3).commandAction((Command) midlet.menu.getItem(1).value, form);
        Device.waitFor("the exit", () -> midlet.destroyed);
        // After the exit the transcript must show a kind=25 request for session s1.
        device.waitForPrinted("request kind=25 session=s1");
    }

    @Test
    public void aNetworkFailureOffersRetryAndRestoresTheApplication() throws Exception {
        device = new Device();
        device.app("start", Device.form("Plain", "1") + "OY" + Device.s(device.url("canvas")))
                .app("canvas", "N1!CV0!N0!" + Device.op(1, "SU" + Device.s("Canvas")) + Device.op(1, "SV")
                        + Device.op(0, "UC") + Device.op(0, "SP" + Device.n(200))
                        + Device.op(0, "SAC" + Device.s(device.url("canvas")) + "Y" + Device.s("_appUrl")));
        RemoteMidlet midlet = device.startSession();
        Device.waitFor("the canvas", () -> "Canvas".equals(midlet.display.getCurrent().getTitle()));
        // The chats are captured before the failure so the first application's state and alerts
        // can be checked after the restore.
        ChatScreen[] groups = Task.getChats();
        int port = device.gateway.server.getAddress().getPort();
        // The canvas application sets SP200!, so it keeps exchanging and the next exchange fails.
        // The MIDlet then shows the form titled strings[5] and marks its session as not live.
        device.gateway.server.stop(0);
        Form info = shownForm(midlet, midlet.strings[5]);
        assertFalse(Task.sessionLive);
        // The new gateway reuses the port and the application directory, so the URLs the MIDlet
        // already holds reach it and serve the same files.
        Gateway again = new Gateway(device.apps, port);
        try {
            // Sending commands[3] on the info form starts the retry that the following waits
            // observe.
            midlet.commandAction(midlet.commands[3], info);
            // The new gateway knows no s1, so the transcript must show a kind=1 request for s1
            // refused as an unknown session. It must also show the canvas URL sent with its state,
            // group 0 printed with X, and canvas reopened as group 1.
            Device.waitFor("the restore", () -> again.transcript.indexOf("group 1 <- canvas") > 0);
            assertTrue(again.transcript.indexOf("request kind=1 session=s1") >= 0);
            assertTrue(again.transcript.indexOf("unknown session") > 0);
            assertTrue(again.transcript.indexOf(" " + device.url("canvas") + " state=") > 0);
            assertTrue(again.transcript.indexOf("group 0 X") > 0);
            // The first application is left in state 1, holding an alert built from strings[2] and
            // the reason G6.
            assertEquals(1, groups[0].state);
            assertEquals(midlet.strings[2] + " (Reason: G6)", ((Alert) groups[0].alerts.firstElement()).getString());
            Device.waitFor("the session", () -> Task.sessionLive);
            Device.waitFor("the canvas", () -> "Canvas".equals(midlet.display.getCurrent().getTitle()));
        } finally {
            // The MIDlet now talks to again, which Device.stop does not stop. So the close request
            // is awaited here before again is stopped, and @After then finds the MIDlet destroyed
            // and skips destroyApp.
            midlet.destroyApp(true);
            Device.waitFor("the close request", () -> null == Task.actions[0]);
            again.server.stop(0);
        }
    }

    @Test
    public void aScriptHandlesTheNetworkFailure() throws Exception {
        device = new Device().app("start", Device.form("Zoo", "1")
                + Device.function(4, 1, 1, Device.KEEP_ARGUMENT, "_reason") + Device.property("_onNetworkError", 4));
        RemoteMidlet midlet = device.startSession();
        Form form = shownForm(midlet, "Zoo");
        device.gateway.server.stop(0);
        midlet.menu.getItem(3).commandAction((Command) midlet.menu.getItem(1).value, form);
        GuiObject application = midlet.menu.getItem(0);
        Device.waitFor("_onNetworkError", () -> null != application.getSlot("_reason"));
        assertEquals("Zoo", midlet.display.getCurrent().getTitle());
        midlet.destroyApp(true);
    }

    @Test
    public void pauseStopsPollingUntilTheResume() throws Exception {
        device = new Device().app("start", Device.form("Zoo", "1")
                + Device.function(4, 1, 1, Device.KEEP_ARGUMENT, "_paused") + Device.property("_onMidletPaused", 4)
                + Device.function(5, 2, 1, Device.KEEP_ARGUMENT, "_active") + Device.property("_onAppActivate", 5));
        RemoteMidlet midlet = device.startSession();
        shownForm(midlet, "Zoo");
        GuiObject application = midlet.menu.getItem(0);
        // The pause goes through MIDletBridge as the emulator would send it; checks wait until
        // Task.actions[0] is empty.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Device.waitFor("the pause", () -> null == Task.actions[0]);
        assertTrue(Task.paused);
        assertEquals(GuiObject.TRUE_VALUE, application.getSlot("_paused"));
        assertEquals(GuiObject.FALSE_VALUE, application.getSlot("_active"));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // Resuming starts polling again, which shows as a new kind=1 request for s1.
        device.waitForPrinted("request kind=1 session=s1");
        assertEquals(GuiObject.FALSE_VALUE, application.getSlot("_paused"));
        assertEquals(GuiObject.TRUE_VALUE, application.getSlot("_active"));
        Device.waitFor("the poll", () -> null != Task.actions[0] && !Task.paused);
    }

    @Test
    public void pollsEveryTimeoutAndExitsWhenAsked() throws Exception {
        // The string width (SW) that the exit's answer asks for is an exchange still queued at the exit.
        device = new Device().app("start", Device.form("Zoo", "1") + Device.op(0, "SP" + Device.n(100)))
                .app("start.1", Device.op(0, "SW0!0!0!" + Device.s("Zoo")) + Device.op(0, "CF"));
        RemoteMidlet midlet = device.startSession();
        Form form = shownForm(midlet, "Zoo");
        // split yields one more piece than there are matches followed by text, so a length above 2
        // means at least two polls.
        Device.waitFor("two polls", () -> device.gateway.transcript.toString().split("kind=1 ").length > 2);
        midlet.menu.getItem(3).commandAction((Command) midlet.menu.getItem(1).value, form);
        Device.waitFor("the exit", () -> midlet.destroyed);
        device.waitForPrinted("request kind=25 session=s1");
        Device.waitFor("the close request", () -> null == Task.actions[0]);
        // A length of exactly 2 means the kind=25 request was sent once, although the exit ran
        // with an exchange still queued.
        assertEquals("one close request", 2, device.gateway.transcript.toString().split("kind=25 ").length);
    }
}
