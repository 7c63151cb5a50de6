/*
 * Declares an empty no-argument SendToJava method that does nothing when called.
 */
package com.unity3d.player.SDK;

public class SDKBase {

    public void SendToJava()
    {
    }
}
