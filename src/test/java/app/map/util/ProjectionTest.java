package app.map.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map and guidance jobs turn micro-degrees into metres from a centre and back. */
public class ProjectionTest {

    @Test
    public void projectsMetresFromTheCentreAndBack() {
        Projection p = new Projection();
        assertFalse(p.project(52010000, 13000000));

        p.setCenter(52000000, 13000000, 13000000);
        assertTrue(p.project(52010000, 13000000));
        assertEquals(0, p.screenX);
        assertEquals(1113, p.screenY); // 0.01 degree of latitude
        assertTrue(p.project(52000000, 13010000));
        assertEquals(685, p.screenX); // 0.01 degree of longitude, shrunk by cos 52
        assertEquals(0, p.screenY);

        assertTrue(p.unproject(685, 1113));
        assertEquals(13010000, p.screenX, 20);
        assertEquals(52010000, p.screenY, 20);
    }
}
