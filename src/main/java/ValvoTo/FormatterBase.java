package ValvoTo;

/**
 * Base of the formatters that also take a missing attribute or a list of values. A formatter
 * gives format (or evaluate, its other name) for one value, or formatArray for a list.
 */
public abstract class FormatterBase extends AttributeFormatter implements FunctionInfo {

    @Override
    public String format(String value, String[] params) throws SqlException {
        return evaluate(value, params);
    }

    /** One value; null when the attribute does not exist. */
    public String evaluate(String value, String[] params) throws SqlException {
        throw new SqlException(OsUtils.nameOf(this), "This formatter accepts only multi-valued attributes.");
    }

    /** The attribute's values, passed to formatArray. */
    @Override
    public String formatAttribute(String[] values, String[] params) throws SqlException {
        return formatArray(values, params);
    }

    /** By default a formatter of one value: more than one is an error, none is a missing value. */
    public String formatArray(String[] values, String[] params) throws SqlException {
        if (values != null && values.length > 1) {
            throw new SqlException(OsUtils.nameOf(this), "This formatter accepts only single valued attributes.");
        }
        return format(values == null || values.length == 0 ? null : values[0], params == null ? new String[0] : params);
    }
}
