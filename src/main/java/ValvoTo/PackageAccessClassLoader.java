/*
 * Asks the installed security manager to approve access to a class's package before loading the
 * class through the base URL class loader. The package is the text before the last '.' (code 46),
 * so a class name without a package skips the check.
 */
package ValvoTo;

import java.net.URL;

final class PackageAccessClassLoader extends BaseUrlClassLoader {
   PackageAccessClassLoader(URL[] classPath, ClassLoader parent) {
      super(classPath, parent);
   }

   @Override
   public final Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
      SecurityManager manager = System.getSecurityManager();
      if (manager != null) {
         int lastDot = className.lastIndexOf(46);
         if (lastDot != -1) {
            manager.checkPackageAccess(className.substring(0, lastDot));
         }
      }

      return super.loadClass(className, resolve);
   }
}
