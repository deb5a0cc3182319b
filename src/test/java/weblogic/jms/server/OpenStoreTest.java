/*
 * Checks opening a store: on a prefixed schema it comes up initialized, and an unknown pool leaves
 * it uninitialized with a logged message.
 */
package weblogic.jms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.JMSException;

import org.junit.Test;

public class OpenStoreTest extends StoreTestSupport {
    @Test
    public void opensOnTheSchemaAndInitOnlyOnce() throws Exception {
        freshTables("o_", 0);
        JDBCStore store = open("jmsPool", "o_", 0);
        assertTrue(store.initialized());
        // Opening leaves four counter rows in the prefixed JMSTableId.
        assertEquals(4, count("SELECT count(*) FROM o_JMSTableId"));
        // open already reports initialized, yet one explicit init still succeeds; only the call
        // after it throws.
        store.init();
        try {
            store.init();
            fail();
        } catch (JMSException e) {
            assertEquals("already initialized", e.getMessage());
        }
    }

    @Test
    public void unknownPoolLeavesTheStoreUninitialized() throws Exception {
        String log = logOf(() -> assertFalse(open("nosuchpool", null, 0).initialized()));
        assertTrue(log, log.contains("JDBC Pool, nosuchpool, does not exist."));
    }
}
