/*
 * Runs one pass over the directory watchers, sorting reported paths into directories, YAML files
 * and CSV files. Watchers for newly created subdirectories join the list, and any non-empty result
 * is published as one PathChangedEvent.
 */
package com.pririvo.tasks;

import com.pririvo.events.EventBus;
import com.pririvo.events.PathChangedEvent;
import com.pririvo.fs.ContextWatchService;
import com.pririvo.fs.FSUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DirWatcherTask implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(DirWatcherTask.class.getName());

    /**
     * Grows during run as new subdirectories get their own watchers, so later passes also see
     * changes inside them.
     */
    private final List<ContextWatchService> watchServices;
    private final Path dir;
    private final EventBus eventBus;

    public DirWatcherTask(Path dir, EventBus eventBus) throws IOException {
        this.watchServices = FSUtils.getWatchServicesForPath(dir);
        this.dir = dir;
        this.eventBus = eventBus;

        LOGGER.info("Listening for changes in dir: " + dir.toAbsolutePath());
    }

    /**
     * WatchService.poll does not block, so watchers with no pending key are skipped and a pass
     * with no changes returns without publishing.
     */
    @Override
    public void run() {
        List<Path> dirs = new ArrayList<>();
        List<Path> yamls = new ArrayList<>();
        List<Path> csvs = new ArrayList<>();
        List<ContextWatchService> newServices = new ArrayList<>();
        for(ContextWatchService contextWatchService : watchServices) {
            WatchService watchService = contextWatchService.watchService();
            try {
                WatchKey key = watchService.poll();

                if(key != null) {
                    LOGGER.finest("Polling from: " + contextWatchService.context() + ", key: " + key);
                    List<WatchEvent<?>>  events = key.pollEvents();
                    for (WatchEvent<?> event : events) {
                        // Event contexts are relative names, so they are resolved against the
                        // directory this watcher observes.
                        Path file = contextWatchService.context().resolve(Paths.get(event.context().toString()));
                        LOGGER.finest("path event: " + event.kind() + ", file: " + file.getFileName());

                        // Computed before the file is checked, against directories gathered
                        // earlier in this pass. If dir "a" appears first and then "a/x.yaml", the
                        // YAML file is left out and only "a" is reported.
                        boolean isNotSubDirectory = dirs.stream().noneMatch(file::startsWith);
                        // A deleted path is no longer a directory, so a removed folder falls
                        // through to the file checks.
                        if(Files.isDirectory(file)) {
                            dirs.add(file);
                            // Only creation adds watchers; a directory reported for other event
                            // kinds is listed but not watched again.
                            if(event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                                LOGGER.info("watching new dir: " + file.getFileName());
                                newServices.addAll(FSUtils.getWatchServicesForPath(file));
                            }
                        } else if(FSUtils.isYamlFile(file) && isNotSubDirectory) {
                            yamls.add(file);
                        } else if(FSUtils.isCsvFile(file) && isNotSubDirectory) {
                            csvs.add(file);
                        }
                    }
                    // Without reset the key stays signalled-off and this directory would report no
                    // further events.
                    key.reset();
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                // An I/O failure aborts the whole pass as an unchecked exception, skipping the
                // remaining watchers.
                throw new RuntimeException(e);
            }
        }

        //NOTE: we need to create a separate list of watch services, to add them after iter
        watchServices.addAll(newServices);

        // One event covers all watchers polled in this pass.
        if(!dirs.isEmpty() || !yamls.isEmpty() || !csvs.isEmpty()) {
            try {
                LOGGER.info(String.format("dir %s was modified, files: %s", dir, Stream.of(dirs, yamls, csvs)
                        .flatMap(list -> list.stream()
                                .map(Path::toString))
                        .collect(Collectors.joining(","))));
                eventBus.publish(new PathChangedEvent(dirs, yamls, csvs));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e, e::getMessage);
                throw new RuntimeException(e);
            }
        }
    }
}
