package ValvoTo;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from a list of URLs, asking the parent loader first.
 */
class BaseUrlClassLoader extends URLClassLoader {
    BaseUrlClassLoader(URL[] classPath, ClassLoader parent) {
        super(classPath, parent);
    }
}
