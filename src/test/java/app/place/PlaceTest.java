package app.place;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class PlaceTest {
    @Test
    public void placeWrittenAndReadBackKeepsItsFields() throws Exception {
        Place p = new Place((byte) 18);
        p.latitude = 52093100;
        p.longitude = 5118200;
        p.boundLeft = 1;
        p.boundTop = 2;
        p.boundRight = 3;
        p.boundBottom = 4;
        p.setStreetNumber("Harbour Road 14");
        p.setPhoneNumber("+3110555010");
        p.setRecordId(1234567890123L);
        p.setZoomLevel(5);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        p.writeTo(new DataOutputStream(buf));

        Place q = new Place();
        q.readFrom(new DataInputStream(new ByteArrayInputStream(buf.toByteArray())));
        assertEquals(18, q.category);
        assertEquals(52093100, q.latitude);
        assertEquals(5118200, q.longitude);
        assertEquals(1, q.boundLeft);
        assertEquals(4, q.boundBottom);
        assertEquals("Harbour Road 14", q.getStreetNumber());
        assertEquals("+3110555010", q.getPhoneNumber());
        assertEquals(1234567890123L, q.getRecordId());
        assertEquals(5, q.getZoomLevel());
    }

    @Test
    public void secondDescriptionIsReadBack() {
        Place p = new Place(true);
        p.setSecondDescription("Accident");
        assertEquals("Accident", p.getSecondDescription());
    }
}
