// Stand-in for the host server's class loader of an older release's jar: loads classes from the
// jar at jarPath, and the host's own classes from the loader of this class.
package weblogic.jms.server.upgrade;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import weblogic.utils.classloaders.GenericClassLoader;

public class UpgradeClassLoader extends GenericClassLoader {
    public UpgradeClassLoader(String jarPath) throws MalformedURLException {
        super(new URL[] {new File(jarPath).toURI().toURL()}, UpgradeClassLoader.class.getClassLoader());
    }
}
