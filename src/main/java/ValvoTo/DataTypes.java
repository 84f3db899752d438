package ValvoTo;

/** Kinds of values the engine's value classes report. */
final class DataTypes {
    private DataTypes() {
    }

    enum Kind {
        /** A set of values (ExpressionSet); reported as java.sql.Types.OTHER. */
        SET(java.sql.Types.OTHER);

        private final int code;

        Kind(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }
}
