/*
 * Contract for publishing events to listeners registered per event class.
 */
package com.pririvo.events;

import java.util.function.Consumer;

public interface EventBus {
    <T extends Event> void subscribe(Class<T> eventType, Consumer<T> listener);

    <T extends Event> void publish(T event);
}
