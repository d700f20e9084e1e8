import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

public class ScriptTest {
    Device device;

    @After
    public void stop() {
        device.stop();
    }

    @Test
    public void downloadedFunctionsHandleTheUsersActions() throws Exception {
        device = new Device().app("start", "N1!CI0!" + Device.s("Go") + "4!1!" + "N2!TF0!" + Device.s("Name") + Device.s("")
                + "20!0!" + "N3!FM0!" + Device.s("Zoo") + "1!2!1!1!" + "N4!LB0!" + Device.s("Pick") + "3!0!"
                + Device.op(4, "SC2!" + Device.s("one") + "0!" + Device.s("two") + "0!") + "N5!CV0!N0!"
                + Device.function(6, 1, 1, Device.keep(0), "_got") + Device.function(7, 2, 2, Device.keep(0), "_got")
                + Device.property(3, "_onCommandAction", 6) + Device.property(2, "_onTextFieldAction", 6)
                + Device.property(4, "_onChooserSelect", 6) + Device.property(5, "_onCanvasKeyDown", 7)
                + Device.property("_form", 3) + Device.property("_list", 4) + Device.property("_canvas", 5));
        RemoteMidlet midlet = device.startSession();
        ChatScreen app = midlet.menu;
        app.getItem(3).commandAction((Command) app.getItem(1).value, (Form) app.getItem(3).value);
        assertEquals(app.getItem(1), app.getItem(3).getSlot("_got"));
        TextField field = (TextField) app.getItem(2).value;
        field.setString("Ann");
        app.getItem(3).itemStateChanged(field);
        assertEquals("Ann", app.getItem(2).getSlot("_got"));
        List list = (List) app.getItem(4).value;
        list.setSelectedIndex(1, true);
        app.getItem(4).commandAction(List.SELECT_COMMAND, list);
        assertEquals(GuiObject.boxInt(1), app.getItem(4).getSlot("_got"));
        ((GameCanvas) app.getItem(5).value).keyPressed(49);
        assertEquals(GuiObject.boxInt(49), app.getItem(5).getSlot("_got"));
    }

    @Test
    public void theGatewayCallsFunctionsAndAFailingOneReachesTheErrorHandler() throws Exception {
        String five = Device.number(5) + "\u0011" + Device.constant(0) + "\u0029" + Device.number(1) + Device.RETURN;
        device = new Device().app("start", Device.form("Zoo", "1")
                + Device.function(10, 1, 1, Device.keep(0), "_x") + Device.property("_keep", 10)
                + Device.function(11, 2, 0, five, "_e") + Device.property("_five", 11)
                + Device.function(12, 3, 0, "K") + Device.property("_fail", 12)
                + Device.function(13, 4, 3, "\u0006\0\0\u0011\u0003\0\0\u0029\u0006\0\u0002\u0011\u0003\0\u0001\u0029"
                        + Device.number(1) + Device.RETURN,
                        "_frames", "_rap")
                + Device.property("_onRapError", 13)
                + Device.op(0, "XSY" + Device.s("_keep") + "1!D7!") + Device.op(0, "ES11!") + Device.op(0, "ES12!"));
        RemoteMidlet midlet = device.startSession();
        GuiObject application = midlet.menu.getItem(0);
        assertEquals(GuiObject.boxInt(7), application.getSlot("_x"));
        assertEquals(GuiObject.boxInt(5), application.getSlot("_e"));
        assertEquals("java.lang.RuntimeException: #5", application.getSlot("_rap"));
        assertEquals(Arrays.asList(application), ((GuiObject) application.getSlot("_frames")).value);
    }

    @Test
    public void scriptsKeepValuesInRecordStores() throws Exception {
        String add = Device.call(1, "AE");
        String name = Device.constant(1);
        String code = Device.APPLICATION + Device.constant(0) + Device.LOOKUP
                + Device.number(42) + name + "\\" + add      // save
                + name + "^" + add                          // load
                + name + "`" + add                          // size
                + name + "_" + add                          // exists
                + name + "]" + add                          // delete
                + name + "_" + add                          // exists
                + name + "`" + add                          // size of a missing store
                + name + "]" + add                          // delete of a missing store
                + name + "^" + add + Device.RETURN;         // load of a missing store fails
        device = new Device().app("start", Device.form("Zoo", "1") + "N10!RA0!" + Device.property("_out", 10)
                + Device.function(11, 1, 0, code, "_out", "x") + Device.function(12, 2, 3, Device.keep(2), "_rap")
                + Device.property("_onRapError", 12) + Device.op(0, "ES11!"));
        RemoteMidlet midlet = device.startSession();
        GuiObject application = midlet.menu.getItem(0);
        Vector out = (Vector) midlet.menu.getItem(10).value;
        assertEquals(8, out.size());
        assertEquals(Arrays.asList(GuiObject.boxInt(0), GuiObject.boxInt(42)), out.subList(0, 2));
        assertEquals(Arrays.asList(GuiObject.TRUE_VALUE, GuiObject.boxInt(0), GuiObject.FALSE_VALUE,
                GuiObject.boxInt(-100903), GuiObject.boxInt(-100903)), out.subList(3, 8));
        assertEquals("java.lang.RuntimeException: #4", application.getSlot("_rap"));
    }
}
