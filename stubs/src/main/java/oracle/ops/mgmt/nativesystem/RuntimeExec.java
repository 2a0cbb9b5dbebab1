// Stand-in for the clusterware library's command runner: runs the command for real, its output on
// this process's own.
package oracle.ops.mgmt.nativesystem;

import java.io.File;
import java.io.IOException;

import oracle.ops.mgmt.has.ClusterUtilException;

public class RuntimeExec
{
    private final ProcessBuilder m_builder;

    /** env: NAME=value entries that replace the environment, or null to keep this one's. */
    public RuntimeExec(String[] command, String[] env, File dir)
    {
        m_builder = new ProcessBuilder(command).directory(dir).inheritIO();
        if (env != null)
        {
            m_builder.environment().clear();
            for (String entry : env)
            {
                String[] pair = entry.split("=", 2);
                m_builder.environment().put(pair[0], pair[1]);
            }
        }
    }

    /** Returns the command's exit status. */
    public int runCommand() throws ClusterUtilException
    {
        try
        {
            return m_builder.start().waitFor();
        }
        catch (IOException | InterruptedException e)
        {
            throw new ClusterUtilException(e.toString());
        }
    }
}
