// Stand-in for the MMAPI (JSR 135) control of this name, which MicroEmulator does not ship:
// only the members the client calls. No player here hands out this control.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(java.io.OutputStream stream);

    void startRecord();

    void stopRecord() throws javax.microedition.media.MediaException;

    void commit() throws java.io.IOException;

    int setRecordSizeLimit(int size) throws javax.microedition.media.MediaException;

    String getContentType();
}
