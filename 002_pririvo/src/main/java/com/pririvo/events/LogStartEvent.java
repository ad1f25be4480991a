/*
 * Field-less event record that signals through its type alone.
 */
package com.pririvo.events;

public record LogStartEvent() implements Event {}
