/*
 * Prototype-scoped Spring component that adds typed accessors for group gates to the OneDrive gate
 * factory. Each accessor asks the inherited getInstance for an implementation class and casts the
 * result to its interface. A class that does not implement that interface therefore fails with
 * ClassCastException when the accessor is called. The prototype scope lets each lookup yield a
 * separate factory, bound to one session in createSessionFactory.
 */
package com.company.office365.groups.gate;

import com.company.office365.groups.gate.impl.BucketGateImpl;
import com.company.office365.groups.gate.impl.ConversationGateImpl;
import com.company.office365.groups.gate.impl.ConversationThreadGateImpl;
import com.company.office365.groups.gate.impl.GroupGateImpl;
import com.company.office365.groups.gate.impl.PlanGateImpl;
import com.company.office365.groups.gate.impl.PostGateImpl;
import com.company.office365.groups.gate.impl.TaskGateImpl;
import com.company.office365.onedrive.gate.OneDriveGateFactory;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class GroupsGateFactory extends OneDriveGateFactory {

    public GroupGate getGroupGate() {
        return (GroupGate) getInstance(GroupGateImpl.class);
    }

    public ConversationGate getConversationGate() {
        return (ConversationGate) getInstance(ConversationGateImpl.class);
    }

    public ConversationThreadGate getConversationThreadGate() {
        return (ConversationThreadGate) getInstance(ConversationThreadGateImpl.class);
    }

    public PostGate getPostGate() {
        return (PostGate) getInstance(PostGateImpl.class);
    }

    public PlanGate getPlanGate() {
        return (PlanGate) getInstance(PlanGateImpl.class);
    }

    public TaskGate getTaskGate() {
        return (TaskGate) getInstance(TaskGateImpl.class);
    }

    public BucketGate getBucketGate() {
        return (BucketGate) getInstance(BucketGateImpl.class);
    }
}
