/*
 * Stand-in for the host platform's interface: turns the result of kd.bos.db.DB.query into a value.
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
