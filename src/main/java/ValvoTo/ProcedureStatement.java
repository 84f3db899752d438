package ValvoTo;

import java.nio.charset.Charset;

/**
 * A text statement run on a session outside of any statement object, its reply read into the
 * result given to execute: the SELECT of a procedure call's out parameters.
 */
public class ProcedureStatement {
    private Session session;
    private String sql;
    private DiagnosticLog log;

    public void prepare(Session session, String sql, DiagnosticLog log) {
        this.session = session;
        this.sql = sql;
        this.log = log;
    }

    /** Sends the statement with COM_QUERY and reads the reply's header into rows. */
    public void execute(ResultSetImpl rows) throws Exception {
        if (session == null) throw new SqlException("ProcedureStatement", "The statement is not prepared.");
        if (log != null) log.write(3, "ProcedureStatement", "Executing: " + sql);
        PacketStream stream = session.getPacketStream();
        PacketOutput out = new PacketOutput();
        out.writeByte(MessageReader.COM_QUERY);
        byte[] b = sql.getBytes(Charset.forName(session.getEncoding()));
        out.write(b, 0, b.length);
        stream.sendCommand(out.toBytes());
        rows.init(session, new PacketQueue(stream));
        rows.execute();
    }
}
