/*
 * Declares a single callback that receives a new keyboard height with the screen orientation.
 */
package com.unity3d.player.manager;

public interface KeyboardHeightObserver {
    /**
     * 键盘高度变化回调
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
