/*
 * Runs the client's background work on a small set of java.util.Timer queues, and each Task picks
 * its job by kind in run. A gateway exchange puts the session id, the held state records and each
 * group's pending output into one HTTP POST. It then trims only the bytes that were sent, replays
 * the answer into the groups and arms the next poll. Other kinds cache entries with
 * least-recently-used eviction, register with the push registry, open sockets and message
 * connections, and drive a media player, each reporting back through a callback on the object it
 * was given. init(true) must run before any Task is built, because the constructor uses the
 * queues, due and actions arrays it creates.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.PitchControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * A unit of work run on one of the worker queues: 0 the gateway session, 1 screen callbacks, 2
 * script timers, 3 connections and the cache, 4 the media player. Queue 6 is not scheduled; its
 * task is held and run by another.
 */
class Task extends TimerTask {

    /**
     * Created by init; a Task whose queue number is at least this length is built but never handed
     * to a Timer.
     */
    static Timer[] queues;
    /** Per queue, when the last task scheduled to run at once is due. */
    private static long[] due;
    /** The task last scheduled on each queue, until it has run. */
    static Task[] actions;
    /** The keys of the entries the client holds, in entries order. */
    static StreamCodec store;
    /**
     * URL that every request is posted to, and the first group registered when a fresh session
     * starts.
     */
    static String gateway;
    /**
     * Counts the groups registered since the last init or reset; the second one adds a command to
     * the canvas.
     */
    static int groupCount;
    /**
     * Set when a kind-0 answer arrives, and cleared when a post fails or the session is lost or
     * reset; register starts an immediate exchange only while it is true.
     */
    static boolean sessionLive;
    /**
     * True from a lost session until the next exchange other than kind 25; the kind-0 exchange it
     * starts skips registering the gateway again, because the old groups are kept.
     */
    static boolean restarting;
    /**
     * Set by a kind-20 task; an exchange clears it only when it also clears restarting.
     */
    static boolean paused;
    /**
     * Cleared by reconnect; while it is set, a finished exchange does not arm another poll.
     */
    static boolean failed;
    /**
     * When set, the next successful exchange destroys the midlet instead of arming another poll.
     */
    static boolean exitRequested;
    static boolean flags;

    /**
     * The open groups; a group's index here is the number written and read in the exchange, which
     * is why register keeps a replaced group's slot.
     */
    private static final Vector chats = new Vector();
    /**
     * Id from the last answer; null until one arrives, and sent as an empty string while it is
     * null.
     */
    private static String session;
    /**
     * Answers received in the current session; kind 0 resets it, and sessionLost passes it to
     * saveSession.
     */
    private static int seq;
    /**
     * The delayed kind-1 task armed by reschedule, kept so that it can be cancelled before another
     * is armed.
     */
    private static Task poll;
    /** State records taken from RemoteMidlet but not yet delivered to the gateway. */
    private static final ByteArrayOutputStream heldRecords = new ByteArrayOutputStream();

    /**
     * Chooses the job in run: 0, 1, 10 and 25 exchange with the gateway, kinds from 0xc9 up drive
     * the player, and unmatched kinds below that go to message.
     */
    final int kind;
    final Object arg;
    final int queue;
    int[] cursor;
    byte[] buffer;

    /**
     * Building a Task schedules it, so creating one is enough to run it; delay is in milliseconds,
     * and a positive period repeats it with Timer's fixed-delay scheduling.
     */
    Task(int kind, Object arg, int delay, int period, int[] cursor, byte[] buffer, int queue) {
        this.kind = kind;
        this.arg = arg;
        this.cursor = cursor;
        this.buffer = buffer;
        this.queue = queue;
        // Queue numbers past the last Timer leave the task unscheduled, so another task can run it
        // through kind 0x21.
        if (queue < queues.length) {
            // A Timer runs tasks due at the same time in any order: tasks due now are spread a
            // millisecond apart so that each queue runs them in the order they came.
            Date at = new Date(System.currentTimeMillis() + delay);
            // The lock keeps due and actions consistent when several threads create tasks for the
            // same queue at once.
            synchronized (queues) {
                // Example: two tasks made for queue 0 within the same millisecond t: the first
                // runs at t and sets due[0] to t, and the second finds t <= due[0] and is moved to
                // t+1. Delayed tasks neither read nor move this mark.
                if (0 == delay && at.getTime() <= due[queue])
                    at.setTime(due[queue] + 1);
                if (0 == delay)
                    due[queue] = at.getTime();
                // run clears this entry when the task finishes, unless a newer task has replaced
                // it by then.
                actions[queue] = this;
            }
            if (period > 0)
                queues[queue].schedule(this, at, period);
            else
                queues[queue].schedule(this, at);
        }
    }

    /**
     * Does nothing when start is false.
     */
    static void init(boolean start) {
        if (start) {
            // A MIDlet started again in the same VM begins with no groups and no session.
            chats.removeAllElements();
            heldRecords.reset();
            groupCount = 0;
            session = null;
            sessionLive = restarting = paused = failed = exitRequested = false;
            // Five queues, numbered 0 to 4 as in the class comment.
            queues = new Timer[5];
            for (int i = 0; i < queues.length; i++)
                queues[i] = new Timer();
            actions = new Task[queues.length];
            due = new long[queues.length];
            // Starts empty; its bytes go in full with every kind-0 request.
            store = new StreamCodec(null, null, false);
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns no bytes, then closes the stream and returns
     * everything read.
     */
    static byte[] readResource(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) > 0;)
            out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * Fetches only an entry that holds neither data nor payload, so calling it on a loaded node
     * does nothing.
     */
    static void load(ListNode node) {
        if (null == node.data && null == node.payload)
            RemoteMidlet.loadEntry(node);
    }

    /**
     * Returns a copy, so callers can loop over it while other threads add or replace groups.
     */
    static ChatScreen[] getChats() {
        ChatScreen[] s = new ChatScreen[chats.size()];
        chats.copyInto(s);
        return s;
    }

    /**
     * Opens the application at url as a new group, in the slot of replaced when it is given.
     */
    static void register(String url, ChatScreen replaced) {
        ChatScreen chat = new ChatScreen(url);
        // A null or unknown replaced group makes the new one append at the end; otherwise it takes
        // the old index.
        int slot = chats.indexOf(replaced);
        if (null == replaced || slot < 0)
            chats.addElement(chat);
        else
            chats.setElementAt(chat, slot);
        // The command is added only when the count passes one, so a single group never gets it.
        if (++groupCount > 1)
            RemoteMidlet.instance.canvas.addCommand(RemoteMidlet.instance.commands[0]);
        // The 'O' record and the url are written under the group's lock, the same lock the
        // exchange holds while it copies and trims output, so a record is never split between two
        // requests.
        synchronized (chat) {
            chat.output.write('O');
            chat.writeString(url);
        }
        // With a live session, an immediate kind-1 exchange delivers the opening record; otherwise
        // the record waits in the group's output for the next exchange.
        if (sessionLive)
            new Task(1, null, 0, 0, null, null, 0);
    }

    static void process(String url) {
        register(url, null);
    }

    static void reconnect() {
        // Clearing failed lets the exchange started next arm the poll again.
        failed = false;
        new Task(1, null, 0, 0, null, null, 0);
    }

    /**
     * Resources out of sync: every group is closed and a new session started.
     */
    static void reset() {
        // After the groups are closed and forgotten, the kind-0 task runs with restarting false,
        // so it registers the gateway as the first group again.
        ChatScreen.closeAll(getChats());
        chats.removeAllElements();
        groupCount = 0;
        sessionLive = false;
        restarting = false;
        new Task(0, null, 0, 0, null, null, 0);
    }

    /**
     * Arms the poll after the current group's timeout, replacing the one armed before.
     */
    static synchronized void reschedule() {
        if (null != poll)
            poll.cancel();
        // The poll delay comes from the menu's group, or from the first group when no menu is set;
        // firstElement throws when chats is empty.
        ChatScreen current = RemoteMidlet.instance.menu;
        if (null == current)
            current = (ChatScreen) chats.firstElement();
        poll = new Task(1, null, current.timeoutMillis, 0, null, null, 0);
    }

    private static synchronized void cancelPoll() {
        // Removes the armed poll from actions[0] as well, but only while it is still the last task
        // scheduled there.
        if (null != poll)
            poll.cancel();
        if (actions[0] == poll)
            actions[0] = null;
        poll = null;
    }

    public void run() {
        // Every Throwable is caught and printed, so one failing job does not end the Timer thread
        // that runs the rest of its queue.
        try {
            switch (kind) {
                case 0:
                case 1:
                case 10:
                case 25:
                    exchange();
                    break;
                case 20:
                    paused = true;
                    cancelPoll();
                    RemoteMidlet.instance.resumeApp();
                    break;
                case 30:
                    cache((ListNode) arg);
                    break;
                // Runs the held task on this queue's thread.
                case 0x21:
                    ((Task) arg).run();
                    break;
                case 0x23:
                    ((GuiObject) arg).flush();
                    break;
                case 36:
                    // A group that another has replaced as the current one since, or that still
                    // waits for the gateway, is left alone. Otherwise the alert that was showing,
                    // if any, is done with.
                    ChatScreen menu = (ChatScreen) arg;
                    if (RemoteMidlet.instance.menu == menu && 0 == menu.pendingCount) {
                        if (!menu.alerts.isEmpty())
                            menu.alerts.removeElementAt(0);
                        menu.show(null);
                    }
                    break;
                case 0x2b:
                    ((GuiObject) ((Object[]) arg)[0]).onPlayerCapture((Object[]) arg);
                    break;
                case 0x32:
                    pushRegistration((Object[]) arg);
                    break;
                case 54:
                    socket((Object[]) arg);
                    break;
                default:
                    if (kind >= 0xc9)
                        player();
                    else
                        message();
            }
        } catch (Throwable t) {
            System.out.println("Exception at: T" + kind + ". Reason: " + t);
        }
        // Leaves the entry alone when a newer task has been scheduled on this queue since.
        if (queue < actions.length && actions[queue] == this)
            actions[queue] = null;
    }

    /**
     * One request to the gateway and the replay of its answer.
     */
    private void exchange() throws IOException {
        RemoteMidlet midlet = RemoteMidlet.instance;
        // Kind 0 starts a new session: mode, session id and sequence are reset before the request
        // is built.
        if (0 == kind) {
            midlet.mode = 0;
            session = null;
            seq = 0;
            midlet.transition(midlet.getState(), 5);
            if (!restarting)
                register(gateway, null);
        }
        // Kind 25 cancels the poll and returns right after a successful post, without reading the
        // answer.
        if (25 == kind)
            cancelPoll();
        else if (restarting) {
            restarting = false;
            paused = false;
        }
        ChatScreen[] groups = getChats();
        int[] sent = new int[groups.length];
        // The request holds the kind, the session id or an empty string, the kind-10 argument or
        // an empty string, the info strings and store for kind 0, the held records, and then the
        // index and bytes of each group with pending output, ending with -1.
        StreamCodec request = new StreamCodec(null, null, true);
        request.writeNumber(kind);
        request.writeString(null == session ? "" : session);
        request.writeString(10 == kind && null != arg ? (String) arg : "");
        if (0 == kind) {
            RemoteMidlet.writeStrings(request, midlet.info);
            request.writeBytes(store.output.toByteArray());
        }
        byte[] records;
        // New records are appended to the held ones, and records is a copy of all that is sent;
        // records that arrive during the post come after it and survive the trim.
        synchronized (heldRecords) {
            byte[] b = midlet.getRecordBytes();
            heldRecords.write(b, 0, b.length);
            records = heldRecords.toByteArray();
        }
        request.writeBytes(records);
        for (int i = 0; i < groups.length; i++) {
            synchronized (groups[i]) {
                byte[] b = groups[i].output.toByteArray();
                // The count is kept even when it is zero, so bytes written to the group during the
                // post are not trimmed.
                sent[i] = b.length;
                if (0 != b.length) {
                    request.writeNumber(i);
                    request.writeBytes(b);
                }
            }
        }
        request.writeNumber(-1);

        byte[] answer;
        try {
            answer = post(request.toByteArray());
        } catch (IOException e) {
            // The records stay in place for the next try.
            System.out.println("Exception at: T1. Reason: " + e);
            sessionLive = false;
            midlet.transition(midlet.getState(), 6);
            // The error goes first to app event 3 on the current menu; the info screen shows only
            // if no handler takes it. The poll is not armed again.
            if (!GuiObject.dispatchAppEvent(midlet.menu, 3, e.toString()))
                midlet.showInfo(e.toString());
            return;
        }
        synchronized (heldRecords) {
            // Example: 10 records are sent, 4 more arrive during the post, and the trim leaves
            // those 4.
            dropSent(heldRecords, records.length);
        }
        for (int i = 0; i < groups.length; i++) {
            synchronized (groups[i]) {
                dropSent(groups[i].output, sent[i]);
            }
        }
        if (25 == kind)
            return;

        int[] p = new int[1];
        StreamCodec reader = new StreamCodec(p, answer, false);
        String id = reader.readString();
        // An empty id on any kind other than 0 means the gateway has lost the session.
        if (0 == id.length() && 0 != kind) {
            sessionLost(groups);
            return;
        }
        session = id;
        seq++;
        if (0 == kind) {
            sessionLive = true;
            midlet.mode = 1;
            midlet.transition(5, 3);
        }
        // The rest of the answer holds blocks of group index, length and bytes. p[0] is set to
        // each block's end, so a group that reads more or less than its block does not shift the
        // next one; each lookup takes a fresh copy of the list, so groups added during replay can
        // be addressed.
        while (p[0] < answer.length) {
            int group = reader.readInt();
            int end = reader.readInt() + p[0];
            getChats()[group].replay(p, answer, end);
            p[0] = end;
        }
        GuiObject.dispatchAppEvent(midlet.menu, 4, null);
        Runtime rt = Runtime.getRuntime();
        // Free memory as a whole percent of total. Example: 200 KB free of 1000 KB gives 20, which
        // counts as low when memThreshold is above 20.
        boolean lowMemory = rt.freeMemory() * 100 / rt.totalMemory() < midlet.memThreshold;
        for (int i = 0; i < groups.length; i++)
            if (0 == groups[i].state && (groups[i].isOverThreshold() || lowMemory))
                groups[i].refresh();
        // Destroying the midlet takes the place of the next poll.
        if (exitRequested && !midlet.destroyed)
            midlet.destroyApp(true);
        else if (!failed && !midlet.destroyed)
            reschedule();
    }

    /** Drops the first n bytes, which the gateway has received, and keeps what came after. */
    private static void dropSent(ByteArrayOutputStream out, int n) {
        // Example: with 10 bytes held and n 4, the last 6 are written back.
        byte[] b = out.toByteArray();
        out.reset();
        out.write(b, n, b.length - n);
    }

    /**
     * The gateway no longer knows the session: each open group saves what restores it, and a new
     * session is started.
     */
    private static void sessionLost(ChatScreen[] groups) {
        sessionLive = false;
        for (int i = 0; i < groups.length; i++) {
            // Groups whose state is not 0 are skipped and keep no saved state.
            if (0 != groups[i].state)
                continue;
            StreamCodec saved = new StreamCodec(null, null, true);
            try {
                groups[i].getItem(0).saveSession(saved, seq);
            } catch (Throwable t) {
                // Only plain objects, vectors and canvases can be saved.
                System.out.println("Exception at: T2. Reason: " + t);
                groups[i].showAlert(RemoteMidlet.instance.strings[2], "T2");
                groups[i].fail(false, null, false);
                continue;
            }
            // The 'S' record follows any output still pending in the group, so the new session
            // receives it in order.
            if (0 != saved.output.size()) {
                synchronized (groups[i]) {
                    groups[i].output.write('S');
                    byte[] b = saved.toByteArray();
                    groups[i].output.write(b, 0, b.length);
                }
            }
        }
        // The kind-0 task started here sees restarting and keeps the saved groups instead of
        // registering the gateway again.
        restarting = true;
        new Task(0, null, 0, 0, null, null, 0);
    }

    private static byte[] post(byte[] body) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(gateway);
        try {
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = c.openOutputStream();
            out.write(body);
            out.close();
            // A status other than 200 throws, so exchange handles it like a network failure;
            // finally closes the connection on every path.
            if (HttpConnection.HTTP_OK != c.getResponseCode())
                throw new IOException("HTTP " + c.getResponseCode());
            return readResource(c.openInputStream());
        } finally {
            c.close();
        }
    }

    /**
     * Keeps an entry in the cache, pushing out the least recently used ones while there is no
     * room.
     */
    private void cache(ListNode node) {
        // Each round that finds no room pushes out the entry ListNode.poll returns, then tries
        // again.
        while (32 == RemoteMidlet.storeEntry(node, this)) {
            ListNode old = ListNode.poll();
            if (null == old) {
                // With nothing left to push out, the entry is refused with state 4, and a 'C'
                // record carrying its kind is queued on the owning group for the gateway.
                node.setState(4, "CT5");
                synchronized (node.owner) {
                    node.owner.output.write('C');
                    node.owner.writeNumber(node.kind);
                }
                return;
            }
            // The old entry is loaded into memory before its stored copy is removed, so its bytes
            // stay usable.
            load(old);
            RemoteMidlet.removeEntry(old.index);
            old.setState(0, "CT6");
        }
        node.setState(3, "CT9");
        // A stored entry gets state 3 and is put back into the order that ListNode.poll draws
        // from.
        ListNode.insert(node);
    }

    private void pushRegistration(Object[] v) {
        // v holds the callback object, the connection string, the filter, the alarm time in
        // seconds or null, and then two slots that this method fills: the previous alarm and the
        // error text.
        String midlet = RemoteMidlet.instance.getClass().getName();
        try {
            if (null != v[3]) {
                // registerAlarm takes and returns milliseconds. Example: after an alarm at 1000 s,
                // registering 2000 s returns 1000000, which is stored as 1000.
                long previous = PushRegistry.registerAlarm(midlet, ((Integer) v[3]).intValue() * 1000L);
                v[4] = GuiObject.boxInt((int) (previous / 1000L));
            } else {
                PushRegistry.registerConnection((String) v[1], midlet, (String) v[2]);
            }
        } catch (Throwable t) {
            v[5] = t.toString();
        }
        ((GuiObject) v[0]).onPushRegistration(v);
    }

    private void socket(Object[] v) {
        Object result;
        try {
            // The connection, or the Throwable from a failed open, goes to the same "open"
            // callback, so errors take the same path as successes.
            result = Connector.open((String) v[1]);
        } catch (Throwable t) {
            result = t;
        }
        ((GuiObject) v[0]).onSocketEvent(new Object[] { v[0], this, "open", result });
    }

    /**
     * The kinds of a message connection object: 0x25 send, 0x26 receive, 0x28 open, 0x29 close and
     * 0x2a message events on or off.
     */
    private void message() {
        // arg is either the object itself or an array that holds it first.
        Object[] v = arg instanceof Object[] ? (Object[]) arg : null;
        GuiObject obj = (GuiObject) (null == v ? arg : v[0]);
        Message message = null;
        Throwable error = null;
        try {
            if (0x28 == kind) {
                // On open, the address string in value is replaced by the connection, or by the
                // Throwable when the open fails.
                obj.value = Connector.open((String) obj.value);
            } else {
                MessageConnection c = (MessageConnection) obj.value;
                if (0x25 == kind) {
                    TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE, (String) v[1]);
                    m.setPayloadText((String) v[2]);
                    c.send(m);
                } else if (0x26 == kind) {
                    message = c.receive();
                } else if (0x29 == kind) {
                    c.close();
                } else {
                    // Any other value in v[1] removes the listener; this branch returns without an
                    // event.
                    c.setMessageListener(21079 == ((Integer) v[1]).intValue() ? obj : null);
                    return;
                }
            }
        } catch (Throwable t) {
            if (0x28 == kind)
                obj.value = t;
            error = t;
        }
        // Each other outcome reports one event; message and error are null when they do not apply.
        obj.onMessageEvent(new Object[] { obj, this, message, error, v });
    }

    private void player() {
        Object[] v = arg instanceof Object[] ? (Object[]) arg : null;
        GuiObject obj = (GuiObject) (null == v ? arg : v[0]);
        try {
            // Creation uses either a URL string or the in-memory bytes of an entry held by another
            // object, passed with no content type. The player's listener is the object, and
            // creation sends no event.
            if (0xc9 == kind) {
                Player created;
                if (obj.value instanceof String) {
                    created = Manager.createPlayer((String) obj.value);
                } else {
                    ListNode entry = (ListNode) ((GuiObject) obj.value).value;
                    load(entry);
                    created = Manager.createPlayer(new ByteArrayInputStream(entry.data), null);
                }
                if (null == created)
                    throw new MediaException("No player for " + obj.value);
                obj.value = created;
                created.addPlayerListener(obj);
                return;
            }
            // When creation failed, value holds a Throwable, so this cast throws and the catch
            // reports an error event.
            Player p = (Player) obj.value;
            switch (kind) {
                case 0xca:
                    p.prefetch();
                    break;
                case 0xcb:
                    p.start();
                    break;
                case 0xcc:
                    p.setLoopCount(intArg(v, 1));
                    break;
                case 0xcd:
                    // Arguments are in milliseconds; setMediaTime takes microseconds.
                    p.setMediaTime(intArg(v, 1) * 1000L);
                    break;
                case 0xce:
                    p.stop();
                    break;
                case 0xcf:
                    ((VolumeControl) p.getControl("VolumeControl")).setLevel(intArg(v, 1));
                    break;
                case 0xd0:
                    ((VolumeControl) p.getControl("VolumeControl")).setMute(((Boolean) v[1]).booleanValue());
                    break;
                case 0xd1:
                    ((ToneControl) p.getControl("ToneControl")).setSequence((byte[]) v[1]);
                    break;
                case 0xd2:
                    ((RecordControl) p.getControl("RecordControl")).setRecordSizeLimit(intArg(v, 1));
                    break;
                case 0xd3:
                    ((RateControl) p.getControl("RateControl")).setRate(intArg(v, 1));
                    break;
                case 0xd4:
                    ((RecordControl) p.getControl("RecordControl")).stopRecord();
                    break;
                case 0xd5: {
                    RecordControl rc = (RecordControl) p.getControl("RecordControl");
                    ByteArrayOutputStream recording = new ByteArrayOutputStream();
                    rc.setRecordStream(recording);
                    rc.startRecord();
                    // The recording stream is kept under "_R" until 0xd6 commits and reports it
                    // with its content type.
                    obj.putProp("_R", new Object[] { recording });
                    break;
                }
                case 0xd6: {
                    RecordControl rc = (RecordControl) p.getControl("RecordControl");
                    rc.commit();
                    obj.onPlayerCapture(new Object[] { obj, this, rc.getContentType(), obj.lookupValue("_R") });
                    break;
                }
                case 0xd7:
                    obj.onPlayerCapture(new Object[] { obj, this, v[1],
                            ((VideoControl) p.getControl("VideoControl")).getSnapshot((String) v[1]) });
                    break;
                case 0xd8: {
                    Form form = (Form) v[1];
                    Item video = (Item) ((VideoControl) p.getControl("VideoControl"))
                            .initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
                    // Every item that matches v[2] is swapped for the video item.
                    for (int i = form.size() - 1; i >= 0; i--)
                        if (form.get(i) == v[2])
                            form.set(i, video);
                    break;
                }
                case 0xd9:
                    ((VideoControl) p.getControl("VideoControl")).initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
                            (Canvas) v[1]);
                    break;
                case 0xda:
                    ((VideoControl) p.getControl("VideoControl")).setDisplayFullScreen(((Boolean) v[1]).booleanValue());
                    break;
                case 0xdb:
                    ((VideoControl) p.getControl("VideoControl")).setDisplayLocation(intArg(v, 1), intArg(v, 2));
                    break;
                case 0xdc:
                    ((VideoControl) p.getControl("VideoControl")).setDisplaySize(intArg(v, 1), intArg(v, 2));
                    break;
                case 0xdd:
                    ((VideoControl) p.getControl("VideoControl")).setVisible(((Boolean) v[1]).booleanValue());
                    break;
                case 0xde:
                    ((TempoControl) p.getControl("TempoControl")).setTempo(intArg(v, 1));
                    break;
                case 0xdf:
                    ((FramePositioningControl) p.getControl("FramePositioningControl")).seek(intArg(v, 1));
                    break;
                case 0xe0:
                    ((PitchControl) p.getControl("PitchControl")).setPitch(intArg(v, 1));
                    break;
                default:
                    // Any kind from 0xe1 up closes the player.
                    p.close();
            }
        } catch (Throwable t) {
            // A failure reports an "error" event with the message; after a failed creation the
            // Throwable is left in value.
            if (0xc9 == kind)
                obj.value = t;
            obj.onPlayerCapture(new Object[] { obj, null, "error", t.toString() });
        }
    }

    private static int intArg(Object[] v, int i) {
        // A value that is not an Integer throws, and the caller's catch reports it.
        return ((Integer) v[i]).intValue();
    }
}
