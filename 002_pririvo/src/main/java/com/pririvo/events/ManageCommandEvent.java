/*
 * Event record that wraps a single ManageCommand for delivery on the bus.
 */
package com.pririvo.events;

import com.pririvo.manage.ManageCommand;

public record ManageCommandEvent(ManageCommand manageCommand) implements Event {}
