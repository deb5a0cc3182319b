// Stand-in for the host server's ObjectOutput that discards all that is written to it.
package weblogic.jms.server;

import java.io.DataOutputStream;
import java.io.ObjectOutput;
import java.io.OutputStream;

public class NullOutput extends DataOutputStream implements ObjectOutput {
    public NullOutput() {
        super(OutputStream.nullOutputStream());
    }

    public void writeObject(Object object) {
    }
}
