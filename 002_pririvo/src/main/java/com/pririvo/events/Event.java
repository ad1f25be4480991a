/*
 * Marker interface that bounds which types the EventBus can subscribe and publish.
 */
package com.pririvo.events;

public interface Event {
}
