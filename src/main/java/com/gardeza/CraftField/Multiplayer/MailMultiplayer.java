package com.gardeza.CraftField.Multiplayer;

/**
 * Message channel for multiplayer: read takes one queued message, send posts one.
 */
public interface MailMultiplayer {

    /** Read a message from the queue */
    public void read();

    /** Send a message **/
    public void send(String msg);

    public void dispose();
}
