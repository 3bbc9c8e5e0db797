/*
 * Drives the ansnow applet inside AppletViewer, using pages and data files written into a
 * temporary folder. Each test calls open to set the viewer and applet fields, and @After closes
 * whatever open left behind. Tests then check the screen through Robot captures, or step the
 * applet's drawing methods by hand after halt. The animation thread is stopped only while it
 * sleeps between frames, so halt and closeWindow both wait in asleep first. Most tests need a real
 * display, because they show a window and read its pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs ansnow as AppletViewer hosts it, on pages written to a temporary folder.
public class AnsnowTest
{
    /**
     * Each test gets a fresh folder, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by open and read by closeWindow.
     */
    AppletViewer viewer;
    ansnow applet;

    // a page with one <param name="" value="..."> (none when value is null)
    // and, when data is given, a file named as the value beside it
    AppletViewer open( String value, byte[] data ) throws Exception
    {
        if ( data != null ){
            // The data file lies beside the page, so a relative parameter value resolves against
            // the code base.
            Files.write( new File( folder.getRoot(), value ).toPath(), data );
        }
        File html = new File( folder.getRoot(), "page.html" );
        // The parameter has the empty name; a null value leaves the page without any <param>.
        Files.write( html.toPath(), ( "<applet code=\"ansnow.class\" width=\"320\" height=\"200\">"
                + ( value == null ? "" : "<param name=\"\" value=\"" + value + "\">" ) + "</applet>" ).getBytes() );
        viewer = new AppletViewer( html.toURI().toURL() );
        applet = ( ansnow )viewer.applet;
        return viewer;
    }

    // the applet's animation thread is drawing frames
    void running() throws Exception
    {
        viewer.begin();
        // A resetcounter above zero is the sign that frames are being drawn.
        assertTrue( until( () -> applet.resetcounter > 0 ) );
    }

    // Thread.stop() that lands inside a drawing call leaves AWT's lock held and
    // hangs every window, so the runner is stopped only while it sleeps between frames
    void asleep() throws Exception
    {
        Thread runner = applet.runner;
        // The wait ends when the runner is null or sleeping; its result is ignored, so after 20
        // seconds the test goes on anyway.
        until( () -> runner == null || runner.getState() == Thread.State.TIMED_WAITING );
    }

    // stops the animation thread, so that the test can step the frames itself
    void halt() throws Exception
    {
        asleep();
        // Kept in a local so that join waits for this same thread, whatever stop() does to the
        // field.
        Thread runner = applet.runner;
        applet.stop();
        runner.join( 5000 );
    }

    static boolean until( BooleanSupplier condition ) throws InterruptedException
    {
        // Polls at most 400 times at 50 ms, about 20 seconds; the final check lets a condition met
        // on the last try still count.
        for ( int n = 0; n < 400 && !condition.getAsBoolean(); n++ ){
            Thread.sleep( 50 );
        }
        return condition.getAsBoolean();
    }

    BufferedImage shot() throws Exception
    {
        // Captures the applet's area on screen, so the window must be visible and uncovered.
        return new Robot().createScreenCapture( new Rectangle( applet.getLocationOnScreen(), applet.getSize() ) );
    }

    // pixels in the area whose colour is exactly c
    static int count( BufferedImage img, Rectangle area, Color c )
    {
        int n = 0;
        for ( int x = area.x; x < area.x + area.width; x++ ){
            for ( int y = area.y; y < area.y + area.height; y++ ){
                // Only red, green and blue are compared; the mask drops alpha.
                if ( ( img.getRGB( x, y ) & 0xffffff ) == ( c.getRGB() & 0xffffff ) ) n++;
            }
        }
        return n;
    }

    @After
    public void closeWindow() throws Exception
    {
        if ( viewer != null ){
            // Waits for the thread's sleep before close() calls stop().
            asleep();
            viewer.close();
        }
    }

    @Test
    public void startShowsColourBackgroundWithFallingSnow() throws Exception
    {
        // The value "60" serves as background colour, snow speed, status text and link, as the
        // asserts below show.
        open( "60", null );
        running();
        BufferedImage img = shot();
        Rectangle all = new Rectangle( 0, 0, 320, 200 );
        // Color(0x60) is RGB 0,0,0x60; more than 80% of the 64000 pixels must have it.
        assertTrue( count( img, all, new Color( 0x60 ) ) > 320 * 200 * 8 / 10 );
        assertTrue( count( img, all, Color.white ) > 0 );    // the front layer's flakes

        halt();
        // A flake at 199 passes the 200-pixel bottom and wraps to 0, while one at 10 moves to 16.
        applet.snowY1[0] = 199;             // about to leave the bottom
        applet.snowY1[1] = 10;
        applet.drawSnow();
        assertEquals( 0, applet.snowY1[0], 0 );
        assertEquals( 10 + 6, applet.snowY1[1], 0 );    // speed 60 / 10
    }

    @Test
    public void windMovesFromOneTargetToTheNext() throws Exception
    {
        open( "3", null );
        running();
        halt();
        // Steps frames until a wind change starts, giving up after 100000.
        for ( int n = 0; n < 100000 && !applet.bSnowWindFlag; n++ ){
            applet.drawSnow();
        }
        assertTrue( applet.bSnowWindFlag );
        float target = applet.nSnowWindCount;
        float before = applet.nSnowWindCountV;
        int frames = 0;
        while ( applet.bSnowWindFlag && frames < 100 ){
            applet.drawSnow();
            frames++;
            // The wind never moves farther from its start than the target, within 0.1.
            assertTrue( Math.abs( applet.nSnowWindCountV - before ) <= Math.abs( target - before ) + 0.1 );
        }
        assertFalse( applet.bSnowWindFlag );
        // The distance to the target divided by 80 each frame gives 80 frames, or 81 with
        // rounding.
        assertTrue( frames >= 80 && frames <= 81 );      // ( target - wind ) / 80 a frame
        assertEquals( target, applet.nSnowWindCountV, 0.1 );
    }

    @Test
    public void scrollTextIsReadDrawnAndScrollsLeft() throws Exception
    {
        open( "20", "snow\nfalls\r\nsoftly".getBytes() );
        running();
        // Each \n and \r becomes a space, so "\r\n" leaves two spaces.
        assertEquals( "snow falls  softly", applet.m_String );
        assertTrue( until( () -> {
            try {
                // Any pixel of grey 20,20,20 counts as the scroll text having been drawn.
                return count( shot(), new Rectangle( 0, 0, 320, 200 ), new Color( 20, 20, 20 ) ) > 0;
            } catch ( Exception e ){
                return false;
            }
        } ) );

        halt();
        // The image is taller by m_nWavePlus so the waving text stays inside it.
        Graphics g = new BufferedImage( 320, 200 + applet.m_nWavePlus, BufferedImage.TYPE_INT_RGB ).getGraphics();
        applet.m_nLeft = 100;
        applet.horizscroll( g );
        // Value 20 moves the text 20 pixels left each call: 100 becomes 80.
        assertEquals( 100 - 20, applet.m_nLeft );
        // -width+5 minus 20 is past the text's full width, so the text restarts at the right edge,
        // 320.
        applet.m_nLeft = -applet.nAllTextWidth + 5;
        applet.horizscroll( g );
        assertEquals( 320, applet.m_nLeft );
    }

    @Test
    public void imagesAreLoadedAndAFileThatIsNoImageLeavesTheColour() throws Exception
    {
        // Red picture with a green 20 by 20 square at its top left corner.
        BufferedImage gif = new BufferedImage( 320, 200, BufferedImage.TYPE_INT_RGB );
        Graphics g = gif.getGraphics();
        g.setColor( Color.red );
        g.fillRect( 0, 0, 320, 200 );
        g.setColor( Color.green );
        g.fillRect( 0, 0, 20, 20 );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write( gif, "gif", bytes );
        open( "40", bytes.toByteArray() );
        running();
        BufferedImage img = shot();
        // The green corner appears at 0,0 from the background and at 40,40 from the moving image,
        // with red between them.
        assertTrue( count( img, new Rectangle( 2, 2, 16, 16 ), Color.green ) > 200 );     // background
        assertTrue( count( img, new Rectangle( 42, 42, 16, 16 ), Color.green ) > 200 );   // animated image at 40, 40
        assertTrue( count( img, new Rectangle( 24, 24, 12, 12 ), Color.red ) > 100 );
        asleep();
        viewer.close();

        open( "50", "no image".getBytes() );
        // begin() runs on its own thread, so the test can watch the status while init() loads the
        // file.
        Thread begin = new Thread( viewer::begin );
        begin.start();
        assertTrue( until( () -> "50".equals( viewer.status.getText() ) ) );
        begin.join( 30000 );
        assertTrue( until( () -> applet.resetcounter > 0 ) );
        // A file that is no image leaves the background picture off and the colour 0x50 filling
        // over half the area.
        assertFalse( applet.ImageBack );
        assertTrue( count( shot(), new Rectangle( 0, 0, 320, 200 ), new Color( 0x50 ) ) > 320 * 200 / 2 );
        asleep();
        viewer.close();

        // an animation that plays once: the snow goes on after its last frame
        ImageWriter writer = ImageIO.getImageWritersByFormatName( "gif" ).next();
        bytes.reset();
        ImageOutputStream out = ImageIO.createImageOutputStream( bytes );
        writer.setOutput( out );
        writer.prepareWriteSequence( null );
        writer.writeToSequence( new IIOImage( gif, null, null ), null );
        writer.writeToSequence( new IIOImage( gif, null, null ), null );
        writer.endWriteSequence();
        out.close();
        open( "30", bytes.toByteArray() );
        running();
        Thread.sleep( 500 );
        int frame = applet.resetcounter;
        // Frames still change after 500 ms, after the animation's last frame.
        assertTrue( until( () -> applet.resetcounter != frame ) );
    }

    @Test
    public void mouseShowsStatusAndFollowsTheLink() throws Exception
    {
        open( "60", null );
        running();
        // Entering shows the value in the status bar, and leaving clears it.
        applet.dispatchEvent( new MouseEvent( applet, MouseEvent.MOUSE_ENTERED, 0, 0, 10, 10, 0, false ) );
        assertEquals( "60", viewer.status.getText() );
        applet.dispatchEvent( new MouseEvent( applet, MouseEvent.MOUSE_EXITED, 0, 0, 10, 10, 0, false ) );
        assertEquals( "", viewer.status.getText() );

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture the printed link and restored in finally, even if the
        // dispatch throws.
        System.setOut( new PrintStream( printed, true ) );
        try {
            applet.dispatchEvent( new MouseEvent( applet, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 10, 10, 1, false ) );
        } finally {
            System.setOut( out );
        }
        // The link is the value resolved against the page.
        assertEquals( new URL( viewer.page, "60" ).toString(), printed.toString().trim() );

        // With bPGMode false, a click shows the message window.
        applet.bPGMode = false;             // unregistered
        applet.dispatchEvent( new MouseEvent( applet, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 10, 10, 1, false ) );
        assertTrue( applet.w.isShowing() );
    }

    @Test
    public void pageWithoutTheParameterOnlyShowsTheStatus() throws Exception
    {
        open( null, null );
        viewer.status.setText( "loading" );
        Thread begin = new Thread( viewer::begin );
        // A daemon thread, so the blocked init() does not keep the JVM alive.
        begin.setDaemon( true );
        begin.start();
        assertTrue( until( () -> "".equals( viewer.status.getText() ) ) );
        Thread.sleep( 1000 );
        // Without the parameter, init() never returns, and neither the window nor the thread is
        // made.
        assertTrue( begin.isAlive() );      // init() never returns
        assertNull( applet.w );
        assertNull( applet.runner );
    }

    @Test
    public void stopAndDestroyEndTheThreadAndHideTheWindow() throws Exception
    {
        open( "60", null );
        running();
        Thread runner = applet.runner;
        Lware w = applet.w;
        // Shown first so the test can see that destroy hides it.
        w.show();
        asleep();
        viewer.close();
        runner.join( 5000 );
        assertFalse( runner.isAlive() );
        assertFalse( w.isShowing() );
    }

    @Test
    public void textFileSplitsIntoLines() throws Exception
    {
        open( "lines", "one\r\ntwo\nthree\n".getBytes() );
        applet.GetTheString( "lines", 1 );
        // Both \r\n and \n split lines, and a trailing newline adds no empty last line.
        assertArrayEquals( new String[] { "one", "two", "three" }, applet.m_bLine );
        Files.write( new File( folder.getRoot(), "last" ).toPath(), "one\r\ntwo".getBytes() );
        applet.GetTheString( "last", 1 );
        assertArrayEquals( new String[] { "one", "two" }, applet.m_bLine );
    }

    @Test
    public void verticalAndZoomScrollsAdvanceAndWrap()
    {
        // No viewer or window: only the fields the scroll methods read are set.
        ansnow a = new ansnow();
        Graphics g = new BufferedImage( 100, 100, BufferedImage.TYPE_INT_RGB ).getGraphics();
        a.m_ScrollColor = a.m_ShadowColor = Color.white;
        a.fontFirst = new Font( "Dialog", Font.PLAIN, 10 );
        a.m_bLine = new String[] { "one", "two" };
        a.m_nLineLeft = new int[2];
        a.m_nWindowHeight = 100;
        a.m_nYScrollLine = 10;
        a.m_nPixelStep = 5;
        a.vertscroll( g );
        assertEquals( 5, a.m_nYPos );
        // 118 plus the step of 5 is 123, beyond 100 plus two lines of 10, so the position restarts
        // one line above, at -10.
        a.m_nYPos = 118;                    // past the window and both lines
        a.vertscroll( g );
        assertEquals( -10, a.m_nYPos );

        a.m_nPixelStep = 1;
        a.m_nFontCount = 4;
        a.v_Font = new Font[] { a.fontFirst, a.fontFirst, a.fontFirst, a.fontFirst };
        a.nScrollType = 2;                  // growing
        a.nZoomSize = 2;
        a.nZ_Line = 1;
        a.zoomscroll( g );
        assertEquals( 3, a.nZoomSize );
        // At 3, the last of four fonts, the size wraps to 0 and the line goes from 1 to 0 because
        // only two lines exist.
        a.zoomscroll( g );
        assertEquals( 0, a.nZoomSize );
        assertEquals( 0, a.nZ_Line );
        a.nScrollType = 3;                  // shrinking
        a.nZoomSize = 2;
        a.zoomscroll( g );
        assertEquals( 3, a.nZoomSize );
        assertEquals( 1, a.nZ_Line );
    }

    // the licence check: no registration entry is turned into a host
    @Test
    public void registrationEntryNeverBecomesAHost()
    {
        // Mode 0 with any entry gives null, so no host ever matches.
        assertNull( new Lware( null, "" ).dr( "localhost", 0, false ) );
    }
}
