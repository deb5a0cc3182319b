/*
 * Checks that opening a store on tables from an older release brings stored messages up to version
 * 500. The older release's jar sits on the test class path while the store opens. Without that
 * jar, the store stays uninitialized and the version row is left as it was. makeJar compiles a
 * helper that turns stored bytes back into a text message, and oldStore writes the old counters
 * and two plain-text bodies.
 */
package weblogic.jms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

import weblogic.jms.common.MessageQueue;

public class UpgradeTest extends StoreTestSupport {
    /**
     * Compiled at run time: bytesToMessage reads the stored bytes as UTF-8 text, matching the
     * convert_to bodies that oldStore writes.
     */
    static final String HELPER = "package weblogic.jms.server.upgrade;\n"
        + "public class UpgradeHelperImpl implements UpgradeHelper {\n"
        + "  public javax.jms.Message bytesToMessage(byte[] bytes) {\n"
        + "    weblogic.jms.common.TextMessageImpl m = new weblogic.jms.common.TextMessageImpl();\n"
        + "    m.setText(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));\n"
        + "    return m;\n  }\n}\n";

    /**
     * Tables at the given version, holding two messages in that release's form: plain text.
     * Release 450 has no version row.
     */
    static void oldStore(int version) throws Exception {
        freshTables("u_", 0);
        // The counters use the u_ names the store opens with, and the message counter starts at
        // 1001.
        sql("INSERT INTO u_JMSTableId VALUES ('u_JMSDestination', 1), ('u_JMSConsumer', 1), ('u_JMSMessage', 1001)"
            + (version == 450 ? "" : ", ('u_JMSVersion', " + version + ")"),
            "INSERT INTO u_JMSMessage VALUES (1, 0, 1, 0, convert_to('first', 'UTF8')), "
            + "(2, 0, 1, 0, convert_to('second', 'UTF8'))");
    }

    /** The older release's jar, as the host would ship it: UpgradeHelperImpl only. */
    static Path makeJar(int version) throws Exception {
        Path dir = Files.createTempDirectory("upgrade");
        Path source = dir.resolve("UpgradeHelperImpl.java");
        Files.writeString(source, HELPER);
        // Compiles on the test's own class path so that the helper can see UpgradeHelper and
        // TextMessageImpl; a result of 0 means success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(),
                "-cp", System.getProperty("java.class.path"), source.toString()));
        // target/test-classes is on the class path; for version 460 the file becomes
        // weblogic/jms/server/upgrade/jms460.jar there.
        Path jar = Path.of("target/test-classes/weblogic/jms/server/upgrade/jms" + version + ".jar");
        Files.createDirectories(jar.getParent());
        // The entry path has to follow the package, or a class loader reading the jar would not
        // find the class.
        String entry = "weblogic/jms/server/upgrade/UpgradeHelperImpl.class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(Files.readAllBytes(dir.resolve(entry)));
        }
        return jar;
    }

    @Test
    public void upgradesStoredMessagesWithTheOlderReleasesJar() throws Exception {
        JDBCStore store = null;
        // Runs 460 first, then 450 with no version row; each round rebuilds the tables and the
        // jar.
        for (int version : new int[] {460, 450}) {
            Path jar = makeJar(version);
            oldStore(version);
            store = open("jmsPool", "u_", 0);
            // The jar is deleted right after open, so the upgrade must be done by the time open
            // returns.
            Files.delete(jar);
            assertTrue(store.initialized());
            // The version row reads 500 afterwards, also for 450, which had none.
            assertEquals(500, count("SELECT tableId FROM u_JMSTableId WHERE tableName = 'u_JMSVersion'"));
            MessageQueue messages = new MessageQueue();
            // Asks for ids 1 to 2 on destination 1; both bodies must come back as text.
            store.getCompressedMessages(messages, 1, 2, 1);
            assertEquals(List.of("first", "second"), DestinationsMessagesTest.bodies(messages));
        }

        assertEquals("jmsPool", store.getName());
        String state = logOf(store::showState);
        // PostgreSQL returns unquoted column names in lower case, hence "messageid" in the printed
        // state.
        assertTrue(state, state.contains("JMSMessageQueue\n") && state.contains("messageid\ttimetolive"));
    }

    @Test
    public void withoutTheJarTheStoreStaysUninitialized() throws Exception {
        // No jar is made here. The log must name the old version, and the version row count is
        // unchanged: 0 for 450, 1 for 470.
        for (int version : new int[] {470, 450}) {
            oldStore(version);
            String log = logOf(() -> assertFalse(open("jmsPool", "u_", 0).initialized()));
            assertTrue(log, log.contains("Failed to upgrade JMS messages from " + version + " to 500"));
            assertEquals(version == 450 ? 0 : 1, count("SELECT count(*) FROM u_JMSTableId WHERE tableName = 'u_JMSVersion'"));
        }
    }
}
