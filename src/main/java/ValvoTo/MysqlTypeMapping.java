package ValvoTo;

/** MySQL's naming for the SQL that a MySQL destination is written: names quoted with backticks. */
public class MysqlTypeMapping extends DialectDef {
}
