package ValvoTo;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Base of the OData result writers (ODataJsonWriter). write() runs initialize, writeHeader, one
 * writeEntry per row and writeFooter; an error on the way goes to handleError, which writes an
 * OData error document. The request is described by its default row:
 * odata:version (default 4.0), odata:service_root, odata:resource_path (e.g. Orders or
 * Orders(5)), odata:schema, odata:table, odata:single (one entity; default when the path ends
 * with a key), odata:select ($select: fields, or Relation/field), odata:keys (the key fields),
 * odata:fields (Name:Type,... when the rows' own names are not to be used), odata:pagesize and
 * odata:skip (for the next link); a field's type is the value of &lt;name&gt;_type. The query
 * options odata:callback, odata:count, odata:inlinecount, odata:return_count and odata:nexturl
 * are read there too.
 */
abstract class ODataWriter {
  /** A field to write: its name and its type (e.g. Edm.Int32). */
  static class FieldInfo {
    public final String name, type;

    FieldInfo(String name, String type) {
      this.name = name;
      this.type = type;
    }
  }

  protected StringBuffer out = new StringBuffer();
  protected double version = 4.0;
  protected RowGroup options = new RowGroup();
  protected String serviceRoot = "", resourcePath = "", schema = "", table = "";
  protected boolean isSingleEntity, useRowFields = true;
  protected int totalEntries, bufferedCount;
  protected Hashtable<String, String> selectMap = new Hashtable<String, String>();
  protected Hashtable<String, Vector<String>> relatedKeys = new Hashtable<String, Vector<String>>();
  protected Hashtable<String, FieldInfo> fieldMap = new Hashtable<String, FieldInfo>();
  /** The key of the entry being written, e.g. (5) or ('ALFKI'). */
  protected StringBuffer keyBuffer = new StringBuffer();

  /** Writes rows as one response to the request of context. */
  public void write(RequestContext context, List<RowGroup> rows) throws SqlException {
    initialize(context);
    try {
      if (!isSingleEntity) writeHeader(context, rows.isEmpty() ? options : rows.get(0));
      for (RowGroup row : rows) writeEntry(context, row);
    } catch (SqlException e) {
      handleError(context, e);
    }
    writeFooter(context);
  }

  public void initialize(RequestContext context) throws SqlException {
    options = context.getDefaultRow();
    out.setLength(0);
    totalEntries = 0;
    bufferedCount = 0;
    try {
      version = Double.parseDouble(setting("odata:version", "4.0"));
    } catch (NumberFormatException e) {
      throw new SqlException("OData", "Invalid OData version: " + setting("odata:version", "") + ".");
    }
    serviceRoot = setting("odata:service_root", "");
    if (!serviceRoot.isEmpty() && !serviceRoot.endsWith("/")) serviceRoot += "/";
    table = setting("odata:table", "");
    resourcePath = setting("odata:resource_path", table);
    if (table.isEmpty()) table = DriverUtils.toContextName(resourcePath);
    schema = setting("odata:schema", "");
    isSingleEntity = DriverUtils.parseBoolean(options.getValue("odata:single"), resourcePath.trim().endsWith(")"));
    selectMap.clear();
    relatedKeys.clear();
    for (String s : setting("odata:select", "").split(",")) {
      s = s.trim();
      int slash = s.indexOf('/');
      if (slash < 0) {
        if (!s.isEmpty()) selectMap.put(s, s);
      } else {
        relatedKeys.computeIfAbsent(s.substring(0, slash), k -> new Vector<String>()).add(s.substring(0, slash) + ":" + s.substring(slash + 1));
      }
    }
    fieldMap.clear();
    for (String f : setting("odata:fields", "").split(",")) {
      int colon = f.indexOf(':');
      if (!f.trim().isEmpty()) fieldMap.put(f.substring(0, colon < 0 ? f.length() : colon).trim(), new FieldInfo(
          f.substring(0, colon < 0 ? f.length() : colon).trim(), colon < 0 ? null : f.substring(colon + 1).trim()));
    }
    useRowFields = fieldMap.isEmpty();
  }

  private String setting(String name, String def) {
    String v = options.getValue(name);
    return v == null ? def : v.trim();
  }

  /** Whether values go out as typed JSON (numbers and booleans bare); otherwise every value is a string. */
  protected abstract boolean isRawOutput();

  protected abstract void writeHeader(RequestContext context, RowGroup row) throws SqlException;

  protected abstract void writeEntry(RequestContext context, RowGroup row) throws SqlException;

  protected abstract void writeFooter(RequestContext context) throws SqlException;

  /** Drops what was not flushed and writes an OData error document in its place. */
  protected void handleError(RequestContext context, SqlException e) throws SqlException {
    out.setLength(0);
    String message = "\"" + OsUtils.jsonEscape(e.getMessage()) + "\"";
    out.append("{\"error\":{\"code\":\"").append(e.getErrorCode()).append("\",\"message\":")
        .append(version >= 4.0 ? message : "{\"lang\":\"en-US\",\"value\":" + message + "}").append("}}");
    flush(context);
  }

  /** Builds the key of row from the odata:keys fields into keyBuffer. */
  protected void beginEntry(RowGroup row) {
    keyBuffer.setLength(0);
    String[] keys = setting("odata:keys", "").split(",");
    for (String k : keys) {
      k = k.trim();
      if (k.isEmpty() || row.getValue(k) == null) continue;
      String type = lookupField(k).type;
      String v = type != null && type.toLowerCase().contains("string") ? "'" + row.getValue(k).replace("'", "''") + "'" : row.getValue(k);
      keyBuffer.append(keyBuffer.length() == 0 ? "(" : ",").append(keys.length > 1 ? k + "=" : "").append(v);
    }
    if (keyBuffer.length() > 0) keyBuffer.append(")");
  }

  /** The field of a column: from odata:fields, or the column itself with its _type setting. */
  protected FieldInfo lookupField(String name) {
    FieldInfo f = fieldMap.get(name);
    return f != null ? f : new FieldInfo(name, options.getValue(name + "_type"));
  }

  protected void writeSeparator() {
    appendSeparator(out);
  }

  protected void appendSeparator(StringBuffer sb) {
    sb.append(", ");
  }

  protected void writeField(String name, String type, String value) {
    writeField(name, type, value, out);
  }

  /** "name": value, the value as the type says. */
  protected void writeField(String name, String type, String value, StringBuffer sb) {
    sb.append('"').append(OsUtils.jsonEscape(name)).append("\": ");
    String t = type == null ? "" : type.toLowerCase();
    if (value == null) {
      sb.append("null");
    } else if (isRawOutput() && t.contains("bool") && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
      sb.append(value.toLowerCase());
    } else if (isRawOutput() && t.matches(".*(int|byte|double|single|float|decimal|number).*")
        && value.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
      sb.append(value);
    } else {
      sb.append('"').append(OsUtils.jsonEscape(value)).append('"');
    }
  }

  /** Moves what was written so far to the response. */
  protected void flush(RequestContext context) {
    context.write(out);
    out.setLength(0);
  }

  /** The link to the next page when a page (odata:pagesize) is full, otherwise null. */
  protected String nextLink(RequestContext context) {
    int page = OsUtils.parseInt(options.getValue("odata:pagesize"), 0);
    if (page <= 0 || totalEntries < page) return null;
    int skip = OsUtils.parseInt(options.getValue("odata:skip"), 0) + totalEntries;
    return serviceRoot + resourcePath + (resourcePath.indexOf('?') >= 0 ? "&" : "?") + "$skip=" + skip;
  }
}
