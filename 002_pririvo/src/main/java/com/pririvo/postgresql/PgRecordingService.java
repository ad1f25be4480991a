package com.pririvo.postgresql;

import com.pririvo.MockRuleService;
import com.pririvo.data.CsvRow;
import com.pririvo.data.MockField;
import com.pririvo.data.MockRule;
import com.pririvo.events.EventBus;
import com.pririvo.events.LogStartEvent;
import com.pririvo.events.LogStopEvent;
import com.pririvo.recording.IRecordingService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class PgRecordingService implements IRecordingService {
    private final static Logger LOGGER = Logger.getLogger(PgRecordingService.class.getName());

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final MockRuleService mockRuleService;
    /**
     * Holds at most one rule per connection id. A second queryParse on the same id before
     * readyForQuery replaces the unfinished rule.
     */
    private final Map<Long, MockRule> mockRules;
    /**
     * Written by start and stop, read by the socket threads. Null means no recording is active, so
     * pending rules are dropped.
     */
    private volatile String currentMockFileName;
    /**
     * An empty list means every query is recorded.
     */
    private final List<String> filters;
    private final Path logPath;

    public PgRecordingService(MockRuleService mockRuleService,
                              List<String> filters,
                              Path logPath,
                              EventBus eventBus) {
        this.mockRuleService = mockRuleService;
        this.filters = filters;
        this.logPath = logPath;

        mockRules = new ConcurrentHashMap<>();

        // Recording is switched on and off through the event bus, so callers need not hold this
        // service.
        eventBus.subscribe(LogStartEvent.class, e -> this.start());
        eventBus.subscribe(LogStopEvent.class, e -> this.stop());
    }

    @Override
    public void queryParse(String text, long socketThreadId) {
        // Matches as a case-insensitive substring. For example, filters ["select"] accept "SELECT
        // 1;" but reject "UPDATE t". An empty filter list never marks a query as not applicable.
        boolean notApplicable = !filters.isEmpty() && filters.stream().noneMatch(f -> text.toUpperCase().contains(f.toUpperCase()));
        LOGGER.finest(String.format("sql: %s , socketThreadId: %d, notApplicable: %s", text, socketThreadId, notApplicable));
        if (notApplicable) {
            LOGGER.finest("filters: "+ String.join(",", filters));
        }
        // Filtered queries are still logged above, and only the capture is skipped.
        if (!running.get() || notApplicable) {
            LOGGER.finest("return: running: " + running + ", notApplicable: " + notApplicable);
            return;
        }
        MockRule mockRule = new MockRule();
        // NUL characters carried in the wire text are removed before the query is stored as the
        // rule's condition.
        mockRule.setCondition(text.replace("\0", ""));
        mockRules.put(socketThreadId, mockRule);
    }

    @Override
    public void rowDescription(MockField[] fields, long socketThreadId) {
        // Ids without an open rule belong to queries that were not recorded, so their descriptions
        // are ignored.
        if (!mockRules.containsKey(socketThreadId)) {
            LOGGER.finest(String.format("socketThreadId: %s not found in mockRules %s", socketThreadId, mockRules.toString()));
            return;
        }
        mockRules.get(socketThreadId).setFields(List.of(fields));
    }

    @Override
    public void dataRow(List<String> dataRow, long socketThreadId) {
        if (!mockRules.containsKey(socketThreadId)) {
            LOGGER.finest(String.format("socketThreadId: %s not found", socketThreadId));
            return;
        }

        MockRule mockRule = mockRules.get(socketThreadId);

        // Rows stay null until the first DataRow. BaseForwardHandler relies on that null to tell
        // "no rows sent" from "zero rows".
        if (mockRule.getRows() == null) {
            mockRule.setRows(new ArrayList<>());
        }

        Map<String, String> row = new HashMap<>();

        // Values are paired with field names by position, so rowDescription must have arrived
        // first and dataRow needs at least as many entries as there are fields. Duplicate column
        // names keep only the last value.
        for (int i = 0; i < mockRule.getFields().size(); i++) {
            MockField mockField = mockRule.getFields().get(i);
            row.put(mockField.getName(), dataRow.get(i));
        }

        mockRule.getRows().add(new CsvRow(row));
    }

    @Override
    public void commandComplete(String text, long socketThreadId) {
        if (!mockRules.containsKey(socketThreadId)) {
            LOGGER.finest(String.format("socketThreadId: %s not found", socketThreadId));
            return;
        }

        mockRules.get(socketThreadId).setStatus(text);
    }

    @Override
    public void readyForQuery(char state, long socketThreadId) {
        if (!mockRules.containsKey(socketThreadId)) {
            LOGGER.finest(String.format("socketThreadId: %s not found", socketThreadId));
            return;
        }

        MockRule mockRule = mockRules.get(socketThreadId);
        mockRule.setTransactionState(String.valueOf(state));
        // The volatile field is read once, so a stop racing with this call cannot turn the name
        // null between the check and its use.
        String mockFileName = currentMockFileName;
        if (mockFileName == null) {
            // recording was stopped while the query was in flight
            mockRules.remove(socketThreadId);
            return;
        }

        // Each connection gets its own directory, e.g. id 42 gives logPath/connection_42.
        Path logPerSocketDir = logPath.resolve(String.format("connection_%d", socketThreadId));

        LOGGER.finest(String.format("logPerSocketDir: %s, %s", socketThreadId, logPerSocketDir));

        // A failure here is rethrown unchecked to the socket thread and leaves the rule in the
        // map.
        if (!Files.exists(logPerSocketDir)) {
            try {
                Files.createDirectories(logPerSocketDir);
            } catch (IOException e) {
                LOGGER.severe(e.getMessage());
                throw new RuntimeException(e);
            }
        }

        Path file = logPerSocketDir.resolve(mockFileName);
        mockRuleService.appendMockRuleToFile(file, mockRule);

        // Removing the rule only after the append lets the next query on this connection start
        // fresh.
        mockRules.remove(socketThreadId);
    }

    @Override
    public void start() {
        if (!Files.exists(logPath)) {
            try {
                Files.createDirectories(logPath);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        running.set(true);
        // The name has one-second resolution, so every start gets a new file unless two starts
        // fall within the same second.
        currentMockFileName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".yaml";
    }

    @Override
    public void stop() {
        running.set(false);
        // Clearing the name makes any in-flight readyForQuery discard its rule instead of writing
        // it.
        currentMockFileName = null;
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }
}
