import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

public class ServicesTest {
    Device device;

    @After
    public void stop() {
        device.stop();
    }

    @Test
    public void scriptsAskTheDeviceForItsServices() throws Exception {
        String out = Device.APPLICATION + Device.constant(0) + Device.LOOKUP;
        String add = Device.call(1, "AE");
        String code = out + Device.APPLICATION + Device.constant(1) + Device.call(1, "JP") + add
                + Device.APPLICATION + Device.constant(2) + Device.call(1, "CK") + add
                + Device.APPLICATION + Device.number(100) + Device.call(1, "VB") + add
                + Device.number(100) + "k" + add
                + Device.APPLICATION + Device.number(20) + Device.call(1, "WT") + "\u0005"
                + Device.APPLICATION + Device.constant(3) + Device.call(1, "PR") + add + Device.RETURN;
        device = new Device().app("start", Device.form("Zoo", "1") + "N10!RA0!" + Device.property("_out", 10)
                + Device.function(11, 1, 0, code, "_out", "MIDlet-Data-Size", "javax.microedition.io.Connector.http",
                        "tel:5550000")
                + Device.op(0, "ES11!"));
        RemoteMidlet midlet = device.startSession();
        Vector results = (Vector) midlet.menu.getItem(10).value;
        // MicroEmulator leaves the permission undecided, has no vibrator or backlight, and turns down the request.
        assertEquals(Arrays.asList("64000", GuiObject.boxInt(-1), GuiObject.FALSE_VALUE, GuiObject.FALSE_VALUE, ""),
                results);
    }

    @Test
    public void theGatewayAsksForATextWidthAndKeepsADeviceId() throws Exception {
        Device.delete(new File(System.getProperty("user.home"), ".microemulator"));
        device = new Device().app("start", Device.form("Zoo", "1") + Device.op(0, "SW0!0!8!" + Device.s("Zoo"))
                + Device.op(0, "IDY4321!"));
        device.startSession("--rms", "file");
        device.waitForPrinted("group 0 E object=0 event=21335 " + Font.getFont(0, 0, 8).stringWidth("Zoo") + "!");
        assertTrue(!device.printed(" ID="));
        device.stop();

        device = new Device().app("start", Device.form("Zoo", "1"));
        device.startSession("--rms", "file");
        device.waitForPrinted(" ID=4321");
    }

    @Test
    public void thePauseRequestPausesTheMidlet() throws Exception {
        device = new Device().app("start", Device.form("Zoo", "1") + Device.op(0, "PMY"));
        device.startSession();
        Device.waitFor("the pause", () -> Task.paused && null == Task.actions[0]);
    }
}
