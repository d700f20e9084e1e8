import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Test;

public class MediaTest {
    Device device;

    @After
    public void stop() {
        device.stop();
    }

    @Test
    public void playsAToneIntoTheStandInDevice() throws Exception {
        assertTrue(AudioSystem.getMixerInfo().length > 0);
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            device = new Device().app("start", Device.form("Zoo", "1") + Device.op(0, "PT" + Device.n(60) + Device.n(200)
                    + Device.n(50)) + "N10!RA0!" + Device.property("_done", 10));
            RemoteMidlet midlet = device.startSession();
            Device.waitFor("the tone", () -> null != midlet.menu.getItem(0).getSlot("_done"));
            Thread.sleep(300);
        } finally {
            System.setErr(err);
        }
        assertFalse(printed.toString(), printed.toString().contains("Exception"));
    }

    @Test
    public void anOperationOnAPlayerThatFailedReportsToTheScript() throws Exception {
        device = new Device().app("start", Device.form("Zoo", "1") + "N10!MP0!Y" + Device.s("http://127.0.0.1/a.wav")
                + Device.property("_player", 10) + Device.function(11, 1, 2, Device.keep(1), "_error")
                + Device.property(10, "_onPlayerUpdate", 11)).app("start.1", Device.op(10, "GO"));
        RemoteMidlet midlet = device.startSession();
        GuiObject player = midlet.menu.getItem(10);
        midlet.menu.getItem(3).commandAction((Command) midlet.menu.getItem(1).value, (Form) midlet.menu.current);
        device.waitForPrinted("group 0 <- start.1");
        Device.waitFor("the error", () -> null != player.getSlot("_error"));
        assertEquals("javax.microedition.media.MediaException: No player for http://127.0.0.1/a.wav",
                player.getSlot("_error"));
    }

    @Test
    public void aPlayerThatCannotBeMadeReportsToTheGatewayAndCloses() throws Exception {
        device = new Device().app("start", Device.form("Zoo", "1") + Device.entry(1, null, "RIFF") + "N9!TS0!1!N"
                + "N10!MP0!N9!" + Device.property("_player", 10) + Device.op(10, "RWPUN"))
                .app("start.1", Device.op(10, "PF") + Device.op(10, "CC"));
        RemoteMidlet midlet = device.startSession();
        GuiObject player = midlet.menu.getItem(10);
        midlet.menu.getItem(3).commandAction((Command) midlet.menu.getItem(1).value, (Form) midlet.menu.current);
        Device.waitFor("the close", () -> !midlet.menu.connections.contains(player));
        device.waitForPrinted("group 0 E object=10 event=20565 5!error!");
    }

    @Test
    public void playerEventsReachTheScript() throws Exception {
        String record = Device.APPLICATION + Device.constant(0) + Device.LOOKUP + "\u0006\0\0" + Device.call(1, "AE")
                + Device.RETURN;
        device = new Device().app("start", Device.form("Zoo", "1") + "N9!RA0!" + Device.property("_events", 9)
                + "N10!MP0!Y" + Device.s("http://127.0.0.1/a.wav") + Device.property("_player", 10)
                + Device.function(11, 1, 2, record, "_events") + Device.property(10, "_onPlayerUpdate", 11));
        RemoteMidlet midlet = device.startSession();
        GuiObject player = midlet.menu.getItem(10);
        player.playerUpdate(null, "started", new Long(2000));
        Device.waitFor("the event", () -> ((Vector) midlet.menu.getItem(9).value).contains("started"));
    }
}
