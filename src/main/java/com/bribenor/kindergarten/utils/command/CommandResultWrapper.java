/*
 * Gson target for the reply's outer object; its result member carries the code, reason and data.
 */
package com.bribenor.kindergarten.utils.command;

import com.google.gson.annotations.Expose;

public class CommandResultWrapper<T> {
	@Expose
	CommandExecutionResult<T> result;
}
