/*
 * A fixed set of constant names with no fields or methods; valueOf matches case exactly, so
 * valueOf("dialect") throws IllegalArgumentException while valueOf("Dialect") returns Dialect.
 */
package ValvoTo;

/**
 * The names of the capabilities and settings that a provider puts in its PropertyBag.
 */
public enum ConfigKey {
    /**
     * Constants run in case-sensitive character order, and inserting one shifts the ordinal of
     * each constant after it.
     */
    AllowDateLiterals, AllowEvaluateCriteria, AllowNormalizeSQL, AllowUpdatesWithoutKey,
    BatchOperationMode, BinaryDataOperation, CacheMetadataIndex, CacheMetadataProcedureParameters,
    CacheMetadataProcedures, CacheMetadataSchemas, CacheMetadataTableColumns, CacheMetadataTables,
    CatalogProperty, CheckCacheUseParentId, CustomizedProviderFunctionFilter, Dialect,
    ExpandAsteriskColumn, FlexibleSchema, HasEmbeddedOAuthToken, IdentifierCloseQuote,
    IdentifierOpenQuote, IgnoreIntervalsOnInitialReplicate, IsBulkModeSupport, JdbcDbUrlPattern,
    MergeAlways, NormalizationOptions, NumericFunctions, ParseSql, PreferredDateFormats,
    ReplicationMinDateQuery, ReplicationMinFunction, ReplicationSkipTables, ReplicationStartDate,
    /**
     * SQLCapabilityCriteria comes before SchemaProperty because uppercase Q precedes lowercase c
     * in that order.
     */
    ReplicationSupportDeleted, ReportsGMTTime, SQLCapabilityCriteria, SchemaProperty, SortProcedures,
    SourceDatetimeStringFormat, SourceResolvesAliases, StringFunctions, SupportNoTableQuery,
    SupportSchemaOnlyQuery, SupportTransaction, SupportsAccessMultipleIdSelect, SupportsDateLiterals,
    SupportsMultipleCatalogs, SupportsMultipleSchemas, SupportsOnlyCatalogOrSchema, TimeDateFunctions,
    UseConnectionPooling, UseInternalName, UseMappedInput, UseOAuth
}
