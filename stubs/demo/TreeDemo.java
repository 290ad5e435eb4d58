/*
 * The example that plays the host platform's part around BaseTreeOp; it is not part of the plug-in.
 * It keeps a demo tree base-data type in a table and reads operations from standard input, one a
 * line: an operation key followed by nodes, each "id" (a root) or "id:parentId". For each line it
 * does what the host would: prepares the field keys, loads the rows, runs the validators, fires
 * beginOperationTransaction, writes the rows, and prints the table as "id parent isleaf" lines.
 */
package demo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.business.plugin.BaseTreeOp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.datamanager.DataEntityCacheManager;

public class TreeDemo {

    private static final String NUMBER = "number";
    private static final String PARENT = "parent";
    private static final String IS_LEAF = "isleaf";

    private final BasedataEntityType type;
    private final DBRoute route;
    private final DataEntityCacheManager cache;
    private final String keyColumn;
    private final Map<String, String> columns = new HashMap<>();

    public TreeDemo(BasedataEntityType type) {
        this.type = type;
        this.route = DBRoute.of(type.getDBRouteKey());
        this.cache = new DataEntityCacheManager(type.getAlias());
        this.keyColumn = type.getPrimaryKey().getAlias();
        for (IDataEntityProperty prop : type.getProperties()) {
            columns.put(prop.getName(), prop.getAlias());
        }
    }

    /**
     * The demo type in table tableName of route "demo", keyed by pk, a LongProp or a VarcharProp.
     */
    public static BasedataEntityType demoType(String tableName, ISimpleProperty pk) {
        return new BasedataEntityType(tableName, "demo", NUMBER, pk, pk, new VarcharProp(NUMBER, "fnumber"),
                new ParentBasedataProp(PARENT, "fparentid"), new VarcharProp(IS_LEAF, "fisleaf"));
    }

    public static void main(String[] args) throws IOException {
        TreeDemo host = new TreeDemo(demoType("t_tree", new LongProp("id", "fid")));
        host.createTable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println("> " + line.trim());
                host.run(line).forEach(System.out::println);
            }
        }
    }

    public void createTable() {
        String keyType = type.getPrimaryKey() instanceof LongProp ? "bigint" : "varchar(100)";
        DB.execute(route, "create table " + type.getAlias() + " (" + keyColumn + " " + keyType
                + " primary key, " + columns.get(NUMBER) + " varchar(100), " + columns.get(PARENT) + " " + keyType
                + ", " + columns.get(IS_LEAF) + " char(1))");
    }

    /**
     * Runs one line of input and returns the validators' errors, or else the table.
     */
    public List<String> run(String line) {
        String[] words = line.trim().split("\\s+");
        String operationKey = words[0];
        boolean save = "save".equals(operationKey) || "submit".equals(operationKey);
        BaseTreeOp op = new BaseTreeOp();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(new ArrayList<>(List.of(NUMBER)));
        op.onPreparePropertys(prepare);

        DynamicObject[] dataEntities = new DynamicObject[words.length - 1];
        Set<Object> stored = new HashSet<>();
        for (int i = 1; i < words.length; i++) {
            String[] node = words[i].split(":", 2);
            Object id = key(node[0]);
            DynamicObject dataEntity = load(id, prepare.getFieldKeys());
            if (dataEntity != null) {
                stored.add(id);
            } else {
                dataEntity = new DynamicObject(type);
                dataEntity.set(type.getPrimaryKey().getName(), id);
                dataEntity.set(NUMBER, node[0]);
            }
            if (save) {
                dataEntity.set(PARENT, node.length > 1 ? reference(key(node[1])) : null);
            }
            dataEntities[i - 1] = dataEntity;
        }

        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        op.onAddValidators(addValidators);
        List<String> errors = new ArrayList<>();
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.setDataEntities(dataEntities);
            validator.validate();
            errors.addAll(validator.getErrors());
        }
        if (!errors.isEmpty()) {
            return errors;
        }

        op.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities));
        if (save) {
            write(dataEntities, stored);
        } else if ("delete".equals(operationKey)) {
            List<Object[]> keys = new ArrayList<>();
            for (DynamicObject dataEntity : dataEntities) {
                keys.add(new Object[]{dataEntity.getPkValue()});
            }
            DB.executeBatch(route, "delete from " + type.getAlias() + " where " + keyColumn + " = ?", keys);
        }
        return table();
    }

    private Object key(String text) {
        return type.getPrimaryKey() instanceof LongProp ? (Object) Long.valueOf(text) : text;
    }

    private DynamicObject reference(Object id) {
        DynamicObject reference = new DynamicObject(type);
        reference.set(type.getPrimaryKey().getName(), id);
        return reference;
    }

    /**
     * Loads the key and the given fields of a stored row, through the cache; null when none is stored.
     */
    @SuppressWarnings("unchecked")
    private DynamicObject load(Object id, List<String> fieldKeys) {
        Map<String, Object> row = (Map<String, Object>) cache.get(id);
        if (row == null) {
            List<IDataEntityProperty> props = new ArrayList<>();
            StringBuilder select = new StringBuilder(keyColumn);
            props.add(type.getPrimaryKey());
            for (IDataEntityProperty prop : type.getProperties()) {
                if (fieldKeys.contains(prop.getName())) {
                    props.add(prop);
                    select.append(", ").append(prop.getAlias());
                }
            }
            row = DB.query(route, "select " + select + " from " + type.getAlias() + " where " + keyColumn
                    + " = ?", new Object[]{id}, rs -> {
                        if (!rs.next()) {
                            return null;
                        }
                        Map<String, Object> values = new HashMap<>();
                        for (int i = 0; i < props.size(); i++) {
                            Object value = rs.getObject(i + 1);
                            boolean isParent = props.get(i) instanceof ParentBasedataProp && value != null;
                            values.put(props.get(i).getName(), isParent ? reference(value) : value);
                        }
                        return values;
                    });
            if (row == null) {
                return null;
            }
            cache.put(id, row);
        }
        DynamicObject dataEntity = new DynamicObject(type);
        row.forEach(dataEntity::set);
        return dataEntity;
    }

    /**
     * Inserts the new rows with number, parent and isleaf as each object holds them, and updates
     * number and parent of the stored ones; their isleaf is the plug-in's to write.
     */
    private void write(DynamicObject[] dataEntities, Set<Object> stored) {
        List<Object[]> inserts = new ArrayList<>();
        List<Object[]> updates = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject parent = dataEntity.getDynamicObject(PARENT);
            Object parentId = parent == null ? null : parent.getPkValue();
            Object id = dataEntity.getPkValue();
            if (stored.contains(id)) {
                updates.add(new Object[]{dataEntity.get(NUMBER), parentId, id});
            } else {
                inserts.add(new Object[]{id, dataEntity.get(NUMBER), parentId, dataEntity.get(IS_LEAF)});
            }
        }
        String table = type.getAlias();
        if (!inserts.isEmpty()) {
            DB.executeBatch(route, "insert into " + table + " (" + keyColumn + ", " + columns.get(NUMBER)
                    + ", " + columns.get(PARENT) + ", " + columns.get(IS_LEAF) + ") values (?, ?, ?, ?)", inserts);
        }
        if (!updates.isEmpty()) {
            DB.executeBatch(route, "update " + table + " set " + columns.get(NUMBER) + " = ?, " + columns.get(PARENT)
                    + " = ? where " + keyColumn + " = ?", updates);
        }
    }

    /**
     * The table, a row a line: "id parent isleaf", ordered by id.
     */
    public List<String> table() {
        return DB.query(route, "select " + keyColumn + ", " + columns.get(PARENT) + ", "
                + columns.get(IS_LEAF) + " from " + type.getAlias() + " order by " + keyColumn, null, rs -> {
                    List<String> lines = new ArrayList<>();
                    while (rs.next()) {
                        lines.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
                    }
                    return lines;
                });
    }
}
