/*
 * Event record whose only payload is a list of UUIDs.
 */
package com.pririvo.events;

import java.util.List;
import java.util.UUID;

public record ExcludeMocksEvent(List<UUID> ids) implements Event {}
