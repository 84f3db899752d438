/*
 * Syntax error carrying fixed state 42601 and code 3; toSqlException converts it to a JDBC
 * SQLSyntaxErrorException with the same message, state and cause.
 */
package ValvoTo;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;

public class SqlSyntaxException extends SqlBaseException
{
	public SqlSyntaxException(String message, String detail)
	{
		super(3, "42601", message, detail, null);
	}

	public SqlSyntaxException(String message, String detail, Throwable cause)
	{
		super(3, "42601", message, detail, cause);
	}

	@Override
	public SQLException toSqlException()
	{
		SQLSyntaxErrorException e = new SQLSyntaxErrorException(getMessage(),
			getSqlState(), getCause());
		return e;
	}
}
