/*
 * Declares the gate for group conversations and its relative path segment.
 */
package com.company.office365.groups.gate;

import com.company.office365.groups.gate.model.Conversation;
import com.company.office365.outlook.gate.Office365Gate;

public interface ConversationGate extends Office365Gate<Conversation> {
    String CONVERSATION_PATH = "conversations";
}
