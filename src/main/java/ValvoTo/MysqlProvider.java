package ValvoTo;

import java.util.Hashtable;

/**
 * An implementation of the MySQL provider.
 */
public class MysqlProvider {
    /**
     * The property object for the provider.
     */
    public final static PropertyBag capabilities;

    /**
     * The list of recognized procedures.
     */
    public final static Hashtable<String, Class> procedureClasses = new Hashtable<String, Class>();

    /**
     * This class adds no entries to functionClasses.
     */
    public final static Hashtable<String, Class> functionClasses = new Hashtable<String, Class>();

    /**
     * The value used when the DatabaseIsSchema property is not set.
     */
    public static boolean databaseIsSchemaDefault = false;

    /**
     * Setup the capabilities of the provider.
     */
    static {
        // The static block runs once per class load; it fills capabilities and registers the
        // procedures and commands before any createMetadata call.
        capabilities = new PropertyBag();

        // enable/disable capabilities
        capabilities.set(ConfigKey.AllowEvaluateCriteria, false);
        capabilities.set(ConfigKey.AllowNormalizeSQL, true);

        // define the basic query behaviors
        capabilities.set(ConfigKey.BatchOperationMode, "General");
        capabilities.set(ConfigKey.SupportsAccessMultipleIdSelect, true);
        capabilities.set(ConfigKey.SupportNoTableQuery, true);
        capabilities.set(ConfigKey.ExpandAsteriskColumn, false);
        capabilities.set(ConfigKey.SupportSchemaOnlyQuery, true);
        capabilities.set(ConfigKey.AllowUpdatesWithoutKey, true);
        capabilities.set(ConfigKey.UseConnectionPooling, true);
        capabilities.set(ConfigKey.ReportsGMTTime, false);
        // Backticks are the MySQL identifier quotes, the same character that
        // MySqlDialect.quoteIdentifier escapes.
        capabilities.set(ConfigKey.IdentifierOpenQuote, "`");
        capabilities.set(ConfigKey.IdentifierCloseQuote, "`");
        capabilities.set(ConfigKey.SupportTransaction, true);

        // the scalar functions supported by the provider
        capabilities.set(ConfigKey.StringFunctions,
                "CONCAT,INSERT,LEFT,LTRIM,LENGTH,LOCATE,LCASE,REPEAT,REPLACE,RIGHT,RTRIM,SUBSTRING,UCASE,ASCII,CHAR,LOCATE_2,SOUNDEX" +
                        ",SPACE,BIT_LENGTH,CHAR_LENGTH,OCTET_LENGTH,POSITION");
        capabilities.set(ConfigKey.NumericFunctions,
                "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,EXP,FLOOR,LOG,MOD,SIGN,SIN,SQRT,TAN,PI,RAND,DEGREES,LOG10,POWER,RADIANS," +
                        "ROUND,TRUNCATE");
        capabilities.set(ConfigKey.TimeDateFunctions,
                "NOW,CURDATE,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,MONTH,QUARTER,WEEK,YEAR,CURTIME,HOUR,MINUTE,SECOND,TIMESTAMPADD,TIMESTAMPDIFF" +
                        ",DAYNAME,MONTHNAME,CURRENT_DATE,CURRENT_TIME,CURRENT_TIMESTAMP,EXTRACT");

        // enable bulk insert support
        capabilities.set(ConfigKey.IsBulkModeSupport, true);

        // identify only schema or catalog supports
        capabilities.set(ConfigKey.SupportsOnlyCatalogOrSchema, true);

        capabilities.set(ConfigKey.Dialect, "MySQL");
        // Uses the same pattern as SourceDatetimeStringFormat below; keep the two in step.
        capabilities.set(ConfigKey.PreferredDateFormats, new String[]{"yyyy-MM-dd HH:mm:ss"});
        capabilities.set(ConfigKey.SourceDatetimeStringFormat, "yyyy-MM-dd HH:mm:ss");

        // identifies the default criteria
        capabilities.set(ConfigKey.SQLCapabilityCriteria, SqlCapabilities.DEFAULT_CRITERIA);

        // identify the default schema caching preferences
        capabilities.set(ConfigKey.CacheMetadataSchemas, false);
        capabilities.set(ConfigKey.CacheMetadataTables, false);
        capabilities.set(ConfigKey.CacheMetadataTableColumns, false);
        capabilities.set(ConfigKey.CacheMetadataProcedures, false);
        capabilities.set(ConfigKey.CacheMetadataProcedureParameters, false);
        capabilities.set(ConfigKey.CacheMetadataIndex, false);
        capabilities.set(ConfigKey.JdbcDbUrlPattern, "${Server}:${Port}/${Database}");
        capabilities.set(ConfigKey.CustomizedProviderFunctionFilter, new ProviderFunctionFilter());
        capabilities.set(ConfigKey.UseOAuth, "*");
        capabilities.set(ConfigKey.HasEmbeddedOAuthToken, true);

        // Keys are full dotted names in upper case, and Hashtable lookups are case-sensitive, so
        // callers must use this exact form.
        procedureClasses.put("RSSBUS.MYSQLADOOPS.MYSQLGETAZUREADOAUTHACCESSTOKEN", GetAccessTokenAction.class);
        procedureClasses.put("RSSBUS.MYSQLADOOPS.MYSQLGETAZUREADOAUTHAUTHORIZATIONURL", GetAuthorizationUrlAction.class);

        capabilities.set(ConfigKey.NormalizationOptions, new String[]{"FunctionSubstitute"});

        // Each load of this class appends these four commands to the shared registry.
        CommandRegistry.registeredCommands.add(new FirstCommand());
        CommandRegistry.registeredCommands.add(new SecondCommand());
        CommandRegistry.registeredCommands.add(new SampleVarianceFunction());
        CommandRegistry.registeredCommands.add(new ThirdCommand());

    }

    /**
     * Creates an metadata object for the provider.
     *
     * @return DataContext an object describing the context of the provider.
     */
    public static DataContext createMetadata(ConnectionProperties4 props,
                                             ProviderContext context) {
        // setup the provider criteria, in the connection's own copy of the capabilities
        PropertyBag capabilities = context.getCapabilities();
        if (isDatabaseIsSchema(props)) {
            // when the database is the schema, report the database as the schema
            // instead of the catalog.
            capabilities.set(ConfigKey.SchemaProperty, "Database");
            // These writes go to the connection's bag, so other connections keep their own values.
            capabilities.set(ConfigKey.SupportsMultipleCatalogs, false);
            capabilities.set(ConfigKey.SupportsMultipleSchemas, true);
        } else {
            // Otherwise the database is reported as the catalog; the two branches set opposite
            // values for multiple catalogs and multiple schemas.
            capabilities.set(ConfigKey.CatalogProperty, "Database");
            capabilities.set(ConfigKey.SupportsMultipleCatalogs, true);
            capabilities.set(ConfigKey.SupportsMultipleSchemas, false);
        }

        // create the connection adapter
        ConnectionAdapter connectionAdapter = new ConnectionAdapter((ConnectionContext2) props);

        // create the metadata context
        MysqlMetadataConnection metadata = new MysqlMetadataConnection(connectionAdapter);

        // create the metadata factory
        MetadataFactory metadataFactory = new MetadataFactory(connectionAdapter, metadata);

        // create the metadata adapter source
        DataStoreProxy source = new DataStoreProxy(connectionAdapter.getSource(),
                metadataFactory);

        // this is our new data context.
        return new ConnectionDataContext(connectionAdapter.getSource(), source);
    }

    /**
     * Check if the Database is a Schema in MySQL
     *
     * @param props The connection properties
     * @return boolean - true if DatabaseIsSchema
     */
    public static boolean isDatabaseIsSchema(ConnectionProperties4 props) {
        boolean isSchema = false;
        try {
            String schemaProp = props.getProperty("DatabaseIsSchema");
            // The default goes to toBoolean and is also used when reading the property throws
            // SqlException.
            isSchema = DriverUtils.toBoolean(schemaProp, databaseIsSchemaDefault);
        } catch (SqlException ex) {
            isSchema = databaseIsSchemaDefault;
        }
        return isSchema;
    }
}
