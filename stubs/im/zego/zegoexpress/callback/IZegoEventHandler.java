/*
 * Stand-in for Zego Express's event handler, with the one event the app listens to.
 */
package im.zego.zegoexpress.callback;

import java.util.HashMap;

public abstract class IZegoEventHandler {
    /** The audio spectrum of each stream being played, by stream id. */
    public void onRemoteAudioSpectrumUpdate(HashMap<String, float[]> audioSpectrums) {
    }
}
