/*
 * As Files.walkFileTree descends, opens a fresh watch service for every directory it enters and
 * registers that directory for create, delete and modify events. Each service is kept with its
 * directory in a list that the getter exposes to the caller after the walk.
 */
package com.pririvo.fs;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Registers a watch service for each visited folder.
 */
@Getter
public class WatchingFileVisitor extends SimpleFileVisitor<Path> {
    private final List<ContextWatchService> watchServices = new ArrayList<>();

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        WatchService watchService = FileSystems.getDefault().newWatchService();
        try {
            dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException e) {
            // Closes the service that was just opened, so a failed registration leaves no open
            // watcher behind before the rethrown exception ends the walk.
            watchService.close();
            throw e;
        }
        watchServices.add(new ContextWatchService(watchService, dir));
        return FileVisitResult.CONTINUE;
    }
}
