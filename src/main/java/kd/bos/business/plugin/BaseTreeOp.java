/*
 * Keeps the isleaf flag of a tree-shaped base-data table in step with the rows saved, submitted or
 * deleted in one operation. onPreparePropertys makes sure isleaf and parent are loaded.
 * beginOperationTransaction reads the entity metadata for table and column names, then queries the
 * table through isNewData, getOldParent and hasChildren to decide which nodes gain or lose
 * children. It writes isleaf with two batched updates, first 0 and then 1, and evicts the touched
 * keys from the entity cache. StringJoin builds the literal IN lists those queries use, and
 * onAddValidators adds a parent validator.
 */
package kd.bos.business.plugin;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datamanager.DataEntityCacheManager;

/**
 * Holds no instance state: every map and list lives in locals of beginOperationTransaction and is
 * passed to the query helpers as arguments.
 */
public class BaseTreeOp extends AbstractOperationServicePlugIn {

    /**
     * 叶子节点标识字段
     */
    private static final String IS_LEAF = "isleaf";
    /**
     * sql语句 关键字
     */
    private static final String SELECT = "select ";
    /**
     * The SQL fragments carry their own surrounding spaces so plain concatenation yields separate
     * tokens; IN opens a parenthesis that each caller closes with ")".
     */
    private static final String WHERE = " where ";
    private static final String IN = " in (";
    private static final String FROM = " from ";
    /**
     * 异常提示
     */
    private static final String ERROR_MSG = "error:%s;  sql:%s";

    /**
     * Fixed field key used for loading and for cache eviction; the leaf logic instead uses
     * whichever ParentBasedataProp the entity type declares.
     */
    private static final String PARENT = "parent";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 不管加没有，都加上
        e.getFieldKeys().add(IS_LEAF);
        // 新增时get父节点的主键用
        e.getFieldKeys().add(PARENT);
    }

    /**
     * 主要先查出带有子节点的,再挨个判断下,结果集有没有他的子
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Keys whose cached rows must be dropped at the end: each entity plus its current parent.
        // A set collapses siblings that share a parent.
        Set<Object> clearCacheKey = new HashSet<>(10);
        for (DynamicObject d : dataEntities) {
            clearCacheKey.add(d.getPkValue());
            if (d.getDynamicObject(PARENT) != null) {
                clearCacheKey.add(d.getDynamicObject(PARENT).getPkValue());
            }
        }
        // saveMap maps each saved key to its parent key, or null for a root. deleteMap maps a
        // parent key to how many of its children this batch deletes.
        Map<Object, Object> saveMap = new HashMap<>();
        Map<Object, Integer> deleteMap = new HashMap<>();
        // An empty batch skips everything, including the cache eviction.
        if (dataEntities.length > 0) {
            // 获取实体类型
            IDataEntityType type = dataEntities[0].getDataEntityType();
            ISimpleProperty pkProp = type.getPrimaryKey();
            // 获取所在的库路由
            String routeKey = type.getDBRouteKey();
            String fisleaf = "";
            String parentName = "";
            String tableName = "";
            String numberName = "";
            String numberTableName = "";
            String primaryKey = "";
            String fidTableName = "";
            String parentTableName = "";
            // 根据实体获取各种字段名和表名
            tableName = dataEntities[0].getDataEntityType().getAlias();
            primaryKey = type.getPrimaryKey().getName();
            fidTableName = type.getPrimaryKey() != null ? type.getPrimaryKey().getAlias() : "";
            // The cast requires a BasedataEntityType, otherwise a ClassCastException is thrown. A
            // blank number field, table alias or key name ends the method with no updates.
            numberName = ((BasedataEntityType) type).getBillNo();
            if (StringUtils.isBlank(numberName) || StringUtils.isBlank(tableName) || StringUtils.isBlank(primaryKey)) {
                return;
            }
            // Aliases are the column names used in the SQL. If several properties are
            // ParentBasedataProp, the last one scanned wins.
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof ParentBasedataProp) {
                    parentName = prop.getName();
                    parentTableName = prop.getAlias();
                }
                if (prop.getName().equals(IS_LEAF)) {
                    fisleaf = prop.getAlias();
                }
                if (prop.getName().equals(numberName)) {
                    numberTableName = prop.getAlias();
                }
            }
            // 缺少必要字段时不处理
            if (StringUtils.isBlank(numberTableName) || StringUtils.isBlank(parentName)
                    || StringUtils.isBlank(fidTableName) || StringUtils.isBlank(parentTableName)) {
                return;
            }
            // One parameterised statement serves both batches: the first parameter is the new
            // isleaf value, the second the row key.
            String sql = "update " + tableName + " set " + fisleaf +" =? where " + fidTableName + " =?";

            for (DynamicObject dynamicObject : dataEntities) {
                // 根据parentName
                DynamicObject parent = dynamicObject.getDynamicObject(parentName);
                if (StringUtils.isNotBlank(fisleaf)) {
                    Object fid = dynamicObject.get(primaryKey);
                    // Only save, submit and delete are handled. Any other operation key returns at
                    // once, before any update or cache eviction.
                    switch (e.getOperationKey()) {
                        case "save":
                        case "submit":
                            if (parent != null) {
                                saveMap.put(fid, parent.get(primaryKey));
                            } else {
                                saveMap.put(fid, null);
                            }
                            break;
                        case "delete":
                            if (parent != null) {
                                // Counts deleted children per parent; deleting two children of P
                                // gives deleteMap {P=2}.
                                if (deleteMap.containsKey(parent.get(primaryKey))) {
                                    deleteMap.put(parent.get(primaryKey), deleteMap.get(parent.get(primaryKey)) + 1);
                                } else {
                                    deleteMap.put(parent.get(primaryKey), 1);
                                }
                            }
                            break;
                        default:
                            return;
                    }
                }
            }

            // Splits the keys into IN-list chunks of at most 1000. index starts at 1, as it does
            // after each reset to 0 and the increment, so every full chunk holds 1000 keys. The
            // trailing chunk may be empty, which the helpers skip.
            Set<Map.Entry<Object, Object>> saveEntry = saveMap.entrySet();
            List<List<Object>> fids = new ArrayList<>();
            int index = 1;
            List<Object> temp = new ArrayList<>();
            List<Object> saveParentId = new ArrayList<>();
            for (Map.Entry<Object, Object> entry : saveEntry) {
                if (index < 1000) {
                    temp.add(entry.getKey());
                } else {
                    temp.add(entry.getKey());
                    fids.add(temp);
                    temp = new ArrayList<>();
                    index = 0;
                }
                index++;
            }

            fids.add(temp);
            // Returns the saved keys already present in the table, which are rows being modified
            // rather than inserted.
            Set<Object> modifyFid = isNewData(fids, tableName, routeKey, fidTableName, pkProp);
            // When no saved key is found in the table, the first entity's isleaf is set to 1 in
            // memory. This includes a batch of new rows and a delete batch, where saveMap is
            // empty.
            if (modifyFid.isEmpty()) {
                dataEntities[0].set(IS_LEAF, 1);
            }
            // Keys not found in the table are new rows, so their parents gain a child and go to
            // the 0 list. A root's null parent is added here too.
            for (Map.Entry<Object, Object> entry : saveEntry) {
                if (!modifyFid.contains(entry.getKey())) {
                    saveParentId.add(entry.getValue());
                }
            }
            // 给总需要设置0的id
            List<Object> setZeroFids = new ArrayList<>(saveParentId.size() + saveEntry.size());
            // 给总需要设置1的id
            List<Object> setOneFids = new ArrayList<>();
            setZeroFids.addAll(saveParentId);

            List<List<Object>> modify = new ArrayList<>();
            index = 1;
            temp = new ArrayList<>();
            // Same chunking as above, applied to the existing rows.
            for (Object object : modifyFid) {
                if (index < 1000) {
                    temp.add(object);
                } else {
                    temp.add(object);
                    modify.add(temp);
                    temp = new ArrayList<>();
                    index = 0;
                }
                index++;
            }
            modify.add(temp);
            // Parents as currently stored for the existing rows, read before this save changes
            // them.
            List<Object> oldParent = getOldParent(modify, tableName, routeKey, fidTableName, parentTableName, pkProp);
            // 移除已被后台存过的父亲
            List<List<Object>> queryParent = new ArrayList<>();
            index = 1;
            temp = new ArrayList<>();
            for (Object object : oldParent) {
                // Skips null values from getString, "0" values that getLong returns for SQL NULL,
                // and parents that still receive a child from this batch, since those stay
                // non-leaf.
                if (object != null && !"0".equals(object.toString()) && !saveMap.containsValue(object)) {
                    if (index < 1000) {
                        temp.add(object);
                    } else {
                        temp.add(object);
                        queryParent.add(temp);
                        temp = new ArrayList<>();
                        index = 0;
                    }
                    index++;
                }
            }
            queryParent.add(temp);
            // Maps each former parent to the child keys the table lists under it.
            Map<Object, List<Object>> oldParentChildren = hasChildren(queryParent, tableName, "modify", routeKey, fidTableName,
                    parentTableName, pkProp);
            for (Object key : oldParentChildren.keySet()) {
                // A former parent becomes a leaf only when every listed child is being saved in
                // this batch. For example, if Q lists A and B and the batch moves both, the count
                // is 0 and Q gets 1. If only A moves, B counts and Q is left alone.
                int otherChildCount = 0;
                List<Object> children = oldParentChildren.get(key);
                for (Object object : children) {
                    if (!saveMap.containsKey(object)) {
                        otherChildCount++;
                    }
                }
                if (otherChildCount == 0) {
                    setOneFids.add(key);
                }
            }

            // Every non-null parent of a saved row, new or existing, is marked 0. Entries repeated
            // from saveParentId only repeat the same update.
            for (Map.Entry<Object, Object> entry : saveEntry) {
                if (entry.getValue() == null) {
                    continue;
                }
                setZeroFids.add(entry.getValue());
            }

            // 全部删完,父亲将变成叶子结点
            Set<Map.Entry<Object, Integer>> deleteEntry = deleteMap.entrySet();
            List<List<Object>> deleteQueryParent = new ArrayList<>();
            index = 1;
            temp = new ArrayList<>();
            // Chunks the parents of deleted rows for the child query.
            for (Map.Entry<Object, Integer> entry : deleteEntry) {
                if (index < 1000) {
                    temp.add(entry.getKey());
                } else {
                    temp.add(entry.getKey());
                    deleteQueryParent.add(temp);
                    temp = new ArrayList<>();
                    index = 0;
                }
                index++;
            }
            deleteQueryParent.add(temp);
            // Children the table lists under each parent of a deleted row.
            Map<Object, List<Object>> deleteParentChildren = hasChildren(deleteQueryParent, tableName, "delete",
                    routeKey, fidTableName, parentTableName, pkProp);
            // 子的个数一致移除父亲时,则父不应该再有孩子
            Map<Object, Integer> tempMap = new HashMap<>();
            Integer tempVal;
            // hasChildren returns one list per parent key, so each tempMap value is simply that
            // list's size.
            for (Object key : deleteParentChildren.keySet()) {
                List<Object> children = deleteParentChildren.get(key);
                tempVal = tempMap.get(key);
                if (tempVal == null) {
                    tempMap.put(key, children.size());
                } else {
                    tempMap.put(key, tempMap.get(key) + children.size());
                }
            }
            for (Map.Entry<Object, Integer> entry : deleteEntry) {
                // A parent becomes a leaf when the batch deletes as many of its children as the
                // table lists. If P lists 3 children, deleting 2 gives 2 vs 3 and no change, while
                // deleting all 3 marks P with 1.
                if (entry.getValue().intValue() == tempMap.get(entry.getKey()).intValue()) {
                    setOneFids.add(entry.getKey());
                }
            }

            // 批量设置字段
            List<Object[]> sqlParameters = new ArrayList<>(16);
            for (Object object : setZeroFids) {
                sqlParameters.add(new SqlParameter[]{new SqlParameter(fisleaf, Types.CHAR, 0),
                        new SqlParameter(fidTableName, Types.VARCHAR, object)});
            }
            if (sqlParameters.size() > 0) {
                DB.executeBatch(DBRoute.of(routeKey), sql, sqlParameters);
            }
            sqlParameters = new ArrayList<>();
            // Rows collected as having no remaining children are set to 1.
            for (Object object : setOneFids) {
                sqlParameters.add(new SqlParameter[]{new SqlParameter(fisleaf, Types.CHAR, 1),
                        new SqlParameter(fidTableName, Types.VARCHAR, object)});
            }
            if (sqlParameters.size() > 0) {
                DB.executeBatch(DBRoute.of(routeKey), sql, sqlParameters);
            }
            // 批量修改数据不要忘记清理缓存
            DataEntityCacheManager manager = new DataEntityCacheManager(tableName);
            manager.removeByPrimaryKey(clearCacheKey.toArray());
        }
    }

    /**
     * 获取原来父亲Fid
     *
     * @param modify          修改的fid集合
     * @param tableName       实体类表名
     * @param routeKey        路由地址
     * @param fidTableName    fid实体类表名
     * @param parentTableName 上级实体类表名
     * @param fidType         主键属性
     * @return 原上级的Fid集合
     */
    private List<Object> getOldParent(List<List<Object>> modify, String tableName, String routeKey, String fidTableName,
                                      String parentTableName, ISimpleProperty fidType) {

        // Runs one query per non-empty chunk and concatenates the results, one parent value per
        // matching row. Input order is not preserved, and duplicates appear when rows share a
        // parent.
        List<Object> oldParent = new ArrayList<>();
        String querySql = "";
        for (List<Object> list : modify) {
            if (list.size() > 0) {
                String queryFid = StringJoin(list, ",");
                // Yields: select <parent column> from <table> where <key column> in (<joined
                // keys>).
                querySql = SELECT + parentTableName + FROM + tableName + WHERE + fidTableName + IN + queryFid + ")";
                List<Object> temp;
                try {
                    temp = DB.query(DBRoute.of(routeKey), querySql, null, new ResultSetHandler<List<Object>>() {

                        @Override
                        public List<Object> handle(ResultSet rs) throws Exception {
                            List<Object> temp = new ArrayList<>();
                            // The key property type decides how columns are read. A key that is
                            // neither VarcharProp nor LongProp yields an empty list.
                            if (fidType instanceof VarcharProp) {
                                while (rs.next()) {
                                    temp.add(rs.getString(1));
                                }
                            } else if (fidType instanceof LongProp) {
                                while (rs.next()) {
                                    // rs.getLong returns 0 for SQL NULL, which is why the caller
                                    // drops "0".
                                    temp.add(rs.getLong(1));
                                }
                            }
                            return temp;
                        }
                    });
                } catch (Exception e) {
                    String msg = String.format(ERROR_MSG, e.getMessage(), querySql);
                    // Any query failure is rethrown as a KDException with BosErrorCode.sQL, whose
                    // message carries the cause and the SQL text.
                    throw new KDException(e, BosErrorCode.sQL, msg);
                }
                oldParent.addAll(temp);
            }
        }
        return oldParent;
    }

    /**
     * 查询同一数据库上有子数据的父节点
     *
     * @param fids            父节点的Fid集合
     * @param tableName       实体类表名
     * @param operationType   人为KEY
     * @param routeKey        路由地址
     * @param fidTableName    fid实体类表名
     * @param parentTableName 上级实体类表名
     * @param fidType         主键属性
     * @return <Object, List<Object>>
     */
    private Map<Object, List<Object>> hasChildren(List<List<Object>> fids, String tableName, String operationType,
                                                  String routeKey, String fidTableName, String parentTableName, ISimpleProperty fidType) {

        // Collects parent → child-key lists across all chunks into one map.
        Map<Object, List<Object>> hasChildrenFid = new HashMap<>(16);
        String queryFid;
        String querySql = "";
        for (List<Object> list : fids) {
            if (!list.isEmpty()) {
                queryFid = StringJoin(list, ",");
                // Yields: select <parent column>,<key column> from <table> where <parent column>
                // in (...) order by <parent column>, one row per child.
                querySql = SELECT + parentTableName + "," + fidTableName + FROM + tableName + WHERE + parentTableName
                        + IN + queryFid + ") order by " + parentTableName;
                Map<Object, List<Object>> temp;
                try {
                    temp = DB.query(DBRoute.of(routeKey), querySql, null,
                            new ResultSetHandler<Map<Object, List<Object>>>() {

                                @Override
                                public Map<Object, List<Object>> handle(ResultSet rs) throws Exception {
                                    Map<Object, List<Object>> map = new HashMap<>(16);
                                    // 保存并判断
                                    if (fidType instanceof VarcharProp) {
                                        while (rs.next()) {
                                            Object key = rs.getString(1);
                                            List<Object> objects = map.get(key);
                                            // A missing or empty list starts a new one for this
                                            // parent; otherwise the child is appended.
                                            if (!ObjectUtils.isEmpty(objects)) {
                                                map.get(key).add(rs.getString(2));
                                            } else {
                                                List<Object> list = new ArrayList<>();
                                                list.add(rs.getString(2));
                                                map.put(key, list);
                                            }
                                        }
                                    } else if (fidType instanceof LongProp) {
                                        while (rs.next()) {
                                            Object key = rs.getLong(1);
                                            List<Object> objects = map.get(key);
                                            if (!ObjectUtils.isEmpty(objects)) {
                                                map.get(key).add(rs.getLong(2));
                                            } else {
                                                List<Object> list = new ArrayList<>();
                                                list.add(rs.getLong(2));
                                                map.put(key, list);
                                            }
                                        }
                                    }
                                    return map;
                                }
                            });
                } catch (Exception e) {
                    String msg = String.format(ERROR_MSG, e.getMessage(), querySql);
                    throw new KDException(e, BosErrorCode.sQL, msg);
                }
                // Chunks hold disjoint keys unless the same parent was queued twice, in which case
                // the later chunk's identical list replaces the earlier one.
                hasChildrenFid.putAll(temp);
            }
        }
        return hasChildrenFid;
    }

    /**
     * 查询已存在于库中的数据Fid
     *
     * @param fids         待查询的fid集合
     * @param tableName    实体类表名
     * @param routeKey     路由地址
     * @param fidTableName fid实体类表名
     * @param fidType      主键属性
     * @return 已存在的Fid集合
     */
    private Set<Object> isNewData(List<List<Object>> fids, String tableName, String routeKey, String fidTableName,
                                  ISimpleProperty fidType) {
        // A LinkedHashSet drops duplicate keys and keeps the order rows came back in. The caller
        // only tests membership and emptiness.
        Set<Object> modifyFids = new LinkedHashSet<>();
        // 获取修改的数据
        String querySql = "";
        for (List<Object> list : fids) {
            if (list.size() > 0) {
                String queryFid = StringJoin(list, ",");
                // Yields: select <key column> from <table> where <key column> in (...), so only
                // keys that exist come back.
                querySql = SELECT + fidTableName + FROM + tableName + WHERE + fidTableName + IN + queryFid + ")";
                List<Object> temp;
                try {
                    temp = DB.query(DBRoute.of(routeKey), querySql, null, new ResultSetHandler<List<Object>>() {

                        @Override
                        public List<Object> handle(ResultSet rs) throws Exception {
                            List<Object> temp = new ArrayList<>();
                            if (fidType instanceof VarcharProp) {
                                while (rs.next()) {
                                    temp.add(rs.getString(1));
                                }
                            } else if (fidType instanceof LongProp) {
                                while (rs.next()) {
                                    temp.add(rs.getLong(1));
                                }
                            }
                            return temp;
                        }
                    });
                } catch (Exception e) {
                    String msg = String.format(ERROR_MSG, e.getMessage(), querySql);
                    throw new KDException(e, BosErrorCode.sQL, msg);
                }
                modifyFids.addAll(temp);
            }
        }
        return modifyFids;
    }

    /**
     * Builds the body of a SQL IN list. The first element decides quoting for the whole list:
     * strings give 'a','b', while other values are appended through their string form, so 1L and
     * 2L give 1,2. An empty list gives an empty string, which callers never send.
     */
    private String StringJoin(List<Object> list, String spliter) {
        int index = 0;
        StringBuilder sb = new StringBuilder();
        boolean isString = false;
        for (Object object : list) {
            if (index == 0) {
                // Every later element is quoted or left bare according to this first check,
                // whatever its own type.
                if (object instanceof String) {
                    isString = true;
                }
                if (isString) {
                    sb.append('\'').append(escapeQuote(object)).append('\'');
                } else {
                    sb.append(object);
                }
            } else {
                if (isString) {
                    sb.append(',').append('\'').append(escapeQuote(object)).append('\'');
                } else {
                    sb.append(',').append(object);
                }
            }
            index++;
        }
        return sb.toString();
    }

    // 转义单引号，防止拼接到sql中的值破坏语句
    private String escapeQuote(Object object) {
        // Doubling the quote keeps the value inside its literal, so a'b becomes 'a''b' once
        // wrapped.
        return String.valueOf(object).replace("'", "''");
    }

    /**
     * 添加上级节点校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Adds BaseTreeParentValidate to the validators this operation runs.
        BaseTreeParentValidate validator = new BaseTreeParentValidate();
        e.addValidator(validator);
    }
}
