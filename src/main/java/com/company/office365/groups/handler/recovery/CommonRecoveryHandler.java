/*
 * Starts a group item recovery after rejecting the export recovery type. It loads every group at
 * the source savepoint, picks the one with the highest id, and hands control to either the
 * Microsoft Graph child handler or the EWS child handler, as OutlookUtil decides.
 */
package com.company.office365.groups.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.office365.groups.dao.GroupDao;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.handler.recovery.msgraph.MGRecoveryHandler;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.exception.CommonException;

import java.util.Comparator;
import java.util.List;

public class CommonRecoveryHandler extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {

    @Override
    protected void voidHandle() {
        // Export is refused before any data is read. The type is read from the session factory a
        // second time only to build the error.
        if (RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory())) == RecoveryType.EXPORT) {
            throw CommonException.unsupported(ProtobufUtil.getRecoveryType(getSessionFactory()));
        }

        PointRow point = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        List<GroupRow> groups = getSessionFactory().getDaoFactory().getGroupDao().getRecursiveFull(point,
                GroupDao.EMPTY_CRITERIA);
        if (groups.isEmpty()) {
            throw CommonException.build("Cannot detect group for recovery process");
        }

        // The list is known to be non-empty here, so get() cannot fail. With groups of ids 3 and
        // 7, the group with id 7 is the target.
        GroupRow targetGroup = groups.stream()
                .max(Comparator.comparing(GroupRow::getId))
                .get();

        boolean needToRestoreWithMsGraphApiOnly = OutlookUtil.needToRestoreWithMsGraphApiOnly(getSessionFactory());
        getSessionFactory().info("Recovery will be executed via {} API", (needToRestoreWithMsGraphApiOnly ? "MS Graph" : "EWS"));

        // Only the Graph handler receives the savepoint and the target group. The EWS handler is
        // built with no arguments.
        if (needToRestoreWithMsGraphApiOnly) {
            handleChild(new MGRecoveryHandler(point, targetGroup));
        } else {
            handleChild(new RecoveryHandler());
        }
    }
}
