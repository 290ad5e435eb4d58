/*
 * Stand-in for the host platform's class: the cache of loaded rows of one table, shared by every
 * manager made for that table.
 */
package kd.bos.orm.datamanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataEntityCacheManager {

    private static final Map<String, Map<Object, Object>> TABLES = new ConcurrentHashMap<>();

    private final Map<Object, Object> rows;

    public DataEntityCacheManager(String tableName) {
        rows = TABLES.computeIfAbsent(tableName, key -> new ConcurrentHashMap<>());
    }

    public Object get(Object primaryKey) {
        return rows.get(primaryKey);
    }

    public void put(Object primaryKey, Object row) {
        rows.put(primaryKey, row);
    }

    public void removeByPrimaryKey(Object... primaryKeys) {
        for (Object primaryKey : primaryKeys) {
            rows.remove(primaryKey);
        }
    }
}
