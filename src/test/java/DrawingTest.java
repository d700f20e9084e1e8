/*
 * Checks that drawing reaches the screen. Each test serves a start application that builds drawing
 * objects and waits for the result to be shown, then reads pixels back from an image. Two tests
 * paint a canvas into an off-screen image and sample one point. The other reads the image of an
 * item on the shown form. Each test leaves device in its field so that the @After method can stop
 * the MIDlet and the gateway.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.After;
import org.junit.Test;

public class DrawingTest {
    Device device;

    @After
    public void stop() {
        device.stop();
    }

    /** A command block (BL) drawing a filled rectangle of colour rgb at 0,0 and 10 by 10. */
    static String block(int obj, int rgb) {
        // Each of the eight chars is one 16-bit unit of the block. The colour is split low half
        // first, so 0xff0000 gives 0x0000 and then 0x00ff.
        String chars = "" + (char) 0x4643 + (char) (rgb & 0xffff) + (char) (rgb >> 16) + (char) 0x4652 + (char) 0
                + (char) 0 + (char) 10 + (char) 10;
        // Two zero bytes lead the payload, then each unit is written high byte first. That gives 2
        // + 8 × 2 = 18 bytes and the length prefix 18!.
        StringBuilder b = new StringBuilder("\0\0");
        for (char c : chars.toCharArray())
            b.append((char) (c >> 8)).append((char) (c & 0xff));
        return "N" + Device.n(obj) + "BL0!" + Device.n(b.length()) + b;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB values; the mask drops alpha so results compare with plain 0xRRGGBB
        // constants.
        return rgb[0] & 0xffffff;
    }

    /** Paints the canvas twice, as one paint after it is shown may be skipped. */
    static int paintedPixel(GameCanvas canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        canvas.paint(image.getGraphics());
        // The point 5,5 lies inside the 10 by 10 rectangle that the blocks draw at 0,0.
        return pixel(image, 5, 5);
    }

    @Test
    public void aCanvasDrawsItsPainters() throws Exception {
        device = new Device().app("start", block(10, 0xff0000) + "N11!RA0!" + Device.op(11, "SAB10!N0!")
                + "N12!CV0!N0!" + Device.property(12, "_painters", 11) + Device.property("_canvas", 12)
                + Device.op(12, "SV") + Device.op(0, "UC"));
        RemoteMidlet midlet = device.startSession();
        // Object 12 is the canvas, so painting waits until it has become the current displayable.
        Device.waitFor("the canvas", () -> midlet.display.getCurrent() == midlet.menu.getItem(12).value);
        assertEquals(0xff0000, paintedPixel((GameCanvas) midlet.menu.getItem(12).value));
    }

    @Test
    public void anImageBufferIsDrawnIntoAndShown() throws Exception {
        device = new Device().app("start", "N10!iB0!20!20!" + Device.op(10, "FC" + Device.n(0x0000ff))
                + Device.op(10, "FR0!0!20!20!") + Device.op(10, "BR1!") + Device.op(10, "BC" + Device.n(0x00ff00))
                + Device.op(10, "PS0!") + Device.op(10, "RD10!10!20!20!")
                + "N4!SI0!" + Device.s("Buffer") + "10!0!" + Device.s("") + "N3!FM0!" + Device.s("Drawn") + "1!4!0!"
                + Device.property("_buffer", 10) + Device.op(3, "SV") + Device.op(0, "UC"));
        RemoteMidlet midlet = device.startSession();
        Device.waitFor("the form", () -> midlet.display.getCurrent() instanceof Form);
        Image shown = ((ImageItem) ((Form) midlet.display.getCurrent()).get(0)).getImage();
        // The whole 20 by 20 buffer is filled blue first, then green is drawn from 10,10. So 5,5
        // stays blue and 15,15 turns green.
        assertEquals(0x0000ff, pixel(shown, 5, 5));
        assertEquals(0x00ff00, pixel(shown, 15, 15));
    }

    @Test
    public void theSharedCanvasShowsACommandBlockInPlaceOfTheSplash() throws Exception {
        device = new Device().app("start", block(10, 0x00ff00) + Device.property("_overlay", 10)
                + Device.op(0, "SH10!"));
        RemoteMidlet midlet = device.startSession();
        // The overlay goes onto the MIDlet's own canvas, so the test waits for its root to be set
        // rather than for a new displayable.
        Device.waitFor("the overlay", () -> null != midlet.canvas.root);
        assertEquals(0x00ff00, paintedPixel(midlet.canvas));
    }
}
