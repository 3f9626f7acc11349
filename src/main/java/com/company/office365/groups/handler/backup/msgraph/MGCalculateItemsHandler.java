/*
 * Estimates the work for a group backup by adding to counters kept in the session factory. It adds
 * one discovered group, a post size and discovered message count for groups that are not
 * distribution groups, and the discovered owners and members. Sizes go into the session's total
 * size, which MGBackupHandler.getBackupSize returns after this handler runs.
 */
package com.company.office365.groups.handler.backup.msgraph;

import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupType;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.model.Conversation;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.util.Office365Util;
import com.company.product.util.ConverterUtils;

import java.util.List;
import java.util.Objects;

public class MGCalculateItemsHandler extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {

    private final GroupRow groupRow;

    public MGCalculateItemsHandler(GroupRow groupRow) {
        this.groupRow = groupRow;
    }

    protected void voidHandle() {
        getSessionFactory().getDetailedGroups().getDiscoveredCount().incrementAndGet();
        // Distribution groups add no post size, only the group and member counts.
        if (!Objects.equals(GroupType.DISTRIBUTION, GroupsUtil.getGroupType(groupRow))) {
            long postsSize = calculatePostSize();
            getSessionFactory().info("Total posts size: \"{}\"", ConverterUtils.formatExtendedSize(postsSize));
            getSessionFactory().getTotalSize().addAndGet(postsSize);
        }
        discoveryMembers();
    }

    private void discoveryMembers() {
        // Owners are counted before members, and both add to the same members counter, so a user
        // in both lists is counted twice.
        discoveryMember(UserType.OWNER);
        discoveryMember(UserType.MEMBER);
    }

    private void discoveryMember(UserType userType) {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/",
                "groups", groupRow.getExternalId(), GroupsUtil.getMemberPathByType(userType)))
                .setGrantType(Office365Util.getGrantType(userType));
        // The check holds for both callers, so every request asks for pages of up to 500 users.
        if (Objects.equals(UserType.MEMBER, userType) || Objects.equals(UserType.OWNER, userType)) {
            criteria.setParam("$top", 500);
        }
        IteratorGate<User> iteratorGate = getSessionFactory().getGateFactory().getUserGate().bind(criteria);
        // Each page only adds its size to the discovered members counter, and the users themselves
        // are not kept.
        while (iteratorGate.hasNext()) {
            List<User> users = iteratorGate.next();
            getSessionFactory().getDetailedMembers().getDiscoveredCount().addAndGet(users.size());
        }
    }

    // Only the conversation count is requested; each conversation is estimated at 1 KB
    private long calculatePostSize() {
        IteratorGate<Conversation> conversationIteratorGate = getSessionFactory().getGateFactory()
                .getConversationGate()
                .bind(Office365Util.createCriteriaV1(String.join("/",
                                "groups", groupRow.getExternalId(), "conversations"),
                        1)
                        .setParam("$select", "id")
                        .setParam("$count", Boolean.TRUE.toString()));
        // getCount is read only after next() has fetched the first page. The page itself is
        // discarded, since only the count is used.
        conversationIteratorGate.next();
        long groupConversationCount = conversationIteratorGate.getCount();
        getSessionFactory().getDetailedMessages().getDiscoveredCount().addAndGet(groupConversationCount);

        // For example, 250 conversations give 250 * 1024 = 256000 bytes.
        return groupConversationCount * 1024;
    }

}
