/*
 * Stand-in for Zego Express's engine profile: the app's id and sign.
 */
package im.zego.zegoexpress.entity;

import android.app.Application;

public class ZegoEngineProfile {
    public long appID;
    public String appSign;
    public Application application;
}
