/*
 * Downloads one binary log file over a bound packet stream and writes it to disk, as a command
 * that yields no result rows. The constructor picks the folder and file name out of the command
 * arguments, and bind supplies the session and packet queue. A single execute call then reads
 * packets until an end marker or a rotate event and appends them to the file. After a successful
 * run the finished flag makes later execute calls return at once. getResultColumns describes the
 * four arguments the command accepts.
 */
package ValvoTo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.List;

public class BinlogDumpCommand extends ResultSetImpl {

	public final static String DUMP_NAME = "SYS_COM_BINLOG_DUMP";
	
	public final static String
	    SERVER_ID_COLUMN = "server_id",
	    BINLOG_FILENAME_COLUMN = "binlog_filename", 
	    BINLOG_POS_COLUMN = "binlog_pos",
	    DOWNLOAD_FOLDER_COLUMN = "download_folder";
	
	public final static String SET_CHECKSUM_SQL = "SET @master_binlog_checksum = 'NONE', @source_binlog_checksum = 'NONE'";
	
	 // 0xfe62696e.
    private final static byte[] BINLOG_MAGIC = 
    	new byte[] { (byte)0xfe, (byte)0x62, (byte)0x69, (byte)0x6e };
    
    private final static String BINLOG_TAG = "BinLog";
	/**
	 * Built lazily by getResultColumns and reused on every later call; it is static, so all
	 * instances share one array.
	 */
	private static ProcedureColumnInfo[] cachedColumns;

	/**
	 * Set by bind; its encoding and capabilities are used only to decode an error packet.
	 */
	private Session context;
	
    /**
     * Null until bind is called; while it is null, execute returns -1 without reading.
     */
    private PacketQueue reader;
    
    private String binlogFilename;
    
    private String outputPath;
    
    private String downloadFolder;
    
    /**
     * Set only after a complete download; a failed execute leaves it false.
     */
    private boolean finished;

	public BinlogDumpCommand
		(ConnectionContext context, ConnectionOptions options, List<CommandArgument> authorizationTokens) {
		super(context, options);

		// Arguments are matched by name ignoring case. When a name repeats, the last value wins,
		// and a missing folder or file name stays null.
		String downloadFolder = null;
		for(CommandArgument o : authorizationTokens) {
			// 提取下载的文件位置
    		if(OsUtils.equalsIgnoreCase(o.getName(), DOWNLOAD_FOLDER_COLUMN)) {
    			downloadFolder = o.getStringValue();
    		} else if(OsUtils.equalsIgnoreCase(o.getName(), BINLOG_FILENAME_COLUMN)) {
    			// 提取下载的文件名
    			binlogFilename = o.getStringValue();
    		} 
		}
		this.downloadFolder = downloadFolder;
		// The output path is fixed here, before bind, and is checked against the folder only in
		// execute.
		this.outputPath = OsUtils.combinePath(downloadFolder, binlogFilename);
	}

	/**
	 * Canonical forms resolve '..' segments and links, and Path.startsWith compares whole name
	 * elements. Example: folder /data/dl with file name ../x resolves to /data/x, which does not
	 * start with /data/dl, so the result is false. A target equal to the folder itself is refused
	 * as well, and an empty folder means the working directory.
	 */
	private boolean isInsideDownloadFolder() throws IOException {
		String folder = OsUtils.isNullOrEmpty(downloadFolder) ? "." : downloadFolder;
		File base = new File(folder).getCanonicalFile();
		File target = new File(this.outputPath).getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}

	@Override
	public void bind(Session context, PacketQueue reader) {
		this.context = context;
		this.reader = reader;
	}
	
	@Override
	public void close() throws Exception {
		super.close();
	}

	/**
	 * The command returns no rows, so the column, row and value accessors below all report empty
	 * results.
	 */
	@Override
	public ColumnInfo[] getColumns() throws Exception{
		return new ColumnInfo[0];
	}

	@Override
	public boolean next() throws Exception {
		return false;
	}

	@Override
	public boolean fetch(int fetchSize) throws Exception {
		return false;
	}

	@Override
    public int execute() throws Exception{
    	
    	if(reader == null || finished)
    		return (-1);
        
        // The first packet is only checked for its status byte; its contents are never written to
        // the file.
        byte[] packet = reader.readChunk(true);
        
        int header = ConfigUtil.readUnsignedByte(packet, 0);
        if (header != 0) {
            // 255 marks an error packet, whose message becomes the exception text; a malformed
            // error packet is reported with the parse failure instead.
            if (header == 255) {
                try {
					ErrorPacket error = 
						MessageReader.readError(new PacketBuffer2(packet), context.getEncoding(), context.getCapabilities());
					
					throw new SqlException(BINLOG_TAG, error.getMessage());
					
				} catch (PacketFormatException e) {
					throw new SqlException(BINLOG_TAG, ErrorMessages.describe(e));
				}
            }
            throw new SqlException(BINLOG_TAG, 
            		OsUtils.format("Unknown packet header, content: {0}.", OsUtils.toHexString(packet)));
        }

        FileOutputStream fos = null;
        
        try {
        	
        	// Checked after the first reply, so a bad name fails before the file is created; the
        	// catch below rewraps this exception like any other failure.
        	if (this.outputPath == null || !isInsideDownloadFolder())
        		throw new SqlException(BINLOG_TAG, 
        			OsUtils.format("Invalid binlog file name: {0}.", binlogFilename));
        	
        	// Opening the stream truncates any existing file at this path.
        	fos = new FileOutputStream(this.outputPath);
        	
        	// 写 magic
        	fos.write(BINLOG_MAGIC);
        	
        	// Each pass writes one event. The loop ends on a null chunk, on a 254 packet, or after
        	// writing the event whose type byte is 4.
        	do {
        		packet = reader.readChunk(true);
        		// A null chunk ends the download as though the stream were complete.
        		if (packet == null)
        			break;
        		
        		// 响应包的类型
        		header = ConfigUtil.readUnsignedByte(packet, 0);
        		if(header != 0) {
        			// 254 ends the stream normally; any other nonzero type aborts the download.
        			if (header == 254)
        				break;
        			
        			throw new SqlException(BINLOG_TAG, OsUtils.format("Unknown packet type, content: {0}.", OsUtils.toHexString(packet)));
        		}
        		
        		// The OK byte of each packet is left out of the file. The loop condition reads
        		// the event type (byte 5) after the event has been written.
        		fos.write(packet, 1, packet.length - 1);
        		
        	} while(packet[5] != 4); // 直到 Rotate Log Event
        	
		} catch (Exception e) {
            // Every failure inside the try, including the two SqlExceptions thrown above, reaches
            // the caller wrapped in this message, with the original as the cause.
            throw new SqlException(BINLOG_TAG, 
            	OsUtils.formatMessage("Failed to download the Binlog file, file name: {0}, error: {1}.", 
            		new String[] { binlogFilename, OsUtils.getErrorMessage(e) }), e);
		} finally {
			// The stream is closed on success and on failure alike; an IOException from close
			// propagates out of execute.
			if(fos != null)
				fos.close();
		}
        
        finished = true;
        
        // Always -1, whether or not anything was downloaded.
        return (-1);
    }

	@Override
	public Object getObject(int columnIndex) throws Exception {
		return null;
	}

	@Override
	public Object getValue(int offset, int columnIndex) throws Exception {
		return null;
	}

	@Override
	public int getRowCount() {
		return 0;
	}

	@Override
	public int getColumnCount() {
		return 0;
	}

	@Override
	public void setObserver(Observer ob) {
		
	}

	/**
	 * Each entry carries its ordinal 0 to 3, a 'binlog.'-prefixed qualified name and the bare
	 * column name. server_id and binlog_pos are declared INTEGER and the other two VARCHAR.
	 */
	public static ProcedureColumnInfo[] getResultColumns() {
		// Concurrent first calls may each build an array; the last assignment is the one kept.
		if(cachedColumns == null) {
			String procedureName = DUMP_NAME, schemaName = "binlog.";
			ProcedureColumnInfo[] mds = new ProcedureColumnInfo[4];
			mds[0] = new ProcedureColumnInfo(0, schemaName + SERVER_ID_COLUMN, 
				null, null, procedureName, SERVER_ID_COLUMN, 1, Types.INTEGER, 10, 0, 0, false, true, "INTEGER", null, null);
			
			mds[1] = new ProcedureColumnInfo(1, schemaName + BINLOG_FILENAME_COLUMN, 
				null, null, procedureName, BINLOG_FILENAME_COLUMN, 1, Types.VARCHAR, 128, 128, 0, false, true, "VARCHAR", null, null);
			
			mds[2] = new ProcedureColumnInfo(2, schemaName + BINLOG_POS_COLUMN, 
				null, null, procedureName, BINLOG_POS_COLUMN, 1, Types.INTEGER, 10, 0, 0, false, true, "INTEGER", null, null);
			
			mds[3] = new ProcedureColumnInfo(3, schemaName + DOWNLOAD_FOLDER_COLUMN, 
				null, null, procedureName, DOWNLOAD_FOLDER_COLUMN, 1, Types.VARCHAR, 128, 128, 0, false, true, "VARCHAR", null, null);
			
			cachedColumns = mds;
		}
		return cachedColumns;
	}
}
