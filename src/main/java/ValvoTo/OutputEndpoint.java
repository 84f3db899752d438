package ValvoTo;

import java.io.OutputStream;

/** Supplies the output stream bound to a StreamFilter. */
interface OutputEndpoint {
    OutputStream getOutputStream();
}
