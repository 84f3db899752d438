package ValvoTo;

/**
 * The plain builder: the dialect config with the standard engine.
 */
public class DefaultSqlBuilder extends SqlBuilder {

    public DefaultSqlBuilder(DialectDef config) {
        super(config);
    }

    /** A new builder on the same config, with a fresh engine. */
    @Override
    public SqlBuilder clone() {
        return new DefaultSqlBuilder(getConfig());
    }
}
