// Stand-in for the host server's upgrade helper type, implemented by UpgradeHelperImpl in the
// jar of an older release: it decodes a message stored in that release's form.
package weblogic.jms.server.upgrade;

import java.io.IOException;

import javax.jms.Message;

public interface UpgradeHelper {
    Message bytesToMessage(byte[] bytes) throws IOException, ClassNotFoundException;
}
