package inca.app.resource;

import static org.junit.Assert.assertEquals;

import app.map.util.StringPool;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.Test;

/** The shipped /text.bin, read as TextResource hands it to StringPool. */
public class TextDataTest {
    @Test
    public void shippedTextsByIdAndTheMarkerPastTheTable() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = TextDataTest.class.getResourceAsStream("/text.bin")) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        StringPool.load(out.toByteArray());

        assertEquals("Exit", StringPool.getString(21));
        assertEquals("My Places is full: delete 3 places to save this one", StringPool.getStringReplaced(153, "<num>", "3"));
        assertEquals("** 100000 out of range", StringPool.getString(100000));
    }
}
