/*
 * Runs GameServerClient against the local HTTP server from stubs, reached through the JVM proxy
 * settings so the client's own URLs reach it. Each test starts a server with a fixed reply, where
 * {q} echoes the request's query, and the default reply hands the client's own request back to it
 * as a page. The tests cover authentication, score and game requests, form replies turned into
 * lcdui Forms and serialized back, paging through values, pages and images, and failures. The
 * proxy host is set once for the class and the port per test, since each server takes a free port.
 */
package chess;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.GameServer;

/** The client's jobs against the stand-in game server, reached through the JVM proxy settings. */
public class GameServerClientTest {
    /**
     * One server per test, stopped after it so ports are not left open.
     */
    private HttpServer server;
    private final GameServerClient client = new GameServerClient();

    @BeforeClass
    public static void start() {
        // the forms that a reply describes are lcdui screens, which need the phone
        Phone.boot();
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    private void serve(String reply) throws Exception {
        // Port 0 lets the system pick a free port, which serve then hands to the proxy setting.
        server = GameServer.start(0, reply);
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void anEncryptedRequestComesBackDecryptedAsAPage() throws Exception {
        serve(GameServer.DEFAULT_REPLY);
        // The server prints each request URL to System.out, so output is captured to check which
        // host and path each call used.
        PrintStream out = System.out;
        ByteArrayOutputStream urls = new ByteArrayOutputStream();
        System.setOut(new PrintStream(urls, true));
        try {
            // Result 0 comes from the reply's first field; the page is the client's query, sent
            // encrypted and read back decrypted.
            assertEquals(0, client.authenticate("42", "phone", "player", "secret", "pu", 176, 220, "o"));
            // The page lists the fields in the order authenticate sends them.
            assertEquals("ID=42&b=phone&pu=pu&X=176&Y=220&o=o&u=player&pw=secret", client.nextPage());
            client.submitScore("42", 1, 2, "phone", "abc", "secret", "1200");
            assertEquals("ID=42&X=1&Y=2&b=phone&pl=1200", client.nextPage());
            client.selectGame("s1", "chess");
            assertEquals("SessionID=s1&GameID=chess", client.nextPage());
        } finally {
            System.setOut(out);
        }
        String lines[] = urls.toString().split("\n");
        assertTrue(lines[0].startsWith("http://r.gameserver.example/r.aspx/auth?"));
        assertTrue(lines[1].startsWith("http://scores.gameserver.example/scores.aspx/u?"));
        assertTrue(lines[2].startsWith("http://r.gameserver.example/router.aspx/select?"));
        // The client's timings must be ordered: average at most the maximum, the maximum at most
        // the total.
        assertTrue(client.maxTime >= client.avgTime && client.totalTime >= client.maxTime);
    }

    @Test
    public void aFormModeReplyBecomesAFormThatSerializesBack() throws Exception {
        serve("0|4|6|0|Title~Caption~Subtitle~Footer~Extra~Sign up*2*1*5*Name*bob*10*2*Age*7*3*8*Colour*2*1*red*blue*~{q}`");
        assertEquals(0, client.submitScore("42", 1, 2, "phone", "player", "secret", "1200"));
        // The first five texts of the reply come back as title, caption, subtitle, footer and
        // extra.
        assertEquals("Title", client.getTitle());
        assertEquals("Caption", client.getCaption());
        assertEquals("Subtitle", client.getSubtitle());
        assertEquals("Footer", client.getFooter());
        assertEquals("Extra", client.getExtra());
        assertTrue(client.isLoaded() && client.hasItemsFlag());
        Form form = client.getForm();
        assertEquals("Sign up", form.getTitle());
        // The form holds a Name text field preset to bob, a numeric Age field preset to 7, and a
        // Colour choice of red and blue with blue selected.
        assertEquals(3, form.size());
        TextField age = (TextField) form.get(1);
        assertEquals("Age", age.getLabel());
        assertEquals(TextField.NUMERIC, age.getConstraints());
        ChoiceGroup colour = (ChoiceGroup) form.get(2);
        assertEquals("blue", colour.getString(colour.getSelectedIndex()));
        ((TextField) form.get(0)).setString("ann");
        colour.setSelectedIndex(0, true);
        // the encrypted form read back by the stand-in's echo
        client.submitPlain("http://scores.gameserver.example/form?", client.serializeForm());
        // The name, then the age, then one flag per Colour option: with red chosen, 1 for red and
        // 0 for blue.
        assertEquals("ann*7*1*0*", client.nextPage());
    }

    @Test
    public void valuesPagesAndImagesArePagedThrough() throws Exception {
        // A one-pixel PNG, Base64-encoded, serves as each image the reply carries.
        java.awt.image.BufferedImage dot = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(dot, "png", png);
        String image = Base64.getEncoder().encodeToString(png.toByteArray());
        serve("0|7|9|first~second~" + image + "^" + image + "^");
        assertEquals(0, client.authenticate("42", "phone", "", "", "pu", 1, 2, "o"));
        assertEquals(7, client.nextValue());
        assertEquals(9, client.nextValue());
        assertFalse(client.hasMoreValues());
        // Skipping back past the start lands on the first value, 7.
        client.skipValues(-5);
        assertEquals(7, client.nextValue());
        assertEquals("first", client.nextPage());
        assertEquals("second", client.nextPage());
        assertFalse(client.hasMorePages());
        // Skipping back one page from the end rereads the last page.
        client.skipPages(-1);
        assertEquals("second", client.nextPage());
        assertEquals(1, client.nextImage().getWidth());
        assertNotNull(client.nextImage());
        // Two images were sent, so the third read returns null.
        assertNull(client.nextImage());
    }

    @Test
    public void withNoServerTheResultIsMinusOneWithAMessage() throws Exception {
        serve("0|");
        // The port is closed before the call so the request fails to connect, and the client
        // reports -1 with its message.
        server.stop(0);
        server = null;
        assertEquals(-1, client.selectGame("s1", "chess"));
        assertEquals("Problem talking to server.  Please try again.", client.getErrorMessage());
    }

    @Test
    public void aReplyWithNoResultIsAFailure() throws Exception {
        serve("");
        assertEquals(-1, client.selectGame("s1", "chess"));
    }

    @Test
    public void filteringKeepsEveryLetterAndDigit() {
        // Dashes, spaces and the exclamation mark are dropped; letters and digits stay in order.
        assertEquals("xyzXYZ0123456789", client.filterAlphabet("x-y z!XYZ 0123456789"));
    }
}
