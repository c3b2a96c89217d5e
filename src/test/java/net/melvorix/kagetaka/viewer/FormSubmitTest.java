/*
 * Serves small HTML forms, finds their controls by class in document order, changes them, submits,
 * and compares the text of the request the server received. fillAndSend is shared by the GET and
 * POST tests, so both send the same field set and differ only in how it is carried; the other
 * tests build their own forms. Each test reads the request, then waits for the viewer to go idle
 * before closing the page. The expected text is the request line, then the content type, then,
 * after a blank line, the body.
 */
package net.melvorix.kagetaka.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

import net.melvorix.kagetaka.awt.ImageButton;

import net.melvorix.kagetaka.awt.tate.Button;
import net.melvorix.kagetaka.awt.tate.Checkbox;
import net.melvorix.kagetaka.awt.tate.Choice;
import net.melvorix.kagetaka.awt.tate.FileField;
import net.melvorix.kagetaka.awt.tate.TextField;

/**
 * Forms of pages served over HTTP, filled in and sent through their controls in a viewer's
 * context; the server sees what was sent.
 */
public class FormSubmitTest {

    /**
     * Twelve controls in document order; the text value holds an entity, so its value is a b&c,
     * and the one submit button here is the control fillAndSend presses.
     */
    private static final String FIELDS =
        "<input type=\"text\" name=\"t1\" value=\"a b&amp;c\">"
        + "<input type=\"password\" name=\"pw\" value=\"secret\">"
        + "<input type=\"checkbox\" name=\"cb\" value=\"on1\">"
        + "<input type=\"checkbox\" name=\"cb2\" value=\"yes\" checked>"
        + "<input type=\"radio\" name=\"r\" value=\"a\" checked>"
        + "<input type=\"radio\" name=\"r\" value=\"b\">"
        + "<select name=\"sel\"><option value=\"x\">X</option><option value=\"y\" selected>Y</option>"
        + "<option>Z</option></select>"
        + "<textarea name=\"ta\">line</textarea>"
        + "<input type=\"hidden\" name=\"h\" value=\"hid den\">"
        + "<input type=\"text\" name=\"empty\">"
        + "<input type=\"submit\" name=\"go\" value=\"Send\">";

    /**
     * Pairs in document order after fillAndSend's changes: a b&c becomes a+b%26c, cb is now ticked
     * so it sends on1, cb2 is checked by default, radio b has replaced a, the option without a
     * value sends its text Z, the empty field still sends empty=, and the pressed button adds
     * go=Send.
     */
    private static final String SENT =
        "t1=a+b%26c&pw=secret&cb=on1&cb2=yes&r=b&sel=Z&ta=line&h=hid+den&empty=&go=Send";

    private static Browse open(String path, String form) throws Exception {
        // Wraps the form in a body, serves it at path and opens that URL in a viewer.
        return Browse.open(Browse.serve(path, "<html><body>" + form + "</body></html>"));
    }

    /** Ticks cb, picks radio b and option Z, then presses the submit button. */
    private static String fillAndSend(String method) throws Exception {
        // The path depends on the method, so the GET and POST pages are served at separate paths.
        Browse page = open("/" + method, "<form action=\"/sent\" method=\"" + method + "\">"
                           + FIELDS + "</form>");
        Vector boxes = page.find(Checkbox.class);
        // Radio buttons are Checkboxes too: indexes 0 to 3 are cb, cb2, radio a and radio b.
        assertEquals(4, boxes.size());
        Browse.click((Checkbox)boxes.elementAt(0));
        Browse.click((Checkbox)boxes.elementAt(3));
        // Clicking radio b must clear radio a, its group mate; next, index 2 of the Choice is the
        // third option, Z.
        assertTrue(!((Checkbox)boxes.elementAt(2)).getState());
        ((Choice)page.find(Choice.class).elementAt(0)).select(2);
        Browse.click((Button)page.find(Button.class).elementAt(0));
        String sent = Browse.nextRequest();
        page.waitIdle();
        page.close();
        return sent;
    }

    @Test
    public void getSendsPairsInQuery() throws Exception {
        // For GET the pairs follow a question mark in the path, the content-type line reads null
        // and the body is empty.
        assertEquals("GET /sent?" + SENT + "\nnull\n\n", fillAndSend("get"));
    }

    @Test
    public void postSendsPairsUrlencoded() throws Exception {
        // For POST the same pairs form the body, typed as urlencoded.
        assertEquals("POST /sent\napplication/x-www-form-urlencoded\n\n" + SENT, fillAndSend("post"));
    }

    @Test
    public void multipartSendsFile() throws Exception {
        Browse page = open("/multi", "<form action=\"/sent\" method=\"post\" enctype=\"multipart/form-data\">"
                           + "<input type=\"text\" name=\"m1\" value=\"mtext\">"
                           + "<input type=\"file\" name=\"up\"><input type=\"submit\" value=\"Up\"></form>");
        File file = new File(Browse.file("up.txt", "hello file").toURI());
        ((FileField)page.find(FileField.class).elementAt(0)).setFile(file.getPath());
        Browse.click((Button)page.find(Button.class).elementAt(0));
        String sent = Browse.nextRequest();
        page.waitIdle();
        page.close();
        // "boundary=" is 9 characters long; the boundary runs from there to the blank line that
        // ends the header, so a header ending boundary=XYZ followed by a blank line gives XYZ.
        String boundary = sent.substring(sent.indexOf("boundary=") + 9, sent.indexOf("\n\n"));
        assertTrue(sent, sent.startsWith("POST /sent\nmultipart/form-data; boundary="));
        // Each part is framed with CRLF; the file part carries only the file's name and a
        // text/plain type, and the submit button, which has no name, adds no part.
        assertTrue(sent, sent.endsWith("\n\n--" + boundary + "\r\n"
                   + "Content-Disposition: form-data; name=\"m1\"\r\n\r\nmtext\r\n"
                   + "--" + boundary + "\r\n"
                   + "Content-Disposition: form-data; name=\"up\"; filename=\"up.txt\"\r\n"
                   + "Content-Type: text/plain\r\n\r\nhello file\r\n"
                   + "--" + boundary + "--\r\n"));
    }

    @Test
    public void resetRestoresDefaults() throws Exception {
        Browse page = open("/reset", "<form action=\"/sent\"><input type=\"text\" name=\"t\" value=\"abc\">"
                           + "<input type=\"checkbox\" name=\"c\"><input type=\"reset\"></form>");
        TextField text = (TextField)page.find(TextField.class).elementAt(0);
        Checkbox box = (Checkbox)page.find(Checkbox.class).elementAt(0);
        text.setText("changed");
        Browse.click(box);
        assertTrue(box.getState());
        // The only Button in this form is the reset input.
        Browse.click((Button)page.find(Button.class).elementAt(0));
        assertEquals("abc", text.getText());
        assertTrue(!box.getState());
        page.close();
    }

    @Test
    public void enterSendsEmptyFieldAsNameEquals() throws Exception {
        Browse page = open("/empty", "<form action=\"/sent\"><input type=\"text\" name=\"q\"></form>");
        Browse.key((TextField)page.find(TextField.class).elementAt(0), KeyEvent.VK_ENTER);
        // A lone text field submits on Enter; with no method the form uses GET, and an empty field
        // still sends q=.
        assertEquals("GET /sent?q=\nnull\n\n", Browse.nextRequest());
        page.waitIdle();
        page.close();
    }

    @Test
    public void getWithMultipartEnctypeSendsPairsInQuery() throws Exception {
        Browse page = open("/getmulti", "<form action=\"/sent\" enctype=\"multipart/form-data\">"
                           + "<input type=\"text\" name=\"q\" value=\"abc\"></form>");
        Browse.key((TextField)page.find(TextField.class).elementAt(0), KeyEvent.VK_ENTER);
        // With no method the multipart enctype is not used: the GET still puts the pairs in the
        // query.
        assertEquals("GET /sent?q=abc\nnull\n\n", Browse.nextRequest());
        page.waitIdle();
        page.close();
    }

    @Test
    public void imageSendsClickInImageAxes() throws Exception {
        // The page is a local file, so the action gives the server's full URL.
        URL url = Browse.file("image.html", "<html><body><form action=\"" + Browse.url("/sent") + "\">"
                              + "<input type=\"image\" name=\"im\" src=\"img.png\"></form></body></html>");
        // A blank 40 by 30 image; only its size matters to the click.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(Browse.dir, "img.png"));
        Browse page = Browse.open(url);
        ImageButton image = (ImageButton)page.find(ImageButton.class).elementAt(0);
        // Shown a quarter turn clockwise: 30 wide, 40 high; (5, 10) there is (10, 24) in the image.
        Browse.click(image, 5, 10);
        assertEquals(30, image.getWidth());
        // The names add .x and .y to the button's name, and the values are the click in the
        // image's own axes.
        assertEquals("GET /sent?im.x=10&im.y=24\nnull\n\n", Browse.nextRequest());
        page.waitIdle();
        page.close();
    }
}
