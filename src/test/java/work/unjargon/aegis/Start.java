/*
 * Opens the page through PageHarness, prints its URL and the capabilities object from its init
 * JSON indented by two, calls bind(1), prints the replies to listAudioRoutes and listCameraLenses
 * requests sent with null arguments, then takes the controller through pause, stop and destroy.
 */
package work.unjargon.aegis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (README): launches MainActivity under Robolectric and plays the page for a moment. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        PageHarness page = PageHarness.open();
        System.out.println("loaded: " + page.url());
        System.out.println("capabilities: " + page.init.getJSONObject("capabilities").toString(2));
        page.bind(1);
        System.out.println("listAudioRoutes: " + page.request("listAudioRoutes", null));
        System.out.println("listCameraLenses: " + page.request("listCameraLenses", null));
        page.controller.pause().stop().destroy();
    }
}
