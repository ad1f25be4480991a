/*
 * Pairs a WatchService with the Path it was created for.
 */
package com.pririvo.fs;

import java.nio.file.Path;
import java.nio.file.WatchService;

public record ContextWatchService(WatchService watchService, Path context) {}
