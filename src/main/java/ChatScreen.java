import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;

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

  ChatScreen(String title_) {
    super(null, null, true);
    title = title_;
    items.addElement(new GuiObject(null, 0, 16719, this));
    GuiObject.dispatchAppEvent(RemoteMidlet.instance.menu, 1, null);
    RemoteMidlet.instance.menu = this;
    RemoteMidlet.instance.display.setCurrent(RemoteMidlet.instance.canvas);
  }

  /**
   * Executes the commands in data from position p[0] up to end.
   */
  void replay(int[] p, byte[] data, int end) {
    if (closed) {
      return;
    }
    try {
      // Dump everything if the application has paused.

      StreamCodec romReader = new StreamCodec(p, data, false);
      while (p[0] < end) {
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
            int obj1 = romReader.readInt();
            boolean noEffect = romReader.readBoolean();
            ListNode op11 = (ListNode)RemoteMidlet.instance.entries.elementAt(obj1);
            if (noEffect) {
              RemoteMidlet.instance.entries.setElementAt(null, obj1);
              GuiObject.ignore(op11);
            } else {
              op11.setState(0, "CT3");
            }
            continue;

          case 'F':                  
            obj1 = romReader.readInt();
            if (0 == state) {        
              GuiObject gr0 = getItem(obj1);
              items.setElementAt(null, obj1);
              StreamCodec readerA0 = new StreamCodec(null, null, true);
              readerA0.writeShort(17985);
              writeEvent(gr0, readerA0, false, false);
            }
            continue;

          case 'M':                                 
            obj1 = romReader.readInt();             
            int len = romReader.readInt() + p[0];
            if (0 == state) {        
              getItem(obj1).runOpcode(romReader, p, data);   
            }
            p[0] = len;
            continue;

          case 'N':                                 
            obj1 = romReader.readInt();
            int t1 = romReader.readUnsignedShort();
            int l1 = romReader.readInt();
            GuiObject gr17 = new GuiObject(romReader, obj1, t1, this);
            if (obj1 >= items.size()) {
              items.setSize(obj1 + 1);
            }
            items.setElementAt(gr17, obj1);
            continue;

          case 'O':                                 
            boolean keep = romReader.readBoolean();
            String msg18 = romReader.readString();
            if (keep) {
              Task.register(msg18, null);
            } else {
              Task.groupCount--;
              Task.register(msg18, this);
              closeResources(false);
            }
            continue;

          case 'Q':                                 
            msg18 = romReader.readString();
            closeResources(false);
            state = 4;
            if (0 != msg18.length()) {
              showAlert(msg18, "A5");
              if (--Task.groupCount == 1) {
                ((Displayable)RemoteMidlet.instance.canvas).removeCommand(RemoteMidlet.instance.commands[0]);
              }
            }
            if (0 != pendingCount) {
              pendingCount = 0;
              if (RemoteMidlet.instance.menu == this) {
                show(null);
                return;
              }
            }
            return;

          case 'R':
            int t = romReader.readInt();
            boolean cached19 = romReader.readBoolean();
            byte resHash[] = null;
            String readerStr = null;
            if (cached19) {
              resHash = new byte[16];
              System.arraycopy(data, p[0], resHash, 0, resHash.length);
              p[0] += resHash.length;
              readerStr = "" + (++RemoteMidlet.resetCount);
            }
            ListNode op19 = new ListNode(readerStr, t, this, 0, resHash);
            int t01 = romReader.readUnsignedShort();
            int offset0 = p[0];
            op19.data = romReader.readBytes();
            if (cached19) { // Cachable
              if (p[0] - offset0 < RemoteMidlet.instance.dataSize / 4) {
                op19.setState(1, "CT1");
                new Task(30, op19, 0, 0, new int[]{offset0}, data, 3);
              } else {
                op19.setState(4, "CT4");
                output.write('C');
                writeNumber(t);
              }
            }
            if (t == RemoteMidlet.instance.entries.size()) {
              RemoteMidlet.instance.entries.setSize(t + 1);
            }
            RemoteMidlet.instance.entries.setElementAt(op19, t);
            continue;

          case 'U':                                 
            obj1 = romReader.readInt();
            ListNode op21 = (ListNode)RemoteMidlet.instance.entries.elementAt(obj1);
            if (op21.getState() == 4) {
              continue;
            }
            if (op21.getState() == 1) {
              op21.setState(2, "CT2");
            } else {
              op21.setState(6, "CT8");
              // Replace the node in its list with a fresh copy.
              ListNode op21b = new ListNode(op21.name, op21.kind, this, 2, op21.bytes);
              op21b.index = op21.index;
              op21.next.prev = op21b;
              op21.prev.next = op21b;
              op21b.next = op21.next;
              op21b.prev = op21.prev;
              op21.next = op21;
              op21.prev = op21;
              RemoteMidlet.instance.entries.setElementAt(op21b, obj1);
              GuiObject.ignore(op21);
            }
            continue;

          default:
            fail(false, "A6", true);
            return;
        }
      }
    } catch (Throwable e) {
      System.out.println("Exception at: A1. Reason: " + e);
      RemoteMidlet.instance.showError(0, "A1", e, -1);
    }
  }

  void showAlert(String msg, String hint) {
    StringBuffer buff1 = new StringBuffer(msg);
    buff1.append(" (Reason: ");
    buff1.append(hint);
    buff1.append(")");
    Alert al2 = new Alert(title, buff1.toString(), icon, AlertType.INFO);
    al2.setTimeout(Alert.FOREVER);
    al2.setCommandListener(RemoteMidlet.instance);
    show(al2);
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
        output.write('X');
        writeNumber(0);
        writeNumber(0);
        clean = (null == reason);
      }

      closeResources(clean);
      state = 1;
      pendingCount = 0;

      if (null != reason) {
        Task.failed = true;
        // Show the failure reason to the local user.

        StringBuffer buff2 = new StringBuffer(RemoteMidlet.instance.strings[4]);
        buff2.append(" (Reason: ");
        buff2.append(reason);
        buff2.append(")");
        Alert al3 = new Alert(RemoteMidlet.instance.strings[3], buff2.toString(), null, 
          AlertType.ERROR);
        al3.setTimeout(Alert.FOREVER);
        al3.addCommand(RemoteMidlet.instance.commands[3]);
        al3.addCommand(RemoteMidlet.instance.commands[2]);
        al3.setCommandListener(RemoteMidlet.instance);

        alerts.addElement(al3);

        if (RemoteMidlet.instance.menu == this) {
          if (retry) {
            alerts.addElement(al3);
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
    int t = 0;
    for (int objid = items.size() - 1; objid >= 0; objid--) {
      if (null != items.elementAt(objid)) {
        t++;
      }
    }
    boolean a = (t * 100 / lastItemCount) > RemoteMidlet.instance.sweepObjLimit;
    lastItemCount = t;
    return a;
  }

  void removeStale() {
    // Delete objects which haven't been 
    // toggled since the mark started.

    int refv = flags;
    for (int objid = items.size() - 1; objid >= 0; objid--) {
      GuiObject gr9 = (GuiObject)items.elementAt(objid);
      if (null != gr9 && (0x800 & gr9.flagBits) != refv) {
        StreamCodec readerA9 = new StreamCodec(null, null, true);
        readerA9.writeShort(17991);
        writeEvent(gr9, readerA9, false, false);
        items.setElementAt(null, objid);
      }
    }
  }

  /**
   * Toggles the sweep flag, marks the objects still in use and
   * finalizes the rest.
   */
  void refresh() {
    flags ^= 0x800;

    if (items.isEmpty()) {
      // Unexpected GC event.

      RemoteMidlet.instance.showError(0, "A8", null, 10000);
      RemoteMidlet.instance.writeRecord(0, 2, "A8");
      Task.reset();
    } else {
      ((GuiObject)items.elementAt(0)).syncFlag();
      for (int strmNum = connections.size() - 1; strmNum >= 0; strmNum--) {
        ((GuiObject)connections.elementAt(strmNum)).syncFlag();
      }

      for (int objid = alerts.size() - 1; objid >= 0; objid--) {
        Object obj = alerts.elementAt(objid);
        if (obj instanceof GuiObject) {
          ((GuiObject)obj).syncFlag();
        }
      }
      GuiObject gr11 = RemoteMidlet.instance.canvas.root;
      if (null != gr11) {
        gr11.syncFlag();
      }
      if (null != activeItem) {
        activeItem.syncFlag();
      }

      // Delete objects without up to date flags.

      removeStale();
    }
  }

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
    for (int objid = items.size(); objid-- > 0;) {
      GuiObject mWidget10 = (GuiObject)items.elementAt(objid);
      if (null != mWidget10) {
        mWidget10.sendEvents(false, true);
      }
    }
    for (int objid = items.size(); objid-- > 0;) {
      GuiObject mWidget11 = (GuiObject)items.elementAt(objid);
      if (null != mWidget11 && orig != objid) {
        mWidget11.sendEvents(false, false);
      }
    }
  }

  /** 
   * Writes an event record for the given object to the output stream.
   */
  synchronized void writeEvent(GuiObject lobj, StreamCodec writer, boolean showing, 
  boolean marked) 
  {
    String editedId = (String)lobj.lookup("_eventTag");

    // Keep the canvas displayed until the event is handled.

    if (showing) {
      pendingCount++;
      if (this == RemoteMidlet.instance.menu) {
        RemoteMidlet.instance.display.setCurrent(RemoteMidlet.instance.canvas);
      }
    }

    output.write('E');

    writeNumber(lobj.mode);
    writeBytes(writer.toByteArray());

    if (marked) {
      new Task(10, editedId, 0, 0, null, null, 0);
    }
  }

  void show(Object elem) {
    showItem(elem, true);
  }

  /**
   * Handle setCurrent() calls by queueing up until after processing of the next
   * server event completes.
   */
  void showItem(Object elem, boolean rmt) {
    Displayable alert = null;
    if (null != elem) {
      if (elem instanceof GuiObject) {
        GuiObject wActive = (GuiObject)elem;
        alert = (Displayable)wActive.value;
        if (!(alert instanceof Alert)) {
          activeItem = wActive;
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
        RemoteMidlet.instance.display.setCurrent((Alert)alert, RemoteMidlet.instance.canvas);
      }
      if (elem instanceof GuiObject) {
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
          alert.addCommand(RemoteMidlet.instance.commands[0]);
        } else {
          alert.removeCommand(RemoteMidlet.instance.commands[0]);
        }

        RemoteMidlet.instance.display.setCurrent(alert);
      }

      current = alert;
    } else {
      // Make this group the current one.

      RemoteMidlet.instance.menu = this;

      // Notify the previous group and this one of the switch.

      if (null != RemoteMidlet.instance.pendingMenu && RemoteMidlet.instance.pendingMenu != this) {
        GuiObject.dispatchAppEvent(RemoteMidlet.instance.pendingMenu, 1, null);
        GuiObject.dispatchAppEvent(this, 0, null);
      }

      // Switch to input canvas if a setCurrent() event was queued.

      if (0 != pendingCount) {
        RemoteMidlet.instance.display.setCurrent(RemoteMidlet.instance.canvas);
      } else if (!alerts.isEmpty()) {
        // Move to the next active alert.

        Object elem2 = alerts.firstElement();
        Alert al = null;

        if (elem2 instanceof Alert) {
          al = (Alert)elem2;
        } else {
          al = (Alert)((GuiObject)elem2).value;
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
        RemoteMidlet.instance.showItemList(true, rmt);
        state++;
      }
    }
  }

  static void closeAll(ChatScreen[] s) {
    for (int i = 0; i < s.length; i++) {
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
        GuiObject.dispatchAppEvent(this, 2, null);
      }

      // Close all streams and alarms.

      for (int objId = connections.size() - 1; objId >= 0; objId--) {
        try {
          GuiObject lb = (GuiObject)connections.elementAt(objId);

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

      if (null != RemoteMidlet.instance.canvas.root && RemoteMidlet.instance.canvas.root.app == this) {
        RemoteMidlet.instance.canvas.root = null;
      }

      icon = null;
      RemoteMidlet.instance.display.setCurrent(RemoteMidlet.instance.canvas);
      items.setSize(0);
      current = null;

      // Mark group as done, after completing device cleanup.

      connections = null;
    }
  }
}
