package net.melvorix.kagetaka.viewer;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;

import org.junit.Test;

/**
 * A page several window widths long: after End, the links of its last strip are found under the
 * mouse and load when clicked.
 */
public class LongPageTest {

    @Test
    public void linkInLastStripLoads() throws Exception {
        StringBuffer html = new StringBuffer("<html><body>");
        for (int i = 0; i < 90; i++) {
            html.append("<p><a href=\"/l" + i + "\">\u30ea\u30f3\u30af" + i + "</a></p>");
        }
        Browse page = Browse.open(Browse.serve("/long.html", html.append("</body></html>").toString()));
        Component screen = ((ViewerPanel)page.getComponent()).getComponent(0);
        Browse.key(screen, KeyEvent.VK_END);
        Thread.sleep(500);
        // The last paragraph is the leftmost column: clicks from the left edge until a link is hit.
        String request = null;
        for (int x = 2; x < 100 && request == null; x += 3) {
            Browse.click(screen, x, 30);
            request = Browse.nextRequest(200);
        }
        assertTrue(String.valueOf(request), request != null && request.startsWith("GET /l89\n"));
        page.close();
    }
}
