/*
 * Starts the client against a gateway stub built by Device and checks its entry cache. The tests
 * cover an entry kept in a file record store across two starts, least-recently-used eviction in a
 * small cache, refusal of an entry larger than the cache, and a store that starts empty when it is
 * reopened with another data size. Each test ends by stopping its device.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CacheTest {
    static final String PNG;
    static {
        try {
            // Read as ISO-8859-1 so that each byte maps to exactly one char and passes through a
            // string entry unchanged.
            PNG = new String(Files.readAllBytes(new File("src/main/resources/splash.png").toPath()), "ISO-8859-1");
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    Device device;

    @Before
    public void emptyStores() throws Exception {
        // Removes the emulator's stored data under the home directory, so record stores from an
        // earlier test cannot leak in.
        Device.delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    @After
    public void stop() {
        device.stop();
    }

    /** A form showing the image of entry t (object 5 the image, 4 the image item). */
    static String imageForm(int t) {
        return "N5!IF0!" + Device.n(t) + "N" + "N4!SI0!" + Device.s("Picture") + "5!0!" + Device.s("") + "N3!FM0!"
                + Device.s("Pictures") + "1!4!0!" + Device.op(3, "SV") + Device.op(0, "UC");
    }

    static ImageItem shownImage(RemoteMidlet midlet) {
        // Waits until the current screen is the form titled Pictures, and returns its first item.
        Device.waitFor("the picture", () -> midlet.display.getCurrent() instanceof Form
                && "Pictures".equals(midlet.display.getCurrent().getTitle()));
        return (ImageItem) ((Form) midlet.display.getCurrent()).get(0);
    }

    @Test
    public void keepsAnEntryAcrossStarts() throws Exception {
        device = new Device().app("start", Device.entry(1, "0123456789abcdef", PNG) + imageForm(1));
        RemoteMidlet first = device.startSession("--rms", "file");
        // The width shows that the image was decoded from the entry's bytes.
        assertEquals(32, shownImage(first).getImage().getWidth());
        Device.waitFor("the entry to be cached", () -> 3 == ((ListNode) first.entries.elementAt(1)).getState());
        device.stop();

        // The second start sends no entry data, so the picture can only come from the record store
        // kept from the first run.
        device = new Device().app("start", imageForm(1));
        RemoteMidlet second = device.startSession("--rms", "file");
        device.waitForPrinted("keys: 2");
        assertEquals(32, shownImage(second).getImage().getWidth());
    }

    @Test
    public void pushesOutTheLeastRecentlyUsedEntry() throws Exception {
        String data = "0123456789012345678901234567890123456789";
        device = new Device().app("start", Device.entry(1, "key1............", data) + Device.entry(2, "key2............", data)
                + Device.entry(3, "key3............", data) + Device.entry(4, "key4............", data));
        // MIDlet-Data-Size sets the cache to 760, too small for all four entries, so storing the
        // last one pushes out the first, least recently used one.
        RemoteMidlet midlet = device.start("MIDlet-Data-Size: 760\nRemote-Gateway: " + device.url("start") + "\n");
        Device.waitFor("the last entry to be cached", () -> midlet.entries.size() == 5
                && 3 == ((ListNode) midlet.entries.elementAt(4)).getState());
        ListNode first = (ListNode) midlet.entries.elementAt(1);
        assertEquals(0, first.getState());
        assertEquals(data, new String(first.data, "ISO-8859-1"));
        assertEquals(3, ((ListNode) midlet.entries.elementAt(2)).getState());
        assertEquals(3, RemoteMidlet.readInt3(0));
    }

    @Test
    public void refusesAnEntryLargerThanTheCache() throws Exception {
        // The PNG entry does not fit in 760, so it is refused with state 4 but still shown;
        // reconnect then sends the queued 'C' record.
        device = new Device().app("start", Device.entry(1, "0123456789abcdef", PNG) + imageForm(1) + Device.op(3, "RWACN"));
        RemoteMidlet midlet = device.start("MIDlet-Data-Size: 760\nRemote-Gateway: " + device.url("start") + "\n");
        ImageItem picture = shownImage(midlet);
        assertNotNull(picture.getImage());
        assertEquals(4, ((ListNode) midlet.entries.elementAt(1)).getState());
        Task.reconnect();
        device.waitForPrinted("group 0 C 1");
    }

    @Test
    public void aCacheOfAnotherSizeStartsEmpty() throws Exception {
        device = new Device().app("start", Device.entry(1, "0123456789abcdef", PNG) + imageForm(1));
        RemoteMidlet midlet = device.startSession("--rms", "file");
        Device.waitFor("the entry to be cached", () -> 3 == ((ListNode) midlet.entries.elementAt(1)).getState());
        device.stop();

        device = new Device().app("start", imageForm(0));
        // The same file store is reopened with a different data size, so no key from the first run
        // is taken over.
        RemoteMidlet second = device.start("MIDlet-Data-Size: 760\nRemote-Gateway: " + device.url("start") + "\n",
                "--rms", "file");
        device.waitForPrinted("keys: 1");
        assertEquals(1, second.entries.size());
        assertEquals(0, RemoteMidlet.readInt3(0));
    }
}
