package ValvoTo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the tokens of a Python-style definition file: the punctuation [ ] { } ( ) , : = as tokens
 * of their own, quoted strings without their quotes, and runs of other characters. '#' starts a
 * comment to the end of the line. Errors are SftpExceptions.
 */
public class TokenReader {

    private static final String PUNCTUATION = "[]{}(),:=";

    private final PushbackReader in;
    private String pending;
    private int line = 1;

    public TokenReader(InputStream stream) {
        in = new PushbackReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 1);
    }

    /** The next token, or null at the end of the input. */
    public String next() {
        if (pending != null) {
            String t = pending;
            pending = null;
            return t;
        }
        int c = skipSpace();
        if (c < 0) return null;
        if (PUNCTUATION.indexOf(c) >= 0) return String.valueOf((char) c);
        StringBuilder sb = new StringBuilder();
        if (c == '\'' || c == '"') {
            int q = c;
            while ((c = read()) != q) {
                if (c < 0) throw new SftpException("Unterminated string at line " + line + ".");
                if (c == '\\') c = read();
                sb.append((char) c);
            }
            return sb.toString();
        }
        while (c >= 0 && !Character.isWhitespace(c) && PUNCTUATION.indexOf(c) < 0 && c != '#') {
            sb.append((char) c);
            c = read();
        }
        if (c >= 0) unread(c);
        return sb.toString();
    }

    /** True when no token is left. */
    public boolean atEnd() {
        if (pending != null) return false;
        pending = next();
        return pending == null;
    }

    /** True when the token is s, ignoring case. */
    public boolean matches(String token, String s) {
        return token != null && token.equalsIgnoreCase(s);
    }

    /** Throws unless the token is s. */
    public void expect(String token, String s) {
        if (!matches(token, s)) throw new SftpException("Expected '" + s + "' but found " + describe(token) + " at line " + line + ".");
    }

    /** The next token; throws at the end of the input, naming what was expected. */
    public String readToken(String expected) {
        String t = next();
        if (t == null) throw new SftpException("Expected " + expected + " but found the end of the file.");
        return t;
    }

    /** Throws unless the token is a name: no punctuation and not the end of the input. */
    public void requireIdentifier(String token, String expected) {
        if (token == null || token.isEmpty() || (token.length() == 1 && PUNCTUATION.indexOf(token.charAt(0)) >= 0)) {
            throw new SftpException("Expected " + expected + " but found " + describe(token) + " at line " + line + ".");
        }
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            throw new SftpException(e);
        }
    }

    private static String describe(String token) {
        return token == null ? "the end of the file" : "'" + token + "'";
    }

    private int skipSpace() {
        int c;
        while ((c = read()) >= 0) {
            if (c == '#') {
                while ((c = read()) >= 0 && c != '\n') ;
                if (c < 0) return c;
            } else if (!Character.isWhitespace(c)) {
                return c;
            }
        }
        return c;
    }

    private int read() {
        try {
            int c = in.read();
            if (c == '\n') line++;
            return c;
        } catch (IOException e) {
            throw new SftpException(e);
        }
    }

    private void unread(int c) {
        try {
            if (c == '\n') line--;
            in.unread(c);
        } catch (IOException e) {
            throw new SftpException(e);
        }
    }
}
