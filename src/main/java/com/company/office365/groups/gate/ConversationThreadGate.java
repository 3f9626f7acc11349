/*
 * Declares the gate for conversation threads and its relative path segment.
 */
package com.company.office365.groups.gate;

import com.company.office365.groups.gate.model.ConversationThread;
import com.company.office365.outlook.gate.Office365Gate;

public interface ConversationThreadGate extends Office365Gate<ConversationThread> {
    String THREAD_PATH = "threads";
}
