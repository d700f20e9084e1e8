// Stand-in for the MMAPI (JSR 135) control of this name, which MicroEmulator does not ship:
// only the members the client calls. No player here hands out this control.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface FramePositioningControl extends Control {
    int seek(int frameNumber);
}
