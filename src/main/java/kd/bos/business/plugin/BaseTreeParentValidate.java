/*
 * The parent validator that BaseTreeOp adds to a tree node's operations. A node may not take itself
 * or one of its own descendants as parent: from the chosen parent it walks up the stored parent
 * column, and reaching the node means the save would close a loop.
 */
package kd.bos.business.plugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.AbstractValidator;

public class BaseTreeParentValidate extends AbstractValidator {

    @Override
    public void validate() {
        for (DynamicObject dataEntity : getDataEntities()) {
            // 表名和字段名取法与BaseTreeOp一致
            IDataEntityType type = dataEntity.getDataEntityType();
            String parentName = "";
            String parentTableName = "";
            for (IDataEntityProperty prop : type.getProperties()) {
                if (prop instanceof ParentBasedataProp) {
                    parentName = prop.getName();
                    parentTableName = prop.getAlias();
                }
            }
            DynamicObject parent = StringUtils.isBlank(parentName) ? null : dataEntity.getDynamicObject(parentName);
            if (parent == null) {
                continue;
            }
            Object fid = dataEntity.getPkValue();
            Object current = parent.getPkValue();
            if (fid.equals(current)) {
                addErrorMessage(dataEntity, "the parent cannot be the node itself");
                continue;
            }
            // Walks up the stored parents; the visited set ends the walk on a loop already stored.
            String sql = "select " + parentTableName + " from " + type.getAlias() + " where "
                    + type.getPrimaryKey().getAlias() + " = ?";
            Set<Object> visited = new HashSet<>();
            while (current != null && visited.add(current)) {
                current = DB.query(DBRoute.of(type.getDBRouteKey()), sql, new Object[]{current},
                        rs -> rs.next() ? rs.getObject(1) : null);
                if (fid.equals(current)) {
                    addErrorMessage(dataEntity, "the parent cannot be one of the node's own descendants");
                    break;
                }
            }
        }
    }
}
