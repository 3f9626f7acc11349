// Stand-in for the Outlook module's CalendarRow DAO.
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.product.dao.AbstractDao;

public class CalendarDao extends AbstractDao<CalendarRow> {

    public CalendarDao() {
        super(CalendarRow.class);
    }
}
