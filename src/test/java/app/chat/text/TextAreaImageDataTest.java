package app.chat.text;

import static org.junit.Assert.assertEquals;

import app.core.TextBox;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;
import testutil.Emu;

public class TextAreaImageDataTest {

    /** A charset file's alphabet becomes the keypad of its input mode; a replacement takes a key's place. */
    @Test
    public void charsetAlphabetIsTypedOnTheKeypad() throws IOException {
        Emu.init();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeUTF("\u03b1\u03b2\u03b3\u03b4\u03b5\u03b6\u03b7\u03b8\u03b9\u03ba\u03bb\u03bc"
                + "\u03bd\u03be\u03bf\u03c0\u03c1\u03c3\u03c4\u03c5\u03c6\u03c7\u03c8\u03c9");
        out.writeChar('\u03b1');
        out.writeChar('\u03c9');
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeChar('\u03b1');
        out.writeByte(2);
        out.writeInt(1);
        out.writeInt('9');
        out.writeUTF("!?9");
        out.writeInt(0);
        out.writeByte(1);
        out.writeUTF("input_mode_abc.png");
        TextAreaImageData data = new TextAreaImageData();
        data.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        TextBox box = new TextBox();
        box.setSuggestionKeys(data.labels);
        box.handleAction('3');
        box.handleAction('3');
        assertEquals("\u03b5", box.getText());
        box.handleAction('9');
        assertEquals("\u03b5!", box.getText());
    }
}
