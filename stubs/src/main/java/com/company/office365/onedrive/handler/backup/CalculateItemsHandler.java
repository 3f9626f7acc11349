// Stand-in for the OneDrive module's sizing: walks a drive's folders, counts the items and adds the file sizes to the total size.
package com.company.office365.onedrive.handler.backup;

import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.util.Office365Util;
import com.company.product.util.CommonUtils;
import com.company.product.util.ConverterUtils;

import java.util.ArrayList;
import java.util.List;

public class CalculateItemsHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    private final DriveRow driveRow;

    public CalculateItemsHandler(DriveRow driveRow) {
        this.driveRow = driveRow;
    }

    @Override
    protected void voidHandle() {
        long size = calculate("root");
        getSessionFactory().info("Total drive \"{}\" size: \"{}\"", driveRow.getName(), ConverterUtils.formatExtendedSize(size));
        getSessionFactory().getTotalSize().addAndGet(size);
    }

    private long calculate(String itemId) {
        long size = 0;
        for (DriveItem item : listChildren(getSessionFactory(), driveRow.getExternalId(), itemId)) {
            if (item.getFolder() != null) {
                getSessionFactory().getDetailedFolders().getDiscoveredCount().incrementAndGet();
                size += calculate(item.getId());
            } else {
                getSessionFactory().getDetailedFiles().getDiscoveredCount().incrementAndGet();
                size += CommonUtils.valueOrDefault(item.getSize(), 0L);
            }
        }
        return size;
    }

    public static List<DriveItem> listChildren(OneDriveSessionFactory<?, ?> sessionFactory, String driveEid, String itemId) {
        String path = "root".equals(itemId) ? String.join("/", "drives", driveEid, "root", "children")
                : String.join("/", "drives", driveEid, "items", itemId, "children");
        IteratorGate<DriveItem> iterator = sessionFactory.getGateFactory().getDriveItemGate().bind(Office365Util.createCriteriaV1(path, 200));
        List<DriveItem> items = new ArrayList<>();
        while (iterator.hasNext()) {
            items.addAll(iterator.next());
        }
        return items;
    }
}
