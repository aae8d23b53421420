/*
 * Defines the single operation that runs a Command and returns its decoded result.
 */
package com.bribenor.kindergarten.utils.command;

public interface CommandExecutor {
	public CommandExecutionResult executeCommand(Command cmd) throws CommandExecutorException;
}
