/*
 * Tests BaseTreeOp by feeding operation lines to a TreeDemo host and comparing either the printed
 * "id parent isleaf" rows or the validator errors with what each case expects. host builds the
 * demo type and creates its table, and run plays the lines in order on that one host, so later
 * assertions see the rows earlier lines left.
 */
package kd.bos.business.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import demo.TreeDemo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDException;
import kd.bos.orm.datamanager.DataEntityCacheManager;

/**
 * Runs BaseTreeOp through the example's host part on H2; each test has a table, and so a cache, of
 * its own.
 */
public class BaseTreeOpTest {

    /**
     * Most tests use this long key, stored in column fid, so keys print as numbers and a missing
     * parent as "null".
     */
    private static final ISimpleProperty LONG_KEY = new LongProp("id", "fid");

    /**
     * The default H2 database stays open between calls, so a table created here outlives the test,
     * and each test needs a table name of its own.
     */
    private static TreeDemo host(String tableName, ISimpleProperty pk) {
        TreeDemo host = new TreeDemo(TreeDemo.demoType(tableName, pk));
        host.createTable();
        return host;
    }

    /**
     * Runs the lines in turn and returns what the last one printed.
     */
    private static List<String> run(TreeDemo host, String... lines) {
        // Stays null when no line is given.
        List<String> printed = null;
        for (String line : lines) {
            printed = host.run(line);
        }
        return printed;
    }

    @Test
    public void newChildMakesParentNonLeafAndItselfLeaf() {
        // Adding 2 under 1 turns 1 from leaf to non-leaf, and "submit" is handled like "save".
        assertEquals(List.of("1 null 0", "2 1 1", "3 1 1"),
                run(host("t_new", LONG_KEY), "save 1", "save 2:1", "submit 3:1"));
    }

    @Test
    public void movingNodesMakesOldParentLeafOnlyWhenNoChildIsLeft() {
        TreeDemo host = host("t_move", LONG_KEY);
        run(host, "save 1", "save 2:1", "save 3:1", "save 4:1");
        // 1 keeps child 2, so it stays non-leaf while 2 gains children 3 and 4.
        assertEquals(List.of("1 null 0", "2 1 0", "3 2 1", "4 2 1"), run(host, "save 3:2 4:2"));
        // Moving 2 to the root leaves 1 with no child, so 1 turns back into a leaf.
        assertEquals(List.of("1 null 1", "2 null 0", "3 2 1", "4 2 1"), run(host, "save 2"));
    }

    @Test
    public void deletingAllChildrenMakesParentLeafAndDeletingSomeDoesNot() {
        TreeDemo host = host("t_delete", LONG_KEY);
        run(host, "save 1", "save 2:1", "save 3:1", "save 4:1");
        // 4 still hangs under 1, so 1 stays non-leaf.
        assertEquals(List.of("1 null 0", "4 1 1"), run(host, "delete 2 3"));
        assertEquals(List.of("1 null 1"), run(host, "delete 4"));
    }

    @Test
    public void touchedKeysAreEvictedAndOtherOperationKeysTouchNothing() {
        TreeDemo host = host("t_cache", LONG_KEY);
        // The same table name gives the cache TreeDemo loads through, so the test can see what the
        // operations left in it.
        DataEntityCacheManager cache = new DataEntityCacheManager("t_cache");
        run(host, "save 1", "save 2:1", "save 3:1");
        // Audit changes no row, but loading 1, 2 and 3 fills the cache.
        assertEquals(List.of("1 null 0", "2 1 1", "3 1 1"), run(host, "audit 1 2 3"));
        assertNotNull(cache.get(3L));
        run(host, "save 3:2");
        // 3 moved and 2 gained a child, so both entries are gone; 1 keeps child 2 and its entry
        // stays.
        assertNull(cache.get(3L));
        assertNull(cache.get(2L));
        assertNotNull(cache.get(1L));
    }

    @Test
    public void validatorRefusesItselfAndDescendantAsParentAndAcceptsAnother() {
        TreeDemo host = host("t_valid", LONG_KEY);
        run(host, "save 1", "save 2:1", "save 3:2");
        assertEquals(List.of("2: the parent cannot be the node itself"), run(host, "save 2:2"));
        // The walk up from 3 goes 3 to 2 to 1 and reaches the node being saved.
        assertEquals(List.of("1: the parent cannot be one of the node's own descendants"), run(host, "save 1:3"));
        // 3 moves under 1 and 2 becomes a root in one line; 2 loses its only child and turns into
        // a leaf.
        assertEquals(List.of("1 null 0", "2 null 1", "3 1 1"), run(host, "save 3:1 2"));
    }

    @Test
    public void stringKeysHoldingAQuote() {
        // A text key takes varchar columns, and the quote in b'c checks that such keys reach the
        // plug-in's queries unchanged.
        TreeDemo host = host("t_text", new VarcharProp("id", "fid"));
        assertEquals(List.of("a null 0", "b'c a 0", "d b'c 1"), run(host, "save a", "save b'c:a", "save d:b'c"));
        // a loses its only child and turns into a leaf, while b'c keeps d.
        assertEquals(List.of("a null 1", "b'c null 0", "d b'c 1"), run(host, "save b'c"));
        assertEquals(List.of("a null 1", "b'c null 1"), run(host, "delete d"));
    }

    @Test
    public void failingQueryThrowsKDExceptionCarryingTheSql() {
        // No host and no table here, so BaseTreeOp's own query on t_missing fails.
        DynamicObject node = new DynamicObject(TreeDemo.demoType("t_missing", LONG_KEY));
        node.set("id", 1L);
        KDException e = assertThrows(KDException.class, () -> new BaseTreeOp()
                .beginOperationTransaction(new BeginOperationTransactionArgs("save", new DynamicObject[]{node})));
        // The key appears inside an "in" list in the SQL, and the message is passed first so a
        // failure prints it.
        assertTrue(e.getMessage(), e.getMessage().contains("sql:select fid from t_missing where fid in (1)"));
    }

    @Test
    public void typeWithBlankBillNoIsLeftAlone() {
        run(host("t_blank", LONG_KEY), "save 1");
        BasedataEntityType demo = TreeDemo.demoType("t_blank", LONG_KEY);
        // Same table, route and properties as the demo type, but with an empty number field name.
        BasedataEntityType blank = new BasedataEntityType("t_blank", "demo", "", LONG_KEY,
                demo.getProperties().toArray(new IDataEntityProperty[0]));
        // The table already exists, so no createTable; 1 stays a leaf and 2 keeps a null isleaf
        // because nothing sets the flags for this type.
        assertEquals(List.of("1 null 1", "2 1 null"), new TreeDemo(blank).run("save 2:1"));
    }
}
