// Stand-in for the application's event service.
package com.sonymobile.cs.ma.client.eventservice;

import com.sonymobile.cs.ma.client.eventservice.api.Event;
import com.sonymobile.cs.ma.client.eventservice.api.EventListener;
import com.sonymobile.cs.ma.client.eventservice.api.EventService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventServiceStandIn implements EventService {

    private final Map<Class<? extends Event>, List<EventListener>> aListeners = new ConcurrentHashMap<>();

    @Override
    public void addEventListener(EventListener pListener, Class<? extends Event> pEventClass) {
        aListeners.computeIfAbsent(pEventClass, pClass -> new CopyOnWriteArrayList<>()).add(pListener);
    }

    public void post(Event pEvent) {
        aListeners.getOrDefault(pEvent.getClass(), List.of()).forEach(pListener -> pListener.handleEvent(pEvent));
    }
}
