/*
 * Keeps listeners in one concurrent map keyed by event class, each key holding a copy-on-write
 * list. publish gives every matching listener call to the executor as a separate task. subscribe
 * and publish share only that map, so they can run on different threads at the same time.
 */
package com.pririvo.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

/**
 * Runs each listener on the executor, never in the publisher's thread.
 */
@RequiredArgsConstructor
public class AsyncEventBus implements EventBus {
    private static final Logger LOGGER = Logger.getLogger(AsyncEventBus.class.getName());

    private final Executor executor;
    private final Map<Class<?>, List<Consumer<?>>> listeners = new ConcurrentHashMap<>();

    @Override
    public <T extends Event> void subscribe(Class<T> eventType, Consumer<T> listener) {
        listeners.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void publish(T event) {
        // Matching uses the exact runtime class of the event, so a listener subscribed for a
        // supertype of it is not called. A class with no subscribers gives an empty list, and
        // nothing is submitted.
        for (Consumer<?> listener : listeners.getOrDefault(event.getClass(), List.of())) {
            executor.execute(() -> {
                try {
                    ((Consumer<T>) listener).accept(event);
                } catch (RuntimeException e) {
                    LOGGER.log(Level.SEVERE, "listener of " + event.getClass().getSimpleName() + " failed", e);
                }
            });
        }
    }
}
