/*
 * Loads a data set into a cache table, after first bringing the table's schema in line with the
 * incoming columns. execute prepares the schema when needed, maps the input columns onto the
 * table's columns, and calls transferRows when options.passes is above 1. Schema preparation can
 * create, drop, back up or alter the table, or, in merge mode, only work out the column list in
 * memory. transferRows truncates if asked, chooses a bulk statement from the write mode, runs it,
 * then sends any reported duplicate rows through a second update or insert-only statement. A
 * CacheState object carries the resolved columns, the column mapping, the table flags and any
 * backup from step to step.
 */
package ValvoTo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * One instance keeps its progress in the mutable state field, which execute and every helper it
 * calls read and write without synchronization.
 */
class CacheTableWriter implements BulkTransfer
{
   /**
    * Write mode codes, read through getMode and switched on in createWriter. MODE_NONE only means
    * "no override" in overrideMode, and createWriter has no case for it. The numbers do not follow
    * declaration order: MODE_UPSERT is 6.
    */
   public final static int               MODE_NONE        = 0;
   public final static int               MODE_INSERT      = 1;
   public final static int               MODE_UPSERT      = 6;
   public final static int               MODE_REPLACE     = 2;
   public final static int               MODE_INSERT_ONLY = 3;
   public final static int               MODE_MERGE       = 4;
   public final static int               MODE_UPDATE      = 5;
   public final static String            TEMP_TABLE_NAME  = "cdata_d_temp";
   /**
    * Supplies column metadata, the SQL configuration, permission checks through
    * isOperationAllowed, and prepareStatement/executeQuery for the DDL built here.
    */
   protected ReplicatedAccess   provider;
   /**
    * May be null. Every log call in this class checks for that first.
    */
   protected ExecutionContext    logger;
   /**
    * Handed unchanged to each bulk statement that createWriter builds.
    */
   protected int                 batchSize;
   /**
    * Null until the first execute. execute resets it to null at the end unless options.keepState
    * is set.
    */
   protected CacheState          state;

   /**
    * Mode given at construction. getMode falls back to it whenever overrideMode is MODE_NONE.
    */
   private int                   defaultMode;
   private int                   overrideMode;
   /**
    * Built lazily by compareColumnTypes. isWider relies on list position, so the order here sets
    * which type counts as wider.
    */
   private List<Integer>         integerTypes;
   private List<Integer>         floatTypes;

   /**
    * Uses MODE_INSERT as the default write mode.
    */
   public CacheTableWriter( ReplicatedAccess provider, ExecutionContext output, int batchSize )
   {
      this( provider, output, batchSize, MODE_INSERT );
   }

   public CacheTableWriter( ReplicatedAccess provider, ExecutionContext output, int batchSize, int defaultMode )
   {
      this.provider = provider;
      this.logger = output;
      this.batchSize = batchSize;
      this.defaultMode = defaultMode;
      this.overrideMode = MODE_NONE;
      this.state = null;
   }

   /**
    * The override wins when one is set. For example, with default MODE_INSERT, setMode(MODE_MERGE)
    * makes this return 4, and setMode(MODE_NONE) brings back 1.
    */
   public int getMode()
   {
      return overrideMode == MODE_NONE ? defaultMode : overrideMode;
   }

   /**
    * The value is not checked. A code with no case in createWriter only fails later, when a writer
    * is created with options mode bit 2 set.
    */
   public void setMode( int value )
   {
      overrideMode = value;
   }

   public void beforeTransfer( TableRef table )
   {

   }

   public void afterTransfer( TableRef table )
   {
   }

   /**
    * Returns an empty ChangeInfo unless a transfer pass runs. When keepState is false, any backup
    * is closed and the whole state is discarded, so the next call fetches and prepares the schema
    * again.
    */
   @Override
   public ChangeInfo execute( DataSet input, TableRef table, AlterOptions options ) throws Exception
   {
      // Created lazily so that, with keepState, the resolved schema and backup carry over to later
      // calls on this instance.
      if ( state == null )
         state = new CacheState();

      ChangeInfo callback = new ChangeInfo();
      // The schema is resolved once per kept state. Mode bit 1 on the options forces it to be
      // resolved again on every call.
      if ( state.columns == null || options.isModeSet( 1 ) )
      {
         ColumnInfo3[] columns = input.getColumns();
         // The filtered array is one slot shorter, so this branch expects the id column to appear
         // exactly once among the input columns.
         if ( options.dropIdColumn && options.hasIdColumn )
         {
            ColumnInfo3[] filtered = new ColumnInfo3[ columns.length - 1 ];
            int offset = 0;
            for ( int i = 0; i < columns.length; i++ )
            {
               // Keeps every column whose name differs from idColumnName under OsUtils.isSameName,
               // packing them in their original order.
               if ( !OsUtils.isSameName( columns[ i ].getColumnName(), options.idColumnName ) )
                  filtered[ offset++ ] = columns[ i ];
            }

            columns = filtered;
         }

         // The returned columns are the table's real columns after any create or alter, or, in
         // merge mode or when the table can't be created, a derived list.
         state.columns = prepareTableSchema( state, table, columns, options );
      }

      // Recomputed on every call from the unfiltered input columns. transferRows later reads each
      // entry as an index into state.columns, with -1 meaning the input column has no target.
      state.columnMapping = provider.mapColumns( input.getColumns(), state.columns, options );

      // Starts the bulk insert flow.
      if ( options.passes > 1 )
         callback = transferRows( input, table, options );

      // This cleanup is skipped when transferRows throws. In that case the state, including its
      // backup, stays on the instance.
      if ( options.keepState == false )
      {
         if ( state.backup != null )
         {
            state.backup.close( table );
            state.backup = null;
         }

         state = null;
      }

      return callback;
   }

   /**
    * Runs the actual row transfer and returns the ChangeInfo reported by the primary bulk
    * statement. The later duplicate pass does not change that result. Any exception restores the
    * backup, if one exists, before it is rethrown.
    */
   protected ChangeInfo transferRows( DataSet input, TableRef table, AlterOptions options ) throws Exception
   {
      // Transfers rows from the source to the target temp table.
      int transferMode = getMode();
      // Truncation happens only outside merge mode, with option bit 1 set, on a table that already
      // existed and was not created during this preparation. A freshly created table has no rows
      // to clear.
      if ( MODE_MERGE != transferMode )
      {
         if ( options.isOptionSet( 1 )
               && state.tableExists && !state.tableCreated )
            truncateTable( state, table, options );
      }

      // Everything below runs under a handler that puts the table back from state.backup if any
      // step fails.
      try
      {
         // Optimize write mode.
         if ( options.isModeSet( 2 ) && options.writeMode == 0 )
            transferMode = optimizeWriteMode( logger, table, state, transferMode, options );

         // The statement gets this writer through setWriter before transfer runs.
         BaseBulkStatement fact = createWriter( options, transferMode );
         fact.setWriter( this );
         ChangeInfo callback = fact.transfer( input, table, state.columns, state.columnMapping, options );
         // Rows the bulk statement could not apply as plain writes. Each map value is expected to
         // be an Object[] row in the order of the mapped columns.
         HashMap duplicates = fact.getDuplicates();
         if ( duplicates != null && duplicates.size() > 0 )
         {
            Long startTime = System.currentTimeMillis();
            boolean hasDups = false;
            // Only keep the mapped columns.
            List<ColumnInfo3> columnList = new ArrayList<ColumnInfo3>();
            // Keeps only the target columns that an input column maps to, in input order. For
            // example, mapping {2, -1, 0} gives [columns[2], columns[0]].
            for ( int i = 0; i < state.columnMapping.length; i++ )
            {
               if ( state.columnMapping[ i ] != -1 )
                  columnList.add( state.columns[ state.columnMapping[ i ] ] );
            }

            ColumnInfo3[] columnsMap = new ColumnInfo3[ columnList.size() ];
            for ( int i = 0; i < columnList.size(); i++ )
               columnsMap[ i ] = columnList.get( i );

            // Wraps the duplicate rows as a data set whose schema is the mapped columns, so they
            // can go through a second bulk statement.
            DuplicateRowBuffer buffer = new DuplicateRowBuffer( columnsMap );
            Iterator iter = duplicates.values().iterator();
            while ( iter.hasNext() )
            {
               Object item = iter.next();
               // Values that are not Object[] are skipped. If none qualify, hasDups stays false
               // and no second statement runs.
               if ( item != null && item instanceof Object[] )
               {
                  Object[] values = ( Object[] )item;
                  buffer.addRow( values );
                  hasDups = true;
               }
            }

            if ( hasDups )
            {
               if ( logger != null )
                  logger.logTagged( 2, "[" + provider.getLogPrefix() + "|Q-Id]\t[SQL |Bulk  ] ", "Begin updating duplicate rows.", "SQL ", "Bulk  " );

               // Starts updating duplicates.
               // Check If [Bulk Write Mode] is set to [Insert Only]. Then call the "insert only" processor. 
               SqlConfig config = provider.getSqlConfig();
               BaseBulkStatement processor = null;
               // Uses an update statement when options.writeMode isn't 3 (the MODE_INSERT_ONLY
               // value) and the provider's SQL config has statementType "UPDATE". Otherwise it
               // uses insert-only. Without mode bit 2, createWriter returns a BulkTransferAction
               // for either choice.
               if ( options.writeMode != 3 && OsUtils.isEqual( config.statementType, "UPDATE" ) )
                  processor = createWriter( options, MODE_UPDATE );
               else
                  processor = createWriter( options, MODE_INSERT_ONLY );

               processor.setWriter( this );
               processor.transfer( buffer, table, state.columns, state.columnMapping, options );
            }

            // The elapsed time is logged whenever the map was non-empty, even if no usable row was
            // found.
            Long endTime = System.currentTimeMillis();
            if ( logger != null )
               logger.logTagged( 2, "[" + provider.getLogPrefix() + "|Q-Id]\t[SQL |Bulk  ] ", "Completed updating Duplicate Rows. Elapsed time: " + ( endTime - startTime ) + "ms", "SQL ", "Bulk  " );
         }

         // A failed commitCleanup is only logged. It does not fail the transfer, and the callback
         // is still returned.
         if ( options.commitCleanup )
         {
            try
            {
               provider.commitCleanup();
            }
            catch ( Exception e )
            {
               if ( logger != null )
                  logger.logTagged( 2, "[" + provider.getLogPrefix() + "|Q-Id]\t[SQL |Bulk  ] ", "Commit the cleanup actions is failed. Error:" + OsUtils.errorText( e ), "SQL ", "Bulk  " );
            }
         }

         return callback;
      }
      catch ( Exception ex )
      {
         if ( state.backup != null )
            state.backup.restore( table );
         throw ex;
      }
   }

   /**
    * Returns the column list for this run and records whether the table exists in the state. It
    * drops or backs up an existing table when option bit 1 allows it, creates a missing table, or
    * alters an existing one. Each step needs the provider's permission for the operation, and a
    * refused step is logged and skipped rather than failing.
    */
   protected ColumnInfo3[] prepareTableSchema( CacheState state, TableRef table, ColumnInfo3[] columnList, AlterOptions options ) throws Exception
   {
      // Check if the cache table exists or not
      ColumnInfo3[] currentColumns = null;
      // Any failure while fetching the columns is treated the same as a table with no columns,
      // meaning the table is taken to be absent.
      try
      {
         currentColumns = provider.fetchColumns( table.getSchema(), table.getTable(), table.getName() );
      }
      catch ( Exception ex )
      {
         currentColumns = null;
      }

      boolean tableExists = currentColumns != null && currentColumns.length > 0;

      // In merge mode, only resolve the column list without creating or altering the table.
      if ( MODE_MERGE == getMode() )
      {
         state.tableExists = tableExists;
         return resolveColumns( columnList, currentColumns, options );
      }

      // If the table exists & the drop table if exists option is set, then drop the table.
      if ( tableExists && options.allows( 1 ) )
      {
         // With backupMode 0, the table is dropped outright if operation 4 is permitted. If it
         // isn't, tableExists stays true and the table goes down the alter path below.
         if ( options.backupMode == 0 )
         {
            if ( this.provider.isOperationAllowed( 4 ) )
            {
               // Drop the table.
               dropTable( table );
               tableExists = false;
            }
            else
            {
               logMessage( 2, "[" + provider.getLogPrefix() + "|Q-Id]\t[Bulk  |Cache ] ", "Skipped table dropping operation.", null );
            }
         }
         else
         {
            // When called from execute, this.state and the state parameter are the same object.
            // The check reuses a backup already created for the table.
            if ( this.state.backup == null )
               state.backup = new TableBackupTask( provider, logger );
            logMessage( 4, "[" + provider.getLogPrefix() + "|Q-Id]\t[Bulk  |Cache ] ", "Backup the table '{0}'", new String[] { table.getBareName() } );
            state.backup.backupTable( table );
            // After the backup, the code goes on as if the table were absent, so the creation
            // branch runs next.
            tableExists = false;
         }
      }

      boolean tableCreated = false;
      if ( tableExists )
      {
         if ( this.provider.isOperationAllowed( 2 ) )
         {
            // tableCreated here only triggers the column re-fetch below. Unlike the creation
            // branch, it does not set state.tableCreated.
            if ( alterTableSchema( table, columnList, currentColumns, options ) )
               tableCreated = true;
         }
         else
         {
            logMessage( 2, "[" + provider.getLogPrefix() + "|Q-Id]\t[Bulk  |Cache ] ", "Skipped table schema alteration operation.", null );
         }
      }
      else
      {
         if ( this.provider.isOperationAllowed( 1 ) )
         {
            // Create the cache table.
            table = createTable( table, columnList, options.sizeMultiplier );
            tableCreated = true;
            tableExists = true;

            // Since the cache table does not exist. Set the task as creating the cache table at the first time.
            state.tableCreated = true;
         }
         else
         {
            logMessage( 2, "[" + provider.getLogPrefix() + "|Q-Id]\t[Bulk  |Cache ] ", "Skipped table creation operation.", null );
         }
      }

      // Remember the cache table state.
      state.tableExists = tableExists;

      // Reading the columns again after a create or alter means the result reflects the table as
      // the provider now describes it, not the input's view.
      if ( tableCreated )
         currentColumns = provider.fetchColumns( table.getSchema(), table.getTable(), table.getName() );

      // With no readable columns, a copy of the input columns is used only when table creation
      // isn't permitted and input columns exist. Every other case throws.
      if ( currentColumns == null || currentColumns.length == 0 )
      {
         if ( !this.provider.isOperationAllowed( 1 ) && columnList != null && columnList.length > 0 )
            return copyColumns( columnList );

         throw new Exception( OsUtils.format( "Unable to retrieve the column information of '{0}' table from '{1}' cache provider.", new String[] { table.getName(), provider.getProviderName() } ) );
      }

      return currentColumns;
   }

   /**
    * When backupMode is non-zero, a TableCopyBackupTask saves the rows first, or an existing
    * backup object is reused. A failed truncate is logged and rethrown, which makes transferRows
    * restore that backup.
    */
   protected void truncateTable( CacheState state, TableRef table, AlterOptions options ) throws Exception
   {
      if ( options.backupMode != 0 )
      {
         // Create a backup copy of the table.
         if ( state.backup == null )
            state.backup = new TableCopyBackupTask( provider, logger );
         logMessage( 4, "[" + provider.getLogPrefix() + "|Q-Id]\t[Bulk  |Cache ] ", "Backup the table '{0}'", new String[] { table.getBareName() } );
         state.backup.backupTable( table );
         // The "Truncate" message is only logged on the backup path.
         logMessage( 4, "[" + provider.getLogPrefix() + "|Q-Id]\t[Bulk  |Cache ] ", "Truncate the table '{0}'.", new String[] { table.getBareName() } );
      }

      try
      {
         // Truncates the table.
         SqlTableOps.truncateTable( provider, table );
         // Read by optimizeWriteMode: a table truncated in this run starts with no rows.
         state.tableTruncated = true;
      }
      catch ( Exception ex )
      {
         logMessage( 4, "[" + provider.getLogPrefix() + "|Q-Id]\t[Bulk  |Cache ] ", "Unable to truncate the table '{0}'.", new String[] { table.getBareName() } );
         throw ex;
      }
   }

   /**
    * Builds a CREATE TABLE from the given columns, runs it and returns the same TableRef. A null
    * table, a null column list or an empty column list throws before any SQL is built.
    */
   protected TableRef createTable( TableRef tableName, ColumnInfo3[] columns, int multiplier ) throws Exception
   {
      if ( tableName == null || columns == null || columns.length < 1 )
         throw new Exception( "Lack of table name or the column information for creating table." );

      NodeList schemaColumns = new NodeList();
      for ( int i = 0; i < columns.length; i++ )
      {
         ColumnInfo3 column = columns[ i ];
         ColumnDef def = ColumnDefFactory.create( column );
         def.included = true;

         // Only VARCHAR sizes are scaled. For example, size 50 with multiplier 4 becomes "200".
         // compareColumnSizes divides by the same multiplier to undo this.
         if ( columns[ i ].getDataType() == Types.VARCHAR )
            def.size = "" + ( columns[ i ].getColumnSize() * multiplier );

         // The destination's own type for the column (its dialect's data types), size included.
         String ownType = provider.getCreateTypeName( column.getDataType(), OsUtils.parseInt( def.size, column.getColumnSize() ), OsUtils.parseInt( def.scale, 0 ) );
         if ( ownType != null )
         {
            def.typeName = ownType;
            def.size = def.scale = null;
         }

         // Applied after the provider's type name, so the unsigned form wraps whichever type name
         // was chosen.
         if ( provider.getSqlConfig().supportsUnsigned && OsUtils.toBoolean( column.getProperty( "isUnsigned" ), false ) )
            def.typeName = SqlTableOps.toUnsignedTypeName( def.typeName );

         // This column property is applied last, so it overrides both the provider type and the
         // unsigned form.
         if ( column.getProperty( "RealDbDataSourceDataType" ) != null )
            def.typeName = column.getProperty( "RealDbDataSourceDataType" );

         schemaColumns.add( def );
      }

      CreateTableStatement statement = new CreateTableStatement( null );
      statement.setParent( tableName );
      statement.setColumns( schemaColumns );
      // The SQL text always comes from the "Sqlite" dialect builder, whatever the provider.
      // dropTable, changeColumnType and renameColumn use SqlBuilder.create() instead.
      SqlBuilder builder = SqlBuilder.forDialect( "Sqlite" );
      ExecutableStatement cmd = new ExecutableStatement( NameParser.parse( builder.build( statement ) ), 1 );
      logQuery( logger, 4, cmd.getQuery(), null );
      DataStatement dataStatement = null;
      DataSet dataset = null;
      try
      {
         dataStatement = provider.prepareStatement( cmd );
         dataset = provider.executeQuery( dataStatement, new ItemList(), 0 );
      }
      finally
      {
         // Errors while closing are swallowed so they can't hide an exception from
         // prepareStatement or executeQuery.
         if ( dataset != null )
         {
            try
            {
               dataset.close();
            }
            catch ( Exception ignored )
            {
            }
         }

         if ( dataStatement != null )
         {
            try
            {
               dataStatement.close();
            }
            catch ( Exception ignored )
            {
            }
         }
      }

      return tableName;
   }

   /**
    * Builds DROP TABLE through the generic builder's callback, logs the query and runs it, closing
    * the data set and the statement the same way as createTable.
    */
   protected void dropTable( TableRef table ) throws Exception
   {
      DropTableStatement parent = new DropTableStatement( null );
      parent.setTable( table );
      SqlBuilder builder = SqlBuilder.create();
      builder.addCallback( ( SelectStatement )parent );
      ExecutableStatement cmd = new ExecutableStatement( NameParser.parse( builder.getBody() ), 1 );
      logQuery( logger, 4, cmd.getQuery(), null );
      DataStatement dataStatement = null;
      DataSet dataset = null;
      try
      {
         dataStatement = provider.prepareStatement( cmd );
         dataset = provider.executeQuery( dataStatement, new ItemList(), 0 );
      }
      finally
      {
         if ( dataset != null )
         {
            try
            {
               dataset.close();
            }
            catch ( Exception ignored )
            {
            }
         }

         if ( dataStatement != null )
         {
            try
            {
               dataStatement.close();
            }
            catch ( Exception ignored )
            {
            }
         }
      }
   }

   /**
    * Applies the differences in order: added columns, then modified columns, then removed ones. It
    * returns true if any DDL ran. A failure is logged and rethrown, and alterations already made
    * stay in place. A null list on either side returns false with no change.
    */
   protected boolean alterTableSchema( TableRef table, ColumnInfo3[] inputColumns, ColumnInfo3[] currentColumns, AlterOptions options ) throws Exception
   {
      if ( inputColumns == null || currentColumns == null )
         return false;

      SchemaDiff diffs = diffColumns( inputColumns, currentColumns, options );
      boolean alterPerformed = false;

      // Check missing columns and apply it to the cache Temp Table.
      for ( ColumnInfo3 column : diffs.addedColumns )
      {
         if ( logger != null )
            logger.logTaggedArgs( 5, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t{1}|{2}] Column [{0}] can't be found in the cache.", new String[] { column.getColumnLabel(), "META", "Cache " }, "META", "Cache " );

         // Do not continue if the table schema has been modified and the user has set otherwise.
         if ( !options.allows( 2 ) )
            throw ErrorFactory.create( "", "Unable to cache data. The table schema has been modified.", new Object[] {} );

         try
         {
            addColumn( table, column, options.sizeMultiplier );
            if ( logger != null )
               logger.logTaggedArgs( 5, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t{1}|{2}] The column [{0}] has been added to the schema.", new String[] { column.getColumnLabel(), "META", "Schema" }, "META", "Schema" );
         }
         catch ( Exception ex )
         {
            if ( logger != null )
               logger.logTaggedArgs( 1, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{2}|{3}] Unable to add the column [{0}] to the schema. {1}", new String[] { column.getColumnLabel(), OsUtils.errorText( ex ), "META", "Schema" }, "META", "Schema" );
            throw ex;
         }

         alterPerformed = true;
      }

      for ( ColumnDiff col : diffs.modifiedColumns )
      {
         // Flag 4 means the incoming label differs from the cached name. When renames aren't
         // allowed, continue also skips the type and size checks for this column.
         if ( col.hasFlag( 4 ) )
         {
            if ( logger != null )
               logger.logTaggedArgs( 5, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{2}|{3}] Column name [{0}] does not match the name [{1}] found in the cache.", new String[] { col.incoming.getColumnLabel(), col.current.getColumnName(), "META", "Cache " }, "META", "Cache " );

            if ( !options.allows( 8 ) )
            {
               if ( logger != null )
                  logger.logTaggedArgs( 2, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{1}|{2}] Skip the rename operation for column [{0}].", new String[] { col.current.getColumnName(), "META", "Schema" }, "META", "Schema" );
               continue;
            }

            try
            {
               renameColumn( table, col.current, col.incoming );
               if ( logger != null )
                  logger.logTaggedArgs( 5, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{1}|{2}] The column [{0}] has been modify from the schema.", new String[] { col.incoming.getColumnLabel(), "META", "Schema" }, "META", "Schema" );
            }
            catch ( Exception ex )
            {
               if ( logger != null )
                  logger.logTaggedArgs( 1, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{2}|{3}] Unable to modify the column [{0}] from the schema. {1}", new String[] { col.incoming.getColumnLabel(), OsUtils.errorText( ex ), "META", "Schema" }, "META", "Schema" );
               throw ex;
            }

            alterPerformed = true;
         }

         // A type change takes priority over a size change. changeColumnType writes the new size
         // as well, so the size-only branch is not needed for the same column.
         if ( col.hasFlag( 2 ) )
         {
            if ( logger != null )
               logger.logTaggedArgs( 5, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{2}|{3}] Column [{0}] data type ({1}) mismatches to the data type found in the cache ({2}).", new String[] { col.incoming.getColumnLabel(), col.incoming.getDataType() + "", col.current.getDataType() + "", "META", "Cache " }, "META", "Cache " );

            if ( !options.allows( 32 ) )
            {
               if ( logger != null )
                  logger.logTaggedArgs( 2, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{1}|{2}] Skip the data type alteration for column [{0}].", new String[] { col.current.getColumnName(), "META", "Schema" }, "META", "Schema" );
            }
            else
            {
               try
               {
                  // If the alteration of the data type of the column is performed, then
                  // it should also alter the column size.
                  changeColumnType( table, col.current, col.incoming, options.sizeMultiplier );
                  if ( logger != null )
                     logger.logTaggedArgs( 5, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{1}|{2}] The column [{0}] data type has been modified from the schema.", new String[] { col.incoming.getColumnLabel(), "META", "Schema" }, "META", "Schema" );
               }
               catch ( Exception ex )
               {
                  if ( logger != null )
                     logger.logTaggedArgs( 1, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{2}|{3}] Unable to modify the column [{0}] data type from the schema. {1}", new String[] { col.incoming.getColumnLabel(), OsUtils.errorText( ex ), "META", "Schema" }, "META", "Schema" );

                  throw ex;
               }

               alterPerformed = true;
            }
         }
         else if ( col.hasFlag( 1 ) )
         {
            if ( logger != null )
               logger.logTaggedArgs( 2, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{3}|{4}] Column [{0}] size ({1}) mismatches the column size found in the cache ({2}).", new String[] { col.incoming.getColumnLabel(), col.incoming.getColumnSize() + "", col.current.getColumnSize() + "", "META", "Cache " }, "META", "Cache " );

            if ( !options.allows( 16 ) )
            {
               if ( logger != null )
                  logger.logTaggedArgs( 2, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{1}|{2}] Skip the column size alteration for column [{0}].", new String[] { col.current.getColumnName(), "META", "Schema" }, "META", "Schema" );
            }
            else
            {
               try
               {
                  changeColumnType( table, col.current, col.incoming, options.sizeMultiplier );
                  if ( logger != null )
                     logger.logTaggedArgs( 5, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{1}|{2}] The column [{0}] size has been modify from the schema.", new String[] { col.incoming.getColumnLabel(), "META", "Schema" }, "META", "Schema" );
               }
               catch ( Exception ex )
               {
                  if ( logger != null )
                     logger.logTaggedArgs( 1, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{2}|{3}] Unable to modify the column [{0}] size from the schema. {1}", new String[] { col.incoming.getColumnLabel(), OsUtils.errorText( ex ), "META", "Schema" }, "META", "Schema" );
                  throw ex;
               }

               alterPerformed = true;
            }
         }
      }

      // removedColumns holds the cached columns that no input column matched. They are dropped
      // only when allows(4) is set.
      for ( ColumnInfo3 column : diffs.removedColumns )
      {
         if ( logger != null )
            logger.logTaggedArgs( 5, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{1}|{2}] Column [{0}] in the cache can't be found from the schema.", new String[] { column.getColumnName(), "META", "Schema" }, "META", "Schema" );

         if ( !options.allows( 4 ) )
         {
            if ( logger != null )
               logger.logTaggedArgs( 2, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{1}|{2}] Skip the drop column operation for column [{0}].", new String[] { column.getColumnName(), "META", "Schema" }, "META", "Schema" );
         }
         else
         {
            try
            {
               dropColumn( table, column );

               if ( logger != null )
                  logger.logTaggedArgs( 5, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{1}|{2}] The column [{0}] has been drop from the schema.", new String[] { column.getColumnLabel(), "META", "Schema" }, "META", "Schema" );
            }
            catch ( Exception ex )
            {
               if ( logger != null )
                  logger.logTaggedArgs( 1, "", "[" + this.provider.getLogPrefix() + "|Q-Id]\t[{2}|{3}] Unable to drop the column [{0}] from the schema. {1}", new String[] { column.getColumnLabel(), OsUtils.errorText( ex ), "META", "Schema" }, "META", "Schema" );
               throw ex;
            }
         }
      }

      return alterPerformed;
   }

   /**
    * Emits an ALTER TABLE ... ADD through the Sqlite dialect builder for a single column, sized
    * the same way as in createTable.
    */
   protected void addColumn( TableRef tableName, ColumnInfo3 column, int multiplier ) throws Exception
   {
      if ( tableName == null || column == null )
         throw new Exception( "Lack of table name or the column information for adding column." );

      NodeList schemaColumns = new NodeList();
      ColumnDef def = ColumnDefFactory.create( column );
      def.included = true;

      // Scale the VARCHAR column size by the multiplier.
      if ( column.getDataType() == Types.VARCHAR )
         def.size = "" + ( column.getColumnSize() * multiplier );

      schemaColumns.add( def );
      AddColumnSpec spec = new AddColumnSpec( schemaColumns, false, false );
      AlterStatement parent = new AlterStatement( false, spec );
      parent.setTable( tableName );
      SqlBuilder builder = SqlBuilder.forDialect( "Sqlite" );
      ExecutableStatement cmd = new ExecutableStatement( NameParser.parse( builder.build( parent ) ), 1 );
      logQuery( logger, 4, cmd.getQuery(), null );
      DataStatement dataStatement = null;
      DataSet dataset = null;
      try
      {
         dataStatement = provider.prepareStatement( cmd );
         dataset = provider.executeQuery( dataStatement, new ItemList(), 0 );
      }
      finally
      {
         if ( dataset != null )
         {
            try
            {
               dataset.close();
            }
            catch ( Exception ignored )
            {
            }
         }

         if ( dataStatement != null )
         {
            try
            {
               dataStatement.close();
            }
            catch ( Exception ignored )
            {
            }
         }
      }
   }

   /**
    * Redefines one existing column from the incoming column's definition while keeping the cached
    * column's name, so the existing column is the one altered even when the incoming label
    * differs.
    */
   protected void changeColumnType( TableRef tableName, ColumnInfo3 oldColumn, ColumnInfo3 newColumn, int multiplier ) throws Exception
   {
      if ( tableName == null || oldColumn == null || newColumn == null )
         throw new Exception( "Lack of the table name or the column information for changing column data type or column size or scale." );

      NodeList schemaColumns = new NodeList();
      ColumnDef def = ColumnDefFactory.create( newColumn );
      def.name = oldColumn.getColumnName();

      // For DECIMAL, the larger precision and scale are each kept separately. For example, cached
      // 18,4 and incoming 10,6 give size "18", while the scale stays whatever ColumnDefFactory
      // took from the incoming column.
      if ( newColumn.getDataType() == Types.VARCHAR )
         def.size = "" + ( newColumn.getColumnSize() * multiplier );
      else if ( newColumn.getDataType() == Types.DECIMAL )
      {
         // Keep the larger precision and scale of the existing column.
         if ( oldColumn.getPrecision() > newColumn.getPrecision() )
            def.size = "" + oldColumn.getPrecision();
         if ( oldColumn.getScale() > newColumn.getScale() )
            def.scale = "" + oldColumn.getScale();
      }

      schemaColumns.add( def );
      AlterColumns colSpec = new AlterColumns( schemaColumns );
      AlterStatement parent = new AlterStatement( null );
      parent.setTable( tableName );
      parent.addAlteration( colSpec );
      SqlBuilder builder = SqlBuilder.create();
      builder.addCallback( parent );
      ExecutableStatement cmd = new ExecutableStatement( NameParser.parse( builder.getBody() ), 1 );
      logQuery( logger, 4, cmd.getQuery(), null );
      DataStatement dataStatement = null;
      DataSet dataset = null;
      try
      {
         dataStatement = provider.prepareStatement( cmd );
         dataset = provider.executeQuery( dataStatement, new ItemList(), 0 );
      }
      finally
      {
         if ( dataset != null )
         {
            try
            {
               dataset.close();
            }
            catch ( Exception ignored )
            {
            }
         }

         if ( dataStatement != null )
         {
            try
            {
               dataStatement.close();
            }
            catch ( Exception ignored )
            {
            }
         }
      }
   }

   /**
    * Renames the cached column to the incoming column's label. Unlike the other DDL helpers, this
    * one does not log its query.
    */
   protected void renameColumn( TableRef tableName, ColumnInfo3 oldColumn, ColumnInfo3 newColumn ) throws Exception
   {
      if ( tableName == null || oldColumn == null || newColumn == null )
         throw new Exception( "Lack of the table name or the column information for changing column name." );

      ColumnRef oldItem = new ColumnRef( oldColumn.getColumnName() );
      ColumnRef newItem = new ColumnRef( newColumn.getColumnLabel() );
      ColumnRename rename = new ColumnRename( oldItem, newItem );
      AlterStatement parent = new AlterStatement( null );
      parent.setTable( tableName );
      parent.addAlteration( rename );
      SqlBuilder builder = SqlBuilder.create();
      builder.addCallback( parent );
      ExecutableStatement cmd = new ExecutableStatement( NameParser.parse( builder.getBody() ), 1 );
      DataStatement dataStatement = null;
      DataSet dataset = null;
      try
      {
         dataStatement = provider.prepareStatement( cmd );
         dataset = provider.executeQuery( dataStatement, new ItemList(), 0 );
      }
      finally
      {
         if ( dataset != null )
         {
            try
            {
               dataset.close();
            }
            catch ( Exception ignored )
            {
            }
         }

         if ( dataStatement != null )
         {
            try
            {
               dataStatement.close();
            }
            catch ( Exception ignored )
            {
            }
         }
      }
   }

   /**
    * Needs a non-blank column name. The drop definition carries only the name, and the statement
    * is built with the Sqlite dialect builder.
    */
   protected void dropColumn( TableRef tableName, ColumnInfo3 column ) throws Exception
   {
      String columnName = column.getColumnName();
      if ( tableName == null || OsUtils.isBlank( columnName ) )
         throw new Exception( "Lack of the table name or the column name for dropping column." );

      ColumnDef def = new ColumnDef();
      NodeList schemaColumns = new NodeList();
      schemaColumns.add( def );
      def.name = columnName;

      DropColumnSpec spec = new DropColumnSpec( schemaColumns, false );
      AlterStatement parent = new AlterStatement( false, spec );
      parent.setTable( tableName );
      SqlBuilder builder = SqlBuilder.forDialect( "Sqlite" );
      ExecutableStatement cmd = new ExecutableStatement( NameParser.parse( builder.build( parent ) ), 1 );
      logQuery( logger, 4, cmd.getQuery(), null );
      DataStatement dataStatement = null;
      DataSet dataset = null;
      try
      {
         dataStatement = provider.prepareStatement( cmd );
         dataset = provider.executeQuery( dataStatement, new ItemList(), 0 );
      }
      finally
      {
         if ( dataset != null )
         {
            try
            {
               dataset.close();
            }
            catch ( Exception ignored )
            {
            }
         }

         if ( dataStatement != null )
         {
            try
            {
               dataStatement.close();
            }
            catch ( Exception ignored )
            {
            }
         }
      }
   }

   /**
    * Returns flag 2 only when both types belong to the same family (integer or floating point) and
    * the incoming type is wider. For example, cached TINYINT against incoming BIGINT flags 2.
    * Narrowing, such as INTEGER to SMALLINT, returns 0, and so does a change across families, such
    * as INTEGER to VARCHAR.
    */
   protected int compareColumnTypes( ColumnInfo3 col1, ColumnInfo3 col2 )
   {
      int val1 = col1.getDataType();
      int val2 = col2.getDataType();
      int modFlag = 0;
      if ( integerTypes == null )
      {
         // Integer types ordered from the narrowest to the widest.
         integerTypes = new ArrayList<Integer>();
         integerTypes.add( Types.TINYINT );
         integerTypes.add( Types.SMALLINT );
         integerTypes.add( Types.INTEGER );
         integerTypes.add( Types.BIGINT );
      }

      if ( floatTypes == null )
      {
         floatTypes = new ArrayList<Integer>();
         floatTypes.add( Types.FLOAT );
         floatTypes.add( Types.DOUBLE );
      }

      if ( val1 != val2 )
      {
         // Both are integer types: check whether the incoming type is wider.
         if ( integerTypes.contains( val1 ) && integerTypes.contains( val2 ) )
         {
            if ( isWider( val1, val2, integerTypes ) )
               modFlag |= 2;
         }
         else if ( floatTypes.contains( val1 ) && floatTypes.contains( val2 ) )
         {
            // Both are floating point types: check whether the incoming type is wider.
            if ( isWider( val1, val2, floatTypes ) )
               modFlag |= 2;
         }
      }

      return modFlag;
   }

   /**
    * Here current is the incoming column and previous the cached one. Only growth within an
    * unchanged type sets flag 1. For VARCHAR, the cached size is divided by the multiplier to undo
    * the scaling: incoming 60 against cached 200 with multiplier 4 compares 60 > 50 and sets the
    * flag.
    */
   protected int compareColumnSizes( ColumnInfo3 current, ColumnInfo3 previous, int multiplier )
   {
      int modFlag = 0;
      int colType = current.getDataType();
      if ( colType == previous.getDataType() )
      {
         if ( colType == Types.VARCHAR )
         {
            // Checks if the current column size is bigger than the previous size.
            int size1 = current.getColumnSize();
            int size2 = previous.getColumnSize() / multiplier;

            if ( size1 > size2 )
               modFlag |= 1;
         }
         else if ( colType == Types.DECIMAL )
         {
            // DECIMAL counts as grown when either the precision or the scale increased.
            if ( current.getPrecision() > previous.getPrecision() || current.getScale() > previous.getScale() )
               modFlag |= 1;
         }
         else if ( colType == Types.FLOAT || colType == Types.DOUBLE )
         {
            if ( current.getPrecision() > previous.getPrecision() )
               modFlag |= 1;
         }
      }

      return modFlag;
   }

   /**
    * ORs the rename, type and size flags into one ColumnDiff. For example, label "Total" with name
    * "amt" against cached "amt" sets flag 4, asking for a rename to "Total".
    */
   protected ColumnDiff compareColumns( ColumnInfo3 incoming, ColumnInfo3 current, AlterOptions options )
   {
      int flags = 0;
      String newName = incoming.getColumnName();
      String newLabel = incoming.getColumnLabel();
      String oldName = current.getColumnName();

      // The label differs from the cached name while the column name matches it.
      if ( !SqlTableOps.namesMatch( newLabel, oldName, options.nameMatchMode ) && SqlTableOps.namesMatch( newName, oldName, options.nameMatchMode ) )
         flags |= 4;

      flags |= compareColumnTypes( incoming, current );
      flags |= compareColumnSizes( incoming, current, options.sizeMultiplier );

      return new ColumnDiff( incoming, current, flags );
   }

   protected void logMessage( int type, String source, String message, String[] args )
   {
      if ( logger != null )
         logger.log( type, source, message, args );
   }

   /**
    * Joins the parameters as name='value' separated by commas. A parameter without a name is
    * called p plus its 1-based position, and a null value is written as NULL. For example, an
    * unnamed first parameter holding null gives p1='NULL'. A null list gives an empty string.
    */
   protected static String formatArgs( ItemList args )
   {
      StringBuffer buffer = new StringBuffer();

      if ( args != null )
      {
         int position = 1;
         for ( ParamInfo parm : args )
         {
            if ( buffer.length() > 0 )
               buffer.append( "," );
            String paramName = parm.getName() == null ? "p" + position : parm.getName();
            String paramValue = parm.getStringValue();
            if ( paramValue == null )
               paramValue = "NULL";
            buffer.append( paramName ).append( "=" ).append( "'" ).append( paramValue ).append( "'" );
            position++;
         }
      }
      return buffer.toString();
   }

   /**
    * Nothing is logged when output or the query is null. The Args suffix is added only when
    * formatArgs returns non-blank text, and every caller here passes null args.
    */
   protected void logQuery( ExecutionContext output, int type, NameParser psql, ItemList args )
   {
      if ( output != null && psql != null )
      {
         StringBuffer buffer = new StringBuffer();
         buffer.append( MessageFormatter.format( "Executing cache query: [{0}]", new Object[] { psql.getText() } ) );
         String outArgs = formatArgs( args );
         if ( !OsUtils.isBlank( outArgs ) )
            buffer.append( " " ).append( MessageFormatter.format( "Args: [{0}].", new Object[] { outArgs } ) );
         output.logTagged( type, "[" + this.provider.getLogPrefix() + "|Q-Id]\t[META|Cache ] ", buffer.toString(), "META", "Cache " );
      }
   }

   /**
    * Only changes MODE_INSERT and MODE_REPLACE. A table created or truncated in this run, with
    * optimizeMode off, becomes insert-only because it starts empty. Otherwise a table with no
    * primary key becomes insert-only, unless the provider setting preserveWriteMode is on. When
    * the insert-only downgrade doesn't apply and dropIdColumn is set, the mode becomes upsert. Any
    * other case keeps the mode.
    */
   private int optimizeWriteMode( ExecutionContext output, TableRef tableItem, CacheState status, int writeMode, AlterOptions options )
   {
      // Duplicate handling is only needed when the cache table has a primary key. Without one,
      // the insert or replace action is reduced to "Insert Only".
      if ( writeMode == MODE_INSERT || writeMode == MODE_REPLACE )
      {
         if ( !( status.tableCreated || status.tableTruncated ) || options.optimizeMode )
         {
            boolean idFound = false;
            // Scans the resolved cached columns, not the input columns, and stops at the first
            // primary key it finds.
            ColumnInfo3[] sortedList = status.columns;
            for ( ColumnInfo3 column : sortedList )
            {
               if ( column.isPrimaryKey() )
               {
                  idFound = true;
                  break;
               }
            }

            if ( !idFound && !provider.settings.preserveWriteMode )
            {
               if ( output != null )
               {
                  output.logTagged( 5, "[" + this.provider.getLogPrefix() + "|Q-Id]\t[SQL |Transc] ", "Optimize the action to Insert Only since there's no primary key found in the table '" + tableItem.qualify( '[', ']' ) + "'", "SQL ", "Transc" );
               }
               writeMode = MODE_INSERT_ONLY;
            }
            else if ( options.dropIdColumn )
               writeMode = MODE_UPSERT;
         }
         else
         {
            // If the target table was created or truncated during the schema handling step,
            // then the write mode is optimized to "Insert Only".
            writeMode = MODE_INSERT_ONLY;
         }
      }

      return writeMode;
   }

   /**
    * Matches each input column to a cached column by label, then by name, under
    * options.nameMatchMode. Matched columns are compared, and those with any flag are kept as
    * modified. Unmatched input columns count as added. The cached columns left over after matches
    * are removed from a CacheEntry copy count as removed.
    */
   private SchemaDiff diffColumns( ColumnInfo3[] inputList, ColumnInfo3[] referenceList, AlterOptions options ) throws Exception
   {
      List<ColumnInfo3> addedColumns = new ArrayList<ColumnInfo3>();
      List<ColumnDiff> modifiedColumns = new ArrayList<ColumnDiff>();
      CacheEntry stub = new CacheEntry( referenceList );
      for ( ColumnInfo3 column : inputList ) // Source data
      {
         // Searches for an existing column
         int position = SqlTableOps.indexOfColumn( referenceList, column.getColumnLabel(), options.nameMatchMode );
         // If not found, then searches again using its column name.
         if ( position == -1 )
            position = SqlTableOps.indexOfColumn( referenceList, column.getColumnName(), options.nameMatchMode );

         if ( position > -1 )
         {
            ColumnInfo3 existingCol = referenceList[ position ];

            ColumnDiff colDiff = compareColumns( column, existingCol, options );
            stub.remove( existingCol );

            if ( colDiff.flags > 0 )
               modifiedColumns.add( colDiff );
         }
         else
         {
            addedColumns.add( column );
         }
      }

      SchemaDiff diff = new SchemaDiff();
      diff.addedColumns = addedColumns.toArray( new ColumnInfo3[ addedColumns.size() ] );
      diff.modifiedColumns = modifiedColumns.toArray( new ColumnDiff[ modifiedColumns.size() ] );
      diff.removedColumns = stub.toArray();

      return diff;
   }

   /**
    * With mode bit 2, the statement class follows the write mode, and a code without a case, such
    * as MODE_NONE, throws. With only mode bit 4, a BulkTransferAction is used whatever the mode.
    * With neither bit set, this throws.
    */
   private BaseBulkStatement createWriter( AlterOptions options, int writeMode ) throws Exception
   {
      BaseBulkStatement dmlStatement = null;
      if ( options.isModeSet( 2 ) )
      {
         switch ( writeMode )
         {
            case CacheTableWriter.MODE_INSERT :
               dmlStatement = new TempTableTransfer( provider, logger, batchSize );
               break;

            case CacheTableWriter.MODE_UPSERT :
               dmlStatement = new BulkUpsert( provider, logger, batchSize );
               break;

            case CacheTableWriter.MODE_REPLACE :
               dmlStatement = new BulkReplace( provider, logger, batchSize );
               break;

            case CacheTableWriter.MODE_INSERT_ONLY :
               dmlStatement = new BulkInsertOnly( provider, logger, batchSize );
               break;

            case CacheTableWriter.MODE_UPDATE :
               dmlStatement = new BulkUpdate( provider, logger, batchSize );
               break;

            case CacheTableWriter.MODE_MERGE :
               dmlStatement = new BulkCopyInsert( provider, logger, batchSize );
               break;

            default :
               throw new Exception( "Unable the transfer rows because the 'Bulk Write Mode' is not supported." );
         }
      }
      else if ( options.isModeSet( 4 ) )
         dmlStatement = new BulkTransferAction( provider, logger, batchSize );
      else
         throw new Exception( "Unable the transfer rows because the 'Bulk Transfer Action' is not supported." );

      return dmlStatement;
   }

   /**
    * The in-memory counterpart of alterTableSchema for merge mode. It applies the same allows bits
    * to a copy of the remote columns instead of running DDL. A missing remote table, or mode bit 1
    * together with drop-if-exists, returns copies of the input columns.
    */
   private ColumnInfo3[] resolveColumns( ColumnInfo3[] inputList, ColumnInfo3[] remoteColumns, AlterOptions options ) throws Exception
   {
      if ( remoteColumns == null || remoteColumns.length == 0 )
         return copyColumns( inputList );

      // Check if the "Drop If Exists" option is set and to be treated as a Merge mode
      if ( options.isModeSet( 1 ) && options.allows( 1 ) )
         return copyColumns( inputList );

      SchemaDiff diff = diffColumns( inputList, remoteColumns, options );

      CacheEntry stub = new CacheEntry( remoteColumns );
      for ( ColumnInfo3 column : diff.addedColumns )
      {
         // Throws on the first added column when allows(2) is off, as alterTableSchema does.
         if ( !options.allows( 2 ) )
            throw ErrorFactory.create( "", "Unable to cache data. The table schema has been modified.", new Object[] {} );

         stub.add( column );
      }

      for ( ColumnDiff col : diff.modifiedColumns )
      {
         if ( col.hasFlag( 4 ) )
         {
            // When renames aren't allowed, continue also skips the type and size handling for this
            // column.
            if ( !options.allows( 8 ) )
               continue;

            ColumnInfo3 column = col.current;
            int position = stub.indexOf( column );
            if ( position > -1 )
            {
               stub.set( position, ColumnInfo3.derive( column, column.getCatalogName(), column.getSchemaName(), column.getBaseTableName(), column.getTableName(), column.getTableAlias(), col.incoming.getColumnLabel(), col.incoming.getColumnLabel(), column.getDataType(), column.getTypeName(), column.getColumnSize(), column.getPrecision(), column.getScale(), column.isNullable(), column.isAutoIncrement(), column.isReadOnly(), column.isUnique(), column.isIndexed(), column.isPrimaryKey(), column.isHidden(), column.getDescription(), column.getOrdinal() ) );
            }
         }

         // The same scaling as createTable, so sizes match what a created table would hold. For
         // example, VARCHAR 50 with multiplier 4 gives 200. Other types keep their size.
         int columnSize = 0;

         // Scale the VARCHAR column size by the multiplier.
         if ( col.incoming.getDataType() == Types.VARCHAR )
            columnSize = col.incoming.getColumnSize() * options.sizeMultiplier;
         else
            columnSize = col.incoming.getColumnSize();

         // A type change takes the incoming type, type name, precision and scale along with the
         // scaled size. The name and key/index flags stay those of the cached column.
         if ( col.hasFlag( 2 ) )
         {
            if ( !options.allows( 32 ) )
               continue;

            // If the alteration of the data type of the column is performed, then
            // it should also alter the column size.
            ColumnInfo3 column = col.current;
            int position = stub.indexOf( column );
            if ( position > -1 )
            {
               stub.set( position, ColumnInfo3.derive( column, column.getCatalogName(), column.getSchemaName(), column.getBaseTableName(), column.getTableName(), column.getTableAlias(), column.getColumnName(), column.getColumnLabel(), col.incoming.getDataType(), col.incoming.getTypeName(), columnSize, col.incoming.getPrecision(), col.incoming.getScale(), column.isNullable(), column.isAutoIncrement(), column.isReadOnly(), column.isUnique(), column.isIndexed(), column.isPrimaryKey(), column.isHidden(), column.getDescription(), column.getOrdinal() ) );
            }
         }
         else if ( col.hasFlag( 1 ) )
         {
            if ( !options.allows( 16 ) )
               continue;

            ColumnInfo3 column = col.current;
            int position = stub.indexOf( column );
            if ( position > -1 )
            {
               stub.set( position, ColumnInfo3.derive( column, column.getCatalogName(), column.getSchemaName(), column.getBaseTableName(), column.getTableName(), column.getTableAlias(), column.getColumnName(), column.getColumnLabel(), column.getDataType(), column.getTypeName(), columnSize, column.getPrecision(), column.getScale(), column.isNullable(), column.isAutoIncrement(), column.isReadOnly(), column.isUnique(), column.isIndexed(), column.isPrimaryKey(), column.isHidden(), column.getDescription(), column.getOrdinal() ) );
            }
         }
      }

      // Removed columns leave the list only when allows(4) is set. Otherwise they stay, as they
      // would in the real table.
      for ( ColumnInfo3 column : diff.removedColumns )
      {
         if ( options.allows( 4 ) )
            stub.remove( column );
      }

      return stub.toArray();
   }

   /**
    * Compares list positions, so a later entry counts as wider. Callers pass only types present in
    * the list.
    */
   private boolean isWider( int colType1, int colType2, List<Integer> dataTypes )
   {
      if ( dataTypes.indexOf( colType1 ) > dataTypes.indexOf( colType2 ) )
         return true;

      return false;
   }

   /**
    * Derives a copy of each column whose name and label are the column label, or the column name
    * when the label is null. The table name and alias are both set to the alias, or the table name
    * when the alias is null.
    */
   private ColumnInfo3[] copyColumns( ColumnInfo3[] inputList )
   {
      ColumnInfo3[] outputList = new ColumnInfo3[ inputList.length ];
      for ( int i = 0; i < inputList.length; i++ )
      {
         ColumnInfo3 inputCol = inputList[ i ];
         String name = inputCol.getColumnLabel() == null ? inputCol.getColumnName() : inputCol.getColumnLabel();
         String label = inputCol.getTableAlias() == null ? inputCol.getTableName() : inputCol.getTableAlias();
         outputList[ i ] = ColumnInfo3.derive( inputCol, inputCol.getCatalogName(), inputCol.getSchemaName(), inputCol.getBaseTableName(), label, label, name, name, inputCol.getDataType(), inputCol.getTypeName(), inputCol.getColumnSize(), inputCol.getPrecision(), inputCol.getScale(), inputCol.isNullable(), inputCol.isAutoIncrement(), inputCol.isReadOnly(), inputCol.isUnique(), inputCol.isIndexed(), inputCol.isPrimaryKey(), inputCol.isHidden(), inputCol.getDescription(), inputCol.getOrdinal() );
      }

      return outputList;
   }

   /**
    * Per-run working data shared by execute, prepareTableSchema, truncateTable, transferRows and
    * optimizeWriteMode.
    */
   class CacheState
   {
      /**
       * Set by prepareTableSchema or truncateTable. transferRows restores it on failure, and
       * execute closes it when state isn't kept.
       */
      public TableBackup   backup         = null;
      public ColumnInfo3[] columns        = null;
      /**
       * One entry per input column, holding an index into columns or -1 when that input column is
       * unmapped.
       */
      public Integer[]     columnMapping  = null;
      public boolean       tableExists    = false;
      /**
       * True only when the table was created during this state's preparation. It stops
       * transferRows from truncating the new table.
       */
      public boolean       tableCreated   = false;
      /**
       * Set after a successful truncate. optimizeWriteMode treats it like a fresh table.
       */
      public boolean       tableTruncated = false;

      public CacheState()
      {
      }
   }

   /**
    * Result of diffColumns. removedColumns holds cached columns, and modifiedColumns holds only
    * pairs with at least one flag set.
    */
   class SchemaDiff
   {
      public ColumnInfo3[] addedColumns;
      public ColumnInfo3[] removedColumns;
      public ColumnDiff[] modifiedColumns;
   }
}
