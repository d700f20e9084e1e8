// Stand-in for the phone's SMS network and push registry, which MicroEmulator lacks (its sms
// connection opens as null and its push registry remembers nothing). Given to MicroEmulator with
// --impl Loopback, it registers:
// - an sms scheme where a text sent to sms://ADDRESS:PORT is delivered to the connection this
//   device opened as sms://:PORT (its listener is notified and receive() returns it);
// - a push registry that keeps alarms and connections in memory.

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;
import org.microemu.microedition.io.PushRegistryDelegate;

public class Loopback implements ImplementationInitialization, ConnectorDelegate, PushRegistryDelegate {
    /** The connections opened to receive, by port. */
    static final Hashtable servers = new Hashtable();
    /** Registered push connections: connection to {midlet, filter}. */
    private final Hashtable pushed = new Hashtable();
    private final Hashtable alarms = new Hashtable();

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
        ImplFactory.register(PushRegistryDelegate.class, this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name) throws IOException {
        return open(name, 0, false);
    }

    public Connection open(String name, int mode) throws IOException {
        return open(name, mode, false);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        String rest = name.substring("sms://".length());
        int colon = rest.lastIndexOf(':');
        String port = colon < 0 ? "" : rest.substring(colon + 1);
        for (int i = 0; i < port.length(); i++)
            if (!Character.isDigit(port.charAt(i)))
                throw new IllegalArgumentException("Bad address: " + name);
        Sms sms = new Sms(colon < 0 ? rest : rest.substring(0, colon), port);
        if (0 == sms.address.length()) {
            if (servers.containsKey(port))
                throw new IOException("Port in use: " + port);
            servers.put(port, sms);
        }
        return sms;
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        throw new IOException("Not a stream: " + name);
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        throw new IOException("Not a stream: " + name);
    }

    public InputStream openInputStream(String name) throws IOException {
        throw new IOException("Not a stream: " + name);
    }

    public OutputStream openOutputStream(String name) throws IOException {
        throw new IOException("Not a stream: " + name);
    }

    /**
     * Accepts any connection string and silently overwrites an existing registration for it. The
     * MIDP PushRegistry instead throws IOException when the connection is already registered.
     */
    public void registerConnection(String connection, String midlet, String filter) throws ClassNotFoundException {
        Class.forName(midlet);
        pushed.put(connection, new String[] { midlet, filter });
    }

    public boolean unregisterConnection(String connection) {
        return null != pushed.remove(connection);
    }

    /** No message arrives through the registry here, so no connection has input available. */
    public String[] listConnections(boolean available) {
        String[] list = new String[available ? 0 : pushed.size()];
        if (!available)
            pushed.keySet().toArray(list);
        return list;
    }

    public String getMIDlet(String connection) {
        String[] entry = (String[]) pushed.get(connection);
        return null == entry ? null : entry[0];
    }

    public String getFilter(String connection) {
        String[] entry = (String[]) pushed.get(connection);
        return null == entry ? null : entry[1];
    }

    public long registerAlarm(String midlet, long time) throws ClassNotFoundException, ConnectionNotFoundException {
        Class.forName(midlet);
        Long previous = (Long) alarms.put(midlet, new Long(time));
        return null == previous ? 0 : previous.longValue();
    }

    /** One end of the loopback: a receiving connection when address is empty. */
    static class Sms implements MessageConnection {
        final String address;
        final String port;
        private final Vector inbox = new Vector();
        private MessageListener listener;
        private boolean closed;

        Sms(String address, String port) {
            this.address = address;
            this.port = port;
        }

        public Message newMessage(String type) {
            return newMessage(type, 0 == address.length() ? null : "sms://" + address + ":" + port);
        }

        /**
         * Only TEXT_MESSAGE is accepted here. WMA's MessageConnection also creates binary
         * messages, whereas this stub throws IllegalArgumentException for them.
         */
        public Message newMessage(String type, String to) {
            if (!TEXT_MESSAGE.equals(type))
                throw new IllegalArgumentException("Only text messages: " + type);
            Text m = new Text();
            m.setAddress(to);
            return m;
        }

        /**
         * Always reports one segment whatever the text length, whereas WMA counts the segments the
         * message would need.
         */
        public int numberOfSegments(Message message) {
            return 1;
        }

        public void send(Message message) throws IOException {
            if (closed)
                throw new IOException("Closed");
            String to = message.getAddress();
            Sms server = (Sms) servers.get(to.substring(to.lastIndexOf(':') + 1));
            if (null == server)
                return;
            ((Text) message).timestamp = new Date();
            MessageListener l;
            synchronized (server) {
                server.inbox.addElement(message);
                server.notifyAll();
                l = server.listener;
            }
            if (null != l)
                l.notifyIncomingMessage(server);
        }

        /**
         * On a sending connection (one with a non-empty address) this just waits until close. WMA
         * instead throws IOException for receive on a client-mode connection. A close during the
         * wait throws a plain IOException here, where WMA specifies InterruptedIOException.
         */
        public synchronized Message receive() throws IOException {
            try {
                while (inbox.isEmpty() && !closed)
                    wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            if (closed)
                throw new IOException("Closed");
            Message m = (Message) inbox.firstElement();
            inbox.removeElementAt(0);
            return m;
        }

        public synchronized void setMessageListener(MessageListener l) throws IOException {
            if (closed)
                throw new IOException("Closed");
            listener = l;
        }

        public synchronized void close() {
            closed = true;
            if (servers.get(port) == this)
                servers.remove(port);
            notifyAll();
        }
    }

    static class Text implements TextMessage {
        private String address;
        private String text;
        Date timestamp;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
