/*
 * Holds a procedure's parameter metadata as an ordered list keyed by column name, with each
 * accessor offered both by position and by name. Position lookups go through getItemAt and name
 * lookups through getItemByName, and both are declared to throw SqlException. Failed lookups can
 * be reported with the parameter-specific messages built in throwInvalidIndex and
 * throwInvalidName. The table name stored in each entry serves as the procedure name.
 * findColumnIndex offers a lookup that reports failure as -1 instead of throwing.
 */
package ValvoTo;

public class ProcedureParameterList extends MetadataList<ColumnMeta2> {

	public ProcedureParameterList() {
		super(new ColumnMeta2[0]);
	}

	public ProcedureParameterList(ColumnMeta2[] columns) {
        super(columns);
    }
	
	/**
	 * Every getter below follows this shape: it resolves the entry and returns one of its
	 * properties unchanged.
	 */
	public ColumnMeta2 getParameter(int paramIndex) throws SqlException {
		return this.getItemAt(paramIndex);
	}
	
	public ColumnMeta2 getParameter(String paramName) throws SqlException {
		return this.getItemByName(paramName);
	}

	// 返回指定列的名字。
	public String getParameterName(int parameterIndex) throws SqlException {
		return this.getItemAt(parameterIndex).getName();
	}
    public String getParameterName(String columnName) throws SqlException {
		return this.getItemByName(columnName).getName();
	}
    
    // 返回指定列的目录名。
	public String getCatalogName(int parameterIndex) throws SqlException {
		return this.getItemAt(parameterIndex).getCatalogName();
	}
	public String getCatalogName(String parameterName) throws SqlException {
		return this.getItemByName(parameterName).getCatalogName();
	}
	
	// 返回指定列的概要名。
    public String getSchemaName(int parameterIndex) throws SqlException {
	    return this.getItemAt(parameterIndex).getSchemaName();
    }
	public String getSchemaName(String parameterName) throws SqlException {
	    return this.getItemByName(parameterName).getSchemaName();
    }
	
	// 返回指定列的表名。
    public String getProcedureName(int parameterIndex) throws SqlException {
	    // The procedure name comes from the entry's table name field.
	    return this.getItemAt(parameterIndex).getTableName();
    }
	public String getProcedureName(String parameterName) throws SqlException {
	    return this.getItemByName(parameterName).getTableName();
    }
	
	// 返回指定列的名字。
    public String getColumnName(int parameterIndex) throws SqlException {
	    return this.getItemAt(parameterIndex).getColumnName();
    }
	public String getColumnName(String parameterName) throws SqlException {
	    return this.getItemByName(parameterName).getColumnName();
    }
	
	// 指定列的类型
	public int getDataType(int parameterIndex) throws SqlException {
		return this.getItemAt(parameterIndex).getDataType();
	}
	public int getDataType(String parameterName) throws SqlException {
		return this.getItemByName(parameterName).getDataType();
	}
	
	// 列的DBMS特定类型名
	public String getTypeName(int parameterIndex) throws SqlException {
		return this.getItemAt(parameterIndex).getTypeName();
	}
	public String getTypeName(String parameterName) throws SqlException {
		return this.getItemByName(parameterName).getTypeName();
	}
	
	// 返回指定列的有效列长度。
	public int getPrecision(int parameterIndex) throws SqlException {
		return this.getItemAt(parameterIndex).getPrecision();
	}
	public int getPrecision(String parameterName) throws SqlException {
		return this.getItemByName(parameterName).getPrecision();
	}
	
	// 返回描述列的备注。
    public String getRemarks(int parameterIndex) throws SqlException {
    	return this.getItemAt(parameterIndex).getRemarks();
    }
    public String getRemarks(String parameterName) throws SqlException {
    	return this.getItemByName(parameterName).getRemarks();
    }
	
	// 返回指定列中的值可以为空。
    public boolean isNullable(int parameterIndex) throws SqlException {
	    return this.getItemAt(parameterIndex).isNullable();
    }
	public boolean isNullable(String parameterName) throws SqlException {
	    return this.getItemByName(parameterName).isNullable();
    }
	
	// 返回指定列的比例。
    public int getScale(int parameterIndex) throws SqlException {
    	return this.getItemAt(parameterIndex).getScale();
    }
    public int getScale(String parameterName) throws SqlException {
    	return this.getItemByName(parameterName).getScale();
    }
	
	// 返回此表中列的索引（从1开头）。
    public int getOrdinalPosition(int parameterIndex) throws SqlException {
    	return this.getItemAt(parameterIndex).getOrdinalPosition();
    }
    public int getOrdinalPosition(String parameterName) throws SqlException {
    	return this.getItemByName(parameterName).getOrdinalPosition();
    }
	
	// 返回此列的字符数组的长度。
    public int getLength(int parameterIndex) throws SqlException {
    	return this.getItemAt(parameterIndex).getLength();
    }
    public int getLength(String parameterName) throws SqlException {
    	return this.getItemByName(parameterName).getLength();
    }

	@Override
	public String getValueAt(int parameterIndex, String itemName) throws SqlException {
		// Returns one named value of the parameter at the given position.
		return this.getItemAt(parameterIndex).getValue(itemName);
	}

	@Override
	public String getValueByName(String parameterName, String itemName) throws SqlException {
		return this.getItemByName(parameterName).getValue(itemName);
	}

	@Override
	public String[] getValuesAt(int parameterIndex, String itemName)
			throws SqlException {
		 // Returns all values of the parameter; itemName is not passed on.
		 return this.getItemAt(parameterIndex).getValues(); 
	}

	@Override
	public String[] getValuesByName(String parameterName) throws SqlException {
		return this.getItemByName(parameterName).getValues();
	}
	
	@Override
	public int compare(ColumnMeta2 p1, ColumnMeta2 p2) {
		
		// Orders entries by column name using case-sensitive String comparison; if either side is
		// null, the two count as equal.
		if(p1 != null && p2 != null) {
			return p1.getColumnName().compareTo(p2.getColumnName());
		}
		return 0;
	}
	
	@Override
	protected String getFieldValue(ColumnMeta2 p,
	        String valueName) {
		// Maps a value name, ignoring case, to a field of the parameter. ProcedureName reads the
		// table name, Direction returns the scale as text, and any unknown name falls back to the
		// table name.
		if(OsUtils.equalsIgnoreCase("CatalogName", valueName)) {
			return p.getCatalogName();
		} else if(OsUtils.equalsIgnoreCase("SchemaName", valueName)) {
			return p.getSchemaName();
		} else if(OsUtils.equalsIgnoreCase("ProcedureName", valueName)) {
			return p.getTableName();
		} else if(OsUtils.equalsIgnoreCase("ColumnName", valueName)) {
			return p.getColumnName();
		} else if(OsUtils.equalsIgnoreCase("Direction", valueName)) {
			return p.getScale() + "";
		} else {
			return p.getTableName();
		}
    }
	
	public int getColumnIndex(String columnName)
	{
		// Searches every parameter, regardless of procedure.
		return findColumnIndex(null, columnName);
	}
	
	// procedureName 可以为空
	public int findColumnIndex(String procedureName, String columnName)
	{
		try
		{
			// Returns the zero-based position of the first parameter whose column name matches
			// ignoring case, limited to entries whose table name matches procedureName when one is
			// given. Example: for columns a and b in procedure p, findColumnIndex("P", "B") gives
			// 1. A null column name never matches, and both a failed search and any exception give
			// -1.
			for(int i=0; i< this.getCount(); i++)
			{
				ColumnMeta2 columnMetaData = getItemAt(i);
				
				if(!OsUtils.isNullOrEmpty(procedureName))
				{
					if(!procedureName.equalsIgnoreCase(columnMetaData.getTableName()))
						continue;
				}
				
				if(columnName != null && columnName.equalsIgnoreCase(columnMetaData.getColumnName()))
					return i;
			}
		}
		catch(Exception ex)
		{
			return -1;
		}
		return -1;
	}
	
	// 返回所有参数
	public ColumnMeta2[] getAll()
	{
		// Copies the items into a new array, so replacing elements of the array leaves the list
		// unchanged.
		return items.toArray(new ColumnMeta2[items.size()]);
	}

	@Override
	protected String getKey(ColumnMeta2 param) {
		// The column name serves as each parameter's key.
		return param.getColumnName();
	}

	@Override
	protected void throwInvalidIndex(int iindex) throws SqlException {
		// When the list is not empty, the message names the procedure using the first parameter's
		// table name. Example: index 7 in a list for procedure p gives Invalid parameter index [7]
		// for procedure 'p'.
		if(getCount() > 0)
			throw new SqlException("SqlException",
	                ErrorFactory.format("Invalid parameter index [{0}] for procedure '{1}'.", iindex, getProcedureName(0)));
		else
			throw new SqlException("SqlException",
                ErrorFactory.format("Invalid parameter index [{0}].", iindex));
	}

	@Override
	protected void throwInvalidName(String name) throws SqlException {
		// Mirrors throwInvalidIndex: the procedure is named only when at least one parameter
		// exists.
		if(getCount() > 0)
			throw new SqlException("SqlException",
	                ErrorFactory.format("Invalid parameter name '{0}' for procedure '{1}'", name, getProcedureName(0)));
		else
			throw new SqlException("SqlException",
                ErrorFactory.format("Invalid parameter name '{0}'.", name));
	}
}
