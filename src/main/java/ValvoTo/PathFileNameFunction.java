/*
 * Formats an attribute value as the last name segment of a path and supplies help markup
 * describing that formatter.
 */
package ValvoTo;

 public class PathFileNameFunction extends AttributeFormatter implements FunctionInfo {
   @Override
public String getHelpXml() {
     return "<rsb:info title='[rss:attr | " + DriverUtils.nameOf(this) + "()]' desc='Returns the file name from the path represented by the attribute value.'>"
         + "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />"
         + "<output desc='The name of the file including the file extension.'/>"
         + "</rsb:info>";
   }

   @Override
public String format(String value, String[] parameters) throws DataException {
     try {
       // Null, empty and blank values all give an empty string before any path handling.
       if (DriverUtils.isNullOrEmpty(value) || DriverUtils.isBlank(value)) return "";
       java.io.File myFile = new java.io.File(value);
       return myFile.getName();
     }
     catch (Exception ex) {
       // Backslashes
       int i = value.lastIndexOf("\\");
       // Forward slashes
       i = Math.max(i, value.lastIndexOf("/"));
       String lastPart = value;

       // Keeps the text after the last slash of either kind, so dir\a.txt and dir/a.txt both give
       // a.txt; with no separator the whole value stays.
       if (i >= 0) {
         lastPart = value.substring(i + 1);
       }

       // Directory markers are not file names, so they give an empty string.
       if (lastPart.equals("..") || lastPart.equals(".")) {
         lastPart = "";
       }

       return lastPart;
     }
   }
 }
