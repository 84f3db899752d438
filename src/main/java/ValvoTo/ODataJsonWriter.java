/*
 * Writes query results as OData JSON, with an envelope that depends on the protocol version: {"d":
 * [...]} for 1.0, {"d": {"results": [...]}} for 2.0, and a context URL with a "value" array for
 * 3.0 and later. writeHeader opens the envelope and an optional JSON-P callback. writeEntry
 * appends one record per call, with a comma before every record after the first. writeFooter
 * closes what the header opened and adds next links and counts. Output collects in the shared
 * buffer and is flushed periodically and at the footer, and once handleError has run the footer
 * writes nothing.
 */
package ValvoTo;

import java.util.Enumeration;
import java.util.Vector;

class ODataJsonWriter extends ODataWriter {
  
  public static String METADATA_KEY = "__metadata";
  public static String URI_KEY = "uri";
  public static String TYPE_KEY = "type";
  
  private int entryCount = 0;
  private String entityName = null;
  private String entityUri = null;
  private boolean hasError = false;
  
  @Override
  public void initialize(RequestContext context) throws SqlException {
    super.initialize(context);
    // entityName and entityUri feed the __metadata object written for each record before version
    // 3.0.
    entityName = schema + "." + table;
    entityUri = serviceRoot + resourcePath;    
  }

  @Override
  protected boolean isRawOutput() {
    return true;
  }

  @Override
  protected void handleError(RequestContext context, SqlException e) throws SqlException {
    super.handleError(context, e);
    // Marks the response as failed, so writeFooter skips the closing brackets, the callback close
    // and the final flush.
    hasError = true;
  }

  /**
   * Writes the opening {@code { "d" : [ ... ] }} envelopes appropriate to the
   * requested OData version, plus JSON-P callback and inlinecount handling.
   */
  @Override
  protected void writeHeader(RequestContext context, RowGroup row) throws SqlException {
    // The callback is opened only when callbackName accepts it, and writeFooter runs the same
    // check to close it.
    String jsonp = callbackName();
    if (!TextUtil.isNullOrEmpty(jsonp)) {
      out.append(jsonp).append("(");
    }
    /* v3 & v4 have $metadata support */
    if (version >= 3) {
      /* Header */
      if (version >= 4.0) {
        out.append("{\"@odata.context\":\"");
      } else {
        out.append("{\"odata.metadata\":\"");  
      }
      // Version 4.0 and later use the @odata.context key and 3.x uses odata.metadata; both point
      // at the service root's $metadata document.
      out.append(serviceRoot).append("$metadata#").append(DriverUtils.toContextName(resourcePath)).append("\",");
      /* Inline Count */
      String inlinecount = "";
      // Version 3.x writes odata.count only for inlinecount=allpages, while 4.0 writes
      // @odata.count when count is true or a return count is present; a missing count prints as 0,
      // giving "@odata.count":0,.
      String count = options.getAttribute("odata:return_count", true);
      if (version < 4.0) {
        if (DriverUtils.equalsIgnoreCase(options.getAttribute("odata:inlinecount", true), "allpages")) {
          inlinecount = "\"odata.count\":" + (count == null ? "0" : count) + ",";
        }
      } else {
        if (DriverUtils.parseBoolean(options.getAttribute("odata:count", true), false) ||
            !DriverUtils.isEmpty(options.getAttribute("odata:return_count", false))) {
          inlinecount = "\"@odata.count\":" + (count == null ? "0" : count) + ",";
        }
      }
      if (!DriverUtils.isEmpty(inlinecount)) {
        out.append(inlinecount);
      }
      out.append("\"value\":[");
    } else {
      /* Standard header */
      if (version == 1.0) {
        out.append("{\r\n");
        out.append("\"d\" : ");
      } else {
        out.append("{\r\n");
        out.append("\"d\" : {\r\n");
        out.append("\"results\": ");
      }
      out.append("[");
    }
  }

  /**
   * Serializes a single entity (one record) as JSON: entity-level metadata
   * (for versions before 3.0), every navigation property that was
   * joined into the row, and every scalar property that passed field
   * selection.
   */
  @Override
  protected void writeEntry(RequestContext context, RowGroup row) throws SqlException {
    totalEntries++;
    beginEntry(row);
    /* JSONP callback function */
    if (isSingleEntity) {
      // Single-entity responses also open the JSON-P callback here.
      String callback = callbackName();
      if (!TextUtil.isNullOrEmpty(callback)) {
        out.append(callback).append("(");
      }
    }
    /* Add comma for all rows except the first */
    if (entryCount > 0) {
      out.append(", ");
    }
    out.append("{");
    /* Add the extra wrapper {"d" : { ... } } for single entity */
    if (isSingleEntity) {
      // A single entity gets a context URL ending in /$entity for 4.0 or /@Element for 3.x, or,
      // before 3.0, an extra "d" wrapper that is closed near the end of this method.
      if (version >= 3.0) {
        if (version >= 4.0) {
          out.append("\"@odata.context\":\"").append(serviceRoot).append("$metadata#").append(DriverUtils.toContextName(resourcePath)).append("/$entity\"");
        } else {
          out.append("\"odata.metadata\":\"").append(serviceRoot).append("$metadata#").append(DriverUtils.toContextName(resourcePath)).append("/@Element\"");  
        }
        writeSeparator();
      } else {
        out.append("\"d\" : {\r\n");  
      }
    }
    /* Write entity metadata */
    if (version < 3.0) {
      // Before 3.0 each record starts with __metadata, and the uri's key part falls back to
      // keyBuffer because the key passed is empty.
      writeMetadata(entityUri, entityName, "");
    }
    /* Relationships */
    RowGroup defaultRow = context.getDefaultRow();
    // Relationships are indexed from 1, and one is written only when the default row has columns
    // named "<native name>:*".
    for (int i = 1; i <= row.getCount("relationship:name"); i++) {
      String relName = row.getIndexed("relationship:name", i);
      String nativeRelName = DriverUtils.toNativeName(relName);
      String foreignTable = row.getIndexed("relationship:table", i);
      String relType = row.getIndexed("relationship:type", i);
      Vector<String> colNames = defaultRow.findNames(nativeRelName + ":*");
      if (colNames.size() > 0) {
        /* Select fields from the relationship */
        Vector<String> selectFields = relatedKeys.get(nativeRelName);
        /* Check count property for to-many links */
        int relationshipCount = DriverUtils.parseInt(row.getValue(nativeRelName + "_count"), 0);
        // Relation type 1 always writes exactly one entity; type 0 is written as an array, and any
        // other type as a single object or null.
        if (DriverUtils.parseRelationType(relType) == 1) {
          relationshipCount = 1;
        }
        /* Add separator if needed */
        if (version < 3.0) {
          // Before 3.0 the separator comes before the relationship because __metadata was written
          // first; after 2.0 it follows the relationship instead.
          writeSeparator();
        }
        out.append("\"").append(relName).append("\": ");
        Boolean nullLinks = true;
        StringBuffer relatedEntities = new StringBuffer();
        // The three caches are filled once per relationship. Slots stay null for columns excluded
        // by relatedKeys or lacking the relationship prefix, and those slots are skipped for every
        // entity.
        String[] colIdxCache = new String[ colNames.size() ];
        String[] colAliasCache = new String[ colNames.size() ];
        String[] colTypeCache = new String[ colNames.size() ];
        /* Populate the column cache */
        for (int c = 0; c < colNames.size(); c++) {
          String colName = colNames.get(c).toString();
          if (null == selectFields || selectFields.contains(colName)) {
            if (colName.startsWith(nativeRelName + ":")) {
              colIdxCache[c] = colName;  
              colAliasCache[c] = defaultRow.getAttribute(colName, true);
              // For example, relationship Orders with column Orders:Total takes its type from
              // Orders_Total_type.
              colTypeCache[c] = defaultRow.getValue(nativeRelName + "_" + colName.substring((nativeRelName + ":").length()) + "_type");
            }
          }
        } 
        /* For each related entity */
        for (int e = 0; e < relationshipCount; e++) {
          relatedEntities.append("{");
          /* Write entity metadata */
          if (version < 3.0) {
            // A related key 5 becomes (5), and a string-typed key abc becomes ('abc'). An empty
            // key is passed on as it is, so writeMetadataTo falls back to keyBuffer.
            String key = row.getIndexed(nativeRelName + "_key", e + 1);
            if (!DriverUtils.isEmpty(key)) {
              if (DriverUtils.sameName(row.getIndexed(nativeRelName + "_key_type", e + 1), "string")) {
                key = "\'" + key + "\'";
              }
              key = "(" + key + ")";
            }
            writeMetadataTo(serviceRoot + foreignTable, schema + "." + foreignTable, key, relatedEntities);
            appendSeparator(relatedEntities);
          }
          /* Fields */
          boolean separatorWritten = false;
          for (int c = 0; c < colIdxCache.length; c++) {
            if (null != colIdxCache[c]) {
              // Values are read per entity as "<column>_<index>", for example Orders:Total_0 for
              // the first entity.
              String value = row.getValue(colIdxCache[c] + "_" + e);
              // The relationship is written as [] or null only when every value of every related
              // entity is empty.
              if (nullLinks && !DriverUtils.isEmpty(value)) nullLinks = false;
              if (separatorWritten) appendSeparator(relatedEntities); 
              writeField(colAliasCache[c], colTypeCache[c], value, relatedEntities);
              separatorWritten = true;
            }
          }
          relatedEntities.append("}");
          if (e < relationshipCount - 1) {
            appendSeparator(relatedEntities);
          }
        }
        if (nullLinks) {
          if (DriverUtils.parseRelationType(relType) == 0) {
            out.append("[]");
          } else {
            out.append("null");
          }
        } else {
          if (DriverUtils.parseRelationType(relType) == 0) {
            out.append("[").append(relatedEntities).append("]");
          } else {
            out.append(relatedEntities);
          }
        }
        if (version > 2.0) {
          writeSeparator();
        }
      }
    }
    boolean separatorWritten = false;
    /* Iteration */
    Enumeration<String> names = useRowFields ? row.getNames((String) null, false).elements() : fieldMap.keys();
    // Fields come from the row itself or from fieldMap, depending on useRowFields; with fieldMap
    // the output name is the mapped field name.
    while (names.hasMoreElements()) {
      String colName = names.nextElement();
      ODataWriter.FieldInfo fieldInfo = lookupField(colName);
      /* Check field selection */
      String dataName = DriverUtils.toNativeName(fieldInfo.name);
      // When a $select list exists and contains neither * nor this field's native name, the field
      // is skipped.
      if (selectMap.size() > 0 && !selectMap.containsKey("*") && !selectMap.containsKey(dataName)) continue;
      Vector<String> selectValue = row.getValues(colName, true);
      // A value not found under the column name is looked up by its native name; if neither
      // exists, the field is written as null.
      if (null == selectValue) {
        selectValue = row.getValues(dataName, true);  
      }
      if (version < 3.0 || separatorWritten) writeSeparator();
      String fieldType = fieldInfo.type;
      if (!useRowFields) {
        colName = fieldInfo.name;
      }
      writeField(colName, fieldType, null == selectValue ? null : selectValue.elementAt(0));
      separatorWritten = true;
    }
    /* Trim trailing comma */
    if (!separatorWritten) {
      // When no scalar field was written, a trailing ", " left by a relationship or metadata
      // separator is removed.
      trimTrailingSeparator(out);
    }
    /* In ODATA 1 & 2 need extra braces for entity entry */
    if (isSingleEntity && version <= 2.0) {
      out.append("}");
    }
    out.append("}");
    bufferedCount++;
    /* Flush the output periodically */
    if (bufferedCount > 150) {
      // The buffer is flushed each time 151 entries have built up since the last flush.
      flush(context);
      bufferedCount = 0;
    }
    entryCount++;
  }
  
  /**
   * Closes the JSON array/object, writes the next-link (v3+) or the
   * {@code __next}/{@code __count} properties (v1/v2), and closes the
   * JSONP callback if one was opened.
   */
  @Override
  protected void writeFooter(RequestContext context) throws SqlException {
    // After an error nothing more is written, not even the callback close or the flush. A single
    // entity has no array to close and gets only the callback close.
    if (hasError) return;
    /* Skip all if single entity */
    if (!isSingleEntity) {
      /* Close up and then add skip token where necessary */
      if (version >= 3.0) {
        // From 3.0 the array closes with ]} or, when a next link exists, with the link under
        // @odata.nextLink for 4.0 or odata.nextLink for 3.x.
        String nexturl = nextLink(context);
        if (TextUtil.isNullOrEmpty(nexturl)) {
          out.append("]}");
        } else {
          out.append("],\r\n");
          if (version >= 4.0) {
            out.append("\"@odata.nextLink\":\"");    
          } else {
            out.append("\"odata.nextLink\":\"");
          }  
          out.append(nexturl).append("\"\r\n}");  
        }
      } else {
        out.append("\r\n]");  
        if (version == 1.0) {
          out.append("}");  
        } else {
          /* Check what next link to use - if none, just use generated ones */
          String nexturl = context.getDefaultRow().getValue("odata:nexturl");
          if (TextUtil.isNullOrEmpty(nexturl)) {
            nexturl = nextLink(context);
          }
          if (!TextUtil.isNullOrEmpty(nexturl)) {
            out.append(",\r\n\"__next\": \"").append(nexturl).append("\"");
          }
          /* Count property */
          String count = options.getAttribute("odata:count", true);
          if (TextUtil.isNullOrEmpty(count)) {
            count = options.getAttribute("odata:return_count", true);
          }
          if (!TextUtil.isNullOrEmpty(count)) {
            out.append(",\r\n\"__count\": \"").append(count).append("\"");
          }
          out.append("\r\n}\r\n");  
          out.append("}");  
        }
      }
    }
    /* Callback */
    if (!TextUtil.isNullOrEmpty(callbackName())) {
      out.append(");");
    }
    flush(context);
  }
  
  /**
   * Writes the {@code __metadata} object to the output.
   * 
   * @param entryUri Uri of this entry.
   * @param metadata Name of data type.
   */
  private void writeMetadata(String entryUri, String metadata, String key) {
    writeMetadataTo(entryUri, metadata, key, out);
  }
  
  /**
   * Writes uri and type, each only when non-null, with a separator only when both appear; an empty
   * key is replaced by keyBuffer's text.
   */
  private void writeMetadataTo(String entryUri, String metadata, String key, StringBuffer sb) {
    sb.append("\r\n\"").append(METADATA_KEY).append("\": {\r\n");
    if (entryUri != null) {
      if (DriverUtils.isEmpty(key)) {
        key = keyBuffer.toString();  
      }
      sb.append("\"").append(URI_KEY).append("\": \"").append(entryUri).append(key).append("\"");
    }
    if (metadata != null) {
      if (entryUri != null) {
        appendSeparator(sb);  
      }
      sb.append("\"").append(TYPE_KEY).append("\": \"").append(metadata).append("\"\r\n");
    }
    sb.append("}");
  }
  
  /**
   * Returns the JSON-P callback name when it is a dotted identifier path,
   * otherwise null.
   */
  private String callbackName() {
    String callback = options.getAttribute("odata:callback", true);
    if (TextUtil.isNullOrEmpty(callback)) {
      return null;
    }
    // start is true at the beginning of each segment, where the character must start a Java
    // identifier; later characters must be identifier parts that are not ignorable. A dot ends a
    // non-empty segment, so "app.cb1" passes while ".cb", "a..b" and "cb." are rejected.
    boolean start = true;
    for (int i = 0; i < callback.length(); i++) {
      char ch = callback.charAt(i);
      if (ch == '.' && !start) {
        start = true;
        continue;
      }
      if (start ? !Character.isJavaIdentifierStart(ch)
          : (!Character.isJavaIdentifierPart(ch) || Character.isIdentifierIgnorable(ch))) {
        return null;
      }
      start = false;
    }
    return start ? null : callback;
  }

  /**
   * Removes a single trailing ", " when the buffer ends with one; anything else is left alone.
   */
  private void trimTrailingSeparator(StringBuffer sb) {
    if (DriverUtils.equalsIgnoreCase(", ", sb.substring(sb.length() - ", ".length()))) {
      sb.delete(sb.length() - ", ".length(), sb.length());
    }
  }
}
