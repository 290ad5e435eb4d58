/*
 * Stand-in for the host platform's interface: the metadata of an entity type.
 */
package kd.bos.dataentity.metadata;

import java.util.List;

public interface IDataEntityType {

    ISimpleProperty getPrimaryKey();

    /**
     * Names the database the table lives in, for kd.bos.db.DBRoute.of.
     */
    String getDBRouteKey();

    /**
     * The table name.
     */
    String getAlias();

    List<IDataEntityProperty> getProperties();
}
