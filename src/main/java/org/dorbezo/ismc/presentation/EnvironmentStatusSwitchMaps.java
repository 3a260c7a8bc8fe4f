/*
 * Fills two ordinal-indexed tables: Environment maps DEVELOPER to 1 and PRODUCTION to 2, and
 * TaskState maps Succeeded, Failed and Cancelled to 1 through 3.
 */
package org.dorbezo.ismc.presentation;

import app.codec.TaskManager;
import app.session.SessionManager.Environment;

// Ordinal lookup tables used by enum switches
public final class EnvironmentStatusSwitchMaps {
    public static final int[] ENVIRONMENT = new int[Environment.values().length];
    public static final int[] TASK_STATE;

    static {
        ENVIRONMENT[Environment.DEVELOPER.ordinal()] = 1;
        ENVIRONMENT[Environment.PRODUCTION.ordinal()] = 2;
        // Any TaskState constant other than these three reads 0.
        TASK_STATE = new int[TaskManager.TaskState.values().length];
        TASK_STATE[TaskManager.TaskState.Succeeded.ordinal()] = 1;
        TASK_STATE[TaskManager.TaskState.Failed.ordinal()] = 2;
        TASK_STATE[TaskManager.TaskState.Cancelled.ordinal()] = 3;
    }
}
