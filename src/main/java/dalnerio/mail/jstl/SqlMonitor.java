/*
 * Copies every entry of the data store's SQL history into sqls. Each entry becomes a map holding
 * the start time formatted by FF, the SQL text and the connection info. Entries follow the
 * iteration order of the history map's values, and the request argument is not used.
 */
package dalnerio.mail.jstl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import jun.db.core.DsSqlInfo;
import jun.db.impl.DataStoreFactory;

import dalnerio.util.FF;

public class SqlMonitor {

    public ArrayList sqls = new ArrayList();

    public SqlMonitor(HttpServletRequest req) {
        HashMap<String, DsSqlInfo> map = DataStoreFactory.getSQLHistory();
        Iterator it = map.values().iterator();
        while (it.hasNext()) {
            DsSqlInfo item = (DsSqlInfo) it.next();
            HashMap itemMap = new HashMap();
            itemMap.put("startDate", FF.Get_yyyyMMdd_HHmm_FormatedDate(item.startDate));
            itemMap.put("sql", item.sql);
            itemMap.put("connectionInfo", item.connectionInfo);
            sqls.add(itemMap);
        }
    }
}
