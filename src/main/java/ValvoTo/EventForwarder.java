/*
 * Acts as a connection that passes metadata, message and row-status callbacks on to the sink given
 * at construction, only when that sink is a TableDataSink; otherwise each callback is dropped. It
 * supplies the base class with entry factories and the three Vectors it stores buffers, queued and
 * pending entries in. It handles the GoogleProjectId and OAuthAuthorization settings itself and
 * leaves every other setting to the base class.
 */
package ValvoTo;

import java.util.Vector;

public class EventForwarder extends ConnectionBase<BufferEntry, QueueEntry, PendingEntry>
{
    private Vector buffers = new Vector();
    private Vector queue = new Vector();
    private Vector pending = new Vector();

    private TableDataSink listener = null;

    public EventForwarder(Object sink, Object config)
    {
        super(sink, config, 0);
        // Any other sink type leaves listener null, turning every on* method below into a no-op.
        if ((sink instanceof TableDataSink)) this.listener = ((TableDataSink)sink);
        this.enabled = true;
    }

    @Override
    protected BufferEntry createBufferEntry()
    {
        return new BufferEntry();
    }

    @Override
    protected QueueEntry createQueueEntry()
    {
        return new QueueEntry();
    }

    @Override
    protected PendingEntry createPendingEntry()
    {
        return new PendingEntry();
    }

    @Override
    protected Vector getBuffers()
    {
        // Field initializers run only after super(...) returns, so a call made during the base
        // constructor would find null here; the same check guards queue and pending.
        if (this.buffers == null) this.buffers = new Vector();
        return this.buffers;
    }

    @Override
    protected Vector getQueue()
    {
        if (this.queue == null) this.queue = new Vector();
        return this.queue;
    }

    @Override
    protected Vector getPending()
    {
        if (this.pending == null) this.pending = new Vector();
        return this.pending;
    }

    @Override
    protected String handleSetting(ConnectionSetting setting)
            throws SftpException
    {
        if (setting.nameEquals("GoogleProjectId")) {
            // A flag-only setting is a read: it returns the current value and changes nothing.
            if (setting.isFlagOnly()) return getGoogleProjectId();
            setGoogleProjectId(setting.getValue());
        }else if (setting.nameEquals("OAuthAuthorization")) {
            if (setting.isFlagOnly()) return getOAuthAuthorization();
            setOAuthAuthorization(setting.getValue());
        } else {
            return super.handleSetting(setting);
        }
        // An empty string marks a handled write for either of the two settings above.
        return "";
    }

    @Override
    public void onTable(String catalog, String schema, String table, String type)
    {
        // Each callback forwards its arguments unchanged, in the same order, or does nothing when
        // there is no listener.
        if (this.listener != null) this.listener.onTable(catalog, schema, table, type);
    }

    @Override
    public void onRowStatus(int row, int count, boolean[] flags)
    {
        if (this.listener != null) this.listener.onRowStatus(row, count, flags);
    }

    @Override
    public void onMessage(String code, String text)
    {
        if (this.listener != null) this.listener.onMessage(code, text);
    }

    @Override
    public void onColumn(String catalog, String schema, String table, long size, String column, String dataType, String typeName, String defaultValue, String description, boolean nullable, boolean key)
    {
        if (this.listener != null) this.listener.onColumn(catalog, schema, table, size, column, dataType, typeName, defaultValue, description, nullable, key);
    }

    @Override
    public void onParameter(int index, String name, String type, long size, String mode, String defaultValue, String description)
    {
        if (this.listener != null) this.listener.onParameter(index, name, type, size, mode, defaultValue, description);
    }

    @Override
    public void onProperty(String name, String value)
    {
        if (this.listener != null) this.listener.onProperty(name, value);
    }
}
