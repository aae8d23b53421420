/*
 * Returns the process-wide HttpClientCommandExcecutorImpl singleton as the executor for every
 * Command.
 */
package com.bribenor.kindergarten.utils.command;

import android.content.Context;

public abstract class CommandExecutorFactory {
	
	public static CommandExecutor buildCommandExector(Context c) {
		return HttpClientCommandExcecutorImpl.getInstance(c);
	}
}
