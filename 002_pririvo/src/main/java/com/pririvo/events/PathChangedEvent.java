/*
 * Event carrying three path lists, named dirs, yamls and csvs.
 */
package com.pririvo.events;

import java.nio.file.Path;
import java.util.List;

public record PathChangedEvent(List<Path> dirs, List<Path> yamls, List<Path> csvs) implements Event {}
