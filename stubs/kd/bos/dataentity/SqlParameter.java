/*
 * Stand-in for the host platform's class: a SQL parameter that kd.bos.db.DB binds with its type.
 */
package kd.bos.dataentity;

public class SqlParameter {

    private final String name;
    private final int dbType;
    private final Object value;

    /**
     * @param name   column the value belongs to
     * @param dbType one of java.sql.Types
     * @param value  the value bound to the statement
     */
    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
