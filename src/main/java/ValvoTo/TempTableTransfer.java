package ValvoTo;

import java.sql.PreparedStatement;
import java.util.Vector;

/**
 * Writes rows into a temporary table first and then merges them into the target table; the
 * temporary table is dropped afterwards whether or not the transfer succeeded.
 */
class TempTableTransfer
    extends BaseBulkStatement
{
  // temporary rows cache
  private Vector<Vector> bufferedRows;

  /** 构造临时表传送器 */
  public TempTableTransfer(SqlExecutor __sqlExecutor, ExecutionContext __executionContext, int __transferMode)
  {
    super(__sqlExecutor, __executionContext, __transferMode);
  }

  /**
   * Never returns null: when nothing was inserted, an empty ChangeInfo is returned. The temporary
   * table is dropped and the insert statement closed even when an exception is rethrown.
   */
  @Override
  public ChangeInfo transferRows(DataSet __readerDataSet, PropertyPath __tablePath,
      ColumnInfo3[] __columnInfoList, Integer[] __columnIndexList, AlterOptions __callerAlterOptions) throws Exception
  {
    ChangeInfo __returnInfo = null;
    PreparedStatement __preparedStatement = null;
    PropertyPath __tempTablePath = null;
    try
    {
      if (observer != null)
        observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
            "Begin to transfer rows into the table {0}.",
            new String[] { __tablePath.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
      // Table naming, creation, insert and merge all run under the executor lock, so other code
      // locking on the same object cannot run between these steps.
      synchronized (executor.getLock())
      {
        // 根据参数生成临时表名。 generate __tempTablePath by parameters
        String __tempTableName = __callerAlterOptions.tempTableSuffix;
        // An empty suffix from the caller falls back to the fixed default, so the temporary name
        // always differs from the target name.
        if (DriverUtils.isEmpty(__tempTableName))
          __tempTableName = "cdata_d_temp";
        // Naming example with the default suffix: name "orders" and no table part gives
        // "orders_cdata_d_temp"; with table "t" it gives "t_orders_cdata_d_temp".
        if (DriverUtils.isEmpty(__tablePath.getTable()))
          __tempTablePath = new PropertyPath(__tablePath.getSchema(), __tablePath.getTable(),
              __tablePath.getName() + "_" + __tempTableName);
        else
          __tempTablePath = new PropertyPath(__tablePath.getSchema(), __tablePath.getTable(),
              __tablePath.getTable() + "_" + __tablePath.getName() + "_" + __tempTableName);
        // The executor may return a different path, and every later step, including the final
        // drop, uses the returned one.
        __tempTablePath = executor.resolveTablePath(__tempTablePath);
        // From-source mode builds the table from the reader's columns and maps them one to one.
        // The other mode uses the destination definition with the caller's column list and index
        // map.
        if (__callerAlterOptions.createFromSource)
        {
          // 复制源表元数据，生成临时表用于写入。 The temp table definition is as the source metadata
          __tempTablePath = recreateTempTable(__tempTablePath, __readerDataSet.getColumns(),
              __callerAlterOptions.tempTableKind);
          if (observer != null)
            observer.logFormat(2, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                "The temporary table {0} was created by source metadata. ",
                new String[] { __tempTablePath.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
          // 获取插入命令
          __preparedStatement = prepareInsert(__tempTablePath, __readerDataSet.getColumns(),
              identityIndexes(__readerDataSet.getColumns()), __callerAlterOptions);
          // 批量复制
          AlterOptions _insertOptions = __callerAlterOptions.clone();
          // A negative bulk batch size means "derive it": batchSize 10 gives 5000. Only the insert
          // options get this value; the merge still receives the caller's options.
          if (_insertOptions.bulkBatchSize < 0)
            _insertOptions.bulkBatchSize = _insertOptions.batchSize * 500;
          // When a bulk copy is available, addBatch and flushBatch buffer rows for it instead of
          // using the prepared statement.
          bulkCopy = executor.createBulkCopy(__callerAlterOptions);
          if (bulkCopy != null)
          {
            bulkCopy.setDestinationTable(__tempTablePath);
            bulkCopy.setColumns(__readerDataSet.getColumns());
            if (observer != null)
              observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                  "Use the BulkCopy mode to insert data to temporary table {0}",
                  new String[] { bulkCopy.getTableName(), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
          }
          try
          {
            // The unlock is in finally, so a failed insert does not leave the temporary table
            // locked before it is dropped.
            executor.lockTable(__tempTablePath);
            __returnInfo = insertRows(__preparedStatement, __readerDataSet, __readerDataSet.getColumns(),
                identityIndexes(__readerDataSet.getColumns()), _insertOptions);
          }
          finally
          {
            executor.unlockTable(__tempTablePath);
          }
        }
        else
        {
          // 创建临时表
          __tempTablePath = executor.createTempTable(__tablePath, __tempTablePath, true, __callerAlterOptions);
          if (observer != null)
            observer.logFormat(2, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                "The temporary table {0} was created by destination metadata. ",
                new String[] { __tempTablePath.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
          // 获取插入命令
          __preparedStatement = prepareInsert(__tempTablePath, __columnInfoList, __columnIndexList,
              __callerAlterOptions);
          // 批量复制
          AlterOptions _insertOptions = __callerAlterOptions.clone();
          if (_insertOptions.bulkBatchSize < 0)
            _insertOptions.bulkBatchSize = _insertOptions.batchSize * 500;
          bulkCopy = executor.createBulkCopy(__callerAlterOptions);
          if (bulkCopy != null)
          {
            bulkCopy.setDestinationTable(__tempTablePath);
            bulkCopy.setColumns(TableCreator.selectColumns(__columnInfoList, __columnIndexList));
            if (observer != null)
              observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                  "Use the BulkCopy mode to insert data to temporary table {0}",
                  new String[] { bulkCopy.getTableName(), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
          }
          try
          {
            executor.lockTable(__tempTablePath);
            __returnInfo = insertRows(__preparedStatement, __readerDataSet, __columnInfoList, __columnIndexList,
                _insertOptions);
          }
          finally
          {
            executor.unlockTable(__tempTablePath);
          }
        }
        if (observer != null)
          observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
              "{0} row(s) is inserted into the temporary table {1}",
              new String[] { (__returnInfo == null ? "0" : (__returnInfo.affectedRows + "")),
                  __tempTablePath.qualify('[', ']'), "SQL ", "Bulk  " },
              "SQL ", "Bulk  ");
        // 合并数据
        mergeIntoTarget(__tempTablePath, __tablePath, __callerAlterOptions);
        if (observer != null)
          observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
              "Merge rows from table {0} to {1}",
              new String[] { __tempTablePath.qualify('[', ']'), __tablePath.qualify('[', ']'), "SQL ", "Bulk  " },
              "SQL ", "Bulk  ");
      }
      if (observer != null)
        observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
            "{0} row(s) is inserted/updated into the table {1}.",
            new String[] { (__returnInfo == null ? "0" : (__returnInfo.affectedRows + "")),
                __tablePath.qualify('[', ']'), "SQL ", "Bulk  " },
            "SQL ", "Bulk  ");
    }
    catch (Exception e)
    {
      if (observer != null)
        observer.log(5, "[" + executor.getQueryId() + "|Q-Id]\t[" + "SQL " + "|" + "Bulk  "
            + "] [Temporary Table Mode] ",
            "Unable to transfer rows. " + DriverUtils.getErrorMessage(e), "SQL ", "Bulk  ");
      // The exception is rethrown after logging; the finally block below still drops the temporary
      // table.
      throw e;
    }
    finally
    {
      // 删除临时表
      if (__tempTablePath != null)
      {
        // A failed drop is only logged, so it never replaces the result or the exception already
        // being thrown.
        try
        {
          TableCreator.dropTable(executor, __tempTablePath);
          if (observer != null)
            observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
                "The temporary table {0} is deleted.",
                new String[] { __tempTablePath.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
        }
        catch (Exception e)
        {
          if (observer != null)
            observer.logFormat(2, "[" + executor.getQueryId() + "|Q-Id]\t[{2}|{3}] [Temporary Table Mode] ",
                "Unable to delete the temporary table: {0}. Error: {1}",
                new String[] { __tempTablePath.qualify('[', ']'), DriverUtils.getErrorMessage(e), "SQL ",
                    "Bulk  " },
                "SQL ", "Bulk  ");
        }
      }
      // 释放插入命令
      if (__preparedStatement != null)
        __preparedStatement.close();
    }
    if (__returnInfo == null)
      __returnInfo = new ChangeInfo();
    return __returnInfo;
  }

  // 准备临时表的insert语句
  @Override
  protected String buildInsertSql(PropertyPath __tablePath, ColumnInfo3[] __columnInfoList,
      Integer[] __columnIndexList, AlterOptions __callerAlterOptions) throws Exception
  {
    // Parameter names follow the position in __columnInfoList, not the mapped index. Entries
    // mapped to -1 are skipped but still use up their number. For example, indexes [0,-1,2] bind
    // columns 0 and 2 to @p1 and @p3. Positions past the end of either list have no parameter.
    NodeList __columnNodes = new NodeList();
    for (int i = 0; i < __columnInfoList.length && i < __columnIndexList.length; i++)
    {
      if (__columnIndexList[i] != -1)
        __columnNodes.add(new ExpressionColumn(__columnInfoList[__columnIndexList[i]].getName(),
            new ColumnRef("@p" + (i + 1))));
    }
    InsertStatement __insertallocation = new InsertStatement(null);
    __insertallocation.setTable(__tablePath);
    __insertallocation.setColumns(__columnNodes);
    return executor.buildSql(__insertallocation);
  }

  // 将缓存的行通过 bulkcopy 写入
  @Override
  protected ChangeInfo flushBatch(PreparedStatement __preparedStatement) throws Exception
  {
    // Without a bulk copy, rows went to the prepared statement in addBatch, so the base class
    // flushes them.
    if (bulkCopy == null)
      return super.flushBatch(__preparedStatement);
    try
    {
      // With nothing buffered, the result reports zero rows.
      ChangeInfo __returnInfo = new ChangeInfo();
      // bulkcopy插入
      if (bufferedRows != null && bufferedRows.size() > 0)
      {
        // 创建DataSet
        DataSet __tempDataSet = new EmptyDataSet(this.executor.connectionContext, null)
            .fill(bulkCopy.getColumns(), bufferedRows).getDataSet();
        // Command
        UpdateCommand2 _updateCommand = new UpdateCommand2(__tempDataSet, this.executor.connectionContext);
        // The buffer is cleared only after the write returns, so rows stay buffered if the write
        // throws.
        bulkCopy.write(_updateCommand);
        __returnInfo.affectedRows = bufferedRows.size();
        bufferedRows.clear();
      }
      return __returnInfo;
    }
    finally
    {
    }
  }

  // 缓存一行参数
  @Override
  protected void addBatch(PreparedStatement __preparedStatement, Object[] __queryParameters) throws Exception
  {
    // Each call copies the parameter values into a new row vector, so the caller may reuse its
    // array for the next row.
    if (bulkCopy == null)
      super.addBatch(__preparedStatement, __queryParameters);
    else
    {
      if (bufferedRows == null)
        bufferedRows = new Vector<Vector>();
      Vector __row = new Vector();
      for (int i = 0; i < __queryParameters.length; i++)
        __row.add(__queryParameters[i]);
      bufferedRows.add(__row);
    }
  }

  /*** 合并临时表数据到目标表
   * 
   * @param __tempTablePath  临时表名
   * @param __targetTablePath 目标表名
   * @param __callerAlterOptions 选项 */
  protected void mergeIntoTarget(PropertyPath __tempTablePath, PropertyPath __targetTablePath, AlterOptions __callerAlterOptions) throws Exception
  {
    // 是否需要事务
    boolean __needTransaction = __callerAlterOptions.useTransaction;
    // A transaction is used only when the options ask for one. endTransaction runs only when
    // beginTransaction reported that this call started it. The savepoint is set in either case.
    boolean __transactionStarted = false;
    if (__needTransaction)
      // 开始事务
      __transactionStarted = beginTransaction();
    if (__needTransaction)
      // 保存还原点
      executor.setSavepoint();
    try
    {
      executor.mergeTable(__tempTablePath, __targetTablePath, __callerAlterOptions);
      if (__needTransaction)
        // 提交事务
        executor.commit();
    }
    catch (Exception e)
    {
      // A failed rollback is only logged, so the merge exception is what the caller sees.
      if (__needTransaction)
      {
        try
        {
          // 还原事务
          executor.rollback();
        }
        catch (Exception e1)
        {
          if (observer != null)
            observer.log(1, "[" + executor.getQueryId() + "|Q-Id]\t[" + "SQL " + "|" + "Bulk  " + "] ",
                "Unable to rollback transaction. Error: " + DriverUtils.getErrorMessage(e1), "SQL ", "Bulk  ");
        }
      }
      throw e;
    }
    finally
    {
      // 结束事务
      if (__needTransaction && __transactionStarted)
        endTransaction();
    }
  }

  // 重新生成临时表
  private PropertyPath recreateTempTable(PropertyPath tempTablePath, ColumnInfo3[] sourceColumns, String tableTarget)
      throws Exception
  {
    try
    {
      // A leftover table with the same name is dropped so the new definition comes only from the
      // source columns. A failed drop is just logged, and creation is still attempted.
      if (TableCreator.tableExists(executor, tempTablePath))
        TableCreator.dropTable(executor, tempTablePath);
      if (observer != null)
      {
        observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
            "The temporary table {0} was dropped.",
            new String[] { tempTablePath.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
      }
    }
    catch (Exception e)
    {
      if (observer != null)
      {
        observer.logFormat(2, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
            "Unable to drop the temporary table {0}.",
            new String[] { tempTablePath.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
      }
    }
    // 生成临时表
    TableCreator.createTable(executor, tempTablePath, sourceColumns, executor.getCreateOptions(false), null);
    if (observer != null)
      observer.logFormat(5, "[" + executor.getQueryId() + "|Q-Id]\t[{1}|{2}] [Temporary Table Mode] ",
          "The temporary table {0} was created.",
          new String[] { tempTablePath.qualify('[', ']'), "SQL ", "Bulk  " }, "SQL ", "Bulk  ");
    return tempTablePath;
  }

  // 返回按原顺序排列的全部列索引 (0..n-1)
  private Integer[] identityIndexes(ColumnInfo3[] sourceColumns)
  {
    // Example: three source columns give [0, 1, 2].
    Integer[] __sourceColumnList = new Integer[sourceColumns.length];
    for (int i = 0; i < sourceColumns.length; i++)
      __sourceColumnList[i] = i;
    return __sourceColumnList;
  }
}
