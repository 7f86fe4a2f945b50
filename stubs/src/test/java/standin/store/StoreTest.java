package standin.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The store, QFilter evaluation and transactions, on the test form standin_test (test resources). */
class StoreTest {
    private static final String F = "standin_test";

    @BeforeEach
    void reset() { Store.reset(); }

    private static DynamicObject make(String number, String name) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(F);
        o.set("NUMBER", number);
        o.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static boolean exists(QFilter f) { return QueryServiceHelper.exists(F, f.toArray()); }

    @Test
    void referencesPathsAndQueries() {
        DynamicObject a = make("A", "Alpha");
        DynamicObject b = make("B", "Beta");
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject(F);
        c.set("number", "C");
        c.set("parent", a.getPkValue());
        c.set("created", "2026-01-02");
        c.getDynamicObjectCollection("tags").addNew().set("fbasedataId", b);
        DynamicObject line = c.getDynamicObjectCollection("lines").addNew();
        line.set("qty", "3");
        line.set("note", "x1");
        SaveServiceHelper.save(new DynamicObject[]{c});

        DynamicObject l = BusinessDataServiceHelper.loadSingle(c.getPkValue(), F);
        assertNotSame(c, l);
        assertEquals("Alpha", l.getDynamicObject("parent").getLocaleString("name").getLocaleValue());
        assertEquals(a.getPkValue(), l.get("parent_id"));
        assertTrue(l.get("created") instanceof java.util.Date);
        DynamicObject tag = l.getDynamicObjectCollection("tags").get(0);
        assertEquals("B", tag.getDynamicObject("fbasedataid").getString("number"));
        assertTrue(tag.getLong("pkid") > 0);
        assertEquals(3, l.getDynamicObjectCollection("lines").get(0).getInt("qty"));
        assertTrue(a.get("name") instanceof OrmLocaleValue);

        assertTrue(exists(new QFilter("parent.number", "=", "A")));
        assertTrue(exists(new QFilter("tags.fbasedataid.id", "in", Arrays.asList(b.getPkValue()))));
        assertTrue(exists(new QFilter("lines.note", "like", "x%").and("lines.qty", ">=", 3)));
        assertFalse(exists(new QFilter("lines.note", "=", "y").or("number", "in", new String[]{"Z"})));
        assertEquals(2, QueryServiceHelper.queryPrimaryKeys(F, new QFilter("parent", "is null", null).toArray(), null, -1).size());
        assertFalse(exists(new QFilter("name", "=", "Beta").and("parent", "!=", 0)));

        DynamicObjectCollection rows = QueryServiceHelper.query(F, "number, parent.name, lines.qty", new QFilter("number", "=", "C").toArray());
        assertEquals(1, rows.size());
        assertEquals("Alpha", rows.get(0).get("parent.name"));
        assertEquals(3, rows.get(0).get("lines.qty"));
        assertEquals("Beta", QueryServiceHelper.queryOne(F, "name", new QFilter("number", "=", "B").toArray()).get("name"));
    }

    @Test
    void rollbackUndoesStoreAndSql() {
        DynamicObject a = make("A", "Alpha");
        String insert = "INSERT INTO t_bas_filterscheme_l (fpkid, fid, flocaleid, fname, fdescription, fschemeid) VALUES ('p1', 'f', 'zh_CN', 'n', 'd', 's')";
        try (TXHandle tx = TX.requiresNew()) {
            make("B", "Beta");
            DeleteServiceHelper.delete(F, new QFilter("number", "=", "A").toArray());
            assertTrue(DB.execute(DBRoute.base, insert));
            tx.markRollback();
        }
        assertEquals(1, QueryServiceHelper.queryPrimaryKeys(F, null, null, -1).size());
        assertEquals(a.getPkValue(), QueryServiceHelper.queryPrimaryKeys(F, null, null, -1).get(0));
        DataSet ds = DB.queryDataSet("test", DBRoute.base, "SELECT fpkid FROM t_bas_filterscheme_l WHERE fpkid = 'p1'");
        assertFalse(ds.hasNext());
        assertTrue(DB.execute(DBRoute.base, insert));
        assertTrue(DB.queryDataSet("test", DBRoute.base, "SELECT fpkid FROM t_bas_filterscheme_l WHERE fpkid = 'p1'").hasNext());
        assertNull(BusinessDataServiceHelper.loadSingle(12345L, F));
    }
}
