package ValvoTo;

import java.util.Vector;

/**
 * Builds XmlElement trees: attributes are name and value pairs.
 */
class XmlUtil {
    public static String[] attribute(String name, String value) {
        return new String[] { name, value == null ? "" : value };
    }

    public static String[] attribute(String name, int value) {
        return attribute(name, String.valueOf(value));
    }

    public static XmlElement element(String name, Vector attrs, String text) {
        XmlElement e = new XmlElement(name);
        for (int i = 0; i < attrs.size(); i++) {
            String[] a = (String[]) attrs.get(i);
            e.setAttribute(a[0], a[1]);
        }
        e.setText(text == null ? "" : text);
        return e;
    }
}
