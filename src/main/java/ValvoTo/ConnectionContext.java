package ValvoTo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A statement on a server connection. Command type 1 runs SQL: as COM_QUERY with text results,
 * or, when parameters are set, as a prepared statement (COM_STMT_PREPARE / COM_STMT_EXECUTE)
 * with binary results; the parameters take the places of the ? and @name markers of the text.
 * Type 4 calls the stored procedure named by the text with the parameters in order, out
 * parameters as @name user variables. Type 18 downloads a binary log (COM_BINLOG_DUMP) with
 * the arguments server_id, binlog_filename, binlog_pos and download_folder.
 */
public class ConnectionContext extends QueryStatement implements DataStatement {
    public static final int SQL = 1, PROCEDURE = 4, BINLOG_DUMP = 18;

    private final ConnectionOptions connection;
    private Command command;
    private Object callPlan;
    private String sql;
    private int commandType;
    private int timeout;
    private StatementType statementType;
    private final List<CommandArgument> parameters = new ArrayList<CommandArgument>();
    private int statementId = -1;

    public ConnectionContext(String sql, int commandType, ConnectionOptions connection) {
        this.sql = sql;
        this.commandType = commandType;
        this.connection = connection;
    }

    public ConnectionContext(ConnectionOptions connection, Command command) {
        this.connection = connection;
        this.command = command;
    }

    public Command getCommand() { return command; }

    public void setCommand(String sql, int commandType) {
        this.sql = sql;
        this.commandType = commandType;
        parameters.clear();
    }

    public Object getCallPlan() { return callPlan; }

    public void setCallPlan(Object callPlan) { this.callPlan = callPlan; }

    /** Seconds after which the caller cancels the query; 0 for none. */
    public int getTimeout() { return timeout; }

    public void setTimeout(int timeout) { this.timeout = timeout; }

    public ConnectionOptions getConnection() { return connection; }

    public void setStatementType(StatementType statementType) { this.statementType = statementType; }

    public StatementType getStatementType() { return statementType; }

    /** A value for the marker ?/@name; type is a protocol type code, value null for NULL. */
    public void setParameter(String name, int type, String value) {
        parameters.add(new CommandArgument(name, type, value));
    }

    /** A user variable @name passed through to the server as written. */
    public void addUserVariable(String name) {
        parameters.add(new CommandArgument(name, -1, null));
    }

    /** An out parameter of a procedure, returned in the user variable @name. */
    public void registerOutParameter(String name) {
        parameters.add(new CommandArgument(name, -2, null));
    }

    public int executeUpdate() throws Exception {
        ResultSetImpl rs = executeQuery();
        try {
            return Math.max(rs.getAffectedRows(), 0);
        } finally {
            rs.close();
        }
    }

    /** Runs the command: a result set, whose getAffectedRows is the update count for a change. */
    public ExecutionResult execute() throws Exception {
        return executeQuery();
    }

    /** Gets ready for a batch: a statement prepared earlier is freed, so the batch prepares its own. */
    public void prepareBatch() throws Exception {
        if (!connection.isOpen()) throw new SqlException("Statement", "The connection is not open.");
        release();
    }

    /**
     * Runs the SQL once per parameter set of the item, prepared once on the server, and keeps
     * each set's update count or error in the item. A pipelined item sends all sets before it
     * reads the replies.
     */
    public void executeBatch(BatchItem item) throws Exception {
        PacketStream stream = connection.getPacketStream();
        boolean[] sent = new boolean[item.getCount()];
        boolean[] binary = new boolean[item.getCount()];
        try {
            for (int i = 0; i < item.getCount(); i++) {
                parameters.clear();
                ItemList set = item.getParameters(i);
                if (set != null) {
                    for (ParamInfo p : set) {
                        if (p instanceof UserVariable) addUserVariable(p.getName());
                        else setParameter(p.getName(), 254, p.getStringValue());
                    }
                }
                try {
                    List<CommandArgument> values = new ArrayList<CommandArgument>();
                    String native_ = bindMarkers(sql, values);
                    if (values.isEmpty()) {
                        PacketOutput out = new PacketOutput();
                        out.writeByte(MessageReader.COM_QUERY);
                        byte[] b = native_.getBytes(Charset.forName(connection.getEncoding()));
                        out.write(b, 0, b.length);
                        stream.sendCommand(out.toBytes());
                    } else {
                        if (statementId < 0) prepare(stream, native_, values.size());
                        int[] types = new int[values.size()];
                        String[] vals = new String[values.size()];
                        for (int j = 0; j < types.length; j++) {
                            types[j] = values.get(j).getType();
                            vals[j] = values.get(j).getStringValue();
                        }
                        ExecutePacketWriter writer = new ExecutePacketWriter();
                        MessageReader.writeExecute(writer, statementId, types, vals, connection.getParameterEncoding());
                        stream.sendCommand(writer.toBytes());
                        binary[i] = true;
                    }
                    sent[i] = true;
                } catch (SqlException ex) {
                    if (!connection.isOpen()) throw ex;
                    item.setResult(i, -3, ex);
                }
                if (sent[i] && !item.isPipelined()) readBatchReply(item, i, binary[i], stream);
            }
            if (item.isPipelined()) {
                for (int i = 0; i < sent.length; i++) {
                    if (sent[i]) readBatchReply(item, i, binary[i], stream);
                }
            }
        } finally {
            parameters.clear();
            release();
        }
    }

    private void readBatchReply(BatchItem item, int index, boolean binary, PacketStream stream) throws Exception {
        ResultSetImpl rs = new ResultSetImpl(null, connection);
        rs.setBinary(binary);
        rs.bind(connection.getSession(), new PacketQueue(stream));
        try {
            int count = rs.execute();
            rs.close();
            item.setResult(index, Math.max(count, 0), null);
        } catch (SqlException ex) {
            if (!connection.isOpen()) throw ex;
            item.setResult(index, -3, ex);
        }
    }

    /** Sends the command and reads the reply's header; rows are read by the result. */
    public ResultSetImpl executeQuery() throws Exception {
        if (!connection.isOpen()) throw new SqlException("Statement", "The connection is not open.");
        PacketStream stream = connection.getPacketStream();
        if (commandType == BINLOG_DUMP) return dumpBinlog(stream);
        String text = commandType == PROCEDURE ? callText() : sql;
        List<CommandArgument> values = new ArrayList<CommandArgument>();
        String native_ = bindMarkers(text, values);
        ResultSetImpl rs = commandType == PROCEDURE ? new ProcedureResultSet(this, connection) : new ResultSetImpl(this, connection);
        if (values.isEmpty()) {
            PacketOutput out = new PacketOutput();
            out.writeByte(MessageReader.COM_QUERY);
            byte[] b = native_.getBytes(Charset.forName(connection.getEncoding()));
            out.write(b, 0, b.length);
            stream.sendCommand(out.toBytes());
        } else {
            prepare(stream, native_, values.size());
            int[] types = new int[values.size()];
            String[] vals = new String[values.size()];
            for (int i = 0; i < types.length; i++) {
                types[i] = values.get(i).getType();
                vals[i] = values.get(i).getStringValue();
            }
            ExecutePacketWriter writer = new ExecutePacketWriter();
            MessageReader.writeExecute(writer, statementId, types, vals, connection.getParameterEncoding());
            stream.sendCommand(writer.toBytes());
            rs.setBinary(true);
        }
        rs.bind(connection.getSession(), new PacketQueue(stream));
        try {
            rs.execute();
        } catch (SqlException ex) {
            release();
            throw ex;
        }
        if (native_.regionMatches(true, 0, "USE ", 0, 4)) {
            connection.setDatabase(OsUtils.unquote(native_.substring(4).trim(), true));
        }
        return rs;
    }

    /** CALL name(...) with a ? per in parameter and @name per out parameter or user variable. */
    private String callText() {
        StringBuilder b = new StringBuilder("CALL ").append(sql).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            CommandArgument p = parameters.get(i);
            if (i > 0) b.append(", ");
            b.append(p.getType() < 0 ? "@" + p.getName().replaceFirst("^@", "") : "?");
        }
        return b.append(')').toString();
    }

    /**
     * Replaces each @name marker of a set parameter by ?, and lists the values in marker order:
     * ? markers take the positional parameters in turn. Quoted text and comments are skipped.
     */
    private String bindMarkers(String text, List<CommandArgument> values) throws SqlException {
        List<CommandArgument> positional = new ArrayList<CommandArgument>();
        for (CommandArgument p : parameters) {
            if (p.getType() >= 0) positional.add(p);
        }
        if (positional.isEmpty()) return text;
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                int end = i + 1;
                while (end < text.length() && text.charAt(end) != c) end += text.charAt(end) == '\\' ? 2 : 1;
                out.append(text, i, Math.min(end + 1, text.length()));
                i = end;
            } else if (c == '-' && text.startsWith("--", i) || c == '#') {
                int end = text.indexOf('\n', i);
                end = end < 0 ? text.length() : end;
                out.append(text, i, end);
                i = end - 1;
            } else if (c == '/' && text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                end = end < 0 ? text.length() : end + 2;
                out.append(text, i, end);
                i = end - 1;
            } else if (c == '?') {
                if (next >= positional.size()) {
                    throw new SqlException("Statement", "The number of parameter names and values do not match.");
                }
                values.add(positional.get(next++));
                out.append('?');
            } else if (c == '@' && i + 1 < text.length() && text.charAt(i + 1) != '@') {
                int end = i + 1;
                while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) end++;
                CommandArgument p = find(positional, text.substring(i, end));
                if (p != null) {
                    values.add(p);
                    out.append('?');
                } else {
                    out.append(text, i, end);
                }
                i = end - 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static CommandArgument find(List<CommandArgument> list, String marker) {
        String name = marker.substring(1);
        for (CommandArgument p : list) {
            String n = p.getName() == null ? "" : p.getName().replaceFirst("^@", "");
            if (n.equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    private void prepare(PacketStream stream, String text, int count) throws Exception {
        PacketOutput out = new PacketOutput();
        out.writeByte(MessageReader.COM_STMT_PREPARE);
        byte[] b = text.getBytes(Charset.forName(connection.getEncoding()));
        out.write(b, 0, b.length);
        stream.sendCommand(out.toBytes());
        byte[] reply = stream.readPayload();
        if (MessageReader.readType(reply) == 0xFF) {
            throw MessageReader.readError(new PacketBuffer2(reply), connection.getEncoding(), connection.getCapabilities()).toException("MySQL");
        }
        PacketBuffer2 r = new PacketBuffer2(reply);
        r.skip(1);
        statementId = (int) r.readInt(4);
        int columns = (int) r.readInt(2);
        int params = (int) r.readInt(2);
        // parameter and column definitions, each list ended by EOF
        for (int i = params > 0 ? params + 1 : 0; i > 0; i--) stream.readPayload();
        for (int i = columns > 0 ? columns + 1 : 0; i > 0; i--) stream.readPayload();
        if (params != count) {
            release();
            throw new SqlException("Statement", "The number of parameter names and values do not match.");
        }
    }

    private ResultSetImpl dumpBinlog(PacketStream stream) throws Exception {
        long serverId = 0, position = 4;
        String file = null;
        for (CommandArgument p : parameters) {
            if (OsUtils.equalsIgnoreCase(p.getName(), BinlogDumpCommand.SERVER_ID_COLUMN) && p.getStringValue() != null) {
                serverId = Long.parseLong(p.getStringValue().trim());
            } else if (OsUtils.equalsIgnoreCase(p.getName(), BinlogDumpCommand.BINLOG_POS_COLUMN) && p.getStringValue() != null) {
                position = Long.parseLong(p.getStringValue().trim());
            } else if (OsUtils.equalsIgnoreCase(p.getName(), BinlogDumpCommand.BINLOG_FILENAME_COLUMN)) {
                file = p.getStringValue();
            }
        }
        if (OsUtils.isEmpty(file)) throw new SqlException("Statement", "The binlog_filename argument is required.");
        PacketOutput out = new PacketOutput();
        out.writeByte(MessageReader.COM_BINLOG_DUMP);
        out.writeInt(position, 4);
        out.writeInt(1, 2); // BINLOG_DUMP_NON_BLOCK: end with EOF instead of waiting for new events
        out.writeInt(serverId, 4);
        byte[] name = file.getBytes(Charset.forName("UTF-8"));
        out.write(name, 0, name.length);
        stream.sendCommand(out.toBytes());
        BinlogDumpCommand dump = new BinlogDumpCommand(this, connection, new ArrayList<CommandArgument>(parameters));
        dump.bind(connection.getSession(), new PacketQueue(stream));
        dump.execute();
        return dump;
    }

    /** Frees the prepared statement on the server (COM_STMT_CLOSE has no reply). */
    public void release() throws SqlException {
        if (statementId < 0 || !connection.isOpen()) return;
        PacketOutput out = new PacketOutput();
        out.writeByte(MessageReader.COM_STMT_CLOSE);
        out.writeInt(statementId, 4);
        statementId = -1;
        connection.getPacketStream().sendCommand(out.toBytes());
    }

    public void close() throws SqlException {
        release();
    }
}
