/*
 * Loads parsed schemas from files or streams and finds them for schema nodes. Every loader appends
 * each Schema to schemas and a key to schemaKeys through registerSchema, keeping the two lists
 * index-aligned. loadSchema and loadSchemaStreamFormat choose a loader from a validation type, and
 * loadSchema also records a file keyword per new schema in fileNames. findSchema matches a node's
 * prefix and key against these lists, with fallbacks by document type. The prefix, name and root
 * settings are read at load time, so they must be set before loading.
 */
package ValvoTo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads schemas from files or streams and keeps them keyed by name.
 */
public class SchemaLoader extends ConfigBase
{

	/**
	 * Upper-case lookup key for the schema at the same index of schemas.
	 */
	private Vector schemaKeys;
	/**
	 * Holds one entry per schema (empty for schemas not loaded by loadSchema), and findSchema uses
	 * its index to pick from schemas.
	 */
	private Vector fileNames;
	private Vector schemas;
	private String rootElement;
	private String elementPrefix;
	private String schemaPrefix;
	private String schemaName;
	private String defaultSchema;

	public SchemaLoader()
	{
		schemaKeys = new Vector();
		fileNames = new Vector();
		schemas = new Vector();
		rootElement = "";
		elementPrefix = "";
		schemaPrefix = "";
		schemaName = "";
		defaultSchema = "";
		// DTD parsers get Loop as root element unless changed, and stream-parsed schemas get
		// defaultSchema, empty unless set.
		rootElement = "Loop";
	}

	public void setRootElement(String schema)
	{
		rootElement = schema;
	}

	public void setElementPrefix(String schema)
	{
		elementPrefix = schema;
	}

	public void setSchemaPrefix(String prefix)
	{
		schemaPrefix = prefix;
	}

	public void setSchemaName(String name)
	{
		schemaName = name;
	}

	public void setDefaultSchema(String schema)
	{
		defaultSchema = schema;
	}

	/**
	 * Returns the live list, not a copy; adding to it without a matching key breaks the index
	 * pairing with schemaKeys.
	 */
	public Vector getSchemas()
	{
		return schemas;
	}

	/**
	 * Mode 0 tests the file's first two bytes, then its extension (case-sensitive endsWith), and
	 * falls back to loadSchemaFiles. Modes 1 to 6 name a loader directly, and any other value
	 * throws code 1044. Mode 0 opens the path, so a missing file fails as a wrapped IOException.
	 */
	public void loadSchema(String schema, int validationType)
		throws SftpException
	{
		try
		{
			int before = schemas.size();
			if (validationType == 0)
			{
				if (isBinaryFile(schema))
				{
					loadSchemaFile(schema);
				}
				else if (isXsdFile(schema))
				{
					loadDtdFile(schema);
				}
				else if (isPyFile(schema))
				{
					loadWsdlFile(schema);
				}
				else if (isConfigFile(schema))
				{
					loadRelaxFile(schema);
				}
				else if (isJsonFile(schema))
				{
					loadSchemaStream(schema, null, defaultSchema);
				}
				else
				{
					loadSchemaFiles(schema);
				}
			}
			else if (validationType == 1)
			{
				loadSchemaFile(schema);
			}
			else if (validationType == 2)
			{
				loadDtdFile(schema);
			}
			else if (validationType == 3)
			{
				loadSchemaFiles(schema);
			}
			else if (validationType == 4)
			{
				loadWsdlFile(schema);
			}
			else if (validationType == 5)
			{
				loadRelaxFile(schema);
			}
			else if (validationType == 6)
			{
				loadSchemaStream(schema, null, defaultSchema);
			}
			else
			{
				// This is invalid schema format
				throw new SftpException(
					1044,
					"Invalid schema format.");
			}
			// Record file name, once per schema loaded from this file
			while (fileNames.size() < before)
			{
				// Schemas from stream loaders have no file entry, so blanks fill fileNames up to
				// the count before this load, keeping entry i on schema i.
				fileNames.add("");
			}
			for (int i = before; i < schemas.size(); i++)
			{
				recordFileName(schema);
			}
		}
		catch (IOException e)
		{
			throw new SftpException(e);
		}
	}

	/**
	 * The key is the upper-case prefix, a dash and the key, with the prefix cut to five
	 * characters. For longer prefixes the uncut form is also tried: prefix ABCDEFG and key order
	 * give ABCDEFG-ORDER and ABCDE-ORDER. The uncut form is tried first at each index, so the
	 * first index matching either form wins.
	 */
	public Schema findSchema(SchemaNode node, String key)
	{
		String prefix = node.getPrefix();
		String name2 = null;
		if (prefix.length() > 5)
		{
			name2 = (prefix + '-' + key).toUpperCase();
			prefix = prefix.substring(0, 5);
		}
		String name = (prefix + '-' + key).toUpperCase();
		int count = schemaKeys.size();
		for (int i = 0; i < count; i++)
		{
			if (name2 != null)
			{
				if (name2.equals(schemaKeys.get(i)))
				{
					return (Schema) schemas.get(i);
				}
			}
			if (name.equals(schemaKeys.get(i)))
			{
				return (Schema) schemas.get(i);
			}
		}
		// A parent's docType replaces the node's own. Type 1 with a key PathUtils.matches against
		// CONTRL returns the first schema whose key ends with CONTRL. Type 4 returns the first
		// schema whose file keyword contains the five-character name, such as X12-ORDERS inside
		// X12-ORDERS.JSON; otherwise null.
		int docType = node.getDocType();
		SchemaNode parent = node.getParent();
		if (parent != null)
		{
			docType = parent.getDocType();
		}
		// If it is CONTRL, we can just find the registered control
		if (docType == 1)
		{
			if (PathUtils.matches(key, "CONTRL"))
			{
				count = schemaKeys.size();
				for (int i = 0; i < count; i++)
				{
					name = (String) schemaKeys.get(i);
					if (name.endsWith("CONTRL"))
					{
						return (Schema) schemas.get(i);
					}
				}
			}
		}
		// Search by file name keyword
		if (docType == 4)
		{
			count = fileNames.size();
			for (int i = 0; i < count; i++)
			{
				String fileName = (String) fileNames.get(i);
				if (fileName.indexOf(name) >= 0)
				{
					return (Schema) schemas.get(i);
				}
			}
		}
		return null;
	}

	public void loadSchemaFile(String schema)
		throws SftpException
	{
		XsdParser xsdParser = new XsdParser();
		Schema aSchema = xsdParser.parse(schema);
		schemas.add(aSchema);
		registerSchema(aSchema);
	}

	public void loadDtdFile(String schema)
		throws SftpException
	{
		DtdParser dtdParser = new DtdParser();
		dtdParser.setRootElement(rootElement);
		dtdParser.setElementPrefix(elementPrefix);
		Schema aSchema = dtdParser.parse(schema);
		schemas.add(aSchema);
		registerSchema(aSchema);
	}

	public void loadWsdlFile(String schema)
		throws SftpException
	{
		WsdlParser wsdlParser = new WsdlParser();
		Schema aSchema = wsdlParser.parse(schema);
		schemas.add(aSchema);
		registerSchema(aSchema);
	}

	public void loadRelaxFile(String schema)
		throws SftpException
	{
		EdiDocumentBuilder relaxParser = new EdiDocumentBuilder();
		Schema aSchema = relaxParser.parseDocument(schema);
		schemas.add(aSchema);
		registerSchema(aSchema);
	}

	public void loadSchemaFiles(String schema)
		throws SftpException
	{
		MultiSchemaParser msParser = new MultiSchemaParser();
		Schema[] aSchemas = msParser.parse(schema);
		for (int i = 0; i < aSchemas.length; i++)
		{
			schemas.add(aSchemas[i]);
			registerSchema(aSchemas[i]);
		}
	}

	public void loadSchemaStream(String fileName, InputStream is,
		String rootElement)
		throws SftpException
	{
		StreamSchemaParser streamParser = new StreamSchemaParser();
		Schema aSchema = streamParser.parse(fileName, is, rootElement);
		schemas.add(aSchema);
		registerSchema(aSchema);
	}

	/**
	 * Modes 0, 4 and 5 and unknown values throw code 1044. Streamed schemas get only blank
	 * fileNames entries, so the type 4 file search in findSchema never returns them.
	 */
	public void loadSchemaStreamFormat(InputStream is, int validationType)
		throws SftpException
	{
		if (validationType == 0)
		{
			throw new SftpException(1044,
				"Schema format (automatic) cannot be used with input stream.");
		}
		else if (validationType == 1)
		{
			loadXsdStream(is);
		}
		else if (validationType == 2)
		{
			loadDtdStream(is);
		}
		else if (validationType == 3)
		{
			loadSchemasStream(is);
		}
		else if (validationType == 4)
		{
			throw new SftpException(1044,
				"Schema format (BOTS) cannot be used with input stream.");
		}
		else if (validationType == 5)
		{
			throw new SftpException(1044,
				"Schema format (Altova) cannot be used with input stream.");
		}
		else if (validationType == 6)
		{
			loadSchemaStream(null, is, defaultSchema);
		}
		else
		{
			// This is invalid schema format
			throw new SftpException(1044,
				"Invalid schema format.");
		}
	}

	public void loadXsdStream(InputStream is)
		throws SftpException
	{
		XsdParser xsdParser = new XsdParser();
		Schema aSchema = xsdParser.parse(is);
		registerSchema(aSchema);
		schemas.add(aSchema);
	}

	public void loadDtdStream(InputStream is)
		throws SftpException
	{
		DtdParser dtdParser = new DtdParser();
		dtdParser.setRootElement(rootElement);
		dtdParser.setElementPrefix(elementPrefix);
		Schema aSchema = dtdParser.parse(is);
		registerSchema(aSchema);
		schemas.add(aSchema);
	}

	public void loadSchemasStream(InputStream is)
		throws SftpException
	{
		MultiSchemaParser msParser = new MultiSchemaParser();
		Schema[] aSchemas = msParser.parse(is);
		for (int i = 0; i < aSchemas.length; i++)
		{
			registerSchema(aSchemas[i]);
			schemas.add(aSchemas[i]);
		}
	}

	public void recordFileName(String fileName)
	{
		// Keeps the part after the last slash or backslash, turns underscores into dashes and
		// upper-cases it: dir\x12_orders.json gives X12-ORDERS.JSON.
		String newName = fileName.replace("\\", "/");
		int index = newName.lastIndexOf('/');
		String keyword = newName.substring(index + 1);
		keyword = keyword.replace("_", "-").toUpperCase();
		fileNames.add(keyword);
	}

	/**
	 * An empty or lone-dash name is replaced only when schemaPrefix and schemaName are both set:
	 * INVOICES and Orders give INVOI-ORDERS. Otherwise that name itself becomes the key.
	 */
	private void registerSchema(Schema schema)
	{
		String name = schema.getName();
		if (name.length() <= 0 || name.equals("-"))
		{
			if (schemaPrefix.length() > 0 && schemaName.length() > 0)
			{
				String prefix = schemaPrefix;
				if (prefix.length() > 5)
					prefix = prefix.substring(0, 5);
				name = prefix + '-' + schemaName;
			}
		}
		String key = name.toUpperCase();
		schemaKeys.add(key);
	}

	private boolean isXsdFile(String schema)
	{
		String file = (PathUtils.getFileName(schema));
		return file.endsWith(".xsd");
	}

	private boolean isPyFile(String schema)
	{
		String file = (PathUtils.getFileName(schema));
		return file.endsWith(".py");
	}

	private boolean isConfigFile(String schema)
	{
		String file = (PathUtils.getFileName(schema));
		return file.endsWith(".config");
	}

	private boolean isJsonFile(String schema)
	{
		String file = (PathUtils.getFileName(schema));
		return file.endsWith(".json");
	}

	/**
	 * Reads up to two header bytes: one marker pair returns true and another throws code 1044.
	 * Anything else, including a file shorter than two bytes, returns false, and the stream is
	 * closed in every case.
	 */
	private boolean isBinaryFile(String schema)
		throws IOException
	{
		boolean binary = false;
		InputStream is = null;
		try
		{
			is = new FileInputStream(schema);
			byte[] buf = new byte[2];
			is.read(buf, 0, buf.length);
			if (buf[0] == (byte) 0x07 && buf[1] == (byte) 0x02)
			{
				binary = true;
			}
			else if (buf[0] == (byte) 0x07 && buf[1] == (byte) 0x01)
			{
				throw new SftpException(
					1044,
					"Invalid binary schema format. This binary schema is not compatible with this edition. Please recompile the schema.");
			}
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
		}
		return binary;
	}

}
