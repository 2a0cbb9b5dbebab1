/*
 * Starts the CRS home's preupgrade and dbua programs as child processes and runs fixup SQL scripts
 * over a repository connection. Every failure becomes a MgmtDBException with a message ID the
 * caller picks. execPreReqs has preupgrade fill a fresh temporary directory and returns its files
 * by name. invokeFixUp then runs one of those scripts by path, and upgradeMGMTDB hands dbua the
 * old home, the backup location and the password. Both programs go through runTool and write to
 * this process's console.
 */
package oracle.cluster.mgmtua;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import oracle.cluster.mgmtcommon.MgmtDBException;
import oracle.cluster.mgmtcommon.MgmtUtil;
import oracle.cluster.mgmtcommon.Mgmtjdbc;
import oracle.ops.mgmt.trace.Trace;

/**
 * Runs the database tools of the CRS home for phase 1: the pre-upgrade check tool, its fixup
 * scripts, and the database upgrade assistant (DBUA).
 */
public class DBUAUtil
{
    /** Runs a tool of the CRS home; any failure raises errorCode. */
    private static void runTool(String errorCode, String input, String... command)
            throws MgmtDBException
    {
        // The first element is a path relative to the CRS home, so "/bin/dbua" becomes the CRS
        // home followed by /bin/dbua; the caller's array is changed in place.
        command[0] = MgmtUtil.getCrsHome() + command[0];
        Trace.out(8, "Running " + String.join(" ", command));
        try
        {
            // Output and errors go straight to this process's own streams, so nothing has to drain
            // pipes while waiting for the exit.
            Process process = new ProcessBuilder(command).redirectOutput(Redirect.INHERIT)
                    .redirectError(Redirect.INHERIT).start();
            // Standard input is closed in every case, after the optional line, so the tool reads
            // end of input instead of waiting for more.
            try (OutputStream in = process.getOutputStream())
            {
                if (input != null)
                {
                    in.write((input + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            // Only exit code 0 counts as success; any other code, like an I/O failure or an
            // interrupt, reaches the exception at the bottom.
            if (process.waitFor() == 0)
            {
                return;
            }
        }
        catch (IOException | InterruptedException e)
        {
            Trace.out(15, e.toString());
        }
        throw new MgmtDBException(errorCode);
    }

    /**
     * Runs the pre-upgrade check tool against the old home.
     *
     * @return the fixup scripts it wrote, name to path
     */
    public static Map<String, String> execPreReqs(String baseHome) throws MgmtDBException
    {
        File fixupDir;
        try
        {
            fixupDir = Files.createTempDirectory("mgmtua_preupgrade").toFile();
        }
        catch (IOException e)
        {
            Trace.out(15, e.toString());
            throw new MgmtDBException("1801");
        }
        // Error 1801 covers both a directory that cannot be made and a failing tool; the tool gets
        // the old home and the directory to write into.
        runTool("1801", null, "/bin/preupgrade", String.valueOf(baseHome), fixupDir.getPath());
        Map<String, String> fixups = new HashMap<String, String>();
        for (File fixup : fixupDir.listFiles())
        {
            fixups.put(fixup.getName(), fixup.getPath());
        }
        return fixups;
    }

    /** Runs a fixup script against the repository; its failure raises errorCode. */
    public static void invokeFixUp(String baseHome, String path, String name, String tag,
            String errorCode) throws MgmtDBException
    {
        Trace.out(8, "Running the " + tag + " fixup script " + name);
        Mgmtjdbc jdbc = new Mgmtjdbc();
        Connection conn = null;
        try
        {
            conn = jdbc.connectusingHome(baseHome);
            jdbc.runSql(conn, new File(path), new File(path).getParent(), null);
        }
        catch (MgmtDBException e)
        {
            Trace.out(15, name + " failed: " + e.getMessage());
            // Only MgmtDBException is mapped to errorCode; the original message survives only in
            // the trace.
            throw new MgmtDBException(errorCode);
        }
        finally
        {
            // Runs whether or not the script failed, so the connection opened above is always
            // handed back.
            Mgmtjdbc.closeConnection(conn);
        }
    }

    /**
     * Runs DBUA from the old home, with the password on its standard input. It takes the backup
     * into the backup location, and none when there is no location.
     */
    public static void upgradeMGMTDB(String baseHome, String backupLocation, char[] passwd)
            throws MgmtDBException
    {
        // A null password still writes a bare newline to dbua's input, and a null location becomes
        // an empty argument rather than a missing one.
        runTool("1802", (passwd == null) ? "" : new String(passwd), "/bin/dbua",
                String.valueOf(baseHome), (backupLocation == null) ? "" : backupLocation);
    }
}
