// Stand-in for the message bundle of the repository configuration tool (facility Mgtca): the three
// messages that mgmtua raises from it, in English.
package oracle.cluster.mgmtca.resources;

import java.util.ListResourceBundle;

public class MgtcaMsg extends ListResourceBundle
{
    @Override
    public Object[][] getContents()
    {
        return new Object[][] {
            {"1005", new String[] {"A SQL statement failed: {0}", "*Cause: None", "*Action: None"}},
            {"1101", new String[] {"The seed script failed in one or more pluggable databases.",
                    "*Cause: None", "*Action: None"}},
            {"1105", new String[] {"The management repository is not available.",
                    "*Cause: None", "*Action: None"}},
        };
    }
}
