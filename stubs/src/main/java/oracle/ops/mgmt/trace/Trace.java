// Stand-in for the clusterware library's tracing: one trace file, which MgmtUtil.configureTracing
// opens, and standard output.
package oracle.ops.mgmt.trace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

public class Trace
{
    private static PrintStream s_file;

    public static void setTraceFile(File file)
    {
        try
        {
            s_file = new PrintStream(new FileOutputStream(file, true), true, StandardCharsets.UTF_8);
        }
        catch (FileNotFoundException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public static void out(int level, String message)
    {
        if (s_file != null)
        {
            s_file.println(LocalDateTime.now() + " [" + level + "] " + message);
        }
    }

    public static void out(String message)
    {
        out(8, message);
    }

    public static void traceToStdOut(String message)
    {
        System.out.print(message);
        out(message);
    }
}
