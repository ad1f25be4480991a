/*
 * Field-less event record that is meaningful only through its type.
 */
package com.pririvo.events;

public record QuitEvent() implements Event {
}
