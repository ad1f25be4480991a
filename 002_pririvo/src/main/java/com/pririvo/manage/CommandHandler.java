/*
 * Turns a management command into an event on the shared EventBus. Quit and start or stop logging
 * publish their event at once. Include and exclude mocks first parse the command's data as a JSON
 * list of UUIDs, and publish only if that parse works.
 */
package com.pririvo.manage;

import com.pririvo.events.EventBus;
import com.pririvo.events.ExcludeMocksEvent;
import com.pririvo.events.IncludeMocksEvent;
import com.pririvo.events.LogStartEvent;
import com.pririvo.events.LogStopEvent;
import com.pririvo.events.QuitEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

import static java.lang.String.format;

@RequiredArgsConstructor
public class CommandHandler {
    private static final Logger LOGGER = Logger.getLogger(CommandHandler.class.getName());
    private final EventBus eventBus;

    public void handle(ManageCommand command) {
        LOGGER.info(format("executing command: %s", command.getCommand()));
        // All five constants have a case, so any command that reaches here publishes at most one
        // event.
        switch (command) {

            case QUIT_CMD:
                LOGGER.info("command: Q - exit");
                eventBus.publish(new QuitEvent());
                break;
            case LOG_CMD:
                LOGGER.info("command: L - log");
                eventBus.publish(new LogStartEvent());
                break;
            case LOG_STOP_CMD:
                LOGGER.info("command: l - log stop");
                eventBus.publish(new LogStopEvent());
                break;
            case INCLUDE_MOCKS:
                LOGGER.info("command: I - include mocks");
                try {
                    // The data must be a JSON array of UUID strings; a one-item array gives a
                    // one-item list, and an empty array gives an empty list that is still
                    // published.
                    List<UUID> ids = new ObjectMapper().readValue(command.getData(), new TypeReference<List<UUID>>() {
                    });
                    eventBus.publish(new IncludeMocksEvent(ids));
                } catch (JsonProcessingException e) {
                    // A parse failure is only logged with the raw data: no event goes out, and
                    // handle returns normally so the caller goes on to the next command.
                    LOGGER.log(Level.SEVERE, "Incorrect data for I command: {0}", command.getData());
                }
                break;
            case EXCLUDE_MOCKS:
                LOGGER.info("command: E - exclude mocks");
                try {
                    // Parsed the same way as for INCLUDE_MOCKS; only the event type differs.
                    List<UUID> ids = new ObjectMapper().readValue(command.getData(), new TypeReference<List<UUID>>() {
                    });
                    eventBus.publish(new ExcludeMocksEvent(ids));
                } catch (JsonProcessingException e) {
                    LOGGER.log(Level.SEVERE, "Incorrect data for E command: {0}", command.getData());
                }
                break;
        }
    }
}
