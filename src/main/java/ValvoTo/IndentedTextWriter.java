/*
 * Wraps a MarkupWriter behind unchecked methods. Each write or read delegates to the inner writer
 * and rethrows its SftpException as a WrappedException. The wrapper is also the writer's reporter
 * and passes its messages on to an optional listener, which can be replaced at any time.
 * Construction sets the writer up before any caller output.
 */
package ValvoTo;

import java.io.OutputStream;

public class IndentedTextWriter implements MarkupWriter.Reporter {
	private MessageListener listener;
	private MarkupWriter writer = null;

	public IndentedTextWriter() {
		this(null);
	}

	public IndentedTextWriter(MessageListener listener) {
		this(listener, null);
	}

	/**
	 * Without a handle, the wrapper itself is passed as the writer's handle.
	 */
	public IndentedTextWriter(MessageListener listener, Object handle) {
		this.listener = listener;
		
		// With initializing set and auto-flush off, a CRLF, a tab indent and an empty value are
		// written. A failure here is ignored, and the flag is cleared either way.
		try {
			writer = new MarkupWriter(this, handle == null ? this : handle);
			writer.initializing = true;
			writer.setAutoFlush(false);
			writer.write("\r\n");
			writer.writeIndent("\t");
			writer.writeValue("");
		} catch(SftpException ex) {}
		writer.initializing = false;
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	@Override
	public void report(int verbosity, String message) {
		// Messages are dropped while no listener is set.
		if (listener != null) {
			listener.onMessage(verbosity, message);
		}
	}
	public String getText() {return writer.getText();}
	/**
	 * Every delegating method below follows this pattern, so callers never have to handle
	 * SftpException.
	 */
	public void write(String value) { try{writer.write(value);}catch(SftpException ex){throw new WrappedException(ex);}}

	public String getContent() {return writer.getContent();}
	public void writeIndent(String divider) { try{writer.writeIndent(divider);}catch(SftpException ex){throw new WrappedException(ex);}}

	public byte[] toBytes() {return writer.toBytes();}

	public String getValue() {return writer.getValue();}
	public void writeValue(String attrOrValue) { try{writer.writeValue(attrOrValue);}catch(SftpException ex){throw new WrappedException(ex);}}

	public void finish() {try{writer.finish();}catch(SftpException ex){throw new WrappedException(ex);}}

	public String getNamedValue(String data) { try{return writer.getNamedValue(data);}catch(SftpException ex){throw new WrappedException(ex);}}

	public void startDocument() {try{writer.startDocument();}catch(SftpException ex){throw new WrappedException(ex);}}
	public void endDocument() {try{writer.endDocument();}catch(SftpException ex){throw new WrappedException(ex);}}

	public void writeTo(OutputStream output) { try{writer.writeTo(output);}catch(SftpException ex){throw new WrappedException(ex);}}

	public void writeEntry(String name, String value) {try{writer.writeEntry(name, value);}catch(SftpException ex){throw new WrappedException(ex);}}
	public void writeTagged(String namespace,String local, String value) {try{writer.writeTagged(namespace,local, value);}catch(SftpException ex){throw new WrappedException(ex);}}
	public void writeName(String key) {try{writer.writeName(key);}catch(SftpException ex){throw new WrappedException(ex);}}
	public void writeStart(String key) { try{writer.writeStart(key);}catch(SftpException ex){throw new WrappedException(ex);}}
	public void writeElement(String namespace, String key, String value) { try{writer.writeElement(namespace, key, value);}catch(SftpException ex){throw new WrappedException(ex);}}

	public void writeEnd(String key) { try{writer.writeEnd(key);}catch(SftpException ex){throw new WrappedException(ex);}}
	public void writeCData(String pending) { try{writer.writeCData(pending);}catch(SftpException ex){throw new WrappedException(ex);}}
	public void writeField(String str,boolean quoted,boolean forceQuoted) { try{writer.writeField(str, quoted,forceQuoted);}catch(SftpException ex){throw new WrappedException(ex);}}
	/**
	 * The only method that tolerates a missing inner writer.
	 */
	public void flushBuffer() {try{if (writer != null) writer.flushBuffer();}catch(SftpException ex){throw new WrappedException(ex);}}
}
