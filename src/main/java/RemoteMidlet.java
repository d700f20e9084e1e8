/*
 * Drives the application's lifecycle from a MIDlet. The first startApp reads a bundled "rsrc"
 * resource of strings, commands and image keys, opens the settings record store, collects device
 * facts, reloads the script log and the byte cache, then starts a gateway Task or asks the user to
 * pick a gateway. Later starts resume the current mode. A static lifecycle state changes only
 * through transition, and every change is logged into recordBuffer. Static helpers keep a cache in
 * the static cacheData array, whose layout is: entry count in bytes 0-2, next free offset in bytes
 * 3-5, a dirty flag in byte 6, and entries from offset 20. shutdown writes the cache and the
 * script log back to record stores.
 */
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RemoteMidlet extends MIDlet implements CommandListener {

    /**
     * Set by the constructor so the static record and cache helpers can reach the store, the
     * entries and the display.
     */
    static RemoteMidlet instance;
    /**
     * Lifecycle code shared by every reader, with names given by stateName; it is read and written
     * only through the synchronized getState and transition.
     */
    private static int state = 0;
    public String[] strings;

    public Command[] commands;

    public Image[] images;

    public Display display;
    public GameCanvas canvas;
    public ChatScreen menu;
    private RecordStore store;
    public int mode;
    private ChatScreen[] items;
    String[] info;
    /**
     * Holds the resource image nodes first, in resource order, followed by the nodes restored from
     * the cache; removeEntry shifts their cache offsets.
     */
    public Vector entries = new Vector();//list of ListNode
    ChatScreen pendingMenu;
    /**
     * Capacity of cacheData, taken from the MIDlet-Data-Size property minus 500.
     */
    final int dataSize;
    final int memThreshold;
    final int sweepObjLimit;
    static int resetCount;
    static boolean paused = false;
    /**
     * One String per record of the "scriptlog" store, loaded on the first start and written back
     * in order by shutdown.
     */
    final Vector scriptLog = new Vector();
    final int maxLogLines;

    /**
     * Allows one automatic restart of startApp after a failed initialization; it is reset to 1
     * once initialization succeeds.
     */
    int retries = 1;

    int sweepLevel = 3;
    boolean destroyed = false;
    private String gateway;
    /**
     * Accumulates writeRecord events for getRecordBytes; writers synchronize on it.
     */
    private StreamCodec recordBuffer = new StreamCodec(null, null, true);
    /**
     * Image of the "cache" record, allocated with dataSize bytes in startApp before loadCacheCount
     * reads into it.
     */
    static byte[] cacheData;

    public RemoteMidlet() {
        instance = this;
        mode = -1;
        gateway = getAppProperty("Remote-Gateway");
        // Integer.parseInt throws on a missing property, so MIDlet-Data-Size is required; for
        // example, 64000 gives a dataSize of 63500.
        dataSize = Integer.parseInt(getAppProperty("MIDlet-Data-Size")) -
                500;
        maxLogLines = getIntProperty("Max-Log-Lines", 100);
        // With the default increase of 20 the limit is 120.
        sweepObjLimit = 100 + getIntProperty("Sweep-Obj-Increase", 20);
        memThreshold = getIntProperty("Sweep-Mem-Threshold", 20);


    }


    /**
     * Returns def only when the property is absent; a present value that is not a number throws
     * NumberFormatException.
     */
    private int getIntProperty(final String prop, final int def) {
        final String s = getAppProperty(prop);
        if (s != null)
            return Integer.parseInt(s);
        return def;
    }


    synchronized int getState() {
        return state;
    }


    /**
     * Moves to state only if the current state equals mask, so a caller can require a particular
     * starting state. Either outcome is logged with code 1 and detail 1 (applied) or detail 2
     * (ignored). stateName runs first in the println, so an unknown code throws before anything is
     * recorded or changed.
     */
    synchronized void transition(int mask, int state) {
        if (RemoteMidlet.state == mask) {
            System.out.println("+transition(): " + stateName(RemoteMidlet.state) +
                    " ---> " + stateName(state));
            writeRecord(1, 1, RemoteMidlet.state + " ---> " + state);
            RemoteMidlet.state = state;
        } else {
            System.out.println("+transition(): state change ignored" +
                    stateName(mask) + " ---> " + stateName(state));
            writeRecord(1, 2, mask + " ---> " + state);

        }
    }

    public void startApp() {


        // Passing the current state as the mask makes this transition always apply.
        transition(getState(), 4);
        paused = false;


        // mode -1 means nothing has been initialized yet; any other value resumes an earlier
        // session.
        if (mode == -1) {
            //init resoruce

            final String pcodeS = getAppProperty("Remote-PcodeSize");
            int pcodeSize;


            // An explicit Remote-PcodeSize wins; otherwise, with a 1,000,000-byte heap, the pcode
            // buffer is 200,000 bytes, and it is never more than 400,000.
            if (pcodeS != null)
                pcodeSize = Integer.parseInt(pcodeS); //config app property
            else {
                // assume 1/5 of heap used for pcode mapping, capped
                pcodeSize = (int) Runtime.getRuntime().totalMemory() / 5;
                if (pcodeSize > 400000)
                    pcodeSize = 400000;
            }

            {
                //fails early when free memory cannot hold the pcode buffer
                //-- extra inner scope to free spare pointer
                final byte[] spare = new byte[(int) Runtime.getRuntime().freeMemory() -
                        pcodeSize + 50];

            }
            cacheData = new byte[dataSize];

            GuiObject.buffer = new byte[pcodeSize];
            final Vector blobs = new Vector(0);
            final Vector nodes = new Vector(0);

            {
                //--bootstrap resorce
                byte[] res;
                try {
                    // The resource holds 19 strings, then 5 commands each stored as type, priority
                    // and label, then key and image-name pairs until the bytes run out.
                    res = Task.readResource(getClass().getResourceAsStream("rsrc"));

                    final int[] position = new int[1];
                    final StreamCodec codec = new StreamCodec(position, res, false);
                    // strings
                    strings = new String[19];

                    for (int i = 0; i < strings.length; i++)
                        strings[i] = codec.readString();
                    // commands
                    commands = new Command[5];

                    for (int i = 0; i < commands.length; i++) {
                        final int commandType = codec.readInt();
                        final int commandPriority = codec.readInt();
                        final String c = codec.readString();
                        commands[i] = new Command(c, commandType,
                                commandPriority);
                    }

                    // images
                    images = new Image[1];
                    // The loop runs until the shared position cursor reaches the end of the
                    // resource; only the first images.length names are loaded as images, and the
                    // rest stay key-only nodes.
                    for (int i = 0; position[0] < res.length; i++) {
                        final byte[] key = codec.readBytes();
                        blobs.addElement(key);
                        final String imageName = codec.readString();
                        final ListNode ln =
                                new ListNode(imageName, i, null, 5,
                                        key);
                        nodes.addElement(ln);
                        if (i < images.length) {
                            images[i] = Image.createImage("/" + imageName);
                            ln.payload = images[i];
                        }
                    }
                } catch (Throwable e) {
                    System.out.println("Exception at: R1. Reason: " + e);

                    // Any read or image failure is turned into an Error, which ends startApp
                    // because no resources are available.
                    throw new Error("Cannot read resources");

                }

            }
            canvas = new GameCanvas(null, false);
            canvas.setCommandListener(this);
            display = Display.getDisplay(this);

            display.setCurrent(canvas);

            // Open up the record store

            RecordStore recordBak = null;
            try {
                store = RecordStore.openRecordStore("Bullant Remote", true);
                // A new store gets four records: 1 and 2 hold "60000" and "120000", 3 holds the
                // format value 2, and 4 is left empty. A store with only three records gets the
                // empty fourth record added.
                if (store.getNumRecords() == 0) {
                    recordOp(-1, 60000, 0);
                    recordOp(-1, 120000, 0);
                    recordOp(-1, 2, 0);
                    store.addRecord(null, 0, 0);
                } else if (store.getNumRecords() == 3) {
                    //add the missing fourth record
                    store.addRecord(null, 0, 0);

                }
                //record 3 holds the cache format version
                if (recordOp(3, 0, 1) != 2)
                    throw new RuntimeException("Incompatible cache after upgrade");

                // Record 4 is sent as the device ID; collectDeviceInfo adds it only when the bytes
                // are non-null.
                info =
                        collectDeviceInfo(canvas, store.getRecord(4));
                Task.init(true);

                ListNode.insert(null);

                //load up script log
                RecordStore log = recordBak =
                        RecordStore.openRecordStore("scriptlog", true);
                final int logNrs = log.getNumRecords();
                // Record ids start at 1, so the log is read in its stored order.
                for (int i = 1; i <= logNrs; i++)
                    scriptLog.addElement(new String(log.getRecord(i)));
                log.closeRecordStore();
                recordBak = null;
                RecordStore.listRecordStores();
                int cacheNr = loadCacheCount();
                // Reserves room for both the cached entries and the resource keys before the keys
                // are written.
                Task.store.reserve(cacheNr + blobs.size());
                for (int i = 0; i < blobs.size(); i++) {
                    final byte[] b = (byte[]) blobs.elementAt(i);
                    Task.store.output.write(b, 0, b.length);

                    final ListNode ln = (ListNode) nodes.elementAt(i);

                    entries.addElement(ln);
                }
                // Cached entries are appended after the resource nodes, so their entries indexes
                // follow the resource ones.
                restoreEntries(cacheNr);
                retries = 1;
            } catch (Throwable re) {
                System.out.println("Exception at: R2. Reason: " + re);

                //make sure all stores are closed and deleted
                try {
                    if (null != store)
                        store.closeRecordStore();
                    if (null != recordBak)
                        recordBak.closeRecordStore();
                    // Deletes every record store of the suite, including "cache" and "scriptlog",
                    // so the retry starts from empty stores.
                    closeAllStores(true);
                    //create needed store
                    RecordStore.openRecordStore("Bullant Remote", true);
                } catch (Throwable e) {

                }

                //retry from a clean state while retries remain
                if (retries > 0) {
                    // Clears the state kept by the failed attempt, then runs startApp once more;
                    // the decrement makes a second failure fall through to the alert.
                    instance.mode = -1;
                    instance.entries.setSize(0);
                    resetCount = 0;

                    display = null;
                    canvas = null;
                    menu = null;
                    store = null;
                    pendingMenu = null;
                    GuiObject.bufferPos = 0;
                    retries--;
                    instance.startApp();
                    return;
                }
                // Shown only when the retry budget is spent; dismissing it destroys the
                // application.
                final Alert a =
                        new Alert(strings[15], strings[16], null, AlertType.ERROR);

                a.setTimeout(Alert.FOREVER);
                a.setCommandListener(new CommandListener() {
                    public void commandAction(final Command c, final
                    Displayable d) {
                        instance.destroyApp(true);
                    }
                });
                display.setCurrent(a);
                return;
            }

            Task.gateway = gateway;
            // A configured Remote-Gateway starts the Task right away; otherwise the user picks a
            // gateway and commandAction starts it.
            if (Task.gateway != null)
                new Task(0, null, 0, 0, null,
                        null, 0);
            else {
                List l;
                //no start-up command
                //select gateway        
                l = new List("Select gateway", List.EXCLUSIVE);
                int dotIndex = 1;
                // Reads Remote-Gateway-1, Remote-Gateway-2 and so on, and stops at the first
                // missing number, so a gap hides any later entries.
                while (true) {
                    String server =
                            instance.getAppProperty("Remote-Gateway-" + dotIndex);
                    if (null == server)
                        break;
                    l.append(server, null);
                    dotIndex += 1;
                }
                l.addCommand(commands[4]);
                l.setCommandListener(this);
                display.setCurrent(l);
                // The transition is made here because the return skips the one at the end of
                // startApp.
                transition(4, 6);
                return;

            }
        } else {
            // Resume path: tells the menu and the open chats that the application is running
            // again, then restarts the Task for the current mode.
            GuiObject.dispatchAppEvent(menu, 0, null);
            GuiObject.notifyMidletPaused(Task.getChats(), false);
            Task.restarting = true;

            new Task(mode, null, 0, 0, null, null, 0);
        }

        transition(4, 6);
    }


    public void pauseApp() {
        paused = true;
        // While stopping (2) or idle (1), pausing only finishes a pending destroy; otherwise a
        // Task with code 20 is started when an action is registered.
        if (getState() == 2 || getState() == 1) {
            if (destroyed)
                notifyDestroyed();
            return;
        }
        if (Task.actions != null && null != Task.actions[0])
            new Task(20, null, 0, 0, null, null, 0);

    }

    /**
     * Does anything only after pauseApp has set paused; it mirrors the resume notices made by
     * startApp.
     */
    void resumeApp() {
        if (paused) {

            GuiObject.notifyMidletPaused(Task.getChats(), true);
            GuiObject.dispatchAppEvent(menu, 1, null);
            if (destroyed) {
                notifyDestroyed();
            }
        }
        paused = false;
    }

    public void destroyApp(final boolean unconditional) {
        shutdown(unconditional, true);
    }

    public void shutdown(final boolean unconditional, boolean safe) {
        // Moves to the stopping state from any state, so the later pauseApp call reaches the
        // branch that calls notifyDestroyed.
        transition(getState(), 2);
        destroyed = true;
        ChatScreen.closeAll(Task.getChats());
        // The farewell Task 25 is sent only in mode 1 with a registered action and when safe is
        // true.
        if (mode == 1 && Task.actions != null && null !=
                Task.actions[0]) {
            if (safe)
                new Task(25, null, 0, 0, null, null, 0);
        }
        saveCache();
        try {
            RecordStore log =
                    RecordStore.openRecordStore("scriptlog", true);
            final int logNrs = log.getNumRecords();
            int i = 0;
            byte[] v;
            // Overwrites the existing records in order and adds new ones for extra lines. For
            // example, with 3 stored records and 5 lines, records 1-3 are set and two are added;
            // with 5 stored and 3 lines, records 4 and 5 are deleted below.
            for (; i < scriptLog.size(); i++) {
                v = ((String) scriptLog.elementAt(i)).getBytes();
                if (i < logNrs)
                    log.setRecord(i + 1, v, 0, v.length);
                else
                    log.addRecord(v, 0, v.length);

            }
            if (logNrs > scriptLog.size())
                for (; i < logNrs; i++)
                    log.deleteRecord(i + 1);
            log.closeRecordStore();
        } catch (Exception e) {
        }

        pauseApp();
    }

    /**
     * Both branches delete every record store the suite lists.
     */
    void closeAllStores(boolean clean) throws RecordStoreException {
        final String[] names = RecordStore.listRecordStores();
        for (int i = 0, c = names.length; i < c; i++) {

            if (clean)
                RecordStore.deleteRecordStore(names[i]);
            else {
                if (names[i].startsWith("_")) {
                }
                System.out.println(">>>deletyinb store " + names[i]);
                RecordStore.deleteRecordStore(names[i]);
            }
        }
    }

    byte[] getRecordBytes() {
        return recordBuffer.toByteArray();
    }

    /**
     * Each event is written as two numbers, a boolean that tells whether text follows, and then
     * the text if present. The lock keeps events from different threads whole.
     */
    void writeRecord(final int code, final int detail, final String text) {
        synchronized (recordBuffer) {
            //two numbers followed by an optional string

            recordBuffer.writeNumber(code);
            recordBuffer.writeNumber(detail);
            if (text == null)
                recordBuffer.writeBoolean(false);
            else {
                recordBuffer.writeBoolean(true);
                recordBuffer.writeString(text);
            }

        }
    }


    /**
     * Builds a flat array of alternating keys and values: each key at an even index, its value at
     * the next odd index. Some values can be null or empty.
     */
    private String[] collectDeviceInfo(Canvas screen, byte[] deviceId) {

        final Vector v = new Vector();

        //    Generic platform information
        //isColor
        v.addElement("isColor");
        v.addElement(String.valueOf(Display.getDisplay(this).isColor()));
        //    numColors
        v.addElement("numColors");
        v.addElement(String.valueOf(Display.getDisplay(this).numColors()));


        v.addElement("width");
        v.addElement(String.valueOf(screen.getWidth()));

        v.addElement("height");
        v.addElement(String.valueOf(screen.getHeight()));

        v.addElement("hasPointerEvents");
        v.addElement(String.valueOf(screen.hasPointerEvents()));

        //    hasPointerMotionEvents
        v.addElement("hasPointerMotionEvents");
        v.addElement(String.valueOf(screen.hasPointerMotionEvents()));

        //hasRepeatEvents
        v.addElement("hasRepeatEvents");
        v.addElement(String.valueOf(screen.hasRepeatEvents()));

        v.addElement("memory");
        v.addElement(String.valueOf(Runtime.getRuntime().totalMemory() >> 10));

        v.addElement("SYS_LOCALE");
        v.addElement(System.getProperty("microedition.locale"));

        v.addElement("cache");
        v.addElement(getAppProperty("MIDlet-Data-Size"));


        v.addElement("midp2");

        v.addElement("");

        // Full-screen mode is turned on only to measure the full canvas size, then turned off
        // again.
        canvas.setFullScreenMode(true);
        v.addElement("fullHeight");
        v.addElement(String.valueOf(canvas.getHeight()));
        v.addElement("fullWidth");
        v.addElement(String.valueOf(canvas.getWidth()));
        canvas.setFullScreenMode(false);

        StreamCodec codec = new StreamCodec(null, null, true);

        v.addElement("pushReg");
        // The connection list is written as a count followed by the strings, and the encoded bytes
        // are used as the value.
        writeStrings(codec, PushRegistry.listConnections(false));
        v.addElement(new String(codec.toByteArray()));
        v.addElement("pushReg2");
        writeStrings(codec, PushRegistry.listConnections(true));
        v.addElement(new String(codec.toByteArray()));

        //multimedia support
        v.addElement("mm.s");
        v.addElement("" + System.getProperty(
                "supports.mixing") + " " +
                System.getProperty(
                        "supports.audio.capture") + " " +
                System.getProperty(
                        "supports.video.capture") + " " +
                System.getProperty(
                        "supports.recording"));
        v.addElement("s.c.t");
        final String[] types = Manager.getSupportedContentTypes(null);
        String tp = "";
        // Joins the content types in reverse order, each one preceded by a space.
        for (int i = types.length - 1; i >= 0; i--)
            tp += " " + types[i];
        v.addElement(tp);

        v.addElement("mmapi");
        v.addElement(null);
        v.addElement("a.enc");
        v.addElement(System.getProperty("audio.encodings"));
        v.addElement("v.enc");
        v.addElement(System.getProperty("video.encodings"));
        v.addElement("v.s.enc");
        v.addElement(System.getProperty("video.snapshot.encodings"));

        v.addElement("wma");
        v.addElement("");

        v.addElement("fontMetrics");
        final StringBuffer sb = new StringBuffer(72);

        // Walks 3 faces (system, monospace, proportional), 3 sizes (medium, small, large) and 4
        // styles (plain, bold, italic, underlined) by shifting the MIDP constants: 36 fonts, each
        // giving baseline and height as two chars, for 72 chars in all.
        for (int j = -1; j < 2; j++)
            for (int k = -1; k < 2; k++)
                for (int l = -1; l < 3; l++) {
                    final Font f = Font.getFont(
                            j == -1 ? 0 : Font.FACE_MONOSPACE << j,
                            l == -1 ? 0 : Font.STYLE_BOLD << l,
                            k == -1 ? 0 : Font.SIZE_SMALL << k);
                    sb.append((char) f.getBaselinePosition());
                    sb.append((char) f.getHeight());
                }
        v.addElement(sb.toString());

        v.addElement("defaultFont");
        final Font dfnt = Font.getDefaultFont();
        v.addElement(
                dfnt.getFace() + "!" + dfnt.getStyle() + "!" + dfnt.getSize() +
                        "!");

        // Any failure while reading the ID bytes only leaves the ID pair out.
        try {
            if (null != deviceId) {
                v.addElement("ID");
                v.addElement(new String(deviceId));
            }
        } catch (Throwable _t) {
        }
        final String[] info = new String[v.size()];
        v.copyInto(info);
        return info;
    }

    /**
     * Handles commands from the canvas, the chat list, error alerts, the info form and the gateway
     * list. Any failure is shown as a modal R3 error.
     */
    public void commandAction(final Command command, final Displayable d) {
        try {
            if (commands[0] == command)

                showItemList(false, true);

            else if (List.SELECT_COMMAND == command) {
                //should be from List
                items[((List) d).getSelectedIndex()].show(null);
                items = null;
                pendingMenu = null;
            } else if (commands[1] == command) {
                if (pendingMenu != null)
                    pendingMenu.show(null);
                else
                    display.setCurrent(canvas);
                items = null;
                pendingMenu = null;
            } else if (Alert.DISMISS_COMMAND == command) {
                //the group's own alert was dismissed: move on as a shown canvas does
                new Task(36, menu, 0, 0, null, null, 1);
            } else if (commands[2] == command) {
                //exit
                destroyApp(true);
            } else if (commands[3] == command) {
                //reconnect if a session is live, otherwise restart
                if (Task.sessionLive) {
                    //reconnect
                    Task.reconnect();
                } else {
                    // Restart path when no session is live: shows the menu or the canvas, clears
                    // the list state, and runs startApp again.
                    if (menu != null)
                        menu.show(null);
                    else
                        display.setCurrent(canvas);
                    items = null;
                    pendingMenu = null;
                    this.startApp();
                }
            } else if (commands[4] == command) {
                //select gateway and start normal service
                final List l = (List) d;
                display.setCurrent(canvas);
                // Takes the chosen list entry as the gateway and starts the same Task that a
                // configured Remote-Gateway starts at startup.
                gateway = l.getString(l.getSelectedIndex());
                Task.gateway = gateway;
                new Task(0, null, 0, 0, null,
                        null, 0);
            }
        } catch (Throwable t) {
            System.out.println("Exception at: R3. Reason: " + t);

            showError(0, "R3", t, -1);
        }
    }

    /**
     * Lists the chats that have a current screen. With slotClose set, no chats shuts down and a
     * single chat is shown directly. Otherwise the list is shown with Exit, plus Back when
     * slotClose is false. menu moves into pendingMenu so that Back can restore it.
     */
    void showItemList(boolean slotClose, boolean safe) {
        items = Task.getChats();
        final List lst = new List(strings[0], List.IMPLICIT);
        pendingMenu = menu;
        menu = null;
        int itemCounter = 0;
        for (int i = 0; i < items.length; i++) {
            final ChatScreen gs = items[i];
            if (null == gs || null == gs.current)
                continue;
            itemCounter++;
            // append returns the list position, which is never larger than i, so each kept chat is
            // moved forward over a slot already read, and list index equals items index.
            items[lst.append(gs.title, gs.icon)] = gs;
        }
        if (0 == itemCounter && slotClose)
            shutdown(true, safe);
        else if (1 == itemCounter && slotClose) {
            items[0].show(null);
            items = null;
            pendingMenu = null;
        } else {
            if (!slotClose) {
                lst.addCommand(commands[1]);
            }
            lst.addCommand(commands[2]);
            lst.setCommandListener(this);
            display.setCurrent(lst);
        }
    }

    /**
     * op selects the title at strings[3 + op] and the text at strings[4 + op]; for op 0 these are
     * strings[3] and strings[4].
     */
    void showError(final int op, String error, Throwable ex, int delay) {
        StringBuffer sb = new StringBuffer(strings[4 + op]);
        sb.append(" Reason: ");
        sb.append(error);

        if (null != ex) {
            sb.append(" - ");
            sb.append(ex);
        }
        sb.append(".");

        final Alert a =
                new Alert(strings[3 + op], sb.toString(), null, AlertType.ERROR);


        // A negative delay makes a modal alert whose only command is Exit and drops the menu and
        // the offscreen image; otherwise the alert times out and the canvas follows it.
        if (delay < 0) {
            a.setTimeout(Alert.FOREVER);
            a.addCommand(instance.commands[2]);
            a.setCommandListener(this);
            menu = null;
            canvas.offscreen = null;
        } else
            a.setTimeout(delay);
        display.setCurrent(a, canvas);
    }

    /**
     * Operation 0 stores parameter as decimal text: with a negative nr it adds a record and
     * returns its new id, otherwise it overwrites record nr and returns 0. Operation 1 parses
     * record nr as an int. Any other operation empties record nr. Every failure becomes an Error.
     */
    public static int recordOp(final int nr, final int parameter,
                               final int operation) {
        try {
            if (operation == 0) {
                final byte[] data = Integer.toString(parameter).getBytes();
                if (nr < 0)
                    return instance.store.addRecord(data, 0, data.length);
                else
                    instance.store.setRecord(nr, data, 0, data.length);
            } else if (operation == 1)
                return Integer.parseInt(new String(instance.store.getRecord(
                        nr)));
            else
                instance.store.setRecord(nr, new byte[0], 0, 0);
        } catch (Throwable t) {
            System.out.println("Exception at: R4. Reason: " + t);

            throw new Error("Record store error.");
        }
        return 0;
    }

    public void showInfo(final String info) {

        // The form offers commands[3] and commands[2], which commandAction handles as
        // reconnect-or-restart and exit.
        final Form f = new Form(strings[5]);
        f.append(new StringItem("", strings[6] + info));
        f.addCommand(commands[3]);
        f.addCommand(commands[2]);
        f.setCommandListener(this);
        display.setCurrent(f);
    }

    public static void writeStrings(StreamCodec c, String[] v) {
        c.writeNumber(v.length);
        for (int i = 0; i < v.length; i++)
            c.writeString(v[i]);
    }

    /**
     * Stores the low 24 bits big-endian in three bytes starting at index.
     */
    static void writeInt3(final int index, final int value) {
        cacheData[index] = (byte) (value >> 16);
        cacheData[index + 1] = (byte) (value >> 8);
        cacheData[index + 2] = (byte) value;
    }

    /**
     * The top byte is not masked, so it is sign-extended; values from 0 to 0x7FFFFF come back the
     * same as they were written by writeInt3.
     */
    static int readInt3(final int index) {
        return (cacheData[index] << 16) +
                ((cacheData[index + 1] << 8) & 0xff00) +
                ((cacheData[index + 2]) & 0xff);
    }

    /**
     * Loads the cache only when record 1 fills cacheData exactly, and then returns its entry
     * count. An empty store gets an empty record 1 so that saveCache has a record to overwrite.
     * Every other case, including exceptions, resets the header to no entries with the next free
     * offset at 20.
     */
    static int loadCacheCount() {
        try {
            final RecordStore cr = RecordStore.openRecordStore("cache", true);
            if (cr.getNumRecords() != 0) {
                if (cr.getRecord(1, cacheData, 0) == cacheData.length) {
                    cr.closeRecordStore();
                    // Clears the dirty flag because the loaded image already matches the store.
                    cacheData[6] = 0;
                    return readInt3(0);
                }
            } else
                cr.addRecord(null, 0, 0);
            cr.closeRecordStore();
        } catch (Throwable t) {
            System.out.println("Exception at: R5. Reason: " + t);

        }
        //initialize cache area
        writeInt3(0, 0);
        writeInt3(3, 20);
        cacheData[6] = 0;
        return 0;
    }

    static void saveCache() {
        // The cache is written only when storeEntry or removeEntry has marked it dirty.
        if (cacheData[6] != 0) {
            try {
                final RecordStore cr =
                        RecordStore.openRecordStore("cache", true);
                cr.setRecord(1, cacheData, 0, cacheData.length);
                cr.closeRecordStore();
            } catch (Throwable t) {
                System.out.println("Exception at: R6. Reason: " + t);

            }
        }
    }

    /**
     * Walks the entries from offset 20. Each one is a 16-byte key, a 3-byte size, a compression
     * flag and then its data, so an entry of size 100 at offset 20 is followed by the next at 140.
     */
    void restoreEntries(int nrOfElements) {
        int index = 20;
        while (--nrOfElements >= 0) {
            final byte[] data = new byte[16];
            System.arraycopy(cacheData, index, data, 0, 16);
            final ListNode ln = new ListNode(null, entries.size(), null, 3,
                    data);
            ln.index = index;
            ListNode.insert(ln);
            entries.addElement(ln);
            index += 20 + readInt3(index + 16);
            Task.store.output.write(data, 0, data.length);
        }
    }

    /**
     * Reads the entry at ln.index, decompressing when the flag byte is set and copying the raw
     * bytes otherwise.
     */
    static synchronized void loadEntry(ListNode ln) {
        final int dataStart = ln.index + 20;
        final int size = readInt3(ln.index + 16);
        if (cacheData[ln.index + 19] != 0)
            ln.data =
                    StreamCodec.decompress(new int[]{dataStart}, cacheData,
                            size);
        else {
            ln.data = new byte[size];
            System.arraycopy(cacheData,
                    dataStart, ln.data, 0, size);
        }
    }

    /**
     * Appends the task's payload at the next free offset. A leading 'z' marks compressed data, and
     * the size follows as a number. The 16-byte key is copied from 18 bytes before the task
     * cursor. It returns 32 when the entry does not fit, and 31 after storing it and releasing the
     * task buffer.
     */
    static synchronized int storeEntry(ListNode ln, Task task) {
        final byte[] data = task.buffer;
        final int index = readInt3(3);
        ln.index = index;
        final int[] cursor = new int[]{task.cursor[0]};

        int size;
        byte compressed;
        if (data[cursor[0]] == 'z') {
            compressed = 1;
            ++cursor[0];
            size = StreamCodec.readNumber(cursor, data);
        } else {
            compressed = 0;
            size = StreamCodec.readNumber(cursor, data);
        }
        // The test uses >=, so an entry that would end exactly at the buffer's end is also
        // rejected; for example, with index 20 and size 100 the entry needs cacheData.length above
        // 140.
        if (index + 20 + size >= cacheData.length) {
            //out of cache region
            return 32;

        }

        System.arraycopy(data,
                task.cursor[0] - 18, cacheData, index,
                16);
        writeInt3(index + 16, size);
        cacheData[index + 19] = compressed;

        System.arraycopy(data, cursor[0], cacheData, index + 20, size);
        // Updates the header: the count goes up by one and the free offset moves past the new
        // entry, for example 20 + 20 + 100 = 140. Setting the dirty flag makes saveCache write the
        // buffer.
        writeInt3(0, readInt3(0) + 1);
        writeInt3(3, index + 20 + size);
        cacheData[6] = 1;
        task.buffer = null;
        return 31;
    }

    /**
     * Removes the entry at offset from by shifting all later bytes left by its length (20 plus its
     * data size). For example, removing a 100-byte entry at 20 moves the entry that was at 140 to
     * 20.
     */
    static synchronized void removeEntry(int from) {
        final int diff = readInt3(from + 16) + 20;
        System.arraycopy(cacheData, from + diff, cacheData, from, cacheData.length - (from + diff));
        //update trackers
        for (int i = instance.entries.size() - 1; i >= 0; i--) {
            final ListNode ln = (ListNode) instance.entries.elementAt(i);
            // Only entries stored after the removed one move, so only their offsets are reduced by
            // diff.
            if (ln != null && ln.index > from)
                ln.index -= diff;
        }

        writeInt3(0, readInt3(0) - 1);
        writeInt3(3, readInt3(3) - diff);
        cacheData[6] = 1;
    }

    /**
     * Unknown codes throw, so a bad state in transition fails instead of being logged.
     */
    static String stateName(int state) {
        switch (state) {
            case 0:
                return "STATE__UNDEFINED";
            case 1:
                return "STATE__IDLE";
            case 2:
                return "STATE__STOPPING";
            case 3:
                return "STATE__ACTIVE_WITH_SESSION";
            case 4:
                return "STATE__STARTING";
            case 5:
                return "STATE__ESTABLISHING_SESSION";
            case 6:
                return "STATE__ACTIVE_WITHOUT_SESSION";
            default:
                throw new RuntimeException("Unknown state: " + state);
        }

    }


}// end class RemoteMidlet
