package ValvoTo;

/**
 * The ROUTINE_DEFINITION text of a procedure: its name and parameter list, such as
 * "PROCEDURE p(IN a INT, OUT b VARCHAR)". The return value of a function (direction 5) is left
 * out of the list.
 */
public class RoutineDefinitionBuilder {
    private String name;
    private ProcedureColumnInfo[] parameters;

    public void setName(String name) { this.name = name; }

    public void setParameters(ProcedureColumnInfo[] parameters) { this.parameters = parameters; }

    public String build() {
        StringBuilder b = new StringBuilder("PROCEDURE ").append(name).append('(');
        int n = 0;
        if (parameters != null) {
            for (ProcedureColumnInfo p : parameters) {
                if (p.getDirection() == 5) continue;
                if (n++ > 0) b.append(", ");
                b.append(p.getDirection() == 4 ? "OUT " : p.getDirection() == 2 ? "INOUT " : "IN ").append(p.getName());
                if (p.getTypeName() != null) b.append(' ').append(p.getTypeName());
            }
        }
        return b.append(')').toString();
    }
}
