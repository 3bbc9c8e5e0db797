import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AnsnowTest
{
    // the licence check: no registration entry is turned into a host
    @Test
    public void registrationEntryNeverBecomesAHost()
    {
        assertNull( new Lware( null, "" ).dr( "localhost", 0, false ) );
    }
}
