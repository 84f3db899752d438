package ValvoTo;

import java.util.HashMap;
import java.util.Map;

/**
 * A coder that reads its bound input streams and writes its bound output streams, identified by
 * a method id. compress runs it once; getResult then holds the coder properties.
 */
abstract class StreamFilter {
    private final long methodId;
    protected final Map<Integer, InputEndpoint> inputs = new HashMap<>();
    protected final Map<Integer, OutputEndpoint> outputs = new HashMap<>();

    StreamFilter(long methodId) {
        this.methodId = methodId;
    }

    public long getMethodId() {
        return methodId;
    }

    public void bindInput(int inputIndex, InputEndpoint stream) {
        inputs.put(inputIndex, stream);
    }

    public void bindOutput(int outputIndex, OutputEndpoint stream) {
        outputs.put(outputIndex, stream);
    }

    public abstract byte[] getResult();

    public abstract void compress() throws SftpException;
}
