import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

// The applet's message window: it shows the text the applet hands it,
// and it turns no registration entry into a host.
public class Lware extends Frame
{
    Label message = new Label();         // the text the window shows

    public Lware( Applet owner, String title )
    {
        super( title );
        // The label fills the window; pack() in dr sizes the window to the text.
        add( "Center", message );
    }

    // ----------------------------------------------
    // mode 0: a registration entry, compared by the applet with its host;
    //         no entry is decoded, so none ever yields a host
    // mode 1: the text the window shows, taken as given
    // ----------------------------------------------
    public String dr( String text, int mode, boolean registered )
    {
        // Only mode 1 changes the window; every mode returns null.
        if ( mode == 1 ){
            message.setText( text );
            pack();
        }
        return null;
    }

    // the applet follows its link: put the window away
    public void dck()
    {
        // Hidden, not disposed, so the applet can show the window again.
        hide();
    }

    public boolean handleEvent( Event evt )
    {
        if ( evt.id == Event.WINDOW_DESTROY ){
            // Closing only hides the window; true ends handling of the event here.
            hide();
            return true;
        }
        return super.handleEvent( evt );
    }
}
