/*
 * Binds a listener to the one event class it handles.
 */
package com.sonymobile.cs.ma.client.eventservice.api;

public interface EventService {

    void addEventListener(EventListener pListener, Class<? extends Event> pEventClass);
}
