import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;

/**
 * A group's session with the server. It executes incoming commands, writes event records into the
 * inherited output buffer, keeps the objects the server created, and queues its screens and alerts
 * until the canvas is released.
 */
class ChatScreen extends StreamCodec {

  /**
   * Title of the alerts shown by showAlert.
   */
  String title;

  /**
   * Optional icon, which appears along with the title of those alerts.
   * May be null.
   */
  Image icon;

  /**
   * Timeout, in milliseconds.
   */
  int timeoutMillis = 2 * 60 * 1000;

  /**
   * Objects created so far, indexed by objectId.
   */
  Vector items = new Vector();

  /**
   * Last screen created by the user code.
   */
  Displayable current;

  /**
   * Object whose non-alert displayable was last shown, or null.
   */
  GuiObject activeItem;

  /**
   * Toggled value marking still active objects between sweeps.
   */
  int flags = 0;

  /**
   * Number of objects at the last threshold check.
   */
  int lastItemCount = 1;

  /**
   * Displayable item which shouldn't appear until the current one is dismissed.
   * This is either an Alert or an object holding an Alert.
   */
  Vector alerts = new Vector();

  /**
   * 0 -> display last screen
   * 1 -> a fatal error occurred
   * 3 -> closed by closeAll
   * 4 -> server has disconnected
   * Incremented once the group list has been shown for a finished group.
   */
  int state = 0;

  /**
   * Number of pending events for which the canvas stays displayed.
   */
  int pendingCount = 1;

  /**
   * Set when the application could not be restored after pausing.
   */
  boolean closed = false;

  /**
   * Open streams, players and tasks.  The vector is null once
   * closeResources has released the group.
   */
  Vector connections = new Vector();

  ChatScreen(String title) {
    // Writer only: there is no input cursor or input bytes, just an output buffer for outgoing
    // records.
    super(null, null, true);
    this.title = title;
    // Slot 0 holds the group's own object. refresh syncs it as a root and treats an empty items
    // vector as an unexpected event.
    items.addElement(new GuiObject(null, 0, 16719, this));
    // The previous group gets event 1 before this group replaces it as the menu.
    GuiObject.dispatchAppEvent(RemoteMidlet.instance.menu, 1, null);
    RemoteMidlet.instance.menu = this;
    // The canvas stays displayed while pendingCount is nonzero, and pendingCount starts at 1.
    RemoteMidlet.instance.display.setCurrent(RemoteMidlet.instance.canvas);
  }

  /**
   * Executes the commands in data from position p[0] up to end.
   */
  void replay(int[] p, byte[] data, int end) {
    // After a failed restore, every later batch is ignored.
    if (closed) {
      return;
    }
    try {
      // Dump everything if the application has paused.

      StreamCodec reader = new StreamCodec(p, data, false);
      while (p[0] < end) {
        // This is checked before every command, so a pause in the middle of a batch drops the rest
        // of that batch as well as all later batches.
        if (Task.paused) {
          closed = true;
          RemoteMidlet.instance.showError(0, "Unable to restore application after pausing", null, -1);
          try {
            RemoteMidlet.instance.closeAllStores(false);
          } catch (Exception e) {
            System.out.println("Exception at: A9. Reason: " + e);
          }
          return;
        }
        // Read in and execute a single instruction.

        byte cmd = data[p[0]++];
        switch (cmd) {
          case 'C':
            // The id must already index the entries vector. drop clears its slot; otherwise the
            // node is reset to state 0.
            int id = reader.readInt();
            boolean drop = reader.readBoolean();
            ListNode node = (ListNode)RemoteMidlet.instance.entries.elementAt(id);
            if (drop) {
              RemoteMidlet.instance.entries.setElementAt(null, id);
              GuiObject.ignore(node);
            } else {
              node.setState(0, "CT3");
            }
            continue;

          case 'F':                  
            // The id is read even when state is not 0, which keeps the cursor aligned with the
            // next command.
            id = reader.readInt();
            if (0 == state) {        
              GuiObject item = getItem(id);
              // The slot is cleared before the event goes out, so later commands no longer resolve
              // this id.
              items.setElementAt(null, id);
              StreamCodec event = new StreamCodec(null, null, true);
              event.writeShort(17985);
              writeEvent(item, event, false, false);
            }
            continue;

          case 'M':                                 
            id = reader.readInt();             
            // The length counts the bytes after itself, so next is where the following command
            // starts. Jumping there skips the body when state is not 0, and realigns the cursor
            // whatever runOpcode consumed.
            int next = reader.readInt() + p[0];
            if (0 == state) {        
              getItem(id).runOpcode(reader, p, data);   
            }
            p[0] = next;
            continue;

          case 'N':                                 
            id = reader.readInt();
            int type = reader.readUnsignedShort();
            // This integer is read only to move past it.
            reader.readInt();
            GuiObject item = new GuiObject(reader, id, type, this);
            // A gap in the ids grows the vector and leaves the skipped slots null.
            if (id >= items.size()) {
              items.setSize(id + 1);
            }
            items.setElementAt(item, id);
            continue;

          case 'O':                                 
            boolean keep = reader.readBoolean();
            String url = reader.readString();
            if (keep) {
              Task.register(url, null);
            } else {
              // Without keep, this group leaves the group count and releases its resources; its
              // state is left as it is.
              Task.groupCount--;
              Task.register(url, this);
              closeResources(false);
            }
            continue;

          case 'Q':                                 
            String message = reader.readString();
            // Resources are released while state is still 0, because closeResources does nothing
            // once state has changed.
            closeResources(false);
            state = 4;
            // An empty message closes the group with no alert and no change to the group count.
            if (0 != message.length()) {
              showAlert(message, "A5");
              if (--Task.groupCount == 1) {
                // With one group left, commands[0] comes off the canvas. showItem adds it back
                // only while more than one group exists.
                RemoteMidlet.instance.canvas.removeCommand(RemoteMidlet.instance.commands[0]);
              }
            }
            // Clearing the count releases the canvas, so show(null) can move on to a queued alert
            // or the group list.
            if (0 != pendingCount) {
              pendingCount = 0;
              if (RemoteMidlet.instance.menu == this) {
                show(null);
                return;
              }
            }
            // Processing stops here; any bytes after this command are not executed.
            return;

          case 'R':
            int t = reader.readInt();
            boolean cached = reader.readBoolean();
            byte key[] = null;
            String name = null;
            if (cached) {
              // The 16-byte key is copied straight from the stream rather than through the reader,
              // and the cursor is moved past it by hand.
              key = new byte[16];
              System.arraycopy(data, p[0], key, 0, key.length);
              p[0] += key.length;
              // Cached entries are named by a running counter, for example "7" for the seventh.
              name = "" + (++RemoteMidlet.resetCount);
            }
            node = new ListNode(name, t, this, 0, key);
            // This short is read only to move past it.
            reader.readUnsignedShort();
            // start sits at the length prefix, so the measured size includes the prefix. For
            // example, with dataSize 4000, a 900-byte payload plus its 4-byte prefix "900!" gives
            // 904, which is under 1000 and takes the task path.
            int start = p[0];
            node.data = reader.readBytes();
            if (cached) { // Cachable
              if (p[0] - start < RemoteMidlet.instance.dataSize / 4) {
                node.setState(1, "CT1");
                new Task(30, node, 0, 0, new int[]{start}, data, 3);
              } else {
                // Too large for the task path: the node goes to state 4, and a 'C' record carrying
                // t is written.
                node.setState(4, "CT4");
                output.write('C');
                writeNumber(t);
              }
            }
            // t must be an existing index or exactly the next one. Only the next index grows the
            // vector; a larger t makes setElementAt throw.
            if (t == RemoteMidlet.instance.entries.size()) {
              RemoteMidlet.instance.entries.setSize(t + 1);
            }
            RemoteMidlet.instance.entries.setElementAt(node, t);
            continue;

          case 'U':                                 
            id = reader.readInt();
            node = (ListNode)RemoteMidlet.instance.entries.elementAt(id);
            // State 4 entries are left untouched.
            if (node.getState() == 4) {
              continue;
            }
            if (node.getState() == 1) {
              node.setState(2, "CT2");
            } else {
              node.setState(6, "CT8");
              // Replace the node in its list with a fresh copy.
              ListNode copy = new ListNode(node.name, node.kind, this, 2, node.bytes);
              copy.index = node.index;
              // The copy takes the old node's place between its neighbours. The old node is then
              // linked to itself, so it keeps no references into the list.
              node.next.prev = copy;
              node.prev.next = copy;
              copy.next = node.next;
              copy.prev = node.prev;
              node.next = node;
              node.prev = node;
              RemoteMidlet.instance.entries.setElementAt(copy, id);
              GuiObject.ignore(node);
            }
            continue;

          default:
            // An unknown command byte fails the group with reason A6 and ends the batch.
            fail(false, "A6", true);
            return;
        }
      }
    } catch (Throwable e) {
      // Any error ends the batch, and the remaining commands are not executed.
      System.out.println("Exception at: A1. Reason: " + e);
      RemoteMidlet.instance.showError(0, "A1", e, -1);
    }
  }

  /**
   * The alert never times out and goes through show, so it waits behind queued alerts and pending
   * events.
   */
  void showAlert(String msg, String hint) {
    StringBuffer text = new StringBuffer(msg);
    text.append(" (Reason: ");
    text.append(hint);
    text.append(")");
    Alert alert = new Alert(title, text.toString(), icon, AlertType.INFO);
    alert.setTimeout(Alert.FOREVER);
    alert.setCommandListener(RemoteMidlet.instance);
    show(alert);
  }

  /**
   * Called when the communication stream for the group failed.
   * Writes a close record, releases the group's resources and sets
   * its state to 1.  If a reason is given, an error alert is shown
   * to the user.
   */
  void fail(boolean retry, String reason, boolean cancel) {
    try {
      boolean clean;
      synchronized (this) {
        // The 'X' record with two zero numbers is written under the same lock as writeEvent, so it
        // cannot interleave with an event record.
        output.write('X');
        writeNumber(0);
        writeNumber(0);
        clean = (null == reason);
      }

      // closeResources acts only while state is 0, so it must run before state becomes 1. A null
      // reason passes force, which skips the closing app event.
      closeResources(clean);
      state = 1;
      // Clearing pendingCount lets showItem display the error alert instead of holding the canvas.
      pendingCount = 0;

      if (null != reason) {
        Task.failed = true;
        // Show the failure reason to the local user.

        StringBuffer text = new StringBuffer(RemoteMidlet.instance.strings[4]);
        text.append(" (Reason: ");
        text.append(reason);
        text.append(")");
        Alert alert = new Alert(RemoteMidlet.instance.strings[3], text.toString(), null, 
          AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(RemoteMidlet.instance.commands[3]);
        alert.addCommand(RemoteMidlet.instance.commands[2]);
        alert.setCommandListener(RemoteMidlet.instance);

        // The alert is queued first, so showItem(null) finds it at the head of the queue.
        alerts.addElement(alert);

        // When another group is current, nothing is displayed now and the alert waits in the
        // queue.
        if (RemoteMidlet.instance.menu == this) {
          if (retry) {
            alerts.addElement(alert);
            // Schedule a retry of the session.

            new Task(36, this, 0, 0, null, null, 1);
          } else {
            showItem(null, cancel);
          }
        }
      } else if (RemoteMidlet.instance.menu == this) {
        showItem(null, cancel);
      }
    } catch (Throwable e) {
      System.out.println("Exception at: A2. Reason: " + e);
      RemoteMidlet.instance.showError(0, "A4", e, -1);
    }
  }

  /**
   * Counts the live objects and reports whether their number, in percent
   * of the count at the last check, exceeds the sweep limit.
   */
  boolean isOverThreshold() {
    int count = 0;
    for (int objid = items.size() - 1; objid >= 0; objid--) {
      if (null != items.elementAt(objid)) {
        count++;
      }
    }
    // The new count is a percentage of the previous one. For example, 80 live objects after 50
    // gives 160, which is over a limit of 150. The new count becomes the base for the next check.
    boolean over = (count * 100 / lastItemCount) > RemoteMidlet.instance.sweepObjLimit;
    lastItemCount = count;
    return over;
  }

  void removeStale() {
    // Delete objects which haven't been 
    // toggled since the mark started.

    int refv = flags;
    for (int objid = items.size() - 1; objid >= 0; objid--) {
      GuiObject item = (GuiObject)items.elementAt(objid);
      // An object whose 0x800 bit differs from flags was not synced since the last toggle.
      if (null != item && (0x800 & item.flagBits) != refv) {
        StreamCodec event = new StreamCodec(null, null, true);
        event.writeShort(17991);
        // The server is told about the object before its slot is cleared.
        writeEvent(item, event, false, false);
        items.setElementAt(null, objid);
      }
    }
  }

  /**
   * Toggles the sweep flag, marks the objects still in use and
   * finalizes the rest.
   */
  void refresh() {
    // After this toggle, removeStale finalizes every object whose bit was not brought up to date.
    flags ^= 0x800;

    if (items.isEmpty()) {
      // Unexpected GC event.

      RemoteMidlet.instance.showError(0, "A8", null, 10000);
      RemoteMidlet.instance.writeRecord(0, 2, "A8");
      Task.reset();
    } else {
      ((GuiObject)items.elementAt(0)).syncFlag();
      // Besides slot 0, the synced roots are the open connections, queued alert objects, the
      // canvas root and the active screen.
      for (int strmNum = connections.size() - 1; strmNum >= 0; strmNum--) {
        ((GuiObject)connections.elementAt(strmNum)).syncFlag();
      }

      for (int objid = alerts.size() - 1; objid >= 0; objid--) {
        Object obj = alerts.elementAt(objid);
        if (obj instanceof GuiObject) {
          ((GuiObject)obj).syncFlag();
        }
      }
      GuiObject root = RemoteMidlet.instance.canvas.root;
      if (null != root) {
        root.syncFlag();
      }
      if (null != activeItem) {
        activeItem.syncFlag();
      }

      // Delete objects without up to date flags.

      removeStale();
    }
  }

  /**
   * Returns null for a freed slot. An id past the end reports H14, resets tasks and also returns
   * null.
   */
  GuiObject getItem(int objid) {
    if (objid < items.size()) {
      return (GuiObject)items.elementAt(objid);
    }
    // Indicates resources out of sync.

    RemoteMidlet.instance.showError(0, "H14", null, 10000);
    RemoteMidlet.instance.writeRecord(0, 2, "H14");
    Task.reset();
    return null;
  }

  /**
   * Calls sendEvents(false, true) on every object, then
   * sendEvents(false, false) on all objects except the one at orig.
   */
  void closeAllExcept(int orig) {
    // Every object gets the first call before any object gets the second; both passes run from the
    // highest id down.
    for (int objid = items.size(); objid-- > 0;) {
      GuiObject item = (GuiObject)items.elementAt(objid);
      if (null != item) {
        item.sendEvents(false, true);
      }
    }
    for (int objid = items.size(); objid-- > 0;) {
      GuiObject item = (GuiObject)items.elementAt(objid);
      if (null != item && orig != objid) {
        item.sendEvents(false, false);
      }
    }
  }

  /** 
   * Writes an event record for the given object to the output stream.
   */
  synchronized void writeEvent(GuiObject item, StreamCodec writer, boolean showing, 
  boolean marked) 
  {
    // The tag is read before the record is written, but it is used only when marked is set.
    String tag = (String)item.lookup("_eventTag");

    // Keep the canvas displayed until the event is handled.

    if (showing) {
      // Each showing event adds one to the count that holds the canvas.
      pendingCount++;
      if (this == RemoteMidlet.instance.menu) {
        RemoteMidlet.instance.display.setCurrent(RemoteMidlet.instance.canvas);
      }
    }

    output.write('E');

    // Record layout: 'E', then the object's mode as a number, then the event bytes with their
    // length prefix. toByteArray also clears the event writer.
    writeNumber(item.mode);
    writeBytes(writer.toByteArray());

    if (marked) {
      new Task(10, tag, 0, 0, null, null, 0);
    }
  }

  void show(Object elem) {
    showItem(elem, true);
  }

  /**
   * Handle setCurrent() calls by queueing up until after processing of the next
   * server event completes.
   */
  void showItem(Object elem, boolean safe) {
    // elem is a GuiObject holding a Displayable, a Displayable itself, or null to redisplay this
    // group.
    Displayable alert = null;
    if (null != elem) {
      if (elem instanceof GuiObject) {
        GuiObject item = (GuiObject)elem;
        alert = (Displayable)item.value;
        if (!(alert instanceof Alert)) {
          // Only non-alert objects become the active screen; a plain Displayable clears it.
          activeItem = item;
        }
      } else {
        activeItem = null;
        alert = (Displayable)elem;
      }
    }

    if (alert instanceof Alert) {

      // Alert queued until current alert is dismissed.

      if (this == RemoteMidlet.instance.menu
              && alerts.isEmpty()
              && 0 == pendingCount) {
        // The alert is shown now only if this group is current, no alert is ahead of it and no
        // event is pending. It is queued either way, so the head of the queue is the alert on
        // screen.
        RemoteMidlet.instance.display.setCurrent((Alert)alert, RemoteMidlet.instance.canvas);
      }
      if (elem instanceof GuiObject) {
        // The wrapping object is queued rather than the Alert, so refresh syncs it as a root.
        alerts.addElement(elem);
      } else {
        alerts.addElement(alert);
      }
    } else if (null != alert) {
      // New screen, shown now only if nothing else is pending.

      if (this == RemoteMidlet.instance.menu
              && alerts.isEmpty()
              && 0 == pendingCount) {
        if (Task.groupCount > 1) {
          // commands[0] appears only while more than one group exists.
          alert.addCommand(RemoteMidlet.instance.commands[0]);
        } else {
          alert.removeCommand(RemoteMidlet.instance.commands[0]);
        }

        RemoteMidlet.instance.display.setCurrent(alert);
      }

      // current is recorded even when not shown, so a later showItem(null) returns to it.
      current = alert;
    } else {
      // Make this group the current one.

      RemoteMidlet.instance.menu = this;

      // Notify the previous group and this one of the switch.

      if (null != RemoteMidlet.instance.pendingMenu && RemoteMidlet.instance.pendingMenu != this) {
        // The other pending group gets event 1 before this group gets event 0.
        GuiObject.dispatchAppEvent(RemoteMidlet.instance.pendingMenu, 1, null);
        GuiObject.dispatchAppEvent(this, 0, null);
      }

      // Switch to input canvas if a setCurrent() event was queued.

      if (0 != pendingCount) {
        // A pending event keeps the canvas up ahead of any alert or screen.
        RemoteMidlet.instance.display.setCurrent(RemoteMidlet.instance.canvas);
      } else if (!alerts.isEmpty()) {
        // Move to the next active alert.

        Object head = alerts.firstElement();
        Alert al = null;

        if (head instanceof Alert) {
          al = (Alert)head;
        } else {
          // A queued GuiObject holds its Alert in value.
          al = (Alert)((GuiObject)head).value;
        }
        RemoteMidlet.instance.display.setCurrent(al, RemoteMidlet.instance.canvas);
      } else if (0 == state) {
        // Move to the user's current screen.

        if (null == current) {
          // Invalid state.

          RemoteMidlet.instance.showError(0, "A7", null, -1);
        } else {
          if (Task.groupCount > 1) {
            current.addCommand(RemoteMidlet.instance.commands[0]);
          } else {
            current.removeCommand(RemoteMidlet.instance.commands[0]);
          }
          RemoteMidlet.instance.display.setCurrent(current);
        }
      } else // Server has disconnected, or otherwise finished.

      {
        // Device resources associated with the group have already been closed.

        current = null;
        RemoteMidlet.instance.showItemList(true, safe);
        state++;
      }
    }
  }

  static void closeAll(ChatScreen[] s) {
    for (int i = 0; i < s.length; i++) {
      // Resources are released before the state change, since closeResources acts only at state 0.
      s[i].closeResources(false);
      s[i].state = 3;
    }
  }

  /**
   * Releases the group's streams, players and objects while its state is 0.
   */
  void closeResources(boolean force) {
    if (0 == state) {
      if (!force) {
        // force skips app event 2, which otherwise announces the close.
        GuiObject.dispatchAppEvent(this, 2, null);
      }

      // Close all streams and alarms.

      for (int objId = connections.size() - 1; objId >= 0; objId--) {
        // Each entry is closed in its own try, so one failure does not stop the rest.
        try {
          GuiObject lb = (GuiObject)connections.elementAt(objId);

          // The type decides what value holds: 19792 a Player or another value, 19779 a
          // MessageConnection, and any other type an Object[] with a Task at index 1.
          if (lb.type == 19792) {
            if (lb.value instanceof Player) {
              ((Player)lb.value).close();
            }
            lb.value = null;
          } else if (lb.type == 19779) {
            ((MessageConnection)lb.value).close();
          } else {
            // Other entries hold a task at index 1.

            ((Task)((Object[])lb.value)[1]).cancel();
            lb.value = null;
          }
        } catch (Throwable e) {
          System.out.println("Exception at: A3. Reason: " + e);
        }
      }

      // The canvas root is dropped only when it belongs to this group.
      if (null != RemoteMidlet.instance.canvas.root && RemoteMidlet.instance.canvas.root.app == this) {
        RemoteMidlet.instance.canvas.root = null;
      }

      icon = null;
      RemoteMidlet.instance.display.setCurrent(RemoteMidlet.instance.canvas);
      // Emptying items also removes slot 0, so a later refresh on this group takes the A8 path.
      items.setSize(0);
      current = null;

      // Mark group as done, after completing device cleanup.

      connections = null;
    }
  }
}
