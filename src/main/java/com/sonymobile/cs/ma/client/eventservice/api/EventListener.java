/*
 * Callback that receives each posted event of its registered class.
 */
package com.sonymobile.cs.ma.client.eventservice.api;

public interface EventListener {

    void handleEvent(Event pEvent);
}
