/*
 * Event with no fields, written as a plain class, so two instances compare equal only by identity.
 */
package com.pririvo.events;

public class LogStopEvent implements Event {
}
