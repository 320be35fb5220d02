package com.sonymobile.cs.ma.client.eventservice.api.communication;

import com.sonymobile.cs.ma.client.eventservice.api.Event;

/**
 * Posted by the application when the server connection was checked.
 */
public class CheckServerConnectionEvent implements Event {
}
