/*
 * Wraps one value of a remote program, chosen by a numeric type: a MIDP screen, item, command,
 * image, vector, timer, connection, player or compiled script function. The constructor reads that
 * value's parameters from a StreamCodec. runOpcode applies 16-bit operation codes to the value,
 * trying the type's own cases first, then choiceOp, displayableOp or itemOp, and finally
 * genericOp. Each object also keeps an open-addressed property table in props, which lookup
 * searches along "prototype". runBytecode interprets script functions. UI, messaging, player and
 * push callbacks first offer each event to a script handler through callScript, and otherwise
 * report it through app.writeEvent.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Implements the MIDP listener interfaces, so one object receives the item changes, commands,
 * incoming messages and player events for the value it wraps.
 */
class GuiObject implements ItemStateListener, CommandListener,
        MessageListener, PlayerListener {
    /**
     * Indexed by the number read for an Alert and by opcode 91. The array instance itself also
     * serves as a private property key: displayableOp stores a screen's ticker under it, and
     * writeValue recognises it as tag 5.
     */
    private static final AlertType[] alertTypes = new AlertType[] {
            AlertType.ALARM, AlertType.CONFIRMATION, AlertType.ERROR,
            AlertType.INFO, AlertType.WARNING };
    /**
     * Shared backing store for the bytecode of loaded functions (type 21075); each Packet records
     * its offset into it. It is used without a null check, so it must be allocated before any
     * function is read.
     */
    static byte[] buffer;

    /**
     * Next free offset in buffer. It only grows, advancing by each copied function's code length.
     */
    static int bufferPos;

    /**
     * True while _onRapError runs. If another ordinary exception reaches runBytecode's handler
     * during that time, the flag is cleared and "#6" is thrown instead of calling the handler
     * again, so error handling cannot recurse.
     */
    static boolean handlingError = false;

    /**
     * Owning screen. It supplies getItem, writeEvent, connections, flags and the pending count
     * that many operations use.
     */
    ChatScreen app;

    /**
     * -3 marks objects without an identity of their own, such as ones created by script or read by
     * value with tag 'G'. -4 marks objects rebuilt from a stream with readItem's itemP, and
     * -17958194 marks a nested function while it is being read inline. Other values identify the
     * object to the stream: writeItem sends the value after tag 'B', writeValue sends it after tag
     * 3, and closeAllExcept receives it.
     */
    int mode;

    /**
     * Threshold for opcode 99: a message is logged only when its level is at most this value.
     * genericOp 30311 reads it and 30323 sets it.
     */
    private static int logLevel = 20;

    /**
     * Set by genericOp 18518 and written as the third field of every log line built by opcode 99.
     */
    static String sessionTag = null;

    /**
     * Selects the constructor branch, the opcode set in runOpcode and the encoding in writeItem.
     * typeCode also reports it to scripts for the type checks of opcodes 97 and 98.
     */
    int type;

    /**
     * Depends on type: a Vector for 0x5241, a Packet for 21075, an Object[] for 0x424c and 21588,
     * the object itself for 19791, a Displayable for screen kinds, a ListNode or its image for
     * entry kinds, and null for the application object 16719.
     */
    Object value;

    /**
     * Open-addressed hash table. props[0] holds the entry count, keys sit at odd indices and each
     * value sits in the next slot. Entries the runtime keeps for itself (items, commands, ticker,
     * streams, graphics) are wrapped in one-element Object[] arrays and read back with
     * lookupValue; opcode 84 skips them when listing script properties. New objects share
     * defaultProps until their first putProp.
     */
    Object[] props;

    /**
     * The low byte is the start of this kind's run in opcodeChain. Bit 65536 << k enables sending
     * the k-th event of that run, and 16777216 << k marks it as shown. Bit 256 means widget state
     * is waiting to be sent, bit 512 keeps it waiting while the screen is current, and syncFlag
     * keeps bit 0x800 equal to app.flags. Example: a List starts at 6, with run 21317, 16707,
     * 21061, so 262144 (65536 << 2) gates its selection event in commandAction.
     */
    int flagBits;

    /**
     * Keys whose values changed through script assignments involving numbered objects.
     * trackChanged collects them without duplicates, and sendEvents(…, true) sends and clears
     * them. The field stays null until the first change.
     */
    Vector changedKeys;

    // Event codes per object kind; each run starts at the offset kept in the low byte of flagBits.
    private static final int[] opcodeChain = new int[] { 21317, 19535, 0, 21317, 16707, 0, 21317, 16707, 21061, 0,
            21317, 21061, 0, 21317, 16707, 19268, 19282, 19285, 20560, 20548, 20562, 0, 21317, 19794, 19795, 17221, 0,
            21317, 20565, 17236, 0, 21317, 16722, 17234, 0, 21317, 21587, 21574, 0 };

    ByteArrayOutputStream scratch;

    /**
     * Booleans are compared by reference throughout (branches, writeItem, flags taken from the
     * stack), so values meant as script booleans must be these two instances. For example,
     * writeItem writes value == TRUE_VALUE.
     */
    static Boolean TRUE_VALUE = new Boolean(true);

    static Boolean FALSE_VALUE = new Boolean(false);

    /**
     * Cache behind boxInt for -5 to 250, with n stored at index n + 5. smallInts[5] is the zero
     * that branch opcodes treat as false by reference.
     */
    static final Integer[] smallInts = new Integer[256];
    static {
        for (int n = -5; n <= 250; n++)
            smallInts[n + 5] = new Integer(n);
    }

    /**
     * Shared empty table with count 0 and a single key/value pair of slots. putProp never writes
     * into it: the first insert finds count 1 reaching length / 3 = 1, so it rehashes into a
     * private 15-slot array first.
     */
    static Object[] defaultProps = { boxInt(0), null, null };

    /**
     * Intern table for names used as property keys. intern stores each string as both key and
     * value, so equal names share one instance. Its 2401 slots hold up to 799 names before a
     * rehash.
     */
    static GuiObject root;
    static {
        root = new GuiObject(null, -3, 19791, null);
        root.props = new Object[2401];
        root.props[0] = boxInt(0);
    }

    /**
     * Builds the value for the given type, reading parameters from codec in a fixed order per
     * type. Kinds that produce a Displayable then read their commands and register this object as
     * the command listener, so commandAction receives their events.
     */
    GuiObject(StreamCodec codec, int mode, int type, ChatScreen app) {
        this.app = app;
        this.mode = mode;
        this.type = type;
        props = defaultProps;
        Object displayable = null;

        // Reads title, text and image, then an index into alertTypes; an index outside 0 to 4
        // throws.
        if (16716 == this.type) {
            String _appTitle = codec.readString();
            String _text = codec.readString();
            Image _image = codec.readImage(this);
            AlertType alertType = alertTypes[codec.readInt()];
            this.value = new Alert(_appTitle, _text, _image, alertType);
            flagBits = 0;
        } else if (16719 == this.type) {
            this.value = null;
            props = new Object[1501];
            props[0] = boxInt(0);
            putProp("_supportsMidp2", TRUE_VALUE);
            putProp("_supportsPushRegistry", TRUE_VALUE);
            putProp("_supportsWMA", TRUE_VALUE);
            putProp("_supportsMMAPI", TRUE_VALUE);
            putProp("_CLG", new Object[] { new Hashtable() });
            putProp("_MLG", new Object[] { boxInt(1) });
            flagBits = 0;
        } else if (0x5241 == this.type) {
            Vector list = new Vector(5, 0);
            if (codec != null) {
                if (codec.stack != null) {
                    // From the stack, a count of 1 with an Integer below it means "presize to that
                    // number". So a one-element list whose element is an Integer is read as a
                    // size. Any other count n pops n elements into indices n-1 down to 0, so the
                    // first pushed element ends up first.
                    int metaTag = codec.readInt();
                    if (metaTag == 1 && codec.stack.lastElement() instanceof Integer) {
                        list.setSize(codec.readInt());
                    } else {
                        list.setSize(metaTag);
                        while (--metaTag >= 0)
                            list.setElementAt(codec.stack.pop(), metaTag);
                    }
                } else if (this.mode == -4) {
                    // The stream follows the same rule: a leading 1 is followed by a size, and any
                    // other count by that many tagged values read with readItem.
                    if (codec.readInt() == 1) {
                        list.setSize(codec.readInt());
                    } else {
                        int n = codec.readInt();
                        list.setSize(n);
                        for (int i = 0; i < n; i++)
                            list.setElementAt(readItem(codec, null, false), i);
                    }
                }
            }
            this.value = list;
            flagBits = 0;
        } else if (0x424c == this.type) {
            if (codec.stack != null) {
                Object[] v = new Object[10];
                char[] buf = new char[50];
                buf[0] = (char) 1;
                v[0] = buf;
                v[1] = boxInt(2);
                this.value = v;
            } else {
                // The stream form is a register count n, then n 16-bit register numbers resolved
                // through app.getItem into args[2..n+1], then 16-bit chars. Example: bytes 00 01
                // 00 07 00 41 give n = 1, args[2] = getItem(7), args[1] = 3, and a 2-char script
                // whose char 1 is 0x41.
                byte[] code = codec.readBytes();
                int i = 0;
                int n = (code[i] << 8) + (code[i + 1] & 0xff);
                Object[] args = new Object[n + 3];
                int k = 2;
                for (int r = 0; r < n; r++) {
                    int reg = (code[k] << 8) + (code[k + 1] & 0xff);
                    args[r + 2] = app.getItem(reg);
                    k += 2;
                }
                args[1] = boxInt(n + 2);
                char[] script = new char[(code.length - k) / 2 + 1];
                n = 1;
                while (k < code.length) {
                    script[n] = (char) ((code[k] << 8) + (code[k + 1] & 0xff));
                    k += 2;
                    n++;
                }
                // After the loop n is one past the last char written, which matches the
                // used-length convention of appendChar.
                script[0] = (char) n;
                args[0] = script;
                this.value = args;
            }
            flagBits = 0;
        } else if (17223 == this.type) {
            String s = codec.readString();
            int t = codec.readInt();
            this.value = new ChoiceGroup(s, t);
            flagBits = 10;
        } else if (17225 == this.type) {
            String s = codec.readString();
            int t = codec.readInt();
            int w = codec.readInt();
            this.value = new Command(s, t, w);
            flagBits = 0;
        } else if (17238 == this.type) {
            // A canvas whose constructor reads one boolean, the same value writeItem writes from
            // its offscreen field. Its _painters property starts as an empty local vector.
            displayable = new GameCanvas(this, codec.readBoolean());
            flagBits = 13;
            putProp("_painters", new GuiObject(null, -3, 0x5241, app));
        } else if (17475 == this.type) {
            // this kind carries no value of its own
        } else if (17478 == this.type) {
            String s = codec.readString();
            int t = codec.readInt();
            this.value = new DateField(s, t);
            flagBits = 10;
        } else if (17997 == this.type) {
            // Items are read only from the stream. Each is also stored under its MIDP Item in
            // props, which is how itemStateChanged and opcode 36 map a widget back to its wrapper.
            Form form = new Form(codec.readString());
            form.setItemStateListener(this);
            if (codec.stack == null) {
                int n = codec.readInt();
                while (--n >= 0) {
                    GuiObject item = codec.readItem(true, this);
                    form.append((Item) item.value);
                    putProp(item.value, new Object[] { item });
                }
            }
            displayable = form;
            flagBits = 3;
        } else if (18241 == this.type) {
            String _appTitle = codec.readString();
            boolean _displayUnits = codec.readBoolean();
            int _value = codec.readInt();
            int _maxValue = codec.readInt();
            this.value = new Gauge(_appTitle, _displayUnits, _value, _maxValue);
            flagBits = 10;
        } else if (19791 == this.type) {
            this.value = this;
            flagBits = 0;
        } else if (0x6942 == this.type) {
            int _imageWidth = codec.readInt();
            int _imageHeight = codec.readInt();
            this.value = Image.createImage(_imageWidth, _imageHeight);
            putProp("_C", new Object[] { new int[] { 1, 0, 0, 17, _imageWidth, _imageHeight } });
        } else if (18758 == this.type) {
            // Takes entry n from RemoteMidlet's entries and loads it if it has no payload yet.
            // Unless the boolean says it is frame-scoped, the image is decoded once and kept in
            // payload, and the raw data is released.
            int n = codec.readInt();
            boolean frameScoped = codec.readBoolean();
            this.value = RemoteMidlet.instance.entries.elementAt(n);
            ListNode node = (ListNode) this.value;
            if (node.payload == null) {
                Task.load(node);
                if (!frameScoped) {
                    node.payload = StreamCodec.loadImage(this);
                    node.data = null;
                }
            }
            flagBits = 0;
        } else if (18771 == this.type) {
            // Crops an image. It reads the source, the region's x and y, then its width and
            // height. It draws the source shifted by -x, -y into a new image and keeps an
            // immutable copy.
            Image source = codec.readImage(this);
            int x = codec.readInt();
            int y = codec.readInt();
            Image region = Image.createImage(codec.readInt(), codec.readInt());
            region.getGraphics().drawImage(source, -x, -y, Graphics.TOP | Graphics.LEFT);
            this.value = Image.createImage(region);
            flagBits = 0;
        } else if (19522 == this.type) {
            String s = codec.readString();
            int t = codec.readInt();
            // flagBits 0x206 combines run start 6 with bit 512, so a List's selection stays
            // pending while it is the current screen.
            displayable = new List(s, t);
            flagBits = 0x206;
        } else if (21075 == this.type) {
            flagBits = 0;
            ListNode node = null;
            if (mode != -17958194) {
                int n = codec.readInt();
                codec.readBoolean();
                node = (ListNode) RemoteMidlet.instance.entries.elementAt(n);
                if (3 == node.getState()) {
                    node.unlink();
                    ListNode.insert(node);
                }
                if (node.payload != null) {
                    this.value = node.payload;
                    return;
                }
                Task.load(node);
                codec = new StreamCodec(new int[1], node.data, false);
                node.data = null;
            }
            // Layout: the parameter count (later compared with the caller's argument count), a
            // constant count k, then k constants, then the length-prefixed bytecode. Each constant
            // is a flag followed by either an interned string or a nested function. Nested
            // functions get mode -3 once built.
            int n = codec.readInt();
            int k = codec.readInt();
            Object[] names = new Object[k];
            for (int r = 0; r < k; r++)
                if (codec.readBoolean()) {
                    names[r] = intern(codec.readString());
                } else {
                    GuiObject nested = new GuiObject(codec, -17958194, 21075, app);
                    nested.mode = -3;
                    names[r] = nested;
                }
            // p remembers where the length sits, so the fallback can rewind and let readBytes read
            // the length and bytes together.
            int p = codec.position[0];
            int length = codec.readInt();
            Packet packet = new Packet();
            // Code that fits is copied into the shared buffer and referenced by offset; otherwise
            // it gets its own array with offset 0. Example: with bufferPos 1000, a 200-byte body
            // does not fit a buffer of 1024 bytes, because 1200 is not below 1024.
            if (bufferPos + length < buffer.length) {
                System.arraycopy(codec.input, codec.position[0], buffer, bufferPos, length);
                packet.data = buffer;
                packet.offset = bufferPos;
                packet.args = names;
                packet.index = n;
                bufferPos += length;
                codec.position[0] += length;
            } else {
                codec.position[0] = p;
                packet.data = codec.readBytes();
                packet.offset = 0;
                packet.args = names;
                packet.index = n;
            }
            this.value = packet;
            // Caching the packet lets later references to the same entry take the early return
            // above without parsing again.
            if (node != null)
                node.payload = this.value;
        } else if (21321 == this.type) {
            String s = codec.readString();
            Image image = codec.readImage(this);
            int p = codec.readInt();
            String t = codec.readString();
            this.value = new ImageItem(s, image, p, t);
            flagBits = 0;
        } else if (21332 == this.type) {
            String s = codec.readString();
            String t = codec.readString();
            this.value = new StringItem(s, t);
            flagBits = 0;
        } else if (21573 == this.type) {
            String s = codec.readString();
            String t = codec.readString();
            int maxSize = codec.readInt();
            int constraints = codec.readInt();
            displayable = new TextBox(s, t, maxSize, constraints);
            flagBits = 515;
        } else if (21574 == this.type) {
            String s = codec.readString();
            String t = codec.readString();
            int maxSize = codec.readInt();
            int constraints = codec.readInt();
            this.value = new TextField(s, t, maxSize, constraints);
            flagBits = 10;
        } else if (21579 == this.type) {
            String s = codec.readString();
            this.value = new Ticker(s);
            flagBits = 0;
        } else if (21588 == this.type) {
            // A timer. value holds the handler object, a Task built with the delay and period
            // around a second Task for this object, and the boxed period. The object stays in
            // app.connections until opcode 17228 cancels it, or until flush finds a negative
            // period.
            GuiObject handler = codec.readItem(true, this);
            int delay = codec.readInt();
            int period = codec.readInt();
            this.value = new Object[] { handler, new Task(0x21, new Task(0x23, this, 0, 0, null, null, 6), delay,
                    period, null, null, 2), boxInt(period) };
            app.connections.addElement(this);
            flagBits = 0;
        } else if (20562 == this.type) {
            this.value = "PushRegistry";
            flagBits = 31;
        } else if (29551 == this.type) {
            String t = codec.readString();
            putProp("_U", new Object[] { t });
        } else if (0x4d43 == this.type) {
            // A message connection. value starts as the address string read from the stream. The
            // object joins app.connections, and a task of kind 0x28 is queued.
            this.value = codec.readString();
            flagBits = 22;
            app.connections.addElement(this);
            new Task(0x28, this, 0, 0, null, null, 3);
        } else if (0x4d50 == this.type) {
            // A player. Its source is a locator string or an item (a true flag means string), or
            // whatever the script pushed. A task of kind 0xc9 is queued, and the object joins
            // app.connections.
            if (codec.stack != null)
                this.value = codec.stack.pop();
            else
                this.value = codec.readBoolean() ? (Object) codec.readString() : codec.readItem(true, this);
            flagBits = 27;
            new Task(0xc9, this, 0, 0, null, null, 4);
            app.connections.addElement(this);
        } else if (21587 == this.type || 19780 == this.type) {
            // Entry kinds that only load entry n. The boolean is read and ignored to keep the
            // stream aligned.
            int n = codec.readInt();
            codec.readBoolean();
            this.value = RemoteMidlet.instance.entries.elementAt(n);
            Task.load((ListNode) this.value);
            flagBits = 0;
        } else {
            // Any other type is rejected with "#8".
            throw new RuntimeException("#8");
        }
        // Objects created without an app, such as root, skip this step.
        if (app != null)
            flagBits |= app.flags;
        // For stream-built screens a command count and the commands follow. Each command's wrapper
        // is stored under its Command, so commandAction can find it.
        if (displayable != null) {
            if (codec.stack == null) {
                int t = codec.readInt();
                while (--t >= 0) {
                    GuiObject command = codec.readItem(true, this);
                    ((Displayable) displayable).addCommand((Command) command.value);
                    putProp(command.value, new Object[] { command });
                }
            }
            ((Displayable) displayable).setCommandListener(this);
            this.value = displayable;
        }
    }

    static void ignore(Object o) {
    }

    /**
     * Runs one operation on this object. The 16-bit code sits at pc, and pc advances by 2.
     * Operands come from codec: either the stream or, when called from runBytecode, a StackReader
     * over the script stack. Branches tell the two apart by codec.stack being non-null. Codes a
     * type does not handle fall through to the shared helpers and finally to genericOp.
     */
    void runOpcode(StreamCodec codec, int[] pc, byte[] code) {
        int code0 = (code[pc[0]] << 8) + code[(pc[0] += 2) - 1];
        if (16716 == type) {
            if (22099 == code0) {
                ((Alert) value).setTimeout(codec.readInt());
                app.show(this);
            } else {
                genericOp(code0, codec);
            }
        } else if (16719 == type) {
            // Marks one pending reply as done. When the count reaches zero and this screen is the
            // menu, show(null) resets the display.
            if (21827 == code0) {
                if (0 == --app.pendingCount && RemoteMidlet.instance.menu == app)
                    app.show(null);
            } else if (18243 == code0) {
                // Calls closeAllExcept(-1) as the other event senders do, then sends 18243 with
                // the read boolean as the showing flag.
                boolean frameScoped = codec.readBoolean();
                app.closeAllExcept(-1);
                StreamCodec codec0 = new StreamCodec(null, null, true);
                codec0.writeShort(18243);
                app.writeEvent(this, codec0, frameScoped, true);
            } else if (21326 == code0) {
                app.title = codec.readString();
            } else if (21321 == code0) {
                app.icon = codec.readImage(this);
            } else if (21335 == code0) {
                // Measures a string in the requested font and answers with event 21335 carrying
                // the width, so the stream side can lay out text with the device's own font
                // metrics.
                int face = codec.readInt();
                int style = codec.readInt();
                int size = codec.readInt();
                String t = codec.readString();
                StreamCodec codec0 = new StreamCodec(null, null, true);
                codec0.writeShort(21335);
                codec0.writeNumber(Font.getFont(face, style, size).stringWidth(t));
                app.writeEvent(this, codec0, false, true);
            } else if (21328 == code0) {
                // Stores the new timeout, then calls Task.reschedule.
                app.timeoutMillis = codec.readInt();
                Task.reschedule();
            } else if (18756 == code0) {
                if (codec.readBoolean()) {
                    RemoteMidlet.recordOp(4, codec.readInt(), 0);
                } else {
                    RemoteMidlet.recordOp(4, 0, 2);
                }
            } else if (21320 == code0) {
                // Sets the overlay drawn by the shared canvas, or clears it when the read object
                // has no value, then repaints and waits for the repaint.
                GuiObject overlay = codec.readItem(true, this);
                RemoteMidlet.instance.canvas.root = overlay.value == null ? null : overlay;
                ((Canvas) RemoteMidlet.instance.canvas).repaint();
                ((Canvas) RemoteMidlet.instance.canvas).serviceRepaints();
            } else if (16966 == code0) {
                RemoteMidlet.instance.pendingMenu = RemoteMidlet.instance.menu;
                app.show(null);
            } else if (17219 == code0) {
                app.fail(false, null, true);
            } else if (17235 == code0) {
                app.fail(false, null, false);
            } else if (22082 == code0) {
                // Replaces the stack top with whether vibration started; any failure gives false.
                // From the stream, replaceTop does nothing.
                try {
                    int p = codec.readInt();
                    replaceTop(RemoteMidlet.instance.display.vibrate(p) ? TRUE_VALUE : FALSE_VALUE, codec.stack);
                } catch (Throwable t) {
                    replaceTop(FALSE_VALUE, codec.stack);
                }
            } else if (22356 == code0) {
                int p = codec.readInt();
                try {
                    Thread.sleep(p);
                } catch (InterruptedException e0) {
                }
            } else if (20557 == code0) {
                if (codec.readBoolean()) {
                    RemoteMidlet.instance.pauseApp();
                    ((MIDlet) RemoteMidlet.instance).notifyPaused();
                } else {
                    ((MIDlet) RemoteMidlet.instance).resumeRequest();
                }
            } else if (21070 == code0) {
                if (null == Task.actions[0])
                    new Task(RemoteMidlet.instance.mode, null, 0, 0, null, null, 0);
            } else if (17222 == code0) {
                Task.exitRequested = true;
            } else if (19024 == code0) {
                // Writes the application property over the stack top directly, so this code needs
                // a script stack.
                String nm = codec.readString();
                String x = ((MIDlet) RemoteMidlet.instance).getAppProperty(nm);
                codec.stack.setElementAt(x, codec.stack.size() - 1);
            } else if (17227 == code0) {
                String t = codec.readString();
                replaceTop(boxInt(((MIDlet) RemoteMidlet.instance).checkPermission(t)), codec.stack);
            } else if (19532 == code0) {
                int t = codec.readInt();
                Vector log = RemoteMidlet.instance.scriptLog;
                int size = log.size();
                if (t == 0 || t > size)
                    t = size;
                StreamCodec codec0 = new StreamCodec(null, null, true);
                codec0.writeShort(19532);
                codec0.writeNumber(t);
                for (int i = size - t; i < size; i++)
                    codec0.writeString((String) log.elementAt(i));
                app.writeEvent(this, codec0, false, true);
            } else if (19545 == code0 || 19534 == code0) {
                // An empty or null category resets the filter and clears the list: 19545 selects
                // mode 1 (log all except listed) and 19534 selects mode 0 (log only listed).
                String t = codec.readString();
                boolean propertyValue = 19545 == code0;
                Hashtable _CLG = (Hashtable) lookupValue("_CLG");
                if (t == null || "".equals(t)) {
                    if (propertyValue) {
                        putProp("_MLG", new Object[] { boxInt(1) });
                    } else {
                        putProp("_MLG", new Object[] { boxInt(0) });
                    }
                    _CLG.clear();
                } else {
                    // With a category named, 19545 always enables it and 19534 disables it. In
                    // mode 0, enabling adds the category to the list; in mode 1, enabling removes
                    // it. Example: in mode 1, 19534 with "net" adds "net", which opcode 99 then
                    // skips.
                    boolean enabled = ((Integer) lookupValue("_MLG")).intValue() == 0;
                    if (enabled == propertyValue) {
                        _CLG.put(t, boxInt(0));
                    } else {
                        _CLG.remove(t);
                    }
                }
            } else if (20562 == code0) {
                // Replaces the top with "exit" when platformRequest reports that the MIDlet must
                // exit first, with "" otherwise, or with the exception text on failure.
                String t = codec.readString();
                try {
                    replaceTop(((MIDlet) RemoteMidlet.instance).platformRequest(t) ? "exit" : "", codec.stack);
                } catch (Throwable t3) {
                    replaceTop(t3.toString(), codec.stack);
                }
            } else if (21836 == code0) {
                try {
                    Task.process(codec.readString());
                } catch (Throwable t2) {
                }
            } else if (20564 == code0) {
                int note = codec.readInt();
                int duration = codec.readInt();
                int t = codec.readInt();
                try {
                    Manager.playTone(note, duration, t);
                } catch (Throwable t1) {
                }
            } else {
                genericOp(code0, codec);
            }
        } else if (0x5241 == type) {
            // Vector edits from script: 21082 resizes, 16709 appends the popped value, and 18757
            // inserts it at the read index.
            if (21082 == code0) {
                ((Vector) value).setSize(codec.readInt());
            } else if (16709 == code0) {
                Object v = codec.stack.pop();
                ((Vector) value).addElement(v);
            } else if (18757 == code0) {
                int p = codec.readInt();
                Object v = codec.stack.pop();
                ((Vector) value).insertElementAt(v, p);
            } else {
                genericOp(code0, codec);
            }
        } else if (0x424c == type) {
            // Appends encoded draw commands. The bytes are read as big-endian chars placed after
            // the used part, and the buffer grows by exactly what is missing. A nonzero register
            // adds app.getItem(reg) to the referenced objects.
            if (16708 == code0) {
                Object[] v = (Object[]) value;
                int reg = codec.readInt();
                byte[] input = codec.readBytes();
                char[] buffer = (char[]) v[0];
                if (buffer.length - buffer[0] < input.length / 2) {
                    char[] t = new char[buffer.length + input.length / 2];
                    System.arraycopy(buffer, 0, t, 0, buffer.length);
                    buffer = t;
                    v[0] = t;
                }
                for (int offset = 0; offset < input.length; offset += 2)
                    buffer[buffer[0] + offset / 2] = (char) ((input[offset] << 8) + (input[offset + 1] & 0xff));
                buffer[0] += input.length / 2;
                if (reg != 0) {
                    int k = ((Integer) v[1]).intValue();
                    if (k >= v.length) {
                        Object[] p = new Object[k + 1];
                        System.arraycopy(v, 0, p, 0, v.length);
                        v = p;
                        value = v;
                    }
                    v[1] = boxInt(k + 1);
                    v[k] = app.getItem(reg);
                }
            } else if (21076 == code0) {
                // Clears the buffer. When called from script it also sets bit 256, so the next
                // sendEvents reports 17220.
                Object[] v = new Object[10];
                char[] buffer = new char[50];
                buffer[0] = (char) 1;
                v[0] = buffer;
                v[1] = boxInt(2);
                value = v;
                if (codec.stack != null)
                    flagBits |= 256;
            } else if (17236 == code0) {
            } else if (codec.stack != null && (code[pc[0] - 3] & 0x20) != 0) {
                // Reached when script issues a code this kind does not handle and case 2's flag
                // byte has bit 0x20. The code itself is then recorded as a draw command, together
                // with its stack arguments, instead of being run.
                Object[] v = (Object[]) value;
                appendChar(code0, v, 0);
                // Steps back to the 16-bit depth operand that case 2 used to locate this object.
                // That depth is also the number of arguments above it; pc then returns to just
                // after the code.
                pc[0] -= 5;
                int ops = (code[pc[0]] << 8) + code[(pc[0] += 2) - 1];
                pc[0] += 3;
                // Arguments are popped top first, so they are written in reverse order. An Integer
                // takes one char, or two (low half, then high half) for codes 17987 and 16963. A
                // string takes its length then its chars, and a font its face, style and size.
                loop: while (--ops >= 0) {
                    Object arg = codec.stack.pop();
                    if (arg instanceof Integer) {
                        int t = ((Integer) arg).intValue();
                        if (17987 != code0 && 16963 != code0) {
                            appendChar(t, v, 0);
                        } else {
                            appendChar(t, v, 0);
                            appendChar(t >> 16, v, 0);
                        }
                        continue;
                    } else if (arg instanceof String) {
                        String s = (String) arg;
                        int t = s.length();
                        appendChar(t, v, t);
                        char[] buf2 = (char[]) v[0];
                        s.getChars(0, t, buf2, buf2[0]);
                        buf2[0] += t;
                        continue;
                    } else if (arg instanceof Font) {
                        Font font = (Font) arg;
                        appendChar(font.getFace(), v, 0);
                        appendChar(font.getStyle(), v, 0);
                        appendChar(font.getSize(), v, 0);
                        continue;
                    } else if (!(arg instanceof GuiObject)) {
                        throw new RuntimeException("#4");
                    }
                    // A referenced object is written as its index in v. An existing slot found
                    // from v.length-1 down to 2 is reused; otherwise the object is appended, and v
                    // grows by half when full.
                    int index = v.length;
                    while (--index > 1)
                        if (v[index] == arg) {
                            appendChar(index, v, 0);
                            continue loop;
                        }
                    int t2 = ((Integer) v[1]).intValue();
                    if (t2 >= v.length) {
                        Object[] t = new Object[t2 * 3 / 2];
                        System.arraycopy(v, 0, t, 0, t2);
                        v = t;
                        value = t;
                    }
                    v[t2] = arg;
                    appendChar(t2, v, 0);
                    v[1] = boxInt(t2 + 1);
                }
            } else {
                genericOp(code0, codec);
            }
        } else if (17223 == type) {
            if (choiceOp(code0, codec)) {
            } else if (itemOp(code0, codec)) {
            } else {
                genericOp(code0, codec);
            }
        } else if (17238 == type) {
            // For canvases, repaint codes are tried first, then the graphics commands of
            // GameCanvas.executeCommand, then screen operations.
            GameCanvas game = (GameCanvas) value;
            if (21828 == code0) {
                ((Canvas) game).repaint();
            } else if (21826 == code0) {
                ((Canvas) game).repaint(codec.readInt(), codec.readInt(), codec.readInt(), codec.readInt());
            } else if (17997 == code0) {
                ((Canvas) game).setFullScreenMode(codec.readBoolean());
            } else if (GameCanvas.executeCommand(game.graphics, code0, codec, this, game.clipState)) {
            } else if (displayableOp(code0, codec)) {
            } else {
                genericOp(code0, codec);
            }
        } else if (0x6942 == type) {
            // The image's Graphics is created once and cached under _G. Drawing codes go to
            // GameCanvas.executeCommand with the _C clip state, and 29283 replays a popped command
            // buffer at x, y.
            Graphics graphics = (Graphics) lookupValue("_G");
            Image image = (Image) value;
            if (graphics == null) {
                graphics = image.getGraphics();
                putProp("_G", new Object[] { graphics });
            }
            int[] clip = (int[]) lookupValue("_C");
            if (29283 == code0) {
                int x = codec.readInt();
                int y = codec.readInt();
                GameCanvas.drawCommands((GuiObject) codec.stack.pop(), x, y, graphics, clip);
            } else if (!GameCanvas.executeCommand(graphics, code0, codec, this, clip)) {
                genericOp(code0, codec);
            }
        } else if (17478 == type) {
            // Sets the date from seconds since the epoch. The stream sends a presence flag first;
            // the script pushes null to clear the date.
            if (21316 == code0) {
                Date date = null;
                if (codec.stack == null) {
                    if (codec.readBoolean())
                        date = new Date(codec.readInt() * 1000L);
                } else {
                    Integer dateSec = (Integer) codec.stack.pop();
                    if (dateSec != null)
                        date = new Date(dateSec.intValue() * 1000L);
                }
                ((DateField) value).setDate(date);
            } else if (itemOp(code0, codec)) {
            } else {
                genericOp(code0, codec);
            }
        } else if (17997 == type) {
            // Insert and delete keep props in step with the form: inserted items are registered
            // under their Item and deleted ones removed. trackChanged records the Form itself as
            // the changed key, which writeValue encodes as its items' numbers.
            if (18766 == code0) {
                int p = codec.readInt();
                GuiObject item = codec.readItem(true, this);
                trackChanged(value, item, null, codec.stack, null);
                putProp(item.value, new Object[] { item });
                ((Form) value).insert(p, (Item) item.value);
            } else if (21069 == code0) {
                int p = codec.readInt();
                Item s = ((Form) value).get(p);
                trackChanged(value, null, lookupValue(s), codec.stack, null);
                removeSlot(s);
                ((Form) value).delete(p);
            } else if (displayableOp(code0, codec)) {
            } else {
                genericOp(code0, codec);
            }
        } else if (18241 == type) {
            if (21325 == code0) {
                ((Gauge) value).setMaxValue(codec.readInt());
            } else if (22081 == code0) {
                ((Gauge) value).setValue(codec.readInt());
            } else if (itemOp(code0, codec)) {
            } else {
                genericOp(code0, codec);
            }
        } else if (19522 == type) {
            if (choiceOp(code0, codec)) {
            } else if (displayableOp(code0, codec)) {
            } else {
                genericOp(code0, codec);
            }
        } else if (21321 == type) {
            if (21321 == code0) {
                ((ImageItem) value).setImage(codec.readImage(this));
            } else if (itemOp(code0, codec)) {
            } else {
                genericOp(code0, codec);
            }
        } else if (21332 == type) {
            if (21332 == code0) {
                ((StringItem) value).setText(codec.readString());
            } else if (itemOp(code0, codec)) {
            } else {
                genericOp(code0, codec);
            }
        } else if (21573 == type) {
            if (21332 == code0) {
                ((TextBox) value).setString(codec.readString());
            } else if (displayableOp(code0, codec)) {
            } else {
                genericOp(code0, codec);
            }
        } else if (21574 == type) {
            if (21332 == code0) {
                ((TextField) value).setString(codec.readString());
            } else if (itemOp(code0, codec)) {
            } else {
                genericOp(code0, codec);
            }
        } else if (21579 == type) {
            if (21332 == code0) {
                ((Ticker) value).setString(codec.readString());
            } else {
                genericOp(code0, codec);
            }
        } else if (21588 == type) {
            // Cancels the scheduled task and drops the timer value, so a later flush does nothing.
            if (17228 == code0) {
                ((Task) ((Object[]) value)[1]).cancel();
                value = null;
                app.connections.removeElement(this);
            } else {
                genericOp(code0, codec);
            }
        } else if (29551 == type) {
            // 28515 queues the open with the stored URL. The stream operations open the input or
            // output stream on first use and cache it under _I or _O. Any exception is rethrown as
            // a bare RuntimeException.
            if (28515 == code0) {
                new Task(54, new Object[] { this, lookupValue("_U") }, 0, 0, null, null, 3);
            } else if (24950 == code0) {
                try {
                    InputStream inp = (InputStream) lookupValue("_I");
                    if (inp == null) {
                        inp = ((InputConnection) value).openInputStream();
                        putProp("_I", new Object[] { inp });
                    }
                    replaceTop(boxInt(inp.available()), codec.stack);
                } catch (Exception ex1) {
                    throw new RuntimeException();
                }
            } else if (29284 == code0) {
                try {
                    InputStream inp = (InputStream) lookupValue("_I");
                    if (inp == null) {
                        inp = ((InputConnection) value).openInputStream();
                        putProp("_I", new Object[] { inp });
                    }
                    // Reads only as many bytes as available reports. With nothing available, the
                    // stack top stays unchanged.
                    if (inp.available() > 0) {
                        byte[] data = new byte[inp.available()];
                        inp.read(data);
                        replaceTop(new String(data), codec.stack);
                    }
                } catch (Exception ex1) {
                    throw new RuntimeException();
                }
            } else if (30580 == code0) {
                String t = codec.readString();
                OutputStream out = (OutputStream) lookupValue("_O");
                try {
                    if (out == null) {
                        out = ((OutputConnection) value).openOutputStream();
                        putProp("_O", new Object[] { out });
                    }
                    out.write(t.getBytes());
                } catch (Exception ex1) {
                    throw new RuntimeException();
                }
            } else if (17236 == code0) {
                OutputStream out = (OutputStream) lookupValue("_O");
                try {
                    out.flush();
                } catch (Exception ex1) {
                    throw new RuntimeException();
                }
            } else if (17219 == code0) {
                // Closes the output, then the input, clearing their cache entries so a later read
                // or write would reopen them, then closes the connection.
                try {
                    OutputStream out = (OutputStream) lookupValue("_O");
                    if (out != null) {
                        out.close();
                        putProp("_O", new Object[] { null });
                    }
                    InputStream inp = (InputStream) lookupValue("_I");
                    if (inp != null) {
                        inp.close();
                        putProp("_I", new Object[] { null });
                    }
                    ((Connection) value).close();
                } catch (Exception ex1) {
                    throw new RuntimeException();
                }
            } else {
                genericOp(code0, codec);
            }
        } else if (20562 == type) {
            // Registration runs in queued tasks of kind 0x32, each with a six-slot array. Slot 3
            // holds the number read for 16722, and slots 1 and 2 hold the connection and filter
            // for 17234. onPushRegistration tells the two cases apart by slot 3.
            if (16722 == code0) {
                Integer port = boxInt(codec.readInt());
                Object[] v = new Object[] { this, null, null, port, null, null };
                new Task(0x32, v, 0, 0, null, null, 3);
            } else if (17234 == code0) {
                String receiver = codec.readString();
                String filter = codec.readString();
                Object[] v = new Object[] { this, receiver, filter, null, null, null };
                new Task(0x32, v, 0, 0, null, null, 3);
            } else if (17237 == code0) {
                try {
                    replaceTop(PushRegistry.unregisterConnection(codec.readString())
                            ? TRUE_VALUE : FALSE_VALUE, codec.stack);
                } catch (Throwable t1) {
                    replaceTop(FALSE_VALUE, codec.stack);
                }
            } else {
                genericOp(code0, codec);
            }
        } else if (0x4d43 == type) {
            // 19795 queues a send as task 0x25. reply is TRUE only for stream-driven sends, and
            // onMessageEvent answers with an event only in that case.
            if (19795 == code0) {
                String to = codec.readString();
                String text = codec.readString();
                Boolean reply = codec.stack != null ? FALSE_VALUE : TRUE_VALUE;
                Object[] v = new Object[] { this, to, text, reply };
                new Task(0x25, v, 0, 0, null, null, 3);
            } else if (17219 == code0) {
                new Task(0x29, this, 0, 0, null, null, 3);
            } else {
                genericOp(code0, codec);
            }
        } else if (0x4d50 == type) {
            // Each player operation queues a task of its own kind, 0xca to 0xe1, carrying this
            // object and its operands. 17219 also removes the object from app.connections at once.
            if (20550 == code0) {
                new Task(0xca, new Object[] { this }, 0, 0, null, null, 4);
            } else if (18255 == code0) {
                new Task(0xcb, new Object[] { this }, 0, 0, null, null, 4);
            } else if (19523 == code0) {
                Integer t = boxInt(codec.readInt());
                new Task(0xcc, new Object[] { this, t }, 0, 0, null, null, 4);
            } else if (19796 == code0) {
                Integer t = boxInt(codec.readInt());
                new Task(0xcd, new Object[] { this, t }, 0, 0, null, null, 4);
            } else if (22351 == code0) {
                new Task(0xce, new Object[] { this }, 0, 0, null, null, 4);
            } else if (22092 == code0) {
                Integer t = boxInt(codec.readInt());
                new Task(0xcf, new Object[] { this, t }, 0, 0, null, null, 4);
            } else if (19797 == code0) {
                Boolean t = new Boolean(codec.readBoolean());
                new Task(0xd0, new Object[] { this, t }, 0, 0, null, null, 4);
            } else if (21329 == code0) {
                // As in the constructor, a source node in state 3 is first unlinked and
                // reinserted; then its raw data is passed to the task.
                ListNode t = (ListNode) codec.readItem(true, this).value;
                if (3 == t.getState()) {
                    t.unlink();
                    ListNode.insert(t);
                }
                new Task(0xd1, new Object[] { this, t.data }, 0, 0, null, null, 4);
            } else if (21068 == code0) {
                Integer t = boxInt(codec.readInt());
                new Task(0xd2, new Object[] { this, t }, 0, 0, null, null, 4);
            } else if (21075 == code0) {
                Integer t = boxInt(codec.readInt());
                new Task(0xd3, new Object[] { this, t }, 0, 0, null, null, 4);
            } else if (21072 == code0) {
                new Task(0xd4, new Object[] { this }, 0, 0, null, null, 4);
            } else if (21076 == code0) {
                new Task(0xd5, new Object[] { this }, 0, 0, null, null, 4);
            } else if (17236 == code0) {
                new Task(0xd6, new Object[] { this }, 0, 0, null, null, 4);
            } else if (18259 == code0) {
                // An empty string is passed on as null.
                String r1 = codec.readString();
                if (r1 != null && r1.length() == 0)
                    r1 = null;
                new Task(0xd7, new Object[] { this, r1 }, 0, 0, null, null, 4);
            } else if (20294 == code0) {
                Form r1 = (Form) codec.readItem(true, this).value;
                Item it = (Item) codec.readItem(true, this).value;
                Object[] v = { this, r1, it, null };
                new Task(0xd8, v, 0, 0, null, null, 4);
            } else if (20291 == code0) {
                Canvas t = (Canvas) codec.readItem(true, this).value;
                new Task(0xd9, new Object[] { this, t }, 0, 0, null, null, 4);
            } else if (18003 == code0) {
                Boolean t = new Boolean(codec.readBoolean());
                new Task(0xda, new Object[] { this, t }, 0, 0, null, null, 4);
            } else if (17484 == code0) {
                Integer t0 = boxInt(codec.readInt());
                Integer t1 = boxInt(codec.readInt());
                new Task(0xdb, new Object[] { this, t0, t1 }, 0, 0, null, null, 4);
            } else if (17491 == code0) {
                Integer t0 = boxInt(codec.readInt());
                Integer t1 = boxInt(codec.readInt());
                new Task(0xdc, new Object[] { this, t0, t1 }, 0, 0, null, null, 4);
            } else if (22089 == code0) {
                Boolean t = new Boolean(codec.readBoolean());
                new Task(0xdd, new Object[] { this, t }, 0, 0, null, null, 4);
            } else if (21577 == code0) {
                Integer t = boxInt(codec.readInt());
                new Task(0xde, new Object[] { this, t }, 0, 0, null, null, 4);
            } else if (23115 == code0) {
                Integer t = boxInt(codec.readInt());
                new Task(0xdf, new Object[] { this, t }, 0, 0, null, null, 4);
            } else if (23120 == code0) {
                Integer t = boxInt(codec.readInt());
                new Task(0xe0, new Object[] { this, t }, 0, 0, null, null, 4);
            } else if (17219 == code0) {
                new Task(0xe1, new Object[] { this }, 0, 0, null, null, 4);
                app.connections.removeElement(this);
            } else {
                genericOp(code0, codec);
            }
        } else if (18758 == type) {
            if (18244 == code0) {
            } else {
                genericOp(code0, codec);
            }
        } else {
            genericOp(code0, codec);
        }
    }

    /**
     * Operations shared by ChoiceGroup and List. Returns false for codes it does not handle, so
     * the caller can try the next helper.
     */
    boolean choiceOp(int code0, StreamCodec codec) {
        Choice choice = (Choice) value;
        if (18766 == code0) {
            choice.insert(codec.readInt(), codec.readString(), codec.readImage(this));
            return true;
        } else if (21061 == code0) {
            choice.delete(codec.readInt());
            return true;
        } else if (21315 == code0) {
            // 21315 replaces every entry: all are deleted, then the read number of entries is
            // appended, each as a string then an image.
            while (0 != choice.size())
                choice.delete(0);
            int t = codec.readInt();
            while (--t >= 0)
                choice.append(codec.readString(), codec.readImage(this));
            return true;
        } else if (21317 == code0) {
            choice.setSelectedIndex(codec.readInt(), codec.readBoolean());
            return true;
        } else if (21331 == code0) {
            // Sets the selection from a list of indexes. Example: size 5 with indexes 0 and 3
            // gives flags {true, false, false, true, false}.
            boolean[] f = new boolean[choice.size()];
            int n = codec.readInt();
            while (--n >= 0)
                f[codec.readInt()] = true;
            choice.setSelectedFlags(f);
            return true;
        } else if (21840 == code0) {
            choice.set(codec.readInt(), codec.readString(), codec.readImage(this));
            return true;
        }
        return false;
    }

    /**
     * Screen operations shared by Form, List, TextBox and canvases. Returns false when the code is
     * not one of them.
     */
    private boolean displayableOp(int code0, StreamCodec codec) {
        Displayable screen = (Displayable) value;
        // Adding a command registers its wrapper under the Command, so commandAction can find it,
        // and records the Command as changed for sendEvents.
        if (16707 == code0) {
            GuiObject obj = codec.readItem(true, this);
            trackChanged((Command) obj.value, obj, null, codec.stack, null);
            screen.addCommand((Command) obj.value);
            putProp(obj.value, new Object[] { obj });
            return true;
        } else if (21059 == code0) {
            // On removal the slot keeps int[]{mode} instead of the wrapper. writeValue then
            // reports the command with -4 and that number and deletes the slot, so a removed
            // command is reported once.
            GuiObject obj = codec.readItem(true, this);
            trackChanged((Command) obj.value, null, obj, codec.stack, null);
            screen.removeCommand((Command) obj.value);
            putProp(obj.value, new Object[] { new int[] { obj.mode } });
            return true;
        } else if (21836 == code0) {
            if (codec.readBoolean()) {
                screen.setCommandListener(this);
            } else {
                screen.setCommandListener(null);
            }
            return true;
        } else if (21323 == code0) {
            // The ticker is stored under the alertTypes array, used as a private key. A missing
            // object or value removes both the ticker and the key.
            GuiObject obj = codec.readItem(true, this);
            Screen t = (Screen) screen;
            if (obj == null || obj.value == null) {
                trackChanged(alertTypes, null, lookupValue(alertTypes), codec.stack, null);
                removeSlot(alertTypes);
                t.setTicker(null);
            } else {
                trackChanged(alertTypes, obj, lookupValue(alertTypes), codec.stack, null);
                putProp(alertTypes, new Object[] { obj });
                t.setTicker((Ticker) obj.value);
            }
            return true;
        } else if (21333 == code0) {
            screen.setTitle(codec.readString());
            return true;
        } else if (21334 == code0) {
            // Showing a screen that has bit 512 marks its state pending, so that state goes out
            // with the next event.
            if (0 != (flagBits & 512))
                flagBits |= 256;
            app.show(this);
            return true;
        }
        return false;
    }

    boolean itemOp(int code0, StreamCodec codec) {
        if (21324 == code0) {
            ((Item) value).setLabel(codec.readString());
            return true;
        }
        return false;
    }

    /**
     * Operations every type accepts. Codes 21079 and 21847 turn forwarding of one event on or off.
     * The other codes act on the screen, run script functions, store values or adjust logging; an
     * unknown code throws "#9".
     */
    void genericOp(int code0, StreamCodec codec) {
        if (21079 != code0 && 21847 != code0) {
            if (21825 == code0) {
                app.closeAllExcept(-1);
                StreamCodec codec0 = new StreamCodec(null, null, true);
                codec0.writeShort(21825);
                app.writeEvent(this, codec0, false, false);
            } else if (17729 == code0) {
                // The 16-bit value is read only to keep the operands aligned; the pending count is
                // then decremented as in 21827.
                codec.readUnsignedShort();
                if (0 == --app.pendingCount && RemoteMidlet.instance.menu == app)
                    app.show(null);
            } else if (17747 == code0) {
                // 17747 runs a zero-argument function with a fresh stack. 22611 looks the function
                // up by name along the prototype chain, or reads it as an item, and pushes the
                // read arguments in order.
                runBytecode(codec.readItem(true, this), new Stack(), 0, null);
            } else if (22611 == code0) {
                Object fn;
                if (codec.readBoolean()) {
                    fn = lookup(codec.readString());
                } else {
                    fn = codec.readItem(true, this);
                }
                Stack args = new Stack();
                for (int n = codec.readInt(); n > 0; n--)
                    args.push(readItem(codec, null, false));
                runBytecode(fn, args, args.size(), null);
            } else if (21313 == code0) {
                readValue(codec);
            } else if (16979 == code0) {
                for (int count = codec.readInt(); count > 0; count--)
                    readValue(codec);
            } else if (18518 == code0) {
                sessionTag = codec.readString();
            } else if (30311 == code0) {
                replaceTop(boxInt(logLevel), codec.stack);
            } else {
                if (30323 != code0)
                    throw new RuntimeException("#9");
                logLevel = codec.readInt();
            }
            return;
        }
        // The event number must lie in this kind's run, and its distance from the run start
        // selects the bits. Example: a List (run start 6) with event 21061 at index 8 gives shift
        // 2. Then 21079 sets 262144, plus 67108864 when the boolean is true, while 21847 only
        // clears 262144.
        int event = codec.readUnsignedShort();
        int i = flagBits & 0xff;
        int n = i;
        for (; 0 != opcodeChain[i]; i++) {
            if (event == opcodeChain[i]) {
                int shift = i - n;
                if (21079 == code0) {
                    flagBits |= 65536 << shift;
                    if (codec.readBoolean())
                        flagBits |= 16777216 << shift;
                    else
                        flagBits &= ~(16777216 << shift);
                } else {
                    flagBits &= ~(65536 << shift);
                }
                // Lets a message connection react when its receive event is toggled.
                eventSwitched(code0, event);
                return;
            }
        }
        // An event outside the run is rejected.
        throw new RuntimeException();
    }

    /**
     * Reads a value and stores it either under a symbol name or at an index of
     * this object's vector.
     */
    Object readValue(StreamCodec codec) {
        // The value is read first, then its destination. A null value removes a named property; an
        // index past the end grows the vector.
        Object value = readItem(codec, null, false);
        if (codec.readBoolean()) {
            String name = intern(codec.readString());
            // Names are interned, so equal property keys are the same instance.
            if (value != null) {
                putProp(name, value);
            } else {
                removeSlot(name);
            }
        } else {
            int n = codec.readInt();
            Vector list = (Vector) this.value;
            if (n >= list.size())
                list.setSize(n + 1);
            list.setElementAt(value, n);
        }
        return value;
    }

    /**
     * Reads one tagged value. With itemP set, object references are built
     * from the stream instead of being resolved by the codec.
     */
    Object readItem(StreamCodec codec, Stack objects, boolean itemP) {
        // The tag byte is consumed here, and each branch reads its own operands. objects collects
        // the objects built with tag 'G' in read order, so tag 'H' can refer back to them by
        // index, matching writeItem.
        switch (codec.input[codec.position[0]++]) {
        case 'A':
            return null;
        case 'B':
            // Mode -4 makes a stream-built vector read its contents in the constructor; RMS loads
            // take this path.
            if (itemP)
                return new GuiObject(codec, -4, codec.readUnsignedShort(), app);
            return codec.readItem(false, this);
        case 'C':
            return codec.readString();
        case 'D':
            return boxInt(codec.readInt());
        case 'E':
            return codec.readBoolean() ? TRUE_VALUE : FALSE_VALUE;
        // The object is pushed before its contents are read, so the contents can refer back to it.
        // The first numProps - numContent reads are key/value pairs and the rest are vector
        // elements. Example: numProps 3 with numContent 1 reads two pairs, then one element.
        case 'G': {
            int itemType = codec.readUnsignedShort();
            GuiObject result = new GuiObject(codec, -3, itemType, app);
            if (objects == null)
                objects = new Stack();
            objects.push(result);
            int numProps = codec.readInt();
            int numContent = codec.readInt();
            int n = numProps;
            while (--n >= 0) {
                if (n >= numContent) {
                    Object key = readItem(codec, objects, false);
                    Object value = readItem(codec, objects, false);
                    result.putProp(key, value);
                } else {
                    Object value = readItem(codec, objects, false);
                    ((Vector) result.value).addElement(value);
                }
            }
            return result;
        }
        // Relies on an earlier 'G' in the same read having created the stack.
        case 'H':
            return objects.elementAt(codec.readInt());
        case 'I': {
            int face = codec.readInt();
            int style = codec.readInt();
            int size = codec.readInt();
            return Font.getFont(face, style, size);
        }
        // Any other tag is read as a byte array.
        default:
            return codec.readBytes();
        }
    }

    /**
     * Inverse of readItem. Objects with mode -3, or any object when copyChanged is false, are
     * written in full; other objects are written as 'B' and their number. objects gives each
     * object an index on first write, so later occurrences, cycles included, become 'H'
     * references.
     */
    public static final void writeItem(StreamCodec codec, Object value, Stack objects, boolean copyChanged, boolean omitState) {
        if (value == null) {
            codec.output.write('A');
        } else if (value instanceof GuiObject) {
            GuiObject obj = (GuiObject) value;
            if (obj.mode == -3 || !copyChanged) {
                int index;
                if (objects == null)
                    objects = new Stack();
                if ((index = objects.indexOf(obj)) < 0) {
                    codec.output.write('G');
                    codec.writeShort(obj.type);
                    Object[] props = obj.props;
                    int numContent = 0;
                    // omitState writes the header without properties or elements, as saveSession
                    // needs.
                    if (omitState) {
                        props = defaultProps;
                    } else if (obj.type == 0x5241) {
                        numContent = ((Vector) obj.value).size();
                    }
                    // Only 19791 objects, vectors and canvases can be written. A canvas adds the
                    // boolean its constructor reads back.
                    if (obj.type != 19791 && obj.type != 0x5241) {
                        if (obj.type != 17238)
                            throw new RuntimeException();
                        codec.writeBoolean(((GameCanvas) obj.value).offscreen != null);
                    }
                    // The object is pushed before its contents, as readItem does, so indices agree
                    // on both sides.
                    objects.push(obj);
                    // Writes the total count, then the element count; readItem reads total minus
                    // elements as pairs. Keys are walked from the end of the table, and empty
                    // slots are skipped.
                    codec.writeNumber(((Integer) props[0]).intValue() + numContent);
                    codec.writeNumber(numContent);
                    for (int n = props.length - 2; n > 0; n -= 2) {
                        Object key = props[n];
                        if (key == null)
                            continue;
                        writeItem(codec, key, objects, copyChanged, false);
                        writeItem(codec, props[n + 1], objects, copyChanged, false);
                    }
                    for (int point = 0; point < numContent; point++) {
                        Object item = ((Vector) obj.value).elementAt(point);
                        writeItem(codec, item, objects, copyChanged, false);
                    }
                } else {
                    codec.output.write('H');
                    codec.writeNumber(index);
                }
            } else {
                codec.output.write('B');
                codec.writeNumber(obj.mode);
            }
        } else if (value instanceof String) {
            codec.output.write('C');
            codec.writeString((String) value);
        } else if (value instanceof Integer) {
            codec.output.write('D');
            codec.writeNumber(((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            codec.output.write('E');
            // Because booleans are compared by reference, only TRUE_VALUE is written as true.
            codec.writeBoolean(value == TRUE_VALUE);
        } else if (value instanceof Font) {
            codec.output.write('I');
            Font f = (Font) value;
            codec.writeNumber(f.getFace());
            codec.writeNumber(f.getStyle());
            codec.writeNumber(f.getSize());
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * With changeDetect set, sends the tracked changed keys; otherwise sends
     * the current state of the item when it changed or when flush is set.
     */
    void sendEvents(boolean flush, boolean changeDetect) {
        // Sends event 21075 with the number of changed keys, then each key and its current value
        // in writeValue form, last key first. For an Integer key of a vector, the value is the
        // vector element. The list is cleared afterwards.
        if (changeDetect) {
            if (changedKeys != null) {
                StreamCodec codec0 = new StreamCodec(null, null, true);
                codec0.writeShort(21075);
                int x = changedKeys.size();
                codec0.writeNumber(x);
                while (--x >= 0) {
                    Object key = changedKeys.elementAt(x);
                    writeValue(codec0, key);
                    if (0x5241 == type && key instanceof Integer) {
                        writeValue(codec0, ((Vector) value).elementAt(((Integer) key).intValue()));
                    } else {
                        writeValue(codec0, getSlot(key));
                    }
                }
                app.writeEvent(this, codec0, false, false);
                changedKeys = null;
            }
        } else if (0 != (flagBits & 256) || flush) {
            // The state event counts as shown only when flushing with bit 33554432, which is the
            // shown bit of the run's second event.
            boolean showing = flush && 0 != (flagBits & 33554432);
            StreamCodec codec0 = new StreamCodec(null, null, true);
            // Choice kinds send the number of selected entries, then their indexes in ascending
            // order; ChoiceGroup uses code 21061 and List uses 21315. Example: entries 1 and 4
            // selected give 2, 1, 4.
            if (17223 == type) {
                Choice choice = (Choice) value;
                boolean[] selected = new boolean[choice.size()];
                int numSelected = choice.getSelectedFlags(selected);
                choice.getSelectedIndex();
                codec0.writeShort(21061);
                codec0.writeNumber(numSelected);
                for (int k = 0; k < selected.length; k++) {
                    if (selected[k])
                        codec0.writeNumber(k);
                }
            } else if (19522 == type) {
                Choice choice = (Choice) value;
                boolean[] selected = new boolean[choice.size()];
                int numSelected = choice.getSelectedFlags(selected);
                choice.getSelectedIndex();
                codec0.writeShort(21315);
                codec0.writeNumber(numSelected);
                for (int k = 0; k < selected.length; k++) {
                    if (selected[k])
                        codec0.writeNumber(k);
                }
            } else if (17478 == type) {
                codec0.writeShort(21061);
                // Sends the date as seconds since the epoch, truncated.
                codec0.writeNumber((int) (((DateField) value).getDate().getTime() / 1000L));
            } else if (18241 == type) {
                codec0.writeShort(21061);
                codec0.writeNumber(((Gauge) value).getValue());
            } else if (21573 == type) {
                codec0.writeShort(21061);
                codec0.writeString(((TextBox) value).getString());
            } else if (21574 == type) {
                codec0.writeShort(21061);
                codec0.writeString(((TextField) value).getString());
            } else if (0x424c == type) {
                // The draw buffer sends only code 17220. Kinds not listed here throw.
                codec0.writeShort(17220);
            } else {
                throw new RuntimeException();
            }
            app.writeEvent(this, codec0, showing, flush);
            // The pending bit stays set only for screens with bit 512 that are still current, so
            // such screens resend their state with every event.
            if (0 == (flagBits & 512) || RemoteMidlet.instance.display.getCurrent() != value)
                flagBits &= ~256;
        }
    }

    /**
     * Writes a tag, then data: 0 null, 1 integer, 2 boolean, 3 object number, 4 command, 5 ticker
     * key, 6 form item numbers, 9 any other value as text. One-element wrappers taken from props
     * are unwrapped first.
     */
    void writeValue(StreamCodec codec, Object o) {
        if (o instanceof Object[])
            o = ((Object[]) o)[0];
        if (o == null) {
            codec.writeNumber(0);
        } else if (o instanceof Integer) {
            codec.writeNumber(1);
            codec.writeNumber(((Integer) o).intValue());
        } else if (o instanceof Boolean) {
            codec.writeNumber(2);
            codec.writeBoolean(((Boolean) o).booleanValue());
        } else if (o instanceof GuiObject) {
            codec.writeNumber(3);
            codec.writeNumber(((GuiObject) o).mode);
        } else if (o instanceof Command) {
            codec.writeNumber(4);
            // For a removed command this writes -4 and the recorded number, then deletes the slot,
            // so the value written next for the same key is null.
            Object t = lookupValue(o);
            if (t instanceof int[]) {
                codec.writeNumber(-4);
                codec.writeNumber(((int[]) t)[0]);
                removeSlot(o);
            }
        } else if (o instanceof AlertType[]) {
            codec.writeNumber(5);
        } else if (o instanceof Form) {
            codec.writeNumber(6);
            // Uses this object's Form, writing the item count, then each item's number from last
            // to first.
            int n = ((Form) value).size();
            codec.writeNumber(n);
            while (--n >= 0) {
                codec.writeNumber(((GuiObject) lookupValue(((Form) value).get(n))).mode);
            }
        } else {
            codec.writeNumber(9);
            codec.writeString(o.toString());
        }
    }

    /**
     * Handles canvas events; keyBit is the event's position in the canvas run that genericOp
     * enables. A visibility change only calls _onCanvasShow with a boolean. Other events call
     * their handler with two numbers and are sent only when no handler returns a value and the
     * event is enabled. Exceptions fail the screen with "G2".
     */
    void fireCanvasEvent(int event, int keyBit, int n1, int n2) {
        try {
            if (event == 21335) {
                // visibility change
                Stack _s = new Stack();
                _s.push(n1 == 0 ? FALSE_VALUE : TRUE_VALUE);
                callScript("_onCanvasShow", _s);
                return;
            }
            String fnName = null;
            if (event == 19268) {
                fnName = "_onCanvasKeyDown";
            } else if (event == 19282) {
                fnName = "_onCanvasKeyRepeat";
            } else if (event == 19285) {
                fnName = "_onCanvasKeyUp";
            } else if (event == 20560) {
                fnName = "_onCanvasPointerPress";
            } else if (event == 20548) {
                fnName = "_onCanvasPointerDrag";
            } else if (event == 20562) {
                fnName = "_onCanvasPointerRelease";
            }
            Stack _s = new Stack();
            _s.push(boxInt(n1));
            _s.push(boxInt(n2));
            if (callScript(fnName, _s) != null)
                return;
            if (0 != (flagBits & (65536 << keyBit))) {
                boolean showing = 0 != (flagBits & (16777216 << keyBit));
                app.closeAllExcept(-1);
                StreamCodec codec0 = new StreamCodec(null, null, true);
                codec0.writeShort(event);
                codec0.writeNumber(n1);
                codec0.writeNumber(n2);
                app.writeEvent(this, codec0, showing, true);
            }
        } catch (Throwable t) {
            System.out.println("Exception at: G2. Reason: " + t);
            app.fail(true, "G2", true);
        }
    }

    /**
     * commands[0] of RemoteMidlet is handled locally. List selection goes to _onChooserSelect,
     * then to event 21061 with the index if the run's third event is enabled. Any other command
     * goes to _onCommandAction with its wrapper, then to event 16707 with its number if the second
     * event is enabled.
     */
    public void commandAction(Command command, Displayable screen) {
        try {
            if (RemoteMidlet.instance.commands[0] == command) {
                RemoteMidlet.instance.showItemList(false, true);
                return;
            } else if (List.SELECT_COMMAND == command) {
                Stack _s = new Stack();
                _s.push(boxInt(((List) value).getSelectedIndex()));
                if (callScript("_onChooserSelect", _s) != null)
                    return;
                if (0 == (flagBits & 262144))
                    return;
                boolean showing = 0 != (flagBits & 67108864);
                int index = ((List) value).getSelectedIndex();
                // With no selection (-1), nothing is sent.
                if (index == -1)
                    return;
                // Passes the list's own number to closeAllExcept, where the other senders pass -1.
                app.closeAllExcept(mode);
                StreamCodec codec0 = new StreamCodec(null, null, true);
                codec0.writeShort(21061);
                codec0.writeNumber(index);
                app.writeEvent(this, codec0, showing, true);
                return;
            }
            // The wrapper was stored when the command was added, either by the constructor or by
            // displayableOp.
            GuiObject _itemScope = (GuiObject) lookupValue(command);
            Stack _s = new Stack();
            _s.push(_itemScope);
            if (callScript("_onCommandAction", _s) != null)
                return;
            if (0 == (flagBits & 131072))
                return;
            boolean showing = 0 != (flagBits & 33554432);
            app.closeAllExcept(-1);
            StreamCodec codec0 = new StreamCodec(null, null, true);
            codec0.writeShort(16707);
            codec0.writeNumber(_itemScope.mode);
            app.writeEvent(this, codec0, showing, true);
        } catch (Throwable t) {
            System.out.println("Exception at: G3. Reason: " + t);
            app.fail(true, "G3", true);
        }
    }

    public void itemStateChanged(Item item) {
        try {
            // Finds the item's wrapper in this form's table and offers the new value to the
            // handler for its kind; ChoiceGroup handlers get no arguments. If forwarding is off
            // (bit 131072 on the item), the change is only marked pending and goes out with the
            // next event. Otherwise it is sent at once with flush.
            GuiObject _itemScope = (GuiObject) lookupValue(item);
            if (item instanceof ChoiceGroup) {
                Stack _s = new Stack();
                if (_itemScope.callScript("_onChoiceGroupSelectionChange", _s) != null)
                    return;
            } else if (item instanceof Gauge) {
                Stack _s = new Stack();
                _s.push(boxInt(((Gauge) item).getValue()));
                if (_itemScope.callScript("_onGaugeChange", _s) != null)
                    return;
            } else if (item instanceof TextField) {
                Stack _s = new Stack();
                _s.push(((TextField) item).getString());
                if (_itemScope.callScript("_onTextFieldAction", _s) != null)
                    return;
            } else if (item instanceof DateField) {
                Stack _s = new Stack();
                _s.push(boxInt((int) (((DateField) item).getDate().getTime() / 1000L)));
                if (_itemScope.callScript("_onDateFieldAction", _s) != null)
                    return;
            }
            if (0 == (_itemScope.flagBits & 131072)) {
                _itemScope.flagBits |= 256;
                return;
            }
            app.closeAllExcept(_itemScope.mode);
            _itemScope.sendEvents(true, false);
        } catch (Throwable t) {
            System.out.println("Exception at: G4. Reason: " + t);
            app.fail(true, "G4", true);
        }
    }

    /**
     * Timer tick: runs the handler with no arguments, then removes the timer from app.connections
     * when the stored period is negative.
     */
    void flush() {
        if (value != null) {
            Object[] _s = (Object[]) value;
            runBytecode(_s[0], new Stack(), 0, null);
            if (((Integer) _s[2]).intValue() < 0) {
                app.connections.removeElement(this);
            }
        }
    }

    /**
     * Calls _onMidletPaused on the application object of every screen in state 0. resume true
     * pushes TRUE_VALUE.
     */
    static void notifyMidletPaused(ChatScreen[] screens, boolean resume) {
        for (int n = 0; n < screens.length; n++)
            if (screens[n].state == 0) {
                Stack _s = new Stack();
                _s.push(resume ? TRUE_VALUE : FALSE_VALUE);
                screens[n].getItem(0).callScript("_onMidletPaused", _s);
            }
    }

    /**
     * Event 2 calls _onAppClosed in any state. For screens in state 0, 3 passes detail to
     * _onNetworkError, 4 calls _onHttpResponse, and any other value calls _onAppActivate, with
     * true only for 0. The method returns true only for a 3 that a handler took; everything else
     * returns false.
     */
    static boolean dispatchAppEvent(ChatScreen screen, int event, Object detail) {
        if (null != screen) {
            Stack _s = new Stack();
            if (2 == event) {
                screen.getItem(0).callScript("_onAppClosed", _s);
            } else if (screen.state == 0) {
                GuiObject object = screen.getItem(0);
                if (3 == event) {
                    _s.push(detail);
                    return object.callScript("_onNetworkError", _s) != null;
                } else if (4 == event) {
                    object.callScript("_onHttpResponse", _s);
                } else {
                    _s.push(0 == event ? TRUE_VALUE : FALSE_VALUE);
                    object.callScript("_onAppActivate", _s);
                }
            }
        }
        return false;
    }

    /**
     * Writes the session state of all items of the screen. Only possible when
     * the program defines "_appUrl".
     */
    void saveSession(StreamCodec codec, int seqNo) {
        // Without _appUrl, an alert with "G6" is shown and app.fail is called. Otherwise it writes
        // the sequence number, the URL and one byte block. The block holds the pending count, then
        // each non-null item from the last down to index 1 as its index, _objectName and header,
        // then -1, then the result of _onServerSessionLost with numbered objects written as
        // numbers.
        Object url = getSlot("_appUrl");
        if (url == null) {
            app.showAlert(RemoteMidlet.instance.strings[2], "G6");
            app.fail(false, null, false);
        } else {
            codec.writeNumber(seqNo);
            codec.writeString((String) url);
            StreamCodec state = new StreamCodec(null, null, true);
            state.writeNumber(app.pendingCount);
            for (int n = app.items.size() - 1; n > 0; n--) {
                GuiObject item = app.getItem(n);
                if (item != null) {
                    state.writeNumber(n);
                    state.writeString((String) item.getSlot("_objectName"));
                    writeItem(state, item, null, false, true);
                }
            }
            state.writeNumber(-1);
            writeItem(state, callScript("_onServerSessionLost", new Stack()), null, true, false);
            codec.writeBytes(state.toByteArray());
        }
    }

    /**
     * The handler is looked up on the object named by _watcher when that is set, otherwise on
     * this, and runs with the given arguments. Returns null when there is no handler or the
     * handler returns null. Callers take non-null as "handled" and skip their default event.
     */
    public Object callScript(String fnName, Stack args) {
        Object value = lookup("_watcher");
        GuiObject o = value instanceof GuiObject ? (GuiObject) value : this;
        value = o.lookup(fnName);
        if (value != null)
            value = o.runBytecode(value, args, args.size(), null);
        return value;
    }

    /**
     * Returns the raw slot, so entries stored as one-element arrays come back wrapped.
     */
    public Object lookup(Object key) { // follows the "prototype" chain
        GuiObject go = this;
        while (true) {
            Object props = go.getSlot(key);
            if (props != null)
                return props;
            props = go.getSlot("prototype");
            if (!(props instanceof GuiObject))
                break;
            go = (GuiObject) props;
        }
        return null;
    }

    /**
     * Result of the open task. args[3] is either the opened connection, which is stored as value
     * and reported with a null argument, or an error whose text goes to _onSocketConnect.
     * sourceMode is compared with "open" by reference.
     */
    public void onSocketEvent(Object[] args) {
        String sourceMode = (String) args[2];
        Object eventData = args[3];
        if (sourceMode == "open") {
            Stack _s = new Stack();
            if (eventData instanceof Connection) {
                value = eventData;
                _s.push(null);
            } else {
                _s.push(eventData.toString());
            }
            callScript("_onSocketConnect", _s);
        }
    }

    /**
     * Slot 3 set means an alarm: it goes to _onPushRegisterAlarm, then to event 16722 gated by the
     * run's second event. Otherwise it is a connection: it goes to _onPushRegisterConnection, then
     * to event 17234 gated by the third. Null optional slots are written as 0 and "".
     */
    public void onPushRegistration(Object[] args) {
        try {
            if (args[3] != null) {
                Stack _s = new Stack();
                _s.push(args[3]);
                _s.push(args[4]);
                _s.push(args[5]);
                if (callScript("_onPushRegisterAlarm", _s) != null)
                    return;
                if (0 == (flagBits & 131072))
                    return;
                boolean showing = 0 != (flagBits & 33554432);
                app.closeAllExcept(-1);
                StreamCodec codec0 = new StreamCodec(null, null, true);
                codec0.writeShort(16722);
                codec0.writeNumber(((Integer) args[3]).intValue());
                codec0.writeNumber(args[4] != null ? ((Integer) args[4]).intValue() : 0);
                codec0.writeString(args[5] != null ? (String) args[5] : "");
                app.writeEvent(this, codec0, showing, true);
                return;
            } else {
                Stack _s = new Stack();
                _s.push(args[1]);
                _s.push(args[2]);
                _s.push(args[5]);
                if (callScript("_onPushRegisterConnection", _s) != null)
                    return;
                if (0 == (flagBits & 262144))
                    return;
                boolean showing = 0 != (flagBits & 67108864);
                app.closeAllExcept(-1);
                StreamCodec codec0 = new StreamCodec(null, null, true);
                codec0.writeShort(17234);
                codec0.writeString((String) args[1]);
                codec0.writeString((String) args[2]);
                codec0.writeString(args[5] != null ? (String) args[5] : "");
                app.writeEvent(this, codec0, showing, true);
                return;
            }
        } catch (Throwable t) {
            System.out.println("Exception at: M1. Reason: " + t);
            app.fail(true, "M1", true);
        }
    }

    /**
     * Only a message connection reacts, and only to its receive event 19794, by queuing a task of
     * kind 0x2a with the on/off code.
     */
    public void eventSwitched(int opcode, int event) {
        if (type == 0x4d43 && event == 19794) {
            Object[] s = new Object[] { this, boxInt(opcode) };
            new Task(0x2a, s, 0, 0, null, null, 3);
        }
    }

    /**
     * Called by the messaging API. The work is queued as a task of kind 0x26, which onMessageEvent
     * handles.
     */
    public void notifyIncomingMessage(MessageConnection messageconnection) {
        new Task(0x26, this, 0, 0, null, null, 3);
    }

    /**
     * Results of queued message tasks, chosen by the task kind in args[1]: 0x26 a received
     * message, 0x25 a finished send, 0x2a a listener error, 0x29 a close. An exception left in
     * value overrides args[3] as the error text.
     */
    public void onMessageEvent(Object[] args) {
        try {
            Message msg = (Message) args[2];
            int kind = ((Task) args[1]).kind;
            String error = args[3] != null ? args[3].toString() : null;
            if (value instanceof Throwable) {
                error = value.toString();
            }
            if (kind == 0x26) {
                Stack _s = new Stack();
                if (msg != null) {
                    _s.push(msg.getAddress());
                    _s.push(boxInt((int) (msg.getTimestamp().getTime() / 1000L)));
                    if (msg instanceof TextMessage) {
                        _s.push(((TextMessage) msg).getPayloadText());
                    } else {
                        byte[] c = ((BinaryMessage) msg).getPayloadData();
                        GuiObject buffer = new GuiObject(null, -3, 0x5241, app);
                        Vector vec = (Vector) buffer.value;
                        // Binary payload bytes become a vector of boxed signed values from -128 to
                        // 127.
                        for (int k = 0; k < c.length; k++)
                            vec.addElement(boxInt(c[k]));
                        _s.push(buffer);
                    }
                } else {
                    // Without a message, address, time and payload are null, and only the error is
                    // passed.
                    _s.push(null);
                    _s.push(null);
                    _s.push(null);
                }
                _s.push(error);
                if (callScript("_onMessageReceived", _s) != null)
                    return;
                if (0 == (flagBits & 131072))
                    return;
                boolean showing = 0 != (flagBits & 33554432);
                app.closeAllExcept(-1);
                StreamCodec codec0 = new StreamCodec(null, null, true);
                codec0.writeShort(19794);
                if (msg != null) {
                    codec0.writeBoolean(true);
                    codec0.writeString(msg.getAddress());
                    codec0.writeNumber((int) (msg.getTimestamp().getTime() / 1000L));
                    if (msg instanceof TextMessage) {
                        codec0.writeBoolean(true);
                        codec0.writeString(((TextMessage) msg).getPayloadText());
                    } else {
                        codec0.writeBoolean(false);
                        codec0.writeBytes(((BinaryMessage) msg).getPayloadData());
                    }
                } else {
                    codec0.writeBoolean(false);
                    codec0.writeString(error);
                }
                app.writeEvent(this, codec0, showing, true);
                return;
            }
            if (kind == 0x25) {
                Object[] v = (Object[]) args[4];
                boolean enabled = 0 != (flagBits & 262144);
                Stack _s = new Stack();
                _s.push(v[1]);
                _s.push(v[2]);
                _s.push(error);
                if (callScript("_onMessageSent", _s) != null)
                    enabled = false;
                // Only stream-driven sends (reply TRUE) are answered. If enabled, the answer is
                // 19795 with the error, or "" when there is none; otherwise it is a bare 19793
                // without flush.
                if (!(v[3] == TRUE_VALUE))
                    return;
                StreamCodec codec0 = new StreamCodec(null, null, true);
                if (enabled) {
                    boolean showing = 0 != (flagBits & 67108864);
                    app.closeAllExcept(-1);
                    codec0.writeShort(19795);
                    codec0.writeString(error != null ? error : "");
                    app.writeEvent(this, codec0, showing, true);
                    return;
                }
                codec0.writeShort(19793);
                app.writeEvent(this, codec0, false, false);
                return;
            }
            if (kind == 0x2a) {
                Stack _s = new Stack();
                _s.push(error);
                if (callScript("_onMessageConnectionError", _s) != null)
                    return;
                if (0 == (flagBits & 524288))
                    return;
                boolean showing = 0 != (flagBits & 134217728);
                app.closeAllExcept(-1);
                StreamCodec codec0 = new StreamCodec(null, null, true);
                codec0.writeShort(17221);
                codec0.writeString(error != null ? error : "");
                app.writeEvent(this, codec0, showing, true);
                return;
            }
            if (kind == 0x29) {
                app.connections.removeElement(this);
                // Connections built locally (mode -3) send no close event.
                if (mode != -3) {
                    StreamCodec codec0 = new StreamCodec(null, null, true);
                    codec0.writeShort(17217);
                    app.writeEvent(this, codec0, false, false);
                }
            }
        } catch (Throwable t) {
            System.out.println("Exception at: W1. Reason: " + t);
            app.fail(true, "W1", true);
        }
    }

    /**
     * Called by the media API; the event is queued as a task of kind 0x2b, which onPlayerCapture
     * handles.
     */
    public void playerUpdate(Player player, String event, Object data) {
        Object[] v = new Object[] { this, null, event, data };
        new Task(0x2b, v, 0, 0, null, null, 1);
    }

    /**
     * Results of player tasks. Capture tasks 0xd6 (data from a stream) and 0xd7 (data from an
     * array) deliver bytes and a content type to _onPlayerCapture and event 17236. Everything else
     * is a player event for _onPlayerUpdate and event 20565. An exception in value replaces the
     * event data with its text.
     */
    public void onPlayerCapture(Object[] args) {
        if (value instanceof Throwable) {
            args[3] = value.toString();
        }
        try {
            Task task = (Task) args[1];
            if (task != null && (task.kind == 0xd6 || task.kind == 0xd7)) {
                byte[] data = task.kind == 0xd7 ? (byte[]) args[3]
                        : ((ByteArrayOutputStream) args[3]).toByteArray();
                args[3] = null;
                String type = (String) args[2];
                if (type == null)
                    type = "";
                Stack _s = new Stack();
                _s.push(type);
                _s.push(data);
                if (callScript("_onPlayerCapture", _s) != null)
                    return;
                if (0 == (flagBits & 262144))
                    return;
                boolean showing = 0 != (flagBits & 67108864);
                app.closeAllExcept(-1);
                StreamCodec codec0 = new StreamCodec(null, null, true);
                codec0.writeShort(17236);
                codec0.writeString(type);
                codec0.writeBytes(data);
                app.writeEvent(this, codec0, showing, true);
                return;
            }
            String type = (String) args[2];
            // A "closed" event from a numbered player sends 17217 before the handler runs.
            if (type.equals("closed") && mode != -3) {
                StreamCodec codec0 = new StreamCodec(null, null, true);
                codec0.writeShort(17217);
                app.writeEvent(this, codec0, false, false);
            }
            Stack _s = new Stack();
            _s.push(args[2]);
            // Event data is passed as a string, as seconds converted from a millisecond Long, or
            // as null. Event 20565 tags these cases 0, 1 and 2.
            if (args[3] instanceof String) {
                _s.push(args[3]);
            } else if (args[3] instanceof Long) {
                _s.push(fromMillis(((Long) args[3]).longValue()));
            } else {
                _s.push(null);
            }
            if (callScript("_onPlayerUpdate", _s) != null)
                return;
            if (0 == (flagBits & 131072))
                return;
            boolean showing = 0 != (flagBits & 33554432);
            app.closeAllExcept(-1);
            StreamCodec codec0 = new StreamCodec(null, null, true);
            codec0.writeShort(20565);
            codec0.writeString(type);
            if (args[3] instanceof String) {
                codec0.writeNumber(0);
                codec0.writeString((String) args[3]);
            } else if (args[3] instanceof Long) {
                codec0.writeNumber(1);
                codec0.writeNumber(fromMillis(((Long) args[3]).longValue()).intValue());
            } else {
                codec0.writeNumber(2);
            }
            app.writeEvent(this, codec0, showing, true);
            return;
        } catch (Throwable t) {
            System.out.println("Exception at: MM1. Reason: " + t);
            app.fail(true, "MM1", true);
        }
    }

    /**
     * Converts milliseconds to whole seconds, keeping -1 as -1. Example: 2500 gives 2.
     */
    static Integer fromMillis(long millis) {
        return boxInt(millis == -1L ? -1 : (int) (millis / 1000L));
    }

    /**
     * Appends a character to a growable char buffer kept in str[0], whose
     * first element holds the used length.
     */
    public static void appendChar(int ch, Object[] str, int extraNeeded) {
        // Grows when this char plus extraNeeded more would not fit; the new size is (length +
        // extraNeeded) * 3 / 2. Example: a full 50-char buffer grows to 75. The length lives in a
        // char, so it cannot exceed 65535.
        char[] arr = (char[]) str[0];
        char len = arr[0];
        if (len + extraNeeded >= arr.length) {
            char[] t = new char[(arr.length + extraNeeded) * 3 / 2];
            System.arraycopy(arr, 0, t, 0, len);
            str[0] = t;
            arr = t;
        }
        arr[len] = (char) ch;
        arr[0] = (char) (len + 1);
    }

    /**
     * Returns the stored instance for an equal name; otherwise stores this one and returns it.
     */
    static String intern(String name) {
        String r0 = (String) root.getSlot(name);
        if (r0 != null)
            return r0;
        root.putProp(name, name);
        return name;
    }

    /**
     * Runs a compiled script function; its numArgs arguments are on top of
     * the stack.
     */
    Object runBytecode(Object fn, Stack stack, int numArgs, StackReader reader) {
        // base is the stack index of the first argument, and arguments and locals are addressed
        // from it (opcodes 6, 13, 82). pc is a one-element array shared with runOpcode and the
        // reader, so operand reads advance it. Jump targets are offsets from the function's start
        // in its code array.
        int base = stack.size() - numArgs;
        int[] pc = new int[1];
        int methodOffset = 0;
        if (reader == null)
            reader = new StackReader(stack);
        try {
            Packet packet = (Packet) ((GuiObject) fn).value;
            // The argument count must equal the function's parameter count.
            if (numArgs != packet.index)
                throw new RuntimeException("#2");
            byte[] code = packet.data;
            methodOffset = packet.offset;
            pc[0] = methodOffset;
            // Set by opcode 39 for the next assignment only; trackChanged records a change only
            // when it is TRUE_VALUE.
            Boolean minVersion = FALSE_VALUE;
            while (true) {
                // In branches and negation, FALSE_VALUE, null and the cached zero count as false,
                // compared by reference.
                byte opcode = code[pc[0]++];
                switch (opcode) {
                case -2: {
                    String suffix = (String) stack.pop();
                    stack.push(((String) stack.pop()).endsWith(suffix) ? TRUE_VALUE : FALSE_VALUE);
                    continue;
                }
                case 2: {
                    // The 16-bit operand is the target's depth below the stack top. A following
                    // flag byte of 89 marks the target's state as pending.
                    GuiObject target = (GuiObject) stack.elementAt(stack.size()
                            - ((code[pc[0]] << 8) + code[(pc[0] += 2) - 1]) - 1);
                    if (code[pc[0]++] == 89)
                        target.flagBits |= 0x100;
                    target.runOpcode(reader, pc, code);
                    continue;
                }
                case 3:
                    // Pushes constant n of the function, which is an interned name or a nested
                    // function.
                    stack.push(packet.args[(code[pc[0]] << 8) + code[(pc[0] += 2) - 1]]);
                    continue;
                case 4:
                    // Returns the top without trimming the stack; opcode 32 cuts the stack back to
                    // the receiver afterwards.
                    return stack.lastElement();
                case 5:
                    stack.pop();
                    continue;
                case 6:
                    stack.push(stack.elementAt(base + ((code[pc[0]] << 8) + code[(pc[0] += 2) - 1])));
                    continue;
                case 7:
                    // If the top is null, the two are compared by reference; otherwise the top's
                    // equals is used.
                    stack.push((stack.lastElement() == null ? stack.pop() == stack.pop() : stack.pop().equals(stack.pop())) ? TRUE_VALUE
                            : FALSE_VALUE);
                    continue;
                case 8: {
                    int n1 = (code[pc[0]] << 8) + code[(pc[0] += 2) - 1];
                    Object r1 = stack.pop();
                    // Jumps when the popped value is false.
                    if (r1 != FALSE_VALUE && r1 != null && r1 != smallInts[5])
                        continue;
                    pc[0] = n1 + methodOffset;
                    continue;
                }
                case 9:
                    stack.push(boxInt(StreamCodec.readNumber(pc, code)));
                    continue;
                case 10:
                    pc[0] = (code[pc[0]] << 8) + code[(pc[0] += 2) - 1] + methodOffset;
                    continue;
                case 11:
                    // Indexing a vector pops the index and the vector. For other objects, the
                    // break falls through to the property lookup after the switch.
                    if (((GuiObject) stack.elementAt(stack.size() - 2)).type == 0x5241) {
                        int index = ((Integer) stack.pop()).intValue();
                        stack.push(((Vector) ((GuiObject) stack.pop()).value).elementAt(index));
                        continue;
                    }
                    break;
                case 12:
                    break;
                case 13:
                    stack.setElementAt(stack.pop(), base + ((code[pc[0]] << 8) + code[(pc[0] += 2) - 1]));
                    continue;
                case 14:
                    stack.pop();
                    continue;
                case 15:
                    stack.push(null);
                    continue;
                case 16:
                    stack.push(stack.lastElement());
                    continue;
                case 17:
                    stack.push(this);
                    continue;
                case 18:
                    // Inline boolean: byte 89 is true, anything else false.
                    stack.push(code[pc[0]++] == 89 ? TRUE_VALUE : FALSE_VALUE);
                    continue;
                case 19: {
                    int n1 = (code[pc[0]] << 8) + code[(pc[0] += 2) - 1];
                    Object r1 = stack.pop();
                    if (r1 != FALSE_VALUE && r1 != null && r1 != smallInts[5])
                        pc[0] = n1 + methodOffset;
                    continue;
                }
                case 20:
                    stack.push((stack.lastElement() == null ? stack.pop() == stack.pop() : stack.pop().equals(stack.pop())) ? FALSE_VALUE
                            : TRUE_VALUE);
                    continue;
                case 21:
                    // The first pop is the right-hand operand. Example: pushing 3 then 5 makes
                    // case 21 test 5 > 3, which is true, so case 21 computes left < right.
                    // Likewise 22 is left > right, 23 is left <= right and 24 is left >= right.
                    stack.push(((Integer) stack.pop()).intValue() > ((Integer) stack.pop()).intValue() ? TRUE_VALUE : FALSE_VALUE);
                    continue;
                case 22:
                    stack.push(((Integer) stack.pop()).intValue() < ((Integer) stack.pop()).intValue() ? TRUE_VALUE : FALSE_VALUE);
                    continue;
                case 23:
                    stack.push(((Integer) stack.pop()).intValue() >= ((Integer) stack.pop()).intValue() ? TRUE_VALUE : FALSE_VALUE);
                    continue;
                case 24:
                    stack.push(((Integer) stack.pop()).intValue() <= ((Integer) stack.pop()).intValue() ? TRUE_VALUE : FALSE_VALUE);
                    continue;
                case 25: {
                    // Concatenates when the left operand is a string, otherwise adds integers.
                    Object r1 = stack.pop();
                    if (stack.lastElement() instanceof String) {
                        stack.push(((String) stack.pop()) + r1);
                        continue;
                    }
                    stack.push(boxInt(((Integer) stack.pop()).intValue() + ((Integer) r1).intValue()));
                    continue;
                }
                case 26:
                    // Computes left minus right: pushing 7 then 2 gives 5.
                    stack.push(boxInt(-((Integer) stack.pop()).intValue() + ((Integer) stack.pop()).intValue()));
                    continue;
                case 27:
                    stack.push(boxInt(((Integer) stack.pop()).intValue() * ((Integer) stack.pop()).intValue()));
                    continue;
                case 28: {
                    int a1 = ((Integer) stack.pop()).intValue();
                    // Integer division and remainder of left by right, truncating toward zero; a
                    // zero divisor throws into the error handler.
                    stack.push(boxInt(((Integer) stack.pop()).intValue() / a1));
                    continue;
                }
                case 29: {
                    int a1 = ((Integer) stack.pop()).intValue();
                    stack.push(boxInt(((Integer) stack.pop()).intValue() % a1));
                    continue;
                }
                case 30:
                    stack.push(boxInt(-((Integer) stack.pop()).intValue()));
                    continue;
                case 31: {
                    Object r1 = stack.pop();
                    stack.push(r1 != FALSE_VALUE && r1 != null && r1 != smallInts[5] ? FALSE_VALUE : TRUE_VALUE);
                    continue;
                }
                case 32: {
                    int argc = (code[pc[0]] << 8) + code[(pc[0] += 2) - 1];
                    // The stack holds the receiver, the function, then argc arguments. Example:
                    // with 10 entries and argc 2, callee is 6, so the receiver is at 6, the
                    // function at 7 and the arguments at 8 and 9. The callee's frame starts at 8,
                    // and the whole call is replaced by its result.
                    int callee = stack.size() - argc - 2;
                    Object result = ((GuiObject) stack.elementAt(callee)).runBytecode(stack.elementAt(callee + 1), stack, argc,
                            reader);
                    stack.setSize(callee);
                    stack.push(result);
                    continue;
                }
                case 33: {
                    // Reads the text of the wrapped widget; anything not listed is cast to
                    // TextBox.
                    Object v = ((GuiObject) stack.pop()).value;
                    stack.push(v instanceof StringItem ? ((StringItem) v).getText()
                            : v instanceof Command ? ((Command) v).getLabel()
                            : v instanceof Ticker ? ((Ticker) v).getString()
                            : v instanceof TextField ? ((TextField) v).getString()
                            : ((TextBox) v).getString());
                    continue;
                }
                case 34:
                    // Constructs an object of the inline type, with its parameters taken from the
                    // stack through the reader.
                    stack.push(new GuiObject(reader, -3, (code[pc[0]] << 8) + code[(pc[0] += 2) - 1], app));
                    continue;
                case 35:
                    stack.push(((Item) ((GuiObject) stack.pop()).value).getLabel());
                    continue;
                case 36: {
                    int index = ((Integer) stack.pop()).intValue();
                    GuiObject form = (GuiObject) stack.pop();
                    stack.push(form.lookupValue(((Form) form.value).get(index)));
                    continue;
                }
                case 37:
                    stack.push(boxInt(((Form) ((GuiObject) stack.pop()).value).size()));
                    continue;
                case 38:
                    stack.push(((Displayable) ((GuiObject) stack.pop()).value).getTitle());
                    continue;
                case 39:
                    // Marks the next assignment (opcode 40 or 41) as reportable through
                    // trackChanged.
                    minVersion = TRUE_VALUE;
                    continue;
                case 40:
                    // Stack order is value, object, key. A vector store first grows the vector to
                    // the index, and the old element goes to trackChanged before it is
                    // overwritten.
                    if (((GuiObject) stack.elementAt(stack.size() - 2)).type == 0x5241) {
                        Integer key = (Integer) stack.pop();
                        int n1 = key.intValue();
                        GuiObject owner = (GuiObject) stack.pop();
                        Vector r3 = (Vector) owner.value;
                        Object value = stack.pop();
                        if (n1 >= r3.size())
                            r3.setSize(n1 + 1);
                        owner.trackChanged(key, value, r3.elementAt(n1), stack, minVersion);
                        r3.setElementAt(value, n1);
                        minVersion = FALSE_VALUE;
                        continue;
                    }
                    // not a vector: assign as a property
                case 41: {
                    // A property store records the change, then removes the property for null or
                    // sets it otherwise.
                    Object key = stack.pop();
                    GuiObject owner = (GuiObject) stack.pop();
                    Object value = stack.pop();
                    owner.trackChanged(key, value, owner.getSlot(key), stack, minVersion);
                    if (value == null) {
                        owner.removeSlot(key);
                    } else {
                        owner.putProp(key, value);
                    }
                    minVersion = FALSE_VALUE;
                    continue;
                }
                case 42:
                    stack.push(boxInt(((Choice) ((GuiObject) stack.pop()).value).size()));
                    continue;
                case 43:
                    stack.push(boxInt(((Choice) ((GuiObject) stack.pop()).value).getSelectedIndex()));
                    continue;
                case 44: {
                    int ix = ((Integer) stack.pop()).intValue();
                    Choice r1 = (Choice) ((GuiObject) stack.pop()).value;
                    stack.push(r1.isSelected(ix) ? TRUE_VALUE : FALSE_VALUE);
                    continue;
                }
                case 45: {
                    int ix = ((Integer) stack.pop()).intValue();
                    Choice r1 = (Choice) ((GuiObject) stack.pop()).value;
                    stack.push(r1.getString(ix));
                    continue;
                }
                case 46:
                    stack.push(boxInt(((Gauge) ((GuiObject) stack.pop()).value).getValue()));
                    continue;
                case 47:
                    stack.push(boxInt(((Gauge) ((GuiObject) stack.pop()).value).getMaxValue()));
                    continue;
                case 48: {
                    Object obj = stack.pop();
                    if (obj instanceof Calendar) {
                        stack.push(((Calendar) obj).getTime().toString());
                    } else if (obj instanceof GuiObject) {
                        // For objects, the wrapped value is converted; a Calendar gives its time.
                        stack.push(((GuiObject) obj).value.toString());
                    } else {
                        stack.push(obj.toString());
                    }
                    continue;
                }
                case 49: {
                    String s1 = (String) stack.pop();
                    String s0 = (String) stack.pop();
                    stack.push(boxInt(s0.compareTo(s1)));
                    continue;
                }
                case 50: {
                    Object arg0 = stack.pop();
                    // indexOf from a start position, on a string or on a vector's elements.
                    int n1 = ((Integer) stack.pop()).intValue();
                    Object self = stack.pop();
                    stack.push(boxInt(self instanceof String ? ((String) self).indexOf((String) arg0, n1)
                            : ((Vector) ((GuiObject) self).value).indexOf(arg0, n1)));
                    continue;
                }
                case 51: {
                    // Pops start, then end, so the end index must be pushed before the start.
                    int start = ((Integer) stack.pop()).intValue();
                    int end = ((Integer) stack.pop()).intValue();
                    String str = (String) stack.pop();
                    stack.push(str.substring(start, end));
                    continue;
                }
                case 52:
                    stack.push(boxInt(stack.lastElement() instanceof GuiObject ? ((Vector) ((GuiObject) stack.pop()).value).size()
                            : ((String) stack.pop()).length()));
                    continue;
                case 53: {
                    int face = ((Integer) stack.pop()).intValue();
                    int style = ((Integer) stack.pop()).intValue();
                    int size = ((Integer) stack.pop()).intValue();
                    stack.push(Font.getFont(face, style, size));
                    continue;
                }
                case 54:
                    stack.push(boxInt(((Font) stack.pop()).getHeight()));
                    continue;
                case 55: {
                    String s = (String) stack.pop();
                    stack.push(boxInt(((Font) stack.pop()).stringWidth(s)));
                    continue;
                }
                case 56:
                    stack.push(boxInt(((Font) stack.pop()).getBaselinePosition()));
                    continue;
                case 57:
                case 62:
                    continue;
                case 58:
                    stack.push(app.getItem(0));
                    continue;
                case 59: {
                    int key = ((Integer) stack.pop()).intValue();
                    boolean mapKey = ((Boolean) stack.pop()).booleanValue();
                    // Leaves the canvas object on the stack. When mapKey is true, the number is
                    // turned into a key code with getKeyCode first.
                    GameCanvas canvas = (GameCanvas) ((GuiObject) stack.lastElement()).value;
                    if (mapKey) {
                        key = ((Canvas) canvas).getKeyCode(key);
                    }
                    canvas.keyPressed(key);
                    continue;
                }
                case 60:
                    stack.push(((GuiObject) stack.pop()).value == RemoteMidlet.instance.display.getCurrent() ? TRUE_VALUE
                            : FALSE_VALUE);
                    continue;
                case 61:
                    stack.push(boxInt(((GameCanvas) ((GuiObject) stack.pop()).value).graphics.getColor()));
                    continue;
                case 63: { // get image/canvas height
                    int height;
                    // For image entries (18758) the object stays on the stack and reader.readImage
                    // supplies the image; other kinds are popped here.
                    GuiObject it = (GuiObject) stack.peek();
                    if (it.type == 18758) {
                        height = reader.readImage(this).getHeight();
                    } else {
                        if (it.type == 0x6942) {
                            height = ((Image) it.value).getHeight();
                        } else {
                            height = ((GameCanvas) it.value).getHeight();
                        }
                        stack.pop();
                    }
                    stack.push(boxInt(height));
                    continue;
                }
                case 64: { // get image/canvas width
                    int width;
                    GuiObject it = (GuiObject) stack.peek();
                    if (it.type == 18758) {
                        width = reader.readImage(this).getWidth();
                    } else {
                        if (it.type == 0x6942) {
                            width = ((Image) it.value).getWidth();
                        } else {
                            width = ((GameCanvas) it.value).getWidth();
                        }
                        stack.pop();
                    }
                    stack.push(boxInt(width));
                    continue;
                }
                case 65:
                    stack.push(((GameCanvas) ((GuiObject) stack.pop()).value).graphics.getFont());
                    continue;
                case 66:
                    stack.push(boxInt(((GameCanvas) ((GuiObject) stack.pop()).value).graphics.getStrokeStyle()));
                    continue;
                case 67: {
                    byte[] input = (byte[]) stack.pop();
                    // Decompresses a byte array and decodes the result as UTF-8.
                    byte[] result = StreamCodec.decompress(new int[1], input, input.length);
                    stack.push(StreamCodec.decodeUtf8(result, 0, result.length));
                    continue;
                }
                case 68:
                    stack.push(new Random());
                    continue;
                case 69:
                    stack.push(boxInt(((Random) stack.pop()).nextInt()));
                    continue;
                case 70: {
                    String key = (String) stack.pop();
                    // The receiver under the key is discarded.
                    stack.pop();
                    stack.push(System.getProperty(key));
                    continue;
                }
                case 71: {
                    int index = ((Integer) stack.pop()).intValue();
                    Vector v = (Vector) ((GuiObject) stack.pop()).value;
                    stack.push(v.elementAt(index));
                    v.removeElementAt(index);
                    continue;
                }
                case 72: {
                    Object arg = stack.pop();
                    // Forwards a value as event 21317, the first event of every run, when that
                    // event is enabled on the object below; the object stays on the stack.
                    boolean flush = stack.pop() == TRUE_VALUE;
                    GuiObject target = (GuiObject) stack.lastElement();
                    if (0 != (target.flagBits & 0x10000)) {
                        boolean showing = 0 != (target.flagBits & 0x1000000);
                        target.app.closeAllExcept(-1);
                        StreamCodec codec0 = new StreamCodec(null, null, true);
                        codec0.writeShort(21317);
                        writeItem(codec0, arg, null, true, false);
                        target.app.writeEvent(target, codec0, showing, flush);
                    }
                    continue;
                }
                case 73: {
                    // Toggles the receive event of a message connection; any other object throws
                    // "#9".
                    int switchOpcode = stack.pop() == TRUE_VALUE ? 21079 : 21847;
                    GuiObject target = (GuiObject) stack.lastElement();
                    if (target.type == 0x4d43) {
                        target.eventSwitched(switchOpcode, 19794);
                        continue;
                    }
                    throw new RuntimeException("#9");
                }
                case 74:
                    switch (code[pc[0]++]) {
                    case 0: {
                        Object _player = ((GuiObject) stack.pop()).value;
                        // Player time in seconds, or -1 when the object does not wrap a Player.
                        stack.push(fromMillis(_player instanceof Player ? ((Player) _player).getDuration() : -1L));
                        continue;
                    }
                    case 1: {
                        Object _player = ((GuiObject) stack.pop()).value;
                        stack.push(fromMillis(_player instanceof Player ? ((Player) _player).getMediaTime() : -1L));
                        continue;
                    }
                    default:
                        throw new RuntimeException();
                    }
                case 75:
                    throw new RuntimeException("#5");
                case 76:
                    stack.push(boxInt(typeCode(stack.pop())));
                    continue;
                case 78: {
                    int level = (code[pc[0]] << 8) + code[(pc[0] += 2) - 1];
                    int target = (code[pc[0]] << 8) + code[(pc[0] += 2) - 1];
                    // Debug-level skip: jumps to target when level minus the application's
                    // _debugLevel (0 when unset) is positive. Example: level 3 with _debugLevel 5
                    // gives -2, so the following code runs.
                    Object debugLevel = app.getItem(0).lookup("_debugLevel");
                    if (debugLevel instanceof Integer) {
                        level -= ((Integer) debugLevel).intValue();
                    }
                    if (level > 0) {
                        pc[0] = target + methodOffset;
                    }
                    continue;
                }
                case 79:
                    stack.pop();
                    // Replaces the top with the current time in seconds.
                    stack.push(boxInt((int) (System.currentTimeMillis() / 1000L)));
                    continue;
                case 80:
                    switch (code[pc[0]++]) {
                    case 0:
                        // The argument is popped, and the result replaces the entry under it.
                        replaceTop(PushRegistry.getFilter((String) stack.pop()), stack);
                        continue;
                    case 1:
                        replaceTop(fromArray(PushRegistry.listConnections(stack.pop() == TRUE_VALUE)), stack);
                        continue;
                    default:
                        throw new RuntimeException();
                    }
                case 81: {
                    Object element = stack.pop();
                    stack.push(((Vector) ((GuiObject) stack.pop()).value).removeElement(element) ? TRUE_VALUE : FALSE_VALUE);
                    continue;
                }
                case 82: {
                    // increment/decrement of a local; bit 0 selects the direction, bit 1 pushes the old value
                    byte step = code[pc[0]++];
                    int slot = base + ((code[pc[0]] << 8) + code[(pc[0] += 2) - 1]);
                    Integer old = (Integer) stack.elementAt(slot);
                    // Example: step 3 adds 1 and pushes the old value; step 0 subtracts 1 and
                    // pushes the new one.
                    Integer updated = boxInt(old.intValue() + ((step & 1) * 2 - 1));
                    stack.setElementAt(updated, slot);
                    stack.push((step & 2) != 0 ? old : updated);
                    continue;
                }
                case 84: {
                    Vector keys = null;
                    Vector values = null;
                    GuiObject keyList = (GuiObject) stack.pop();
                    if (keyList != null)
                        keys = (Vector) keyList.value;
                    GuiObject valueList = (GuiObject) stack.pop();
                    if (valueList != null)
                        values = (Vector) valueList.value;
                    GuiObject source = (GuiObject) stack.lastElement();
                    // Walks the table from the end, adding each script property's key and value to
                    // whichever vectors were given. Runtime entries wrapped in arrays are skipped,
                    // and the source object stays on the stack.
                    for (int n = source.props.length - 2; n > 0; n -= 2) {
                        Object key = source.props[n];
                        if (key != null) {
                            Object value = source.props[n + 1];
                            if (!(value instanceof Object[])) {
                                if (keys != null)
                                    keys.addElement(key);
                                if (values != null)
                                    values.addElement(value);
                            }
                        }
                    }
                    continue;
                }
                case 85: {
                    Vector keys = (Vector) ((GuiObject) stack.pop()).value;
                    Vector values = (Vector) ((GuiObject) stack.pop()).value;
                    GuiObject target = (GuiObject) stack.lastElement();
                    // Copies pairs from a keys vector and a values vector onto the object left on
                    // the stack, last pair first.
                    for (int n = keys.size() - 1; n >= 0; n--)
                        target.putProp(keys.elementAt(n), values.elementAt(n));
                    continue;
                }
                case 86: {
                    Integer dateSec = (Integer) stack.pop();
                    Calendar c = Calendar.getInstance();
                    // null gives the current time; otherwise the value is seconds since the epoch.
                    if (dateSec != null)
                        c.setTime(new Date(dateSec.intValue() * 1000L));
                    stack.push(c);
                    continue;
                }
                case 87: {
                    // Pops the field, then its value; the calendar stays on the stack.
                    int field = ((Integer) stack.pop()).intValue();
                    int fieldValue = ((Integer) stack.pop()).intValue();
                    ((Calendar) stack.peek()).set(field, fieldValue);
                    continue;
                }
                case 88: {
                    int field = ((Integer) stack.pop()).intValue();
                    stack.push(boxInt(((Calendar) stack.pop()).get(field)));
                    continue;
                }
                case 89: {
                    Calendar c = (Calendar) stack.pop();
                    // Converts the calendar back to seconds since the epoch.
                    stack.push(new Integer((int) (c.getTime().getTime() / 1000L)));
                    continue;
                }
                case 90: {
                    boolean upper = stack.pop() == TRUE_VALUE;
                    stack.push(upper ? ((String) stack.pop()).toUpperCase() : ((String) stack.pop()).toLowerCase());
                    continue;
                }
                case 91:
                    // Plays the sound of the alert type with that index.
                    alertTypes[((Integer) stack.pop()).intValue()].playSound(RemoteMidlet.instance.display);
                    continue;
                case 92: // rmsSave
                case 94: // rmsLoad
                case 96: // rmsSize
                    // Store names are prefixed with "DS3K". Results are 0 or a negative error
                    // code.
                    recordStoreOp(opcode, stack);
                    continue;
                case 93:
                    try {
                        // Deletion pushes 0, or -100903 when the store does not exist, or -100900
                        // on other store errors.
                        RecordStore.deleteRecordStore("DS3K".concat((String) stack.pop()));
                        stack.push(boxInt(0));
                    } catch (RecordStoreNotFoundException ex2) {
                        stack.push(boxInt(-100903));
                    } catch (RecordStoreException ex1) {
                        stack.push(boxInt(-100900));
                    }
                    continue;
                case 95: {
                    String name = "DS3K".concat((String) stack.pop());
                    String[] names = RecordStore.listRecordStores();
                    Boolean found = FALSE_VALUE;
                    // Checks whether the prefixed name is among the listed stores; a null list
                    // counts as no stores.
                    for (int n = 0; null != names && n < names.length; n++) {
                        if (names[n].equals(name)) {
                            found = TRUE_VALUE;
                            break;
                        }
                    }
                    stack.push(found);
                    continue;
                }
                case 97:
                case 98: {
                    Object value = stack.pop();
                    int actualType = typeCode(value);
                    int expectedType = (code[pc[0]] << 8) + code[(pc[0] += 2) - 1];
                    // Type check against typeCode. A match, or any object when 19791 is expected,
                    // passes the value through. Otherwise 98 throws "#10" for a non-null value,
                    // and 97 pushes null.
                    if (expectedType == actualType) {
                        stack.push(value);
                    } else if (value instanceof GuiObject && expectedType == 19791) {
                        stack.push(value);
                    } else if (opcode == 98 && value != null) {
                        throw new RuntimeException("#10");
                    } else {
                        stack.push(null);
                    }
                    continue;
                }
                case 99: {
                    // Stack order is the n1 arguments (format first), the category, then the level
                    // on top. A line is built only when the level is within logLevel and the
                    // category passes the filter.
                    int n1 = (code[pc[0]] << 8) + code[(pc[0] += 2) - 1];
                    int level = ((Integer) stack.pop()).intValue();
                    String category = (String) stack.pop();
                    String noFormat = null;
                    Object[] logArgs = new Object[n1];
                    for (; n1 > 0; n1--) {
                        logArgs[n1 - 1] = stack.pop();
                    }
                    // Filter: when the application object's "_MLG" is 0, only categories listed
                    // in its "_CLG" are logged; otherwise every category except the listed ones.
                    if (logLevel >= level && ((Integer) app.getItem(0).lookupValue("_MLG")).intValue() == 0
                            == ((Hashtable) app.getItem(0).lookupValue("_CLG")).containsKey(category)) {
                        // Each line is level|category|sessionTag| followed by the formatted text.
                        StringBuffer logLine = new StringBuffer("" + level + "|" + category + "|" + sessionTag + "|");
                        if (logArgs.length > 0) {
                            String format = (String) logArgs[0];
                            int[] marks = new int[format.length()];
                            int from = 0;
                            if (logArgs.length > 1) {
                                // "%n" stands for the value logArgs[n + 1].
                                // Higher placeholder numbers are marked first and a position is
                                // never overwritten, so "%10" wins over "%1" at the same position.
                                for (int n = logArgs.length - 2; n >= 0; n--) {
                                    String tag = "%" + n;
                                    for (int at = format.indexOf(tag); at >= 0; at = format.indexOf(tag, at + tag.length())) {
                                        if (marks[at] == 0) {
                                            marks[at] = n + 1;
                                        }
                                    }
                                }
                                // Copies the text between marks and replaces each two-character
                                // mark with its argument. Example: format "x=%0!" with one value 7
                                // marks position 2 and gives "x=7!".
                                for (int k = 0; k < marks.length; k++) {
                                    if (marks[k] != 0) {
                                        logLine.append(format.substring(from, k));
                                        logLine.append(logArgs[marks[k]]);
                                        from = k + 2;
                                    }
                                }
                            }
                            logLine.append(format.substring(from));
                        } else {
                            logLine.append(noFormat);
                        }
                        logLine(logLine.toString());
                    }
                    continue;
                }
                case 100:
                    stack.push(RemoteMidlet.instance.display.getCurrent().isShown() ? TRUE_VALUE : FALSE_VALUE);
                    continue;
                case 101:
                    System.gc();
                    continue;
                case 102:
                    // Free memory in kilobytes.
                    stack.push(new Integer((int) (Runtime.getRuntime().freeMemory() >> 10)));
                    continue;
                case 104: {
                    Command r1 = (Command) ((GuiObject) stack.pop()).value;
                    GuiObject item = (GuiObject) stack.lastElement();
                    // Runs the command on the screen object left on the stack, as if the user had
                    // chosen it.
                    item.commandAction(r1, (Displayable) item.value);
                    continue;
                }
                case 105: {
                    // number of characters that fit into the given width
                    char[] str = ((String) stack.pop()).toCharArray();
                    int width = ((Integer) stack.pop()).intValue();
                    Font f = (Font) stack.lastElement();
                    int fullWidth = f.charsWidth(str, 0, str.length);
                    int numChars = str.length;
                    // Estimates the count by proportion, then steps. From a too-wide estimate it
                    // removes chars until the text fits; from a narrow one it adds chars until the
                    // text is too wide, then takes one back. Example: width 50 with 10 chars
                    // measuring 100 gives a first estimate of 5.
                    if (fullWidth > width) {
                        numChars = width * str.length / fullWidth;
                        boolean tooWide = f.charsWidth(str, 0, numChars) > width;
                        while (true) {
                            int currWidth = f.charsWidth(str, 0, numChars);
                            if (currWidth == width)
                                break;
                            if (currWidth > width) {
                                numChars--;
                                if (!tooWide)
                                    break;
                            } else {
                                if (tooWide)
                                    break;
                                numChars++;
                            }
                        }
                    }
                    stack.push(boxInt(numChars));
                    continue;
                }
                case 106: {
                    // word-wraps a string into lines of the given width
                    char[] str = ((String) stack.pop()).toCharArray();
                    int lineWidth = ((Integer) stack.pop()).intValue();
                    GuiObject ret = (GuiObject) stack.pop();
                    Vector result;
                    if (ret == null) {
                        ret = new GuiObject(null, -3, 0x5241, app);
                        result = new Vector();
                        ret.value = result;
                    } else {
                        result = (Vector) ret.value;
                    }
                    Font f = (Font) stack.lastElement();
                    char[] breakChars = { ' ', '.', ':', ';', '-' };
                    int hyphenWidth = f.charWidth('-');
                    int fullWidth = f.charsWidth(str, 0, str.length - 1);
                    // nominalWidth is the number of chars per line at average width. Each line
                    // starts from that count. While the rest of the text is wider than a line, the
                    // line is shortened until it ends in a break char and fits.
                    int nominalWidth = lineWidth * str.length / fullWidth;
                    int length;
                    for (int start = 0; start < str.length; start += length) {
                        int restWidth = fullWidth - f.charsWidth(str, 0, start + 1);
                        length = nominalWidth;
                        boolean addHyphen = false;
                        if (start + length > str.length)
                            length = str.length - start;
                        int currWidth = f.charsWidth(str, start, length);
                        if (restWidth > lineWidth) {
                            boolean found = false;
                            char prev = str[start + length - 1];
                            for (int i = 0; i < breakChars.length; i++) {
                                found = prev == breakChars[i];
                                if (found)
                                    break;
                            }
                            for (; currWidth > lineWidth || !found; currWidth = f.charsWidth(str, start, length)) {
                                // If no break char is in reach, the line is cut at the average
                                // count, shortened until it fits with a hyphen, and the hyphen is
                                // appended.
                                if (--length == 0) {
                                    length = lineWidth * str.length / fullWidth;
                                    for (int w = f.charsWidth(str, start, length); w + hyphenWidth > lineWidth; w = f
                                            .charsWidth(str, start, length))
                                        length--;
                                    addHyphen = true;
                                    break;
                                }
                                prev = str[start + length - 1];
                                for (int i = 0; i < breakChars.length; i++) {
                                    found = prev == breakChars[i];
                                    if (found)
                                        break;
                                }
                            }
                        }
                        // Lines are trimmed, so break spaces do not appear at either end.
                        String lineStr = new String(str, start, length).trim();
                        if (addHyphen)
                            lineStr = lineStr.concat("-");
                        result.addElement(lineStr);
                    }
                    stack.push(ret);
                    continue;
                }
                case 107: {
                    int dur = ((Integer) stack.pop()).intValue();
                    // Flashes the backlight and pushes whether that happened.
                    stack.push(RemoteMidlet.instance.display.flashBacklight(dur) ? TRUE_VALUE : FALSE_VALUE);
                    continue;
                }
                case 108:
                    RemoteMidlet.instance.transition(5, 3);
                    continue;
                case 109: {
                    String inputMode = (String) stack.pop();
                    GuiObject target = (GuiObject) stack.peek();
                    // Only text fields and text boxes take an input mode; other objects are left
                    // as they are. The object stays on the stack.
                    if (target.type == 21574) {
                        ((TextField) target.value).setInitialInputMode(inputMode);
                        continue;
                    }
                    if (target.type == 21573) {
                        ((TextBox) target.value).setInitialInputMode(inputMode);
                    }
                    continue;
                }
                case 123: // toUpperCase
                    stack.push(((String) stack.pop()).toUpperCase());
                    continue;
                case 124: // toLowerCase
                    stack.push(((String) stack.pop()).toLowerCase());
                    continue;
                case 125: { // compareToIgnoreCase
                    String r1 = (String) stack.pop();
                    // Compares upper-cased copies of both strings.
                    stack.push(boxInt(((String) stack.pop()).toUpperCase().compareTo(r1.toUpperCase())));
                    continue;
                }
                case 126: // trim
                    stack.push(((String) stack.pop()).trim());
                    continue;
                case 127: { // startsWith
                    String r1 = (String) stack.pop();
                    stack.push(((String) stack.pop()).startsWith(r1) ? TRUE_VALUE : FALSE_VALUE);
                    continue;
                }
                default:
                    throw new RuntimeException();
                }
                // property lookup
                Object key = stack.pop();
                stack.push(((GuiObject) stack.pop()).lookup(key));
            }
        } catch (Exception e) {
            Throwable t = e;
            // Ordinary exceptions are wrapped once. Each runBytecode the exception passes through
            // adds a frame, so frames run from innermost to outermost.
            if (!(t instanceof RapException)) {
                if (handlingError) {
                    handlingError = false;
                    throw new RuntimeException("#6");
                }
                System.out.println("Exception at: G5. Reason: " + t);
                t = new RapException(t);
            }
            ((RapException) t).addFrame(this, fn, pc[0] - methodOffset);
            // Only the outermost call, whose frame starts at stack index 0, reports the error;
            // nested calls rethrow.
            if (base != 0) {
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.toString());
            }
            String desc = t.toString();
            Stack args = new Stack();
            // _onRapError receives a vector of the running objects, a vector of the functions and
            // the description, and runBytecode then returns null.
            GuiObject frames = new GuiObject(null, -3, 0x5241, app);
            frames.value = ((RapException) t).frames;
            GuiObject values = new GuiObject(null, -3, 0x5241, app);
            values.value = ((RapException) t).values;
            args.push(frames);
            args.push(values);
            args.push(desc);
            handlingError = true;
            app.getItem(0).callScript("_onRapError", args);
            handlingError = false;
            return null;
        } catch (Throwable t) {
            // Throwables that are not Exceptions are shown with "G7", and the call returns null.
            RemoteMidlet.instance.showError(0, "G7", t, -1);
            return null;
        }
    }

    /**
     * Keeps the most recent maxLogLines lines, dropping the oldest. Each line is forwarded as
     * event 0x4c4f for the menu screen's first item when that item's second run event is enabled
     * (bit 0x20000).
     */
    static void logLine(String line) {
        RemoteMidlet midlet = RemoteMidlet.instance;
        midlet.scriptLog.addElement(line);
        if (midlet.scriptLog.size() > midlet.maxLogLines) {
            midlet.scriptLog.removeElementAt(0);
        }
        ChatScreen app = midlet.menu;
        if (null == app || app.items.isEmpty()) {
            return;
        }
        GuiObject application = (GuiObject) app.items.elementAt(0);
        if (0 == (application.flagBits & 0x20000)) {
            return;
        }
        boolean showing = 0 != (application.flagBits & 0x2000000);
        app.closeAllExcept(-1);
        StreamCodec codec0 = new StreamCodec(null, null, true);
        codec0.writeShort(0x4c4f);
        codec0.writeString(line);
        app.writeEvent(application, codec0, showing, true);
    }

    /**
     * Opens the store named by the popped string, creating it only for rmsSave; the data lives in
     * record 1. Error codes are -100901 when full, -100902 for a bad argument, -100903 when
     * missing and -100900 otherwise. The store is closed in every case.
     */
    private void recordStoreOp(int opCode, Stack stack) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(
                    "DS3K".concat((String) stack.pop()), opCode == 92);
            switch (opCode) {
            case 92: { // rmsSave
                StreamCodec codec = new StreamCodec(null, null, true);
                writeItem(codec, stack.pop(), null, false, false);
                byte[] data = codec.toByteArray();
                // The first save adds the record, which gets id 1; later saves overwrite it.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
                stack.push(boxInt(0));
                break;
            }
            case 94: // rmsLoad
                // Loads with itemP set, so objects referenced by number are built again rather
                // than resolved.
                stack.push(readItem(new StreamCodec(new int[] { 0 }, recordStore.getRecord(1), true), null, true));
                break;
            case 96: // rmsSize
                stack.push(boxInt(recordStore.getSize()));
                break;
            default:
                throw new RuntimeException();
            }
        } catch (RecordStoreFullException ex3) {
            stack.push(boxInt(-100901));
        } catch (IllegalArgumentException ex2) {
            stack.push(boxInt(-100902));
        } catch (RecordStoreNotFoundException ex1) {
            stack.push(boxInt(-100903));
            // A missing store on load pushes its code, then still throws "#4".
            if (opCode == 94)
                throw new RuntimeException("#4");
        } catch (RecordStoreException ex4) {
            stack.push(boxInt(-100900));
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException ex8) {
                }
            }
        }
    }

    /**
     * Codes for script type checks. Strings, integers, booleans, fonts and calendars get fixed
     * codes, and anything else, null included, gives -1.
     */
    static int typeCode(Object o) {
        int rval;
        if (o instanceof GuiObject) {
            rval = ((GuiObject) o).type;
        } else if (o instanceof String) {
            rval = 0x7374;
        } else if (o instanceof Integer) {
            rval = 26990;
        } else if (o instanceof Boolean) {
            rval = 25199;
        } else if (o instanceof Font) {
            rval = 0x666f;
        } else if (o instanceof Calendar) {
            rval = 0x636c;
        } else {
            rval = -1;
        }
        return rval;
    }

    /**
     * Records key as changed for sendEvents. Without a stack, as for stream-driven operations,
     * nothing is tracked. When minVersion is null the flag is popped from the stack, as for
     * command, form and ticker operations. A key is recorded only when the flag is TRUE_VALUE,
     * this object has a number (mode not -3), and the new or old value is an object with a number.
     */
    void trackChanged(Object key, Object svalue, Object ovalue, Stack stack, Boolean minVersion) {
        if (stack == null) return;
        if (null == minVersion) minVersion = (Boolean) stack.pop();
        if (TRUE_VALUE == minVersion && mode != -3) {
            if ((svalue instanceof GuiObject && ((GuiObject) svalue).mode != -3) ||
                (ovalue instanceof GuiObject && ((GuiObject) ovalue).mode != -3)) {
                if (key != null) {
                    if (changedKeys == null) {
                        changedKeys = new Vector(5, 0);
                        changedKeys.addElement(key);
                    } else {
                        if (!changedKeys.contains(key))
                            changedKeys.addElement(key);
                    }
                }
            }
        }
    }

    /**
     * Prints the type as two characters, followed by the hash code.
     */
    public String toString() {
        return "GuiObject(" + (char) (type >> 8) + (char) (type % 256) + ")@"
                + hashCode();
    }

    /**
     * Values from -5 to 250 return the cached instance, so equal small numbers are the same
     * object.
     */
    static Integer boxInt(int n) {
        Integer boxedInt;
        if (n < -5 || n > 250)
            boxedInt = new Integer(n);
        else
            boxedInt = smallInts[n + 5];
        return boxedInt;
    }

    /**
     * Brings bit 0x800 in line with app.flags, then recurses through keys, values, unwrapped
     * entries, vector elements and referenced draw objects. An object whose bit already matches
     * stops the recursion, which also ends cycles. The bit can only match when app.flags is 0 or
     * 0x800.
     */
    void syncFlag() {
        if ((flagBits & 0x800) != app.flags) {
            // Toggle flag bit
            flagBits ^= 0x800;

            for (int n = props.length - 2; n > 0; n -= 2) {
                Object key = props[n];
                if (key == null)
                    continue;
                if (key instanceof GuiObject)
                    ((GuiObject) key).syncFlag();
                Object value = props[n + 1];
                if (value instanceof GuiObject) {
                    ((GuiObject) value).syncFlag();
                } else if (value instanceof Object[]) {
                    value = ((Object[]) value)[0];
                    if (value instanceof GuiObject)
                        ((GuiObject) value).syncFlag();
                }
            }

            if (type == 0x5241) {
                Vector v = (Vector) value;
                for (int n = v.size() - 1; n >= 0; n--) {
                    Object element = v.elementAt(n);
                    if (element instanceof GuiObject)
                        ((GuiObject) element).syncFlag();
                }
            } else if (type == 0x424c) {
                Object[] pop = (Object[]) value;
                int end = ((Integer) pop[1]).intValue();
                for (int start = 2; start < end; start++)
                    ((GuiObject) pop[start]).syncFlag();
            }
        }
    }

    /**
     * Returns the first element of a wrapped entry, or null; the slot must hold an Object[].
     */
    Object lookupValue(Object key) {
        Object result = getSlot(key);
        if (result != null)
            result = ((Object[]) result)[0];
        return result;
    }

    /**
     * A new key raises the count. The table rehashes once the count would reach a third of the
     * array length, which keeps probe runs short and always leaves an empty slot. Example: a
     * 15-slot table rehashes on its fifth key, since 5 >= 15 / 3.
     */
    void putProp(Object key, Object value) {
        Object[] props = this.props;
        int n = findSlot(key, props);
        if (props[n] == null) {
            Integer size = boxInt(((Integer) props[0]).intValue() + 1);
            if (size.intValue() >= props.length / 3) {
                rehash();
                props = this.props;
                n = findSlot(key, props);
            }
            props[0] = size;
        }
        props[n] = key;
        props[n + 1] = value;
    }

    /**
     * Returns the value for key, or null. The key must be non-null because its hash is used.
     */
    Object getSlot(Object key) {
        Object[] props = this.props;
        int n = findSlot(key, props);
        return props[n + 1];
    }

    /**
     * Deletes with backward shifting. After the hole, each entry in the probe run moves into the
     * hole unless its home slot lies cyclically between the hole and its current position. This
     * keeps every remaining key reachable by findSlot's probing, and the walk ends at the first
     * empty slot.
     */
    void removeSlot(Object key) {
        Object[] props = this.props;
        int mod = props.length - 1;
        int i = (key.hashCode() << 1 & 0x7fffffff) % mod + 1, delPos = -1;
        Object k;
        while ((k = props[i]) != null) {
            if (k.equals(key)) {
                delPos = i;
                props[delPos] = null;
                props[delPos + 1] = null;
                props[0] = boxInt(((Integer) props[0]).intValue() - 1);
            } else if (delPos >= 0) {
                int home = (props[i].hashCode() << 1 & 0x7fffffff) % mod + 1;
                if (i < home && (home <= delPos || delPos <= i) || home <= delPos && delPos <= i) {
                    props[delPos] = props[i];
                    props[delPos + 1] = props[i + 1];
                    delPos = i;
                    props[delPos] = null;
                    props[delPos + 1] = null;
                }
            }
            i += 2;
            if (i >= mod)
                i = 1;
        }
    }

    private static int findSlot(Object key, Object[] props) {
        int mod = props.length - 1;
        // The home slot is always odd: twice the hash, masked to be non-negative, modulo the even
        // mod, plus 1. Example: length 15 and hash 10 give 20 % 14 = 6, so slot 7, and probing
        // then visits 9, 11, 13, 1, 3.
        int i = (key.hashCode() << 1 & 0x7fffffff) % mod + 1;
        Object k;
        // Stops at the key, or at the first empty key slot, which is where putProp inserts.
        while ((k = props[i]) != null && !k.equals(key)) {
            i += 2;
            if (i >= mod)
                i = 1;
        }
        return i;
    }

    private void rehash() {
        Object[] oldProps = props;
        int old = oldProps.length;
        // The new length is twice the old plus one. The old length is raised to at least 7, and
        // from 30 up only three quarters of it is used. Example: 15 grows to 31, and 31 grows to
        // 47.
        if (old < 7) old = 7; else if (old >= 30) old = old * 3 / 4;
        props = new Object[(old * 2 + 1)];
        props[0] = boxInt(0);
        Object[] newProps = props;
        newProps[0] = oldProps[0]; // set size
        for (int p = 1; p < oldProps.length; p += 2) {
            if (oldProps[p] != null) {
                int pos = findSlot(oldProps[p], newProps);
                newProps[pos] = oldProps[p];
                newProps[pos + 1] = oldProps[p + 1];
            }
        }
    }

    /**
     * Does nothing without a stack, so stream-driven operations can share code with script-driven
     * ones.
     */
    public static void replaceTop(Object o, Stack stack) {
        if (stack != null)
            stack.setElementAt(o, stack.size() - 1);
    }

    /**
     * Copies an array's elements into a new local vector object.
     */
    public GuiObject fromArray(Object[] array) {
        GuiObject result = new GuiObject(null, -3, 0x5241, app);
        Vector v = (Vector) result.value;
        for (int n = 0; n < array.length; n++)
            v.addElement(array[n]);
        return result;
    }

    /**
     * Collects one frame for each runBytecode it passes through: the function in values, the
     * running object in frames, and the code offset in offsets.
     */
    static class RapException extends RuntimeException {
        Vector values = new Vector(10, 0);
        Vector frames = new Vector(10, 0);
        Vector offsets = new Vector(10, 0);
        Throwable cause;
        RapException(Throwable ex) {
            cause = ex;
        }
        void addFrame(GuiObject frame, Object code, int offset) {
            values.addElement(code);
            frames.addElement(frame);
            offsets.addElement(GuiObject.boxInt(offset));
        }
        public String toString() {
            return cause.toString();
        }
    }
}
