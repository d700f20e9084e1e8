/*
 * Checks how screens respond to the user: keys typed into a form's text field, an alert dismissed
 * from the gateway, and a second application that quits. Keys go through the emulated device's
 * buttons and input method, and alerts are dismissed through the display access. This way the
 * MIDlet's own event paths run, and the results are read from the display and the gateway
 * transcript.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

public class ScreensTest {
    Device device;

    @After
    public void stop() {
        device.stop();
    }

    /** Presses and releases the phone's button name, as the user does. */
    static void press(String name) {
        // The buttons are searched by name, and the first match is pressed and released through
        // the J2SE input method as one key stroke.
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) o;
            if (name.equals(button.getName())) {
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                return;
            }
        }
        // A test naming a button that the device lacks fails here instead of waiting until it
        // times out.
        throw new AssertionError("no button " + name);
    }

    static void dismiss(RemoteMidlet midlet, Alert alert) {
        // DISMISS_COMMAND is what an Alert reports when it is dismissed, so sending it through the
        // display access takes the same path as a user dismissal.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
    }

    @Test
    public void aFormTakesKeysBeforeAndAfterAnAnswer() throws Exception {
        // The form holds the status item 2, the text field 4 and the command 1. start.1 and
        // start.2 answer the two field events in turn.
        device = new Device().app("start", "N1!CI0!" + Device.s("Next") + "4!1!N2!ST0!" + Device.s("Status")
                + Device.s("1") + "N4!TF0!" + Device.s("Name") + Device.s("") + "10!0!" + Device.op(4, "RWREY")
                + "N3!FM0!" + Device.s("Zoo") + "2!2!4!1!1!" + Device.op(3, "SV") + Device.op(0, "UC"))
                .app("start.1", Device.op(0, "UC")).app("start.2", Device.op(0, "UC"));
        RemoteMidlet midlet = device.startSession();
        LifecycleTest.shownForm(midlet, "Zoo");
        // DOWN moves focus from the status item to the text field, and the first stroke of key 2
        // types a, sent as s("a"), which is 1!a.
        press("DOWN");
        press("2");
        device.waitForPrinted("group 0 E object=4 event=21061 1!a");
        device.waitForPrinted("group 0 <- start.1");
        // Waiting for the Zoo form again after start.1 is served shows the answer left the form
        // current before the next key.
        LifecycleTest.shownForm(midlet, "Zoo");
        press("3");
        // Only the length prefix is matched: 2! shows the field now holds two characters, with the
        // earlier a kept across the answer.
        device.waitForPrinted("group 0 E object=4 event=21061 2!");
    }

    @Test
    public void aDismissedGatewayAlertGivesTheFormBack() throws Exception {
        // Object 5 is an alert opened with VS and -2. It stays in the chat's alerts until it is
        // dismissed.
        device = new Device().app("start", Device.form("Zoo", "1") + "N5!AL0!" + Device.s("Notice")
                + Device.s("Closed today") + "0!3!" + Device.op(5, "VS" + Device.n(-2)));
        RemoteMidlet midlet = device.startSession();
        ChatScreen group = midlet.menu;
        Device.waitFor("the alert", () -> !group.alerts.isEmpty());
        // For a gateway-made alert, alerts holds the GuiObject whose value is the Alert. After a
        // quit message, alerts holds the Alert itself.
        dismiss(midlet, (Alert) ((GuiObject) group.alerts.firstElement()).value);
        LifecycleTest.shownForm(midlet, "Zoo");
    }

    @Test
    public void theOtherApplicationComesBackAfterAQuitMessage() throws Exception {
        device = new Device();
        device.app("start", Device.form("First", "1") + "OY" + Device.s(device.url("second")))
                .app("second", Device.form("Second", "2"))
                .app("second.1", "Q" + Device.s("The kiosk is closed"));
        RemoteMidlet midlet = device.startSession();
        Form second = LifecycleTest.shownForm(midlet, "Second");
        // menu is read once Second shows, so items 1 and 3 are the second application's command
        // and form.
        ChatScreen group = midlet.menu;
        group.getItem(3).commandAction((Command) group.getItem(1).value, second);
        // The quit answer carries a text, so an alert appears, and dismissing it must bring back
        // the First form.
        Device.waitFor("the quit alert", () -> !group.alerts.isEmpty());
        dismiss(midlet, (Alert) group.alerts.firstElement());
        LifecycleTest.shownForm(midlet, "First");
    }
}
