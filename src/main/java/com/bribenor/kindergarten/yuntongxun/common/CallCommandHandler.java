/*
 * Exposes an Android Handler for posting Runnable commands, plus a destroy hook.
 */
package com.bribenor.kindergarten.yuntongxun.common;

import android.os.Handler;

public interface CallCommandHandler {
    public Handler getCommandHandler();

    public void postCommand(Runnable command);

    public void destroy();
}
