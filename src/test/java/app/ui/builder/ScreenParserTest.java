package app.ui.builder;

import static org.junit.Assert.assertEquals;

import app.ui.component.ContainerComponent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

public class ScreenParserTest {

    @Test
    public void tagFormBuildsNestedContainers() throws Exception {
        String template = "<?xml version=\"1.0\"?><!-- weather --><cont layout=\"border\">"
                + "<cont layout='xbox' constraints=\"North\"><label txt=\"a &amp; b\"/></cont>"
                + "<text txt=\"x\" maxLines=\"2\"/></cont>";
        ScreenBuilder builder = new ScreenBuilder();
        builder.initialize();
        ContainerComponent root = builder.readScreen(
                new DataInputStream(new ByteArrayInputStream(template.getBytes("UTF-8"))));
        assertEquals(4, root.orientation);
        assertEquals(2, root.children.size());
        ContainerComponent inner = (ContainerComponent) root.children.elementAt(0);
        assertEquals(3, inner.orientation);
        assertEquals(1, inner.children.size());
    }
}
