// Stand-in for the MMAPI (JSR 135) control of this name, which MicroEmulator does not ship:
// only the members the client calls. No player here hands out this control.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws javax.microedition.media.MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws javax.microedition.media.MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws javax.microedition.media.MediaException;
}
