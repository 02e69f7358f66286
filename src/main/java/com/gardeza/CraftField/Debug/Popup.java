/*
 * Callback that displays a text message; ErrorHandler.show forwards to whichever one was
 * registered.
 */
package com.gardeza.CraftField.Debug;

public interface Popup {
    public void show(String text);
}
