// Stand-in for a browser's applet host: it reads a page's <applet> tag and
// its <param> tags, creates the applet, hands it the page through AppletStub
// and AppletContext, puts it in a window and calls init() and start().
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext
{
    /**
     * codeBase resolves "." against the page, so for file:/tmp/x/page.html it is file:/tmp/x/, the
     * folder the applet's relative files are read from.
     */
    URL page, codeBase;
    Hashtable params = new Hashtable();  // the page's parameters by name
    Applet applet;
    Label status = new Label();          // the browser's status bar
    boolean active;

    public AppletViewer( URL page ) throws Exception
    {
        this.page = page;
        codeBase = new URL( page, "." );
        String html;
        try ( InputStream in = page.openStream() ){
            html = new String( in.readAllBytes(), "UTF-8" );
        }

        // Only the first <applet> tag counts; when there is none, group() throws
        // IllegalStateException and the constructor fails.
        Matcher tag = Pattern.compile( "<applet\\b[^>]*>", Pattern.CASE_INSENSITIVE ).matcher( html );
        tag.find();
        String appletTag = tag.group();
        // "ansnow.class" becomes "ansnow", which Class.forName loads from the classpath rather
        // than from codeBase.
        String code = attribute( appletTag, "code" ).replaceFirst( "\\.class$", "" );

        // Needs name before value, both double-quoted; it scans the whole page, a later duplicate
        // name replaces an earlier one, and an empty name "" is kept as a key.
        Matcher param = Pattern.compile( "<param\\s+name\\s*=\\s*\"([^\"]*)\"\\s+value\\s*=\\s*\"([^\"]*)\"",
                                         Pattern.CASE_INSENSITIVE ).matcher( html );
        while ( param.find() ){
            params.put( param.group( 1 ), param.group( 2 ) );
        }

        // The applet class needs a public no-argument constructor.
        applet = ( Applet )Class.forName( code ).getDeclaredConstructor().newInstance();
        // The stub is set before init() so that getParameter and getCodeBase already answer there.
        applet.setStub( this );
        // Missing or non-numeric width or height makes parseInt throw, because attribute returns
        // null for a missing one.
        applet.setPreferredSize( new Dimension( Integer.parseInt( attribute( appletTag, "width" ) ),
                                                Integer.parseInt( attribute( appletTag, "height" ) ) ) );
        add( "Center", applet );
        add( "South", status );
        pack();
    }

    static String attribute( String tag, String name )
    {
        // The value runs up to a quote, whitespace or '>', so both width="320" and width=320 give
        // 320; the name goes into the pattern as given.
        Matcher m = Pattern.compile( "\\b" + name + "\\s*=\\s*\"?([^\"\\s>]*)", Pattern.CASE_INSENSITIVE ).matcher( tag );
        return m.find() ? m.group( 1 ) : null;
    }

    // show the window, then start the applet as a browser does
    void begin()
    {
        // The window is shown before init() so the applet already has a screen peer; active turns
        // true between init() and start(), so isActive() is false during init().
        show();
        applet.init();
        active = true;
        applet.start();
    }

    void close()
    {
        // isActive() turns false before stop() runs, then the window's resources are released.
        active = false;
        applet.stop();
        applet.destroy();
        dispose();
    }

    public boolean handleEvent( Event evt )
    {
        if ( evt.id == Event.WINDOW_DESTROY ){
            close();
            // Closing the window ends the whole JVM after the applet is stopped.
            System.exit( 0 );
        }
        return super.handleEvent( evt );
    }

    public static void main( String[] args ) throws Exception
    {
        // args[0] is a file path, turned into a file: URL for the page.
        new AppletViewer( new File( args[0] ).toURI().toURL() ).begin();
    }

    // AppletStub
    public boolean isActive() { return active; }
    public URL getDocumentBase() { return page; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter( String name ) { return ( String )params.get( name ); }
    public AppletContext getAppletContext() { return this; }
    /**
     * Resize requests are ignored; the size stays at the tag's width and height.
     */
    public void appletResize( int width, int height ) { }

    // AppletContext
    public void showStatus( String text ) { status.setText( text ); }
    /**
     * Instead of navigating, the link is printed to standard output.
     */
    public void showDocument( URL url ) { System.out.println( url ); }
    public void showDocument( URL url, String target ) { System.out.println( url + " " + target ); }
    public Image getImage( URL url ) { return Toolkit.getDefaultToolkit().getImage( url ); }
    public AudioClip getAudioClip( URL url ) { return null; }
    public Applet getApplet( String name ) { return null; }
    public Enumeration getApplets() { return new Vector().elements(); }
    public void setStream( String key, InputStream stream ) { }
    public InputStream getStream( String key ) { return null; }
    public Iterator getStreamKeys() { return new Vector().iterator(); }
}
