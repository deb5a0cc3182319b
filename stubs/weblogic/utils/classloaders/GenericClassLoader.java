// Stand-in for the host server's class loader over a list of class path entries.
package weblogic.utils.classloaders;

import java.net.URL;
import java.net.URLClassLoader;

public class GenericClassLoader extends URLClassLoader {
    public GenericClassLoader(URL[] classPath, ClassLoader parent) {
        super(classPath, parent);
    }
}
