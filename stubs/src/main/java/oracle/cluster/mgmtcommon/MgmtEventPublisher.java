// Stand-in for the clusterware library's event publisher: each event is a line of events.log in
// the stand-in cluster directory.
package oracle.cluster.mgmtcommon;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

public class MgmtEventPublisher
{
    public void publishEvent(String instance, String node, String event, String pdbCount,
            String minutes)
    {
        String line = LocalDateTime.now() + " " + event + " instance=" + instance + " node=" + node
                + " pdbs=" + pdbCount + " minutes=" + minutes + "\n";
        try
        {
            Files.writeString(new File(MgmtUtil.getClusterDir(), "events.log").toPath(), line,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
