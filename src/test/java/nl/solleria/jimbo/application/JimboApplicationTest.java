package nl.solleria.jimbo.application;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.solleria.jimbo.StandIn;

@RunWith(RobolectricTestRunner.class)
public class JimboApplicationTest {

    @BeforeClass
    public static void startServer() {
        StandIn.server();
    }

    @Test
    public void boots() {
        JimboApplication app = (JimboApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.getServicesRegistry());
        assertNotNull(app.getIntentForActivity("onRouteSelection"));
    }
}
