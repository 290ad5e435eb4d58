/*
 * Stand-in for the host platform's class: the metadata of a base-data type, which has a number field.
 */
package kd.bos.entity;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class BasedataEntityType implements IDataEntityType {

    private final String alias;
    private final String dbRouteKey;
    private final String billNo;
    private final ISimpleProperty primaryKey;
    private final List<IDataEntityProperty> properties;

    /**
     * @param alias      table name
     * @param dbRouteKey database the table lives in
     * @param billNo     name of the number field
     * @param primaryKey key property, also listed among the properties
     * @param properties every property of the type
     */
    public BasedataEntityType(String alias, String dbRouteKey, String billNo, ISimpleProperty primaryKey,
                              IDataEntityProperty... properties) {
        this.alias = alias;
        this.dbRouteKey = dbRouteKey;
        this.billNo = billNo;
        this.primaryKey = primaryKey;
        this.properties = Arrays.asList(properties);
    }

    public String getBillNo() {
        return billNo;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public List<IDataEntityProperty> getProperties() {
        return properties;
    }
}
