package ValvoTo;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class ConnectionPropertyProvider implements ResourceLookup {
  Config connection;

  public ConnectionPropertyProvider(Config connection) {
    this.connection = connection;
  }

  @Override
  public Vector getList(String index) {
    // get value from connection
    String obj = null;
    // "_hashcode" must match exactly, while "connectionobject" matches in any case.
    if (index.equals("_hashcode")) {
      obj = connection.getHashCode();
    } else if (index.equalsIgnoreCase("connectionobject")) {
      obj = connection.getConnectionObject();
    } else if (index.equals("_defaultlocation")) {
      // calculate _defaultlocation if necessary
      obj = connection.getSetting("Location");
      if (obj != null && obj.length() > 0) {
        // handle file:// urls in Location
        if (obj.startsWith("file://")) {
          obj = DriverUtils.fileUrlToPath(obj);
        }
      } else {
        try {
          obj = new File(connection.getFilePath()).getParent();
        } catch (Exception ex) {
          // ignore, can't compute
        }
      }
    } else {
      obj = connection.getSetting(index);
    }

    if (null == obj) {
      return null;
    }

    Vector list = new Vector();

    list.add(obj);

    return list;
  }

  /**
   * Sets the value of a connection property
   */
  @Override
  public String getValue(String key, String value) {
    // Only keys starting with "_" are stored, and "_hashcode" never is. Returns the value when
    // stored, otherwise null.
    if (key.startsWith("_") && !key.equals("_hashcode")) {
      connection.setSetting(key, (Object) value);
      return value;
    }
    return null;
  }

  /**
   * Gets the names of the connection settings
   */
  @Override
  public String[] getNames() {
    List<String> names = connection.getSettingNames();
    // "connectionobject" is added because getList serves it even though it is not a stored
    // setting.
    names.add("connectionobject");
    return names.toArray(new String[names.size()]);
  }

  /**
   * Returns the name of this ResourceLookup
   */
  @Override
  public String getName() {
    return "_connection";
  }

}
