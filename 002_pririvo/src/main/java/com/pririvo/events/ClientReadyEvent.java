/*
 * Empty event record that carries no data; its type alone is the signal.
 */
package com.pririvo.events;

public record ClientReadyEvent() implements Event {}
