package app.ui.builder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Reads a screen template in its tag form, XML-like UTF-8 text, and hands it to a ScreenBuilder:
 * each opening tag {@code <name attr="value" ...>} to parseTag(name, attributes), each closing
 * tag {@code </name>} (and the end of a {@code <name ... />} tag) to endTag(name). Text between
 * tags, comments and {@code <?...?>} declarations are skipped; attribute values may use the
 * entities &amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos;.
 */
public final class ScreenParser {
    private final String text;
    private int pos;

    private ScreenParser(String text) {
        this.text = text;
    }

    public static void parse(ScreenBuilder builder, DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        new ScreenParser(new String(bytes.toByteArray(), "UTF-8")).run(builder);
    }

    private void run(ScreenBuilder builder) throws IOException {
        int len = text.length();
        while ((pos = text.indexOf('<', pos)) >= 0) {
            pos++;
            if (text.startsWith("!--", pos)) {
                pos = skipPast("-->");
            } else if (pos < len && (text.charAt(pos) == '?' || text.charAt(pos) == '!')) {
                pos = skipPast(">");
            } else if (pos < len && text.charAt(pos) == '/') {
                pos++;
                String name = name();
                pos = skipPast(">");
                builder.endTag(name);
            } else {
                String name = name();
                Hashtable attrs = new Hashtable();
                boolean closed = false;
                while (true) {
                    skipSpace();
                    if (pos >= len) {
                        throw new IOException("unterminated tag " + name);
                    }
                    char c = text.charAt(pos);
                    if (c == '>') {
                        pos++;
                        break;
                    }
                    if (c == '/') {
                        closed = true;
                        pos++;
                        continue;
                    }
                    String key = name();
                    skipSpace();
                    String value = "";
                    if (pos < len && text.charAt(pos) == '=') {
                        pos++;
                        skipSpace();
                        value = value();
                    }
                    attrs.put(key, value);
                }
                builder.parseTag(name, attrs);
                if (closed) {
                    builder.endTag(name);
                }
            }
        }
    }

    private int skipPast(String end) throws IOException {
        int i = text.indexOf(end, pos);
        if (i < 0) {
            throw new IOException("missing " + end);
        }
        return i + end.length();
    }

    private void skipSpace() {
        while (pos < text.length() && text.charAt(pos) <= ' ') {
            pos++;
        }
    }

    /** A tag or attribute name: everything up to a space, '=', '/' or '>'. */
    private String name() throws IOException {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c <= ' ' || c == '=' || c == '/' || c == '>') {
                break;
            }
            pos++;
        }
        if (pos == start) {
            throw new IOException("name expected at " + pos);
        }
        return text.substring(start, pos);
    }

    /** A quoted (or bare) attribute value, entities decoded. */
    private String value() throws IOException {
        int len = text.length();
        int start;
        int end;
        if (pos < len && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
            char q = text.charAt(pos);
            start = pos + 1;
            end = text.indexOf(q, start);
            if (end < 0) {
                throw new IOException("unterminated value");
            }
            pos = end + 1;
        } else {
            start = pos;
            while (pos < len && text.charAt(pos) > ' ' && text.charAt(pos) != '>') {
                pos++;
            }
            end = pos;
        }
        return decode(text.substring(start, end));
    }

    private static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi;
            if (c == '&' && (semi = s.indexOf(';', i)) > i) {
                String e = s.substring(i + 1, semi);
                char r = e.equals("lt") ? '<' : e.equals("gt") ? '>' : e.equals("amp") ? '&'
                        : e.equals("quot") ? '"' : e.equals("apos") ? '\'' : 0;
                if (r != 0) {
                    b.append(r);
                    i = semi;
                    continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }
}
