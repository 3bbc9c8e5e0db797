/*
 * Animates four layers of falling snow on an offscreen buffer, drawn over a background color or
 * image, with optional scrolling text and an optional animated image on top. init reads the applet
 * parameters, loads the images and the text file, seeds the flake positions and creates the
 * buffer. start launches a thread whose run loop redraws each frame in a fixed order (background,
 * text, snow, image frame, with the text before or after the snow), copies the buffer to the
 * screen and paces itself in waitsync. drawSnow moves every flake and eases a shared wind value
 * toward randomly drawn targets. Mouse handlers set the status line, and a click takes one of two
 * paths chosen by bPGMode, which init derives from the page's protocol and host.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class ansnow extends Applet implements Runnable, ImageObserver
{
    Thread runner;                       // background thread that does it
    Lware w;                             // window we display popup info in
    int resetcounter;                    // frames since the last garbage collection
    int panelWidth, panelHeight;
    int bufWidth, bufHeight;
    /**
     * Set from a parameter and raised to zero if negative; run compares a counter that starts at 1
     * and counts up, so zero means no periodic collection until that counter wraps.
     */
    int resetnum;                        // collect garbage every n frames
    int threadpri;                       // thread priority, 1-10
    boolean ScrollAfter;                 // true: text is drawn before the snow
    /**
     * Computed in init as 1000 - p*100 + 4, so p = 9 gives 104; drawSnow takes nextInt() % this
     * value, and only results near zero pick a new wind target, so a smaller value changes the
     * wind more often.
     */
    int nSnowWindSld;                    // range of the random wind choice
    /**
     * The parameter divided by ten, so 15 gives 1.5; every flake's vertical step is a small
     * integer times this value.
     */
    float nSpeedSnow;                    // falling speed factor
    private Image Ani_Img;
    /**
     * Top-left corner where prepaniframe draws the animated image; both default to 0 when their
     * parameter is missing.
     */
    int AniX;
    int AniY;
    int millsec;                         // extra delay per frame
    long millstart;                      // start time of the current frame
    /**
     * First Frame found by walking up the container chain in init; only its cursor is changed, to
     * a wait cursor during init and to a hand or default cursor once run starts.
     */
    Frame m_frmParent;
    boolean ImageBack;                   // background image instead of a color
    boolean scrollenabled = false;
    Random rn;
    int loopSlot;
    long mytime;

    /**
     * Image observer for every image this applet draws or prepares; it sets AniLoaded only when
     * the flags for the animated image are exactly FRAMEBITS, so a call that combines FRAMEBITS
     * with other bits does not count. Both branches return true, which asks AWT to keep sending
     * updates.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
        // A frame of the animated image is complete
        if (img == Ani_Img) {
            if (infoflags==FRAMEBITS) {
                AniLoaded = true;
            }
            return true;
        }
        return true;
    }

    /**
     * Hides w and releases the images and the buffer's Graphics, nulling each reference so nothing
     * keeps them alive, then asks for a garbage collection.
     */
    public void destroy()
    {
        if (w!=null) { w.hide();
        }
        w = null;

        if (Ani_Img!=null) {
            Ani_Img.flush();
        }
        Ani_Img  = null;

        if (Ibuffer!=null) {
            Ibuffer.flush();
        } 
        Ibuffer  = null;

        if (InputBuf!=null)
        {
            InputBuf.dispose();
        } 
        InputBuf=null;

        System.gc();
    }

    /**
     * Runs on the drawing thread once per frame. For an animated image it polls every 8 ms until
     * imageUpdate has flagged a new frame or the image reports ALLBITS, then clears the flag so
     * the next frame waits again; this ties the snow's frame rate to the image's own frame timing.
     * A still image is drawn at once.
     */
    public synchronized void prepaniframe()
    {
        // Wait until the next frame of the animated image is ready,
        // unless the animation has played its last frame
        if (Animated) {
            // Wakes any thread waiting on this applet's monitor before this thread starts polling
            // while still holding it.
            notifyAll();
            while(!AniLoaded && (checkImage(Ani_Img,this) & ALLBITS) == 0) {
                Thread.yield();
                try {
                    Thread.sleep(8);
                } catch(InterruptedException e) {
                }
            }
            // AniLoaded is volatile because imageUpdate sets it from the image-loading thread
            // while this thread reads it.
            AniLoaded=false;
        }
        InputBuf.drawImage(Ani_Img,AniX,AniY,this);
    }

    /**
     * Starts decoding the animated image, then waits about 300 ms in three 100 ms sleeps; the
     * result is true only if imageUpdate reported a complete frame in that time, and run stores it
     * in Animated.
     */
    public synchronized boolean CheckAniGIF()
    {
        prepareImage(Ani_Img,this);

        for (int i=0; i<3; i++)
        {
            notifyAll();                // Wait for the thread work
            Thread.yield();
            try {
                Thread.sleep(100);
            } catch(InterruptedException e) {
            }
        } 

        return AniLoaded;
    }


    /**
     * Calls loadImage and, if that throws NoSuchMethodError, calls it a second time; an error from
     * the second call is not caught.
     */
    Image loadImageWithRetry( String name ){
        try{
            return loadImage( name );
        } catch ( NoSuchMethodError e3 ){

            return loadImage( name );
        }
    }

    /**
     * Resolves the name against the document base and tries two sources: first the class loader's
     * resource stream, whose bytes are turned into an image, then up to five network loads. When
     * both fail it shows a status message for about 6.25 seconds and returns null; on success it
     * waits until the width is known, so callers get an image whose size can be read.
     */
    synchronized Image loadImage ( String name ){
        URL      u = null;
        Image    I = null;
        byte     b[] = null;

        try{
            u = new URL( this.getDocumentBase(), name );
        } catch ( MalformedURLException e2 ){
            return( null );
        }

        try{
            try{
                // The whole URL string is used as the resource name; a null stream skips straight
                // to the network attempts below.
                InputStream  nu = this.getClass().getResourceAsStream( u.toString() );

                if ( null != nu ){
                    ByteArrayOutputStream  baos = new ByteArrayOutputStream( 1024 );

                    byte          aichBuf[] = new byte[512];
                    int           nReaded = 0;
                    boolean       fStop = false;

                    try 
                    {
                        // Copies the stream 512 bytes at a time until read returns -1.
                        while ( !fStop )
                        {
                            nReaded = nu.read( aichBuf, 0, 512 );

                            if ( -1 != nReaded )
                            {
                                baos.write( aichBuf, 0, nReaded );
                                baos.flush();
                            } 
                            else 
                            {
                                fStop = true;
                            } 
                        } 

                        b = baos.toByteArray();

                        baos.close();
                        nu.close();

                    } catch ( IOException e6){
                        // A read error discards the partial data so the network fallback runs
                        // instead.
                        b = null;
                        try{
                            nu.close();
                        } catch ( IOException e8 ){
                        }
                    }

                    System.gc();

                    if ( null != b )
                    {
                        // Builds the image from the collected bytes; prepareImage then starts
                        // decoding it with this applet as observer.
                        I = getToolkit().createImage( b );
                        prepareImage(I, this);
                    } 
                } 
            } catch ( NoSuchMethodError e3 ){

            }
        } catch ( SecurityException e5 ){

        }

        if ( I == null ){
            int nTryCount = 0;

            while ( nTryCount < 5 ){
                try{
                    // Attempts 0, 2 and 4 use the default toolkit and attempts 1 and 3 use the
                    // applet's own getImage.
                    if ( ( nTryCount % 2 ) == 0 ){
                        I = Toolkit.getDefaultToolkit().getImage( u );
                    } else {
                        I = this.getImage( u );
                    }

                    nTryCount++;

                    MediaTracker        t = new MediaTracker( this );

                    notifyAll();
                    Thread.currentThread().yield();

                    try{
                        t.addImage( I, 0 );
                        // Blocks until the image has finished loading or failed.
                        t.waitForID( 0 );
                    } catch ( InterruptedException e4 ){
                        I = null;
                    }

                    if ( t.isErrorID( 0 ) ){
                        I = null;
                    } else {
                        // A load without error sets the counter past the limit of five, which ends
                        // the retry loop.
                        nTryCount = 6;
                    }
                } catch ( NullPointerException e3 ){
                    System.gc();
                }
            }
        }

        if ( null == I ){
            // 25 repeats of 250 ms keep the message visible for about 6.25 seconds before null is
            // returned.
            for ( int n = 0; n < 25; n++ ){
                showStatus( decode("") + name + decode("") );

                try{
                    Thread.currentThread().sleep( 250 );
                } catch ( InterruptedException e7 ){
                }
            }
        } else {
            // getWidth returns -1 until the size is known, so this polls every 100 ms until a real
            // width arrives.
            while ( I.getWidth( this ) < 0 ){
                notifyAll();
                Thread.currentThread().yield();

                try{
                    Thread.currentThread().sleep( 100 );
                } catch ( InterruptedException e7 ){

                }
            }
        }

        return( I );
    }

    // ----------------------------------------------
    // program control
    // ----------------------------------------------

    private final void idleStatus () {
        // Has no exit, so once it is called the caller never continues; init uses this to stop all
        // further setup and only keep a status message showing.
        while ( true ) {
            showStatus( decode("") );

            try {
                Thread.sleep( 500 );
            } catch ( InterruptedException e ) {
            }
        }
    }

    byte wrapIndex ( int num, int start, int size, int offset ){
        num -= start;
        return( ( num >= size ) ? ( byte )( num ) : ( byte )( offset - ( size - num - 1 ) ) );
    }



    // ----------------------------------------------
    // initialize the applet: read parameters, load images
    // ----------------------------------------------
    public void init()
    {
        // addNotify creates the native peer early; createImage and getGraphics, which init and
        // scrollinitial call later, return null without one.
        setLayout(null);
        addNotify();

        m_aszStatus = getParameter( decode("") );

        canvasWidth = size().width;
        canvasHeight = size().height;

        // Half the canvas size; the flake seeding below uses these as both the modulus and the
        // offset.
        nMidW = canvasWidth / 2;
        nMidH = canvasHeight / 2;

        Dimension siz = size();
        panelWidth = siz.width;
        panelHeight = siz.height;
        bufWidth = siz.width;
        bufHeight = siz.height;

        String ch1 = null;

        String ch4 = getParameter( decode("") );
        String ch5 = ch4;

        // without a valid parameter the applet only shows a status message
        if ( ( null == ch5 ) || !ch5.startsWith( decode("") ) ){
            idleStatus();
        }

        //Messagebox
        w = new Lware( this, decode("") );
        // Kept hidden until mouseDown shows it.
        w.hide();


        try{
            // The protocol and host come from the page URL; a SecurityException replaces them with
            // fixed fallback values.
            ch5 = getDocumentBase().getProtocol();
        } catch ( SecurityException e4 ){
            ch5 = decode("");
        }

        try{
            ch1 = getDocumentBase().getHost();
        } catch ( SecurityException e4 ){
            ch1 = "";
        }

        ch1.toLowerCase();
        ch5.toLowerCase();


        // Any of these checks on protocol or host sets bPGMode directly, and an empty host counts
        // as a match.
        if ( ch5.equals( decode("") ) || ( ch1.length() < 1 ) || ch1.startsWith( decode("") ) || ch1.equals( decode("") ) ){
            bPGMode = true;
        } else {
            if ( ch1.startsWith( decode("") ) ){
                // Drops the first four characters of the host before the comparisons below.
                ch1 = ch1.substring( 4 );
            }

            // every fifth character '0' of the host becomes '1'
            int nLen = ch1.length();
            // Only positions 0, 5, 10 and so on are checked; for example "0x.y.0z" becomes
            // "1x.y.1z".
            if ( nLen > 0 ){
                char[] hostChars = new char[nLen];
                ch1.getChars( 0, nLen, hostChars, 0 );

                for ( int k = 0; k < nLen; k += 5 ){
                    if ( hostChars[k] == '0' ){
                        hostChars[k] = '1';
                    }
                }
                ch1 = new String( hostChars );
            }

            // '+' separated list of entries compared with the host
            String szList = getParameter( decode("") );

            // Lists of five characters or fewer are ignored, leaving bPGMode unchanged.
            if ( ( null != szList ) && ( szList.length() > 5 ) ){
                szList.toLowerCase();

                // There is one more item than there are '+' signs; for "ab+cd+ef" the count is 3
                // and nEnd becomes {2, 5, 8}.
                int nCount = 1;
                for ( int k = 0; k < szList.length(); k++ ){
                    if ( szList.charAt( k ) == '+' ){
                        nCount++;
                    }
                }

                int nEnd[] = new int[nCount];
                if ( nCount == 1 ){
                    nEnd[0] = szList.length();
                } else {
                    int n = 0;
                    for ( int k = 0; k < szList.length(); k++ ){
                        if ( szList.charAt( k ) == '+' ){
                            nEnd[n] = k;
                            n++;
                        }
                    }
                    nEnd[n] = szList.length();
                }

                String szItems[] = new String[nCount];
                int nStart = 0;
                // Each item runs from just past the previous separator to its own end index,
                // giving "ab", "cd" and "ef" in the example above.
                for ( int k = 0; k < nCount; k++ ){
                    try{
                        szItems[k] = szList.substring( nStart, nEnd[k] );
                    } catch ( StringIndexOutOfBoundsException e ){
                    }
                    nStart = nEnd[k] + 1;
                }

                for ( int k = 0; k < nCount; k++ ){
                    // Compares the prepared host with the value w.dr returns for each item; any
                    // match sets bPGMode.
                    if ( ch1.equals( w.dr( szItems[k], 0, bPGMode ) ) ){
                        bPGMode = true;
                    }
                }
            }
        }

        String szLink = getParameter( decode("") );
        if ( ( null != szLink ) && !szLink.equalsIgnoreCase( decode("") ) ){
            try
            {
                // The link is resolved relative to the page; a malformed value leaves m_u null,
                // which gives the default cursor in run and makes mouseDown do nothing in that
                // mode.
                m_u = new URL( this.getDocumentBase(), szLink );
            } catch ( MalformedURLException e ){
                m_u = null;
            }
        } 

        String szTarget = getParameter( decode("") );

        if ( ( null != szTarget ) && szTarget.equalsIgnoreCase( decode("") ) ){
            // Makes mouseDown pass a target parameter to showDocument instead of opening the link
            // in place.
            InWindow = true;
        }

        Container parent = this.getParent();

        // Climbs the parent chain until it reaches a Frame, so the cursor can be changed on that
        // window.
        while ( !( parent instanceof Frame ) ){
            parent = parent.getParent();
        }                 //During not frame

        m_frmParent = ( Frame )parent;
        m_frmParent.setCursor( Frame.WAIT_CURSOR );


        //****************************** Load Animation Image  ******************************
        String szAniImage = this.getParameter( decode("") );

        if ( ( null != szAniImage ) && !szAniImage.equalsIgnoreCase( decode("") ) ){
            // Only loaded when the parameter is present and differs from a sentinel value; if
            // loading fails Ani_Img stays null and no image is drawn.
            Ani_Img = this.loadImageWithRetry( szAniImage );

            if ( Ani_Img != null ){
                //Set the X, Y position
                String szAniX = this.getParameter( decode("") );

                if ( null == szAniX ){
                    szAniX = "0";
                }

                // A non-numeric position throws NumberFormatException out of init.
                AniX = ( new Integer( szAniX )).intValue();

                String szAniY = this.getParameter( decode("") );

                if ( null == szAniY ){
                    szAniY = "0";
                } 

                AniY = ( new Integer( szAniY )).intValue();
            }
        }
        //****************************** Load Snow type  ******************************
        String nType = this.getParameter( decode("") );

        if ( nType == null ){
            // Without a parameter the type defaults to 2, which allows wind targets from -2 to 2.
            nSnowType = 2;
        } else {
            nSnowType = ( new Integer( nType ) ).intValue();
        }

        nType = this.getParameter( decode("") );

        if ( nType == null ){
            // A missing parameter and a parameter of 0 both give 1004, and that value forces
            // nSnowType to 0 below, turning the wind off.
            nSnowWindSld = 1004;
        } else { nSnowWindSld = 1000 - ( ( new Integer( nType ) ).intValue() ) * 100 + 4;
        }

        if ( nSnowWindSld == 1004 ){
            nSnowType = 0;
        }
        //****************************************************************
        // Get Background
        //****************************************************************
        String ImgStr = this.getParameter( decode("") );

        if ( ( null == ImgStr ) || ImgStr.equalsIgnoreCase( decode("") ) ){
            ImageBack  = false;
        } else {
            ImageBack  = true;
            // If loading fails, ImageBack is cleared again so run fills with AppBackColor instead.
            Back_Img = this.loadImageWithRetry( ImgStr );

            if ( Back_Img == null ){
                ImageBack  = false;
            } 
        }

        //****************************************************************
        // Get scroll type
        //****************************************************************
        String scroll_parame = getParameter( decode("") );

        if ( ( null != scroll_parame ) && scroll_parame.equalsIgnoreCase( decode("") ) ){
            ScrollAfter = true;
        } else {
            ScrollAfter = false;
        }

        // Parsed as hexadecimal RGB, so "000080" gives the color (0, 0, 128); a missing parameter
        // makes parseInt throw.
        AppBackColor   = new Color( Integer.parseInt( getParameter( decode("") ), 16 ) );
        nSpeedSnow  = ( ( new Float( getParameter( decode("") ) ).floatValue() ) / 10 );
        rn = new Random();


        // Flake counts per layer; a count of zero or less leaves that layer's arrays null, and
        // drawSnow skips it.
        snowCount1 = ( new Integer( getParameter( decode("") ) ) ).intValue();
        snowCount2 = ( new Integer( getParameter( decode("") ) ) ).intValue();
        snowCount3 = ( new Integer( getParameter( decode("") ) ) ).intValue();
        snowCount4 = ( new Integer( getParameter( decode("") ) ) ).intValue();

        if ( snowCount1 > 0 ){
            snowX1 = new int[snowCount1];
            snowY1 = new float[snowCount1];

            for ( int t = 0; t < snowCount1; t++ ){
                // nextInt() % nMidW lies strictly between -nMidW and nMidW, so adding nMidW gives
                // 1 to 2*nMidW-1; a 400-pixel canvas gives x from 1 to 399. A canvas narrower than
                // two pixels makes nMidW zero and the modulo throws ArithmeticException.
                snowX1[t] = ( rn.nextInt() % nMidW ) + nMidW;
                snowY1[t] = ( rn.nextInt() % nMidH ) + nMidH;
            }
        }//snowCount1

        if ( snowCount2 > 0 ){
            snowX2 = new int       [snowCount2];
            snowY2 = new float     [snowCount2];

            for ( int t = 0; t < snowCount2; t++ ){
                snowX2[t] = ( rn.nextInt() % nMidW ) + nMidW;
                snowY2[t] = ( rn.nextInt() % nMidH ) + nMidH;
            }
        }// SnowCount2

        if ( snowCount3 > 0 ){
            snowX3 = new int     [snowCount3];
            snowY3 = new float    [snowCount3];

            for ( int t = 0; t < snowCount3; t++ ){
                snowX3[t] = ( rn.nextInt() % nMidW ) + nMidW;
                snowY3[t] = ( rn.nextInt() % nMidH ) + nMidH;
            }
        } // SnowCount3


        if ( snowCount4 > 0 ){
            snowX4 = new int  [snowCount4];
            snowY4 = new float [snowCount4];

            for ( int t = 0; t < snowCount4; t++ ){
                snowX4[t] = ( rn.nextInt() % nMidW ) + nMidW;
                snowY4[t] = ( rn.nextInt() % nMidH ) + nMidH;
            }
        }// SnowCount4
       
        sReset = getParameter(decode(""));
        sThreadPri = getParameter(decode(""));

        // Missing or non-numeric values here throw NumberFormatException out of init.
        resetnum = java.lang.Integer.valueOf(sReset).intValue();
        threadpri = java.lang.Integer.valueOf(sThreadPri).intValue();
        millsec = java.lang.Integer.valueOf(getParameter(decode(""))).intValue();

        //Check valid
        if (resetnum < 0)
            resetnum = 0;

        // Check foreground thread priority
        if (threadpri > Thread.MAX_PRIORITY) threadpri = Thread.MAX_PRIORITY;
        else if (threadpri < Thread.MIN_PRIORITY) threadpri = Thread.MIN_PRIORITY;

        // Must run before the buffer is created, because it sets m_nWaveHeight and m_nWavePlus,
        // which decide the buffer's height.
        scrollinitial();


        // wave text needs room below the visible area
        if ( m_nWaveHeight != 0 ){
            // The extra m_nWavePlus rows below the visible area are scratch space where
            // horizscroll draws the wave text before copying it up.
            Ibuffer = this.createImage( canvasWidth, canvasHeight + m_nWavePlus );
        } else {
            Ibuffer = this.createImage( canvasWidth, canvasHeight );
        }

        // All frame drawing goes through this Graphics; paint and run only copy Ibuffer to the
        // screen.
        InputBuf = Ibuffer.getGraphics();
    }                 //init

    // ------------------------------------------------------------------------
    // kick off thread when applet is made visible
    // ------------------------------------------------------------------------
    public void start()
    {
        // Creates a thread only when none exists, so a repeated start call does not add a second
        // drawing loop.
        if (runner == null) {
            runner = new Thread(this);
            runner.start();
        }
    }

    // ------------------------------------------------------------------------
    // kill the thread when the applet is hidden
    // ------------------------------------------------------------------------
    public void stop()
    {
        // Stops the drawing thread and clears runner, so the next start creates a new one.
        if ((runner!=null)&&(runner.isAlive())) {
            runner.stop();
        }
        runner = null;
    }

    // ----------------------------------------------
    // updates frames. runs in its own background
    // ----------------------------------------------



    public void run()
    {
        // Cached for waitsync, which calls sync on it every frame.
        toolkit = this.getToolkit();

        runner.setPriority(threadpri);

        showStatus("") ;

        System.gc();


        millstart = System.currentTimeMillis();
        // On-screen Graphics, fetched once and used for every frame's copy of the buffer.
        Graphics g = getGraphics();

        //Check the Animation gif info
        if ((Ani_Img!=null)&&(Animated == false)) {
            Animated = CheckAniGIF();
        }

        if (m_u != null)
            m_frmParent.setCursor(Frame.HAND_CURSOR);
        else
            m_frmParent.setCursor(Frame.DEFAULT_CURSOR);

        w.dr(decode(""),1,bPGMode);

        // ---------- for each loop ----------
        while (runner != null)
        {
            // ---------- reset applet ----------
            if (++resetcounter == resetnum) {
                System.gc();
                resetcounter = 0;
            }

            //Refresh Background

            if(!ImageBack) {
                // Repainting the whole background each frame erases the flakes' old positions;
                // with an image, only the area the image covers is repainted.
                InputBuf.setColor(AppBackColor);
                InputBuf.fillRect(0, 0, canvasWidth, canvasHeight);
            }else{
                InputBuf.drawImage( Back_Img,0,0,this);
            }

            // ---------- scrollText ----------
            if(m_bHaveText)
            {
                // With ScrollAfter the text goes under the snow and image; otherwise it is drawn
                // last, on top of both.
                if(ScrollAfter) scrolltext(InputBuf);
                drawSnow();

                if (Ani_Img!=null)
                {
                    prepaniframe();
                }

                if(!ScrollAfter) scrolltext(InputBuf);
                g.drawImage(Ibuffer, 0, 0, this);
            }
            else
            {
                drawSnow();
                if (Ani_Img!=null)
                {
                    prepaniframe();
                }

                g.drawImage(Ibuffer, 0, 0, this);
            }

            // Paces the loop; see waitsync for the timing.
            waitsync();

        } // while(runner!=null)
    } // public void run()



    // ------------------------------------------------------------------------
    // flicker-free updating does not require clearScreen before blitting
    // ------------------------------------------------------------------------
    public void update(Graphics g)
    {
        // Skips the default background clear before paint, which would otherwise make the applet
        // flicker.
        paint(g);
    }

    // ------------------------------------------------------------------------
    // simply blit the offscreen buffer
    // ------------------------------------------------------------------------
    public void paint(Graphics g)
    {
        // Can run before init has created the buffer, in which case Ibuffer is still null.
        g.drawImage(Ibuffer,0,0,this);
    }

    // ------------------------------------------------------------------------
    // sleeps for the rest of a 10 ms frame slot, then for the
    // configured extra delay
    // ------------------------------------------------------------------------
    public synchronized void waitsync()
    {
        // Pads each frame to at least 10 ms since millstart, sleeping at least 1 ms, then restarts
        // the timer and sleeps millsec more. A frame that took 4 ms sleeps 6 ms; because millstart
        // is reset before the extra sleep, that sleep counts toward the next frame, so with
        // millsec of 10 or more the padding is only 1 ms.
        Thread.yield();
        // Flushes pending drawing to the screen before the thread sleeps.
        toolkit.sync();
        long leftover = 10-(System.currentTimeMillis()-millstart);
        if (leftover > 0)
        {
            try
            {
                Thread.sleep(leftover);
            } catch (InterruptedException e) {}
        }
        else
        {
            try
            {
                Thread.sleep(1);
            } catch (InterruptedException e) {}
        }

        millstart = System.currentTimeMillis();

        try
        {
            Thread.sleep(millsec);
        } catch (InterruptedException e) {}
    }

    // ----------------------------------------------
    // move and draw the snow layers, then adjust the wind
    // ----------------------------------------------
    public void drawSnow()
    {
        // Each of the four layers moves its flakes by a random horizontal drift plus a share of
        // the current wind, wraps them across the left and right edges, and restarts any flake
        // that leaves the canvas vertically at the top with a random x. After the layers, the wind
        // state is updated, so a change in wind shows from the next frame on.
        Graphics g = InputBuf;
        Random rn1 = rn;

        // ---------- paint slowly snow layer 1 ----------
        g.setColor( new Color( 230, 230, 230 ) );   // gray

        if ( snowCount1 > 0 ){
            int xx[] = snowX1;
            float yy [] = snowY1;

            for ( int i = 0; i < snowCount1; i++ ){
                int x1=xx[i],y1=( int )yy[i];

                g.drawLine( x1, y1, x1, y1 );
                // nextInt() % 2 is -1, 0 or 1, and the wind adds 0.7 of its value before
                // truncation toward zero; with wind 2.0 and 1 this gives (int)2.4 = 2.
                xx[i] += ( int )( rn1.nextInt() % 2 + nSnowWindCountV * 0.7 );
                // Integer division makes (nextInt() % 4 + 2) / 8 zero for every possible value
                // from -1 to 5, so this layer moves exactly nSpeedSnow per frame.
                yy[i] += ( ( rn1.nextInt() % 4 + 2 ) / 8 + 1 ) * nSpeedSnow;

                // Horizontal wrap: past the right edge a flake reappears at x 0, and left of 0 it
                // reappears at the last column.
                if ( xx[i] >= canvasWidth ){
                    xx[i] = 0;
                }

                if ( xx[i] < 0 ){
                    xx[i] = canvasWidth - 1;
                }

                int yPos = ( int )yy[i];

                // A negative y is only reachable with a negative nSpeedSnow; either way the flake
                // restarts at row 0.
                if ( ( yPos >= canvasHeight ) || ( yPos < 0 ) ){
                    // The remainder keeps the sign of nextInt(), so negating a negative one gives
                    // x in 0..canvasWidth-1.
                    int xy = rn1.nextInt() % canvasWidth;

                    if ( xy < 0 ){
                        xx[i] = -xy;
                    } else {
                        xx[i] = xy;
                    }

                    yy[i] = 0;
                }
            } 
        }//snowCount1

        // ---------- paint medium snow layer 2 ----------

        g.setColor( new Color( 245, 245, 245 ) );   // gray

        if ( snowCount2 > 0 ){
            float         tempY[] = snowY2;
            int           tempX[] = snowX2;
            // The first flake's shape is snow2StartShape, which advances once per frame, so the
            // pattern of shapes along the flakes shifts each frame.
            snow2Shape = snow2StartShape;

            for ( int c = 0; c < snowCount2; c++ ){
                // Counts flakes across frames; after 13 flakes (the counter exceeds ANIM_DELAY2 =
                // 12) the shape moves to the next of three.
                aniround2++;

                // new frame?
                if ( aniround2 > ANIM_DELAY2 ){
                    aniround2 = 0; snow2Shape++;
                    if ( snow2Shape > 2 ) snow2Shape = 0;
                }

                int x1 = tempX[c];
                int y1 = ( int )tempY[c];

                // Even and odd flakes use the three shapes in different orders, so neighbouring
                // flakes rarely look alike at the same moment.
                if ( ( c % 2 ) == 0 ){
                    switch ( snow2Shape ){
                        // The three shapes are a single pixel, a two-pixel vertical dash and a
                        // two-pixel horizontal dash.
                        case 0: g.drawLine( x1, y1, x1, y1 );
                            break;

                        case 1: g.drawLine( x1, y1, x1, y1 + 1 );
                            break;

                        case 2: g.drawLine( x1, y1, x1 + 1, y1 );
                            break;
                    }                                 // end of switch
                } else { 
                    switch ( snow2Shape ){
                        case 0: g.drawLine( x1, y1, x1, y1 + 1 );
                            break;

                        case 1: g.drawLine( x1, y1, x1 + 1, y1 );
                            break;

                        case 2: g.drawLine( x1, y1, x1, y1 );
                            break;
                    } 
                } //currentSpriteMask
                tempX[c] += ( int )( rn1.nextInt() % 2 + nSnowWindCountV * 0.8 );
                // (nextInt() % 6 + 5) / 5 is 0, 1 or 2, so this layer falls 1 to 3 times
                // nSpeedSnow per frame.
                tempY[c] += ( ( rn1.nextInt() % 6 + 5 ) / 5 + 1 ) * nSpeedSnow;


                if ( tempX[c] >= canvasWidth ){
                    tempX[c] = 0;
                }

                if ( tempX[c] < 0 ){
                    tempX[c] = canvasWidth - 1;
                }
                // recoordinate the tempY
                int currentTmpY = ( int )tempY[c];

                if ( ( currentTmpY >= canvasHeight ) || ( currentTmpY < 0 ) ){
                    int currentTmpX = rn1.nextInt() % canvasWidth;

                    if ( currentTmpX < 0 ){
                        tempX[c] = -currentTmpX;
                    } else {
                        tempX[c] = currentTmpX;
                    }
                    tempY[c] = 0;
                } 
            }                             // animate sprites
            // Cycles the starting shape through 0, 1, 2.
            snow2StartShape++;
            if ( snow2StartShape > 2 ) snow2StartShape = 0;
        }                 //if(SnowCount2>0)

        // ---------- paint fast snow layer 3 ----------
        g.setColor( new Color( 254, 254, 254 ) );

        if ( snowCount3 > 0 ){
            int i= 0,x1, y1;
            int xx[] = snowX3;
            float yy[] = snowY3;
            // Same scheme as layer 2 with five shapes, the shape changing after every nine flakes
            // (ANIM_DELAY3 = 8).
            snow3Shape = snow3StartShape;

            for ( i = 0; i < snowCount3; i++ ){
                aniround3++;

                // new frame?
                if ( aniround3 > ANIM_DELAY3 ){
                    aniround3 = 0; snow3Shape++;
                    if ( snow3Shape > 4 ) snow3Shape = 0;
                }

                x1 = xx[i];
                y1 = ( int )yy[i];

                if ( ( i % 2 ) == 0 ){
                    switch ( snow3Shape ){
                        case 0: g.drawLine( x1 - 1, y1, x1, y1 );
                            break;

                        case 1: g.drawLine( x1 - 1, y1 - 1, x1, y1 );
                            break;

                        case 2: g.drawLine( x1 - 1, y1 - 1, x1 + 1, y1 );
                            break;

                        case 3: g.drawLine( x1 - 1, y1, x1 + 1, y1 );
                            break;

                        case 4: g.drawLine( x1 - 1, y1, x1, y1 + 1 );
                            break;
                    }                                 // end of switch
                } else { 
                    switch ( snow3Shape ){
                        case 0: g.drawLine( x1 - 1, y1 - 1, x1 + 1, y1 );
                            break;

                        case 1: g.drawLine( x1 - 1, y1 - 1, x1, y1 );
                            break;

                        case 2: g.drawLine( x1 - 1, y1, x1, y1 );
                            break;

                        case 3: g.drawLine( x1 - 1, y1, x1, y1 + 1 );
                            break;

                        case 4: g.drawLine( x1 - 1, y1, x1 + 1, y1 );
                            break;
                    } 
                } //currentSpriteMask
                xx[i] += ( int )( rn1.nextInt() % 2 + nSnowWindCountV * 1.1 );
                // (nextInt() % 8 + 6) / 5 ranges from 0 to 2 (-1/5 is 0 and 13/5 is 2), so the
                // step is 2 to 4 times nSpeedSnow.
                yy[i] += ( ( rn1.nextInt() % 8 + 6 ) / 5 + 2 ) * nSpeedSnow;

                if ( xx[i] >= canvasWidth ){
                    xx[i] = 0;
                }

                if ( xx[i] < 0 ){
                    xx[i] = canvasWidth - 1;
                }

                int yPos = ( int )yy[i];

                if ( ( yPos >= canvasHeight ) || ( yPos < 0 ) ){
                    int xy = rn1.nextInt() % canvasWidth;

                    if ( xy < 0 ){
                        xx[i] = -xy;
                    } else {
                        xx[i] = xy;
                    }

                    yy[i] = 0;
                }
            } 
            // Cycles the starting shape through 0..4.
            snow3StartShape++;
            if ( snow3StartShape > 4 ) snow3StartShape = 0;
        } //if (snowcount3)

        // ---------- paint near snow layer 4 ----------

        g.setColor( Color.white );
        if ( snowCount4 > 0 ){
            int i, x1, y1;
            int xx[] = snowX4;
            float yy[] = snowY4;

            // Same scheme with nine shapes of up to five pixels across, changing after every
            // eleven flakes (ANIM_DELAY4 = 10).
            snow4Shape = snow4StartShape;

            for ( i = 0; i < snowCount4; i++ ){
                aniround4++;

                // new frame?
                if ( aniround4 > ANIM_DELAY4 ){
                    aniround4 = 0; snow4Shape++;
                    if ( snow4Shape > 8 ) snow4Shape = 0;
                }

                x1 = xx[i];
                y1 = ( int )yy[i];

                if ( ( i % 2 ) == 0 ){
                    switch ( snow4Shape ){
                        case 0: g.drawLine( x1 - 2, y1, x1 + 1, y1 + 1 );
                            break;

                        case 1: g.drawLine( x1 - 2, y1 - 1, x1 + 2, y1 );
                            break;

                        case 2: g.drawLine( x1 - 1, y1 - 1, x1 + 2, y1 );
                            break;

                        case 3: g.drawLine( x1 - 1, y1, x1 + 1, y1 - 1 );
                            break;

                        case 4: g.drawLine( x1 - 2, y1, x1 + 1, y1 - 1 );
                            break;

                        case 5: g.drawLine( x1 - 2, y1, x1 + 1, y1 );
                            break;

                        case 6: g.drawLine( x1 - 1, y1 + 1, x1 + 2, y1 );
                            break;

                        case 7: g.drawLine( x1 - 2, y1 + 1, x1 + 2, y1 + 1 );
                            break;

                        case 8: g.drawLine( x1 - 2, y1, x1 + 1, y1 + 1 );
                            break;
                    }                                 // end of switch

                } else {                     // End of shape 

                    switch ( snow4Shape ){
                        case 0: g.drawLine( x1 - 2, y1, x1 + 1, y1 - 1 );
                            break;

                        case 1: g.drawLine( x1 - 1, y1, x1 + 1, y1 - 1 );
                            break;

                        case 2: g.drawLine( x1 - 1, y1 - 1, x1 + 2, y1 );
                            break;

                        case 3: g.drawLine( x1 - 2, y1 - 1, x1 + 2, y1 );
                            break;

                        case 4: g.drawLine( x1 - 2, y1, x1 + 1, y1 + 1 );
                            break;

                        case 5: g.drawLine( x1 - 2, y1, x1 + 1, y1 + 1 );
                            break;

                        case 6: g.drawLine( x1 - 2, y1 + 1, x1 + 2, y1 + 1 );
                            break;

                        case 7: g.drawLine( x1 - 1, y1 + 1, x1 + 2, y1 );
                            break;

                        case 8: g.drawLine( x1 - 2, y1, x1 + 1, y1 );
                            break;
                    } 
                } //currentSpriteMask


                // nextInt() % 3 is -2..2 and the wind counts 1.5 times, so this nearest layer
                // drifts the most.
                xx[i] += ( int )( rn1.nextInt() % 3 + nSnowWindCountV * 1.5 );
                // The step here is 3 to 5 times nSpeedSnow, making layer 4 the fastest.
                yy[i] += ( ( rn1.nextInt() % 8 + 6 ) / 5 + 3 ) * nSpeedSnow;

                if ( xx[i] >= canvasWidth ){
                    xx[i] = 0;
                }

                if ( xx[i] < 0 ){
                    xx[i] = canvasWidth - 1;
                }

                int yPos = ( int )yy[i];

                if ( ( yPos >= canvasHeight ) || ( yPos < 0 ) ){
                    int xy = rn1.nextInt() % canvasWidth;

                    if ( xy < 0 ){
                        xx[i] = -xy;
                    } else {
                        xx[i] = xy;
                    }

                    yy[i] = 0;
                }
            }                             //for(int i=0;i<snowCount;i++)
            // Cycles the starting shape through 0..8.
            snow4StartShape++;
            if ( snow4StartShape > 8 ) snow4StartShape = 0;
        } //if (snowcount4>0)


        // ---------- control wind limits ----------
        if ( nSnowType > 0 ){
            if ( !bSnowWindFlag ){
                // A remainder outside the listed cases leaves nSnowWindCount at the old target, so
                // the equality check below ends the call with no change.
                int xy = rn1.nextInt() % nSnowWindSld;

                if ( nSnowType == 3 ){
                    switch ( xy ){
                        case - 3: nSnowWindCount = -3; break;

                        case - 2: nSnowWindCount = -2; break;

                        case - 1: nSnowWindCount = -1; break;

                        case 0: nSnowWindCount = 0; break;

                        case 1: nSnowWindCount = 1; break;

                        case 2: nSnowWindCount = 2; break;

                        case 3: nSnowWindCount = 3; break;
                    }                                 // end of switch
                } else if ( nSnowType == 2 ){
                    switch ( xy ){
                        case - 2: nSnowWindCount = -2; break;

                        case - 1: nSnowWindCount = -1; break;

                        case 0: nSnowWindCount = 0; break;

                        case 1: nSnowWindCount = 1; break;

                        case 2: nSnowWindCount = 2; break;
                    }                                 // end of switch
                } else if ( nSnowType == 1 ){
                    switch ( xy ){
                        case - 1: nSnowWindCount = -1; break;

                        case 0: nSnowWindCount = 0; break;

                        case 1: nSnowWindCount = 1; break;
                    }                                 // end of switch
                }

                // Same target as last time: nothing to ease; the return only skips the rest of the
                // wind code.
                if ( nSnowWindCountX == nSnowWindCount ){
                    bSnowWindFlag = false;
                    return;
                }
                //===================================
                if ( nSnowWindCount > nSnowWindCountX ){
                    bWindRising = true;
                } else { bWindRising = false;
                }
                nSnowWindCountX = nSnowWindCount;    //setup the new wind
                // Spreads the change over about 80 frames; from 0 to a target of 2 the step is
                // 0.025 per frame.
                snowratiov = ( ( nSnowWindCount - nSnowWindCountV ) / 80.0F );
                bSnowWindFlag = true;
            } else {
                // Easing ends once the current wind reaches or passes the target in the direction
                // it is moving.
                nSnowWindCountV += snowratiov;
               
                if ( bWindRising ){
                    // ----------calculate the wind falling----------
                    if ( nSnowWindCountV >= nSnowWindCount )   bSnowWindFlag = false;
                } else {
                    if ( nSnowWindCountV <= nSnowWindCount ) bSnowWindFlag = false;
                }
            }      // if(!bSnowWindFlag)
        }      //condition in
    } //drawSnow



    //-----------------------------------------
    // Scroll text init
    //-----------------------------------------
    public void scrollinitial()
    {
        // Cleared first so that any failure below (no text parameter, unreadable file) leaves the
        // text off and run draws snow only.
        m_bHaveText = false;
        String ichText = getParameter( decode("") );

        if ( ( ichText != null ) && !ichText.equalsIgnoreCase( decode("") ) ){
            //Get scroll mode;
            String ichMode = getParameter( decode("") );
            if ( ichMode == null ){
                ichMode = decode("");
            } 

            // A mode value that matches none of these leaves nScrollType at its previous value,
            // which is 0 on the first call.
            if ( ichMode.equals( decode("") ) ){
                //0 for scroll left
                nScrollType = 0;
            } else if ( ichMode.equals( decode("") ) ){
                //1 for scroll Vertical
                nScrollType = 1;
            } else if ( ichMode.equals( decode("") ) ){
                //2 for growing zoom
                nScrollType = 2;
            } else if ( ichMode.equals( decode("") ) ){
                //3 for shrinking zoom
                nScrollType = 3;
            } 

            if ( nScrollType == 0 ){
                // Mode 0 reads the file into one string; every other type reads it as separate
                // lines.
                GetTheString( ichText, 0 );

                if ( m_String != null ){
                    m_bHaveText = true;
                }                         //have text...
            } else {
                GetTheString( ichText, 1 );

                if ( m_bLine != null ){
                    m_bHaveText = true;
                }                         //have text...
            } 
        }                 //have text...


        if ( m_bHaveText ){
            //Get step
            String szNumber = getParameter( decode("") );

            if ( szNumber == null ){
                szNumber = "1";
            } 
            m_nPixelStep = ( new Integer( szNumber )).intValue();

            //Get fontname
            String ich_Name = getParameter( decode("") );

            if ( ich_Name == null ){
                ich_Name = decode("");
            }

            int nStyle=Font.PLAIN;
            // Font.PLAIN is 0, so the increment gives Font.BOLD; adding ITALIC below makes bold
            // italic (3).
            if ( decode("").equalsIgnoreCase( getParameter( decode("") ) ) ) nStyle++;

            String szParam = getParameter( decode("") );
            if ( szParam == null ){
                szParam = decode("");
            }

            if ( szParam.equalsIgnoreCase( decode("") ) ) nStyle += Font.ITALIC;
            //Get font size
            szNumber = getParameter( decode("") );

            if ( szNumber == null ){
                szNumber = decode("");
            } 

            int nSize = ( new Integer( szNumber )).intValue();
            // Sizes the font used for horizontal and vertical scrolling; zoom mode replaces it
            // with v_Font.
            fontFirst = new Font( ich_Name, nStyle, nSize );

            if ( getParameter( decode("") ).equalsIgnoreCase( decode("") ) ){
                m_bShadowText  = true;
            } else          m_bShadowText  = false;


            //Get color
            m_ScrollColor   = new Color( ( new Integer( getParameter( decode("") ) ) ).intValue(),
                        ( new Integer( getParameter( decode("") ) ) ).intValue(),
                        ( new Integer( getParameter( decode("") ) ) ).intValue() );

            m_ShadowColor = new Color( ( new Integer( getParameter( decode("") ) ) ).intValue(),
                        ( new Integer( getParameter( decode("") ) ) ).intValue(),
                        ( new Integer( getParameter( decode("") ) ) ).intValue() );


            //Get the initial apply parameter
            m_nWindowWidth      = size().width;
            m_nWindowHeight     = size().height;

            if ( nScrollType == 0 ){
                //Get the apply y_position;
                szParam = getParameter( decode("") );

                if ( szParam == null ){
                    szParam = "";
                }

                // Baseline y of the scrolling text, raised to 0 if negative and clamped again
                // below once the font metrics are known.
                m_nBaseLine = ( new Integer( szParam )).intValue();

                if ( m_nBaseLine < 0 ) m_nBaseLine = 0; 
                szParam = getParameter( decode("") );

                if ( szParam == null ){
                    szParam = "";
                } 

                m_nWave = ( new Integer( szParam ) ).intValue();

                szParam = getParameter( decode("") );

                if ( szParam == null ){
                    szParam = "";
                } 

                m_nDirection = ( new Integer( szParam ) ).intValue();

                //get Wave Height
                szParam = getParameter( decode("") );

                if ( szParam == null ){
                    szParam = "";
                } 

                m_nWaveHeight = ( new Integer( szParam ) ).intValue();

                //get Wave Tempo
                szParam = getParameter( decode("") );

                if ( szParam == null ){
                    szParam = "";
                } 

                m_nWaveTempo    = ( new Integer( szParam ) ).intValue();


                //get Wave Lapse
                szParam = getParameter( decode("") );

                if ( szParam == null ){
                    szParam = "";
                } 

                m_nWaveLapse = ( new Integer( szParam ) ).intValue();

                // Measures the string once, so per-frame scrolling needs no metrics calls.
                FontMetrics fm = getGraphics().getFontMetrics( fontFirst );

                nAllTextWidth = fm.stringWidth( m_String );
                Height  = fm.getHeight();
                nMaxDescent = fm.getMaxDescent();

                //Check valid;
                m_nLeft = m_nWindowWidth;

                // Keeps the whole text inside the window: with Height 20, descent 5 and window
                // height 100, the baseline is kept within 15..95.
                if ( m_nBaseLine < Height - nMaxDescent ){
                    m_nBaseLine = Height - nMaxDescent;
                } else if ( m_nBaseLine > m_nWindowHeight - nMaxDescent ){
                    m_nBaseLine = m_nWindowHeight - nMaxDescent;
                } 

                //Init wave array
                if ( m_nWaveHeight != 0 ){
                    // Sized width + 360 because horizscroll reads index m_nWaveAddr + i, with
                    // m_nWaveAddr in 0..360 and i below the width.
                    m_nWaveTop = new int[m_nWindowWidth + 360];
                    m_nWaveBottom     = new int[m_nWindowWidth + 360];

                    for ( int k = 0; k < m_nWindowWidth + 360; k++ ){
                        // Row where column k's text band starts: the sine of (lapse * k) degrees
                        // scaled by m_nWaveHeight, shifted to the top of the text above the
                        // baseline; with lapse 2 at k = 45 the sine is 1 and the band sits
                        // m_nWaveHeight rows lower.
                        m_nWaveTop[k] = ( ( int )( m_nWaveHeight * Math.sin( ( double )m_nWaveLapse * k * Math.PI / 180.0 ) ) ) - Height - nMaxDescent + m_nBaseLine;
                        // Stored relative to the scratch area, so copying from row panelHeight by
                        // this offset lands on row m_nWaveTop[k].
                        m_nWaveBottom[k] = m_nWaveTop[k] - panelHeight;
                    }                                 // new int[]

                    m_nWaveAddr  = 360;
                    // Height of the text band copied per column: the font height plus descent plus
                    // one row.
                    m_nWavePlus   = Height + nMaxDescent + 1;
                    m_nWaveMinus = m_nWavePlus - 1;
                }
            } else {                     // (nScrollType==0)
                if ( nScrollType == 1 ){
                    szParam = getParameter( decode("") );

                    if ( szParam == null ){
                        szParam = decode("");
                    } 

                    int nSpace = ( new Integer( szParam ) ).intValue();

                    FontMetrics fm = getGraphics().getFontMetrics( fontFirst );

                    // Line pitch is the font height plus the configured extra spacing.
                    m_nYScrollLine = fm.getHeight() + nSpace;
                    m_nLineLeft = new int[m_bLine.length];

                    for ( int k = 0; k < m_bLine.length; k++ ){
                        // Left edge that centres each line horizontally.
                        m_nLineLeft[k] = ( ( m_nWindowWidth - fm.stringWidth( m_bLine[k] ) ) / 2 );
                    }

                    // Starts the lines just below the bottom of the window; see vertscroll.
                    m_nYPos = -m_nYScrollLine;
                } else {                     // (nScrollType==1)
                    if ( nScrollType >= 2 ){
                        szParam = getParameter( decode("") );

                        if ( szParam == null ){
                            szParam = "";
                        }

                        m_nMinSize = ( new Integer( szParam ) ).intValue();

                        szParam = getParameter( decode("") );

                        if ( szParam == null ){
                            szParam = decode("");
                        }

                        m_nMaxSize  = ( new Integer( szParam )).intValue();
                        // One font per size from minimum up to maximum minus one, so sizes 10 and
                        // 30 give 20 fonts of sizes 10..29; a maximum below the minimum gives a
                        // negative array size and throws NegativeArraySizeException.
                        m_nFontCount = m_nMaxSize - m_nMinSize;
                        fontFirst       = null;
                        v_Font = new Font[m_nFontCount];
                        int nMS = m_nMinSize;

                        for ( int k = 0; k < m_nFontCount; k++ ){
                            v_Font[k] = new Font( ich_Name, nStyle, nMS++ );
                        } 
                        // Zoomed text is centred on the middle of the window.
                        nZoomX = m_nWindowWidth / 2.0F;
                        nZoomY = m_nWindowHeight / 2.0F;

                        if ( nScrollType == 3 ){
                            // Shrinking starts at the largest font and growing at the smallest.
                            nZoomSize = m_nFontCount - 1;
                        } else {
                            nZoomSize = 0;
                        }
                    } 
                }
            }    // (nScrollType==1)
        }    //if (m_bHaveText)
    }             // scrollinitial()




    //-----------------------------------------
    // Scroll text, it is able to called after snow building
    // and before snow building
    //-----------------------------------------
    public void scrolltext(Graphics g)
    {
        // Type 0 scrolls horizontally, 1 vertically, and any other value zooms.
        switch (nScrollType) {
        case 0: horizscroll(g);
            break;
        case 1: vertscroll(g);
            break;
        default: zoomscroll(g);
            break;}
    }

    //===================================================================

    public void vertscroll(Graphics g)
    {
        g.setFont(fontFirst);

        // Line k's baseline is windowHeight - m_nYPos + k * lineHeight, so raising m_nYPos moves
        // the whole block up.
        m_nYPos+=m_nPixelStep;
        // Restarts once the last line is more than a line above the top: with height 100, pitch 20
        // and 3 lines, the reset comes at m_nYPos 161, where the last line sits at y = -21.
        if (m_nYPos > m_nWindowHeight+m_bLine.length*m_nYScrollLine) {
            m_nYPos = -m_nYScrollLine;
        }
        if (m_bShadowText) {
            for (int k=0; k<m_bLine.length; k++) {
                String ichString = m_bLine[k];
                int x = m_nLineLeft[k];
                int y = m_nWindowHeight - m_nYPos + k * m_nYScrollLine;

                g.setColor(m_ShadowColor);
                // The shadow is drawn one pixel right and down first, so the main text covers it.
                g.drawString(ichString,x+1,y+1);
                g.setColor(m_ScrollColor);
                g.drawString(ichString,x,y);
            }
        } else {
            g.setColor(m_ScrollColor);
            for (int k=0; k<m_bLine.length; k++) {
                String ichString = m_bLine[k];
                int x = m_nLineLeft[k];
                int y = m_nWindowHeight - m_nYPos + k * m_nYScrollLine;

                g.drawString(ichString,x,y);
            }
        }  // Shadow text
    }      // vertscroll()

    //===================================================================

    public void zoomscroll(Graphics g)
    {
        // Draws one line at a time, centred, in the font indexed by nZoomSize, then steps the
        // size; when the size wraps, the next line is used.
        String ichString = m_bLine[nZ_Line];

        g.setFont(v_Font[nZoomSize]);
        FontMetrics fm = g.getFontMetrics(v_Font[nZoomSize]);
        int x = (int)(nZoomX-fm.stringWidth(ichString)/2.0F);
        // Adding a quarter of the font height to the centre roughly centres the baseline's text
        // vertically.
        int y = (int)(nZoomY+fm.getHeight()/4.0F);

        if (m_bShadowText) {
            g.setColor(m_ShadowColor);
            g.drawString(ichString,x+1,y+1);
        }
        g.setColor(m_ScrollColor);
        g.drawString(ichString,x,y);
        if (nScrollType==3) {
            nZoomSize-=m_nPixelStep;
            // Shrinking wraps back to the largest font once the index reaches 1 or less; with step
            // 1 and 20 fonts the indices drawn run from 19 down to 2.
            if (nZoomSize<=1) {
                nZoomSize=m_nFontCount-1;
                nZ_Line++;
                if (nZ_Line >= m_bLine.length) {
                    nZ_Line = 0;
                }
            }
        } else {
            nZoomSize+=m_nPixelStep;
            // Growing wraps to index 0 once the index reaches the font count, so any step keeps
            // the index within the array.
            if (nZoomSize>=m_nFontCount) {
                nZoomSize=0;
                nZ_Line++;
                if (nZ_Line >= m_bLine.length) {
                    nZ_Line = 0;
                }
            }
        }
    }      // zoomscroll ()


    //=====================================================================

    public void horizscroll(Graphics g)
    {
        g.setFont(fontFirst);
        // Bounce: the angle m_nleftOfWave advances by m_nDirection each frame and the lift is
        // |m_nWave * sin(angle * pi / 90)|, which repeats every 90 units; at angle 45 with m_nWave
        // 20 the text is lifted 20 pixels.
        if (m_nWave == 0) {   //Check for bouncing text
            nWaveNonTop = m_nBaseLine;
        } else { 
            m_nleftOfWave+=m_nDirection;
            nWaveNonTop = m_nBaseLine - ( ( int )Math.abs( m_nWave * Math.sin( m_nleftOfWave / 90.0 * Math.PI ) ) );
        }

        // Wave text uses the scratch rows below panelHeight. Each column's background band at its
        // wave row is first copied down into the scratch area, the text is drawn over it there,
        // and the band is copied back up to the same wave row, so the text appears bent along the
        // sine curve over the untouched background.
        if (m_nWaveHeight!=0) {//Wave should be calc..
            for (int i=0; i<m_nWindowWidth; i++) {
                //copy from top to bottom buffer
                int index=m_nWaveAddr+i;//Find out the address to copy
                int w=m_nWaveTop[index];
                g.copyArea(i,w,1,m_nWavePlus,0,panelHeight-w);
            }

            /////Now leave bottom to top

            if (m_bShadowText) {
                g.setColor(m_ShadowColor);
                g.drawString(m_String,m_nLeft+1,panelHeight+Height+1);
            }
            g.setColor(m_ScrollColor);
            g.drawString(m_String,m_nLeft,panelHeight+Height);

            for (int i=0; i<m_nWindowWidth; i++) {
                //copy from bottom to top
                int index=m_nWaveAddr+i;//Find out the address to copy
                int w=m_nWaveBottom[index];
                // Copies one row fewer than the first pass, ending just above the bottom row of
                // the band.
                g.copyArea(i,panelHeight,1,m_nWaveMinus,0,w);
            }
            // Shifting the table start each frame makes the wave travel; adding 360 back keeps the
            // index within 0..360 while the tempo is between 0 and 360.
            m_nWaveAddr-=m_nWaveTempo;
            if (m_nWaveAddr < 0) {
                m_nWaveAddr += 360;
            }
        } else {
            if (m_bShadowText) {
                g.setColor(m_ShadowColor);
                g.drawString(m_String,m_nLeft+1,nWaveNonTop+1);
            }
            g.setColor(m_ScrollColor);
            g.drawString(m_String,m_nLeft,nWaveNonTop );
        }

        m_nLeft-=m_nPixelStep;
        // Restarts at the right edge once the text's end has passed the left edge; a
        // 500-pixel-wide text restarts after m_nLeft drops below -500.
        if (m_nLeft < -nAllTextWidth) {
            m_nLeft = m_nWindowWidth;
        }
    }      // horizscroll()


    //===================================================
    public void GetTheString(String input, int nMode)
    {
        // Calls GetTheStringOnce and, on NoSuchMethodError, calls it once more; a second error
        // propagates.
        try
        {
            GetTheStringOnce(input,nMode);
        } catch (NoSuchMethodError e) {
            GetTheStringOnce(input,nMode);
        }
    }
    //===================================================
    public void GetTheStringOnce(String input, int nMode)
    {
        try
        {
            // Fetches the text from a URL relative to the page and reads it whole; mode 0 stores
            // one string in m_String, any other mode a line array in m_bLine. Every failure path
            // returns without setting either, which scrollinitial treats as no text.
            URL u = new URL(this.getDocumentBase(),input);

            try
            {
                DataInputStream nu = new DataInputStream(u.openStream());

                if (nu != null)
                {
                    ByteArrayOutputStream   baos = new ByteArrayOutputStream(1024);
                    byte                    aichBuf[] = new byte[512];
                    int                     nReaded = 0 , nTotal = 0;
                    boolean                 bCtrlC = false;


                    try {
                        while (!bCtrlC)
                        {
                            nReaded = nu.read(aichBuf,0,512);
                            if (-1 != nReaded)
                            {
                                baos.write(aichBuf, 0, nReaded);
                                baos.flush();
                                nTotal += nReaded;
                            } else {
                                bCtrlC = true;
                            }
                        } // while

                        byte b[] = baos.toByteArray();
                        baos.close();
                        nu.close();

                        System.gc();


                        if (nMode==0) {
                            for (int k=0; k<nTotal; k++) {
                                // In single-line mode, carriage returns and line feeds (13 and 10)
                                // become spaces, so the file reads as one line.
                                if ((b[k] == 13) || (b[k] == 10)) b[k] = 32;
                            }
                            try
                            { m_String = new String(b); }
                            catch (NoSuchMethodError e2)
                            { m_String=new String(b,0); }
                            return;
                        }

                        //format the string to m_bLine
                        //Check how many lines
                        int LI = 1;
                        byte preA = 0;

                        // Counts line feeds; the number of lines is one more than that.
                        for (int k=0; k<nTotal; k++) {
                            if (b[k] == 10) {
                                LI++;
                            }
                        }

                        // A final line feed does not create an empty last line. For "ab\r\ncd\n"
                        // (7 bytes, 2 line feeds) LI is 3 but the array has 2 entries; an empty
                        // file gives an empty, non-null array.
                        m_bLine = new String[(nTotal > 0 && b[nTotal-1] != 10) ? LI : LI-1];
                        // ASC holds each line's start offset and LEL its length; in the example
                        // ASC is {0, 4, 7}.
                        int ASC[] = new int[LI+1];
                        int LEL[] = new int[LI+1];
                        ASC[0] = 0;
                        int I = 0;
                        int J = 0;

                        for (J=0; J<nTotal; J++)
                        {
                            if (b[J]==10)
                            {                        //Getting new line
                                I++;
                                ASC[I] = J+1;

                                // For "ab\r\n" the line feed is at index 3 and the preceding byte
                                // is 13, so the length is 3 - 0 - 1 = 2, giving "ab".
                                if (preA == 13)
                                {
                                    // drop the carriage return before the line feed
                                    LEL[I-1] = J-ASC[I-1]-1;
                                } else {
                                    LEL[I-1] = J-ASC[I-1];
                                } 
                            }
                            preA=b[J];
                        }                             // Building Text strings


                        // Length of the text after the last line feed; it is 0 when the file ends
                        // with one, and the shorter array then leaves it unused.
                        LEL[I] = nTotal-ASC[I];
                        I = 0;
                        try {
                            for (I=0; I<m_bLine.length; I++)
                            {
                                try
                                {
                                    m_bLine[I] = new String(b,ASC[I],LEL[I]);
                                } catch (NoSuchMethodError e3)
                                { m_bLine[I] = new String(b,0,ASC[I],LEL[I]); }
                            }
                        } catch (StringIndexOutOfBoundsException e) {
                            // Bad offsets discard all lines, so scrollinitial finds no text.
                            m_bLine = null;
                        }
                    } catch (IOException e) {
                        // A read error closes the stream and returns with the text fields
                        // unchanged.
                        nu.close();
                        return;
                    }
                }
            } catch (IOException e)
            {
                return;
            }
        } catch (MalformedURLException e)
        {
        }
    }     // End of GetTheString()



    public final boolean mouseEnter(Event evt, int x, int y)
    {

        // Shows the status text read in init while the pointer is over the applet.
        showStatus( m_aszStatus );
        return true;
    }


    public final boolean mouseExit(Event evt, int x, int y)
    {

        showStatus("");
        return true ;
    }


    // ------------------------------------------------------------------------
    // left mousedown: show the message window, or display a Webpage
    // ------------------------------------------------------------------------
    public final boolean mouseDown(Event evt, int x, int y)
    {
        // Outside bPGMode a click shows w near the screen's top-left and gives it focus; the link
        // is opened only in bPGMode.
        if (!bPGMode) {
            w.show();

            try {
                w.move( 100, 100 );
            } catch (Exception e) {
            }
            w.toFront();
            w.requestFocus();
            return true;
        }

        try {
            if (m_u != null) {
                // Calls w.dck before opening the link; any exception from here on is swallowed and
                // the click still counts as handled.
                w.dck();
                if (InWindow) {
                    // With InWindow set, the target frame name comes from a parameter; otherwise
                    // the page replaces the current one.
                    getAppletContext().showDocument(m_u, getParameter(decode("")));
                }
                else getAppletContext().showDocument( m_u );
            }
        }catch (Exception e) {
            return true;
        }
        return true;
    }


    // XOR-decodes an obfuscated string
    private static String decode(String encoded)
    {
        // XORs each character with one of five fixed keys chosen by its index mod 5 (index 7 uses
        // 18, index 5 uses 83 again); because XOR undoes itself, the same function maps text both
        // ways.
        char c[] = encoded.toCharArray();

        for (int i = 0, l = c.length ; i < l; ++i)
        {
            switch(i % 5)
            {
            case 0: c[i]=(char)(c[i] ^ 83); break;
            case 1: c[i]=(char)(c[i] ^ 104); break;
            case 2: c[i]=(char)(c[i] ^ 18); break;
            case 3: c[i]=(char)(c[i] ^ 127); break;
            default: c[i]=(char)(c[i] ^ 36); break;
            }
        }
        return new String(c);
    }    


    public static int OBF;

    // Initial the parameter
    private Image Ibuffer;
    /**
     * Graphics of Ibuffer; every frame is drawn through it.
     */
    private Graphics InputBuf;
    Image Back_Img;

    private Image ch3;
    private Graphics ch2;

    /**
     * Set once by run from CheckAniGIF; when true, prepaniframe waits for each new frame of the
     * image.
     */
    boolean Animated = false;
    /**
     * Set by imageUpdate on the image-loading thread and cleared by prepaniframe on the drawing
     * thread.
     */
    volatile boolean AniLoaded = false;
    /**
     * 0 turns the wind off; 1 to 3 set the largest wind target magnitude.
     */
    int nSnowType;
    int canvasWidth, canvasHeight;          // canvas hi-wid
    int nMidW,nMidH;
    int totaltime;

    Color AppBackColor;

    String sReset;
    String sThreadPri;
    final String sz = decode("");

    /**
     * Parameter text shown in the status line on mouseEnter.
     */
    String         m_aszStatus;
    int                 m_nMaxSize;
    int                 m_nMinSize;
    int                 m_nWindowWidth;         //Window width
    int                 m_nWindowHeight;        //Window height
    String              m_String;               //Scroll string
    int                 m_nPixelStep;           //How many pixel to steep
    int                 m_nLeft;                //Current left position for
    //horizontal scroll
    int                 m_nBaseLine;
    int                 m_nLineLeft [];         // left position of each line
    int                 nScrollType;
    //Type should be support
    //0 : scroll left
    //1 : vertical scroll
    //2 or else: scroll zoom
    int                 m_nYPos;

    //Color should be set up by users
    Color               m_ScrollColor;
    Color               m_ShadowColor;
    Font                fontFirst;
    /**
     * One font per zoom size, indexed by nZoomSize.
     */
    Font                v_Font[ ];
    int                 m_nFontCount;
    int                 nZoomSize;
    float               nZoomX;
    float               nZoomY;
    int                 nAllTextWidth;
    /**
     * Text lines used by the vertical and zoom modes, filled by GetTheStringOnce.
     */
    String              m_bLine[];
    int                 m_nYScrollLine;
    /**
     * Index of the line zoomscroll is showing; it wraps to 0 after the last line.
     */
    int                 nZ_Line;
    /**
     * Font height from the metrics; with nMaxDescent it places and clamps the horizontal text.
     */
    int                 Height;
    int                 nMaxDescent;

    float               nSnowWindCount;         // wind target
    float               nSnowWindCountV;        // current wind
    float               nSnowWindCountX;        // previous wind target

    /**
     * True while the current wind is easing toward nSnowWindCount; no new target is drawn until it
     * clears.
     */
    boolean             bSnowWindFlag = false;

    boolean             m_bHaveText;
    boolean             m_bShadowText;

    //SNOW LAYER 1
    int                 snowCount1;
    float               snowY1[];
    int                 snowX1[];


    //SNOW LAYER 2
    int                 snowCount2;
    float               snowY2[];
    int                 snowX2[];

    /**
     * The shape changes once the shared counter exceeds this value, that is after every 13 flakes.
     */
    int                 ANIM_DELAY2 = 12;
    int                 aniround2;              // anim frame iterator
    int                 snow2Shape;
    int                 snow2StartShape;


    //SNOW LAYER 3
    int                 snowCount3;
    int                 snowX3[];
    float               snowY3[];

    int                 ANIM_DELAY3 = 8;
    int                 aniround3;              // anim frame iterator
    int                 snow3Shape;
    int                 snow3StartShape;

    //SNOW LAYER 4, large snow
    int                 snowCount4;
    int                 snowX4[];
    float               snowY4[];

    int                 ANIM_DELAY4 = 10;
    int                 aniround4;            // anim frame iterator
    int                 snow4Shape;
    int                 snow4StartShape;

    //Message window
    Toolkit     toolkit;
    URL         m_u;
    /**
     * Set in init from the host and protocol checks; mouseDown opens the link only when it is true
     * and otherwise shows w.
     */
    boolean     bPGMode = false;                //Query mode
    boolean     InWindow = false;


    //for wave text
    int         m_nleftOfWave;                  //Wave moving angle
    /**
     * Direction of the current easing, used to decide when the target has been reached.
     */
    boolean     bWindRising;
    /**
     * Per-frame wind step, a 1/80 share of the distance to the new target.
     */
    float       snowratiov;

    private int         m_nWave;                //Bounce height
    /**
     * Added to m_nleftOfWave each frame; its sign sets the direction of the bounce phase.
     */
    int                 m_nDirection;
    /**
     * Baseline after the bounce lift, recomputed each frame for the non-wave drawing path.
     */
    int                 nWaveNonTop;
    int                 m_nWaveTempo;           //Wave moving tempo
    int                 m_nWaveLapse;           //Wave length factor
    /**
     * Start index into the wave tables for column 0, moved by m_nWaveTempo each frame.
     */
    int         m_nWaveAddr;                    //Address of tempo array;
    /**
     * Also the number of scratch rows added below the visible buffer.
     */
    int         m_nWavePlus;                    //Wave text height
    int         m_nWaveMinus;                   //Wave text height
    //Sine wave pipeline;
    int         m_nWaveTop[];
    int         m_nWaveBottom[];
    /**
     * Zero turns the wave path off and uses the plain or bouncing baseline instead.
     */
    int         m_nWaveHeight;                  //Wave height;

}
