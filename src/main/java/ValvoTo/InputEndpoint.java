package ValvoTo;

import java.io.InputStream;

/** Supplies the input stream bound to a StreamFilter. */
interface InputEndpoint {
    InputStream getInputStream();
}
