/*
 * Marker type for everything posted through the event service.
 */
package com.sonymobile.cs.ma.client.eventservice.api;

public interface Event {
}
