/*
 * Turns the argument array into an option map, then picks exactly one command form from the verb
 * and the set of options present, and hands it to Mgmtua. Local forms first check through Mgmtua
 * that this node may run them, then settle the backup location and the password. Any line that
 * fits no form, repeats an option or combines conflicting ones ends in error 1703.
 */
package oracle.cluster.mgmtua;

import java.io.Console;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.Set;

import oracle.cluster.mgmtcommon.MgmtDBException;
import oracle.cluster.mgmtua.MgmtuaConstants.Option;
import oracle.cluster.mgmtua.resources.MgtuaMsg;
import oracle.ops.mgmt.has.ClusterUtilException;
import oracle.ops.mgmt.trace.Trace;

/**
 * Parses the mgmtua command line and starts the operation that it names.
 */
public class MgmtuaParser
{
    /** The options that take no value. */
    private static final List<String> FLAGS = Arrays.asList("-local", "-member", "-skipRMANBackup",
            "-force", "-resume");

    private final Mgmtua m_mgmtua;

    public MgmtuaParser(Mgmtua mgmtua)
    {
        m_mgmtua = mgmtua;
    }

    /** mgmtua, mgmtua -h, and mgmtua <verb> -h. */
    public boolean isHelpCommand(String[] args)
    {
        // Matches an empty line, -h alone, or any single word followed by -h; a longer line ending
        // in -h is not help.
        return (args.length == 0) || ((args.length <= 2) && args[args.length - 1].equals("-h"));
    }

    public void printHelp(String[] args)
    {
        // Two words starting with upgrade or downgrade get their own text; everything else,
        // including an unknown verb with -h, gets 1700. The bundle follows the default locale.
        String id = "1700";
        if (args.length == 2 && args[0].equals("upgrade"))
        {
            id = "1701";
        }
        else if (args.length == 2 && args[0].equals("downgrade"))
        {
            id = "1702";
        }
        Trace.traceToStdOut(ResourceBundle.getBundle(MgtuaMsg.class.getName()).getStringArray(id)[0]
                + "\n");
    }

    /** True when the options hold the option that names the form and no option beside allowed. */
    private static boolean isForm(Set<String> options, String form, String... allowed)
    {
        // For example, upgrade -local -member fails both the local and the member forms, since
        // each form's option is outside the other's allowed list.
        return options.contains(form) && options.stream().allMatch(
                o -> o.equals(form) || Arrays.asList(allowed).contains(o));
    }

    private static char[] readPassword()
    {
        Console console = System.console();
        if (console != null)
        {
            return console.readPassword();
        }
        // With no console, as when input is piped, one line is read from standard input, and the
        // result is null at end of input.
        Scanner in = new Scanner(System.in);
        return in.hasNextLine() ? in.nextLine().toCharArray() : null;
    }

    /** The local operations run only on a server cluster's node that runs the repository. */
    private void verifyLocal() throws MgmtDBException
    {
        m_mgmtua.verifyServer();
        m_mgmtua.verifyMgmtdbOnCurrentNode();
    }

    public void parse(String[] args, String oracleBase, String crsHome)
            throws MgmtDBException, ClusterUtilException
    {
        Map<String, String> opts = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++)
        {
            String name = args[i];
            boolean flag = FLAGS.contains(name);
            // A name must start with -. A valued option needs a following word, which is taken
            // even if it starts with -. A repeated option makes put return the earlier value, and
            // flags are stored as empty strings. So upgrade -local -oldOracleHome /h yields
            // {-local=, -oldOracleHome=/h}, while a trailing -bogus fails for lack of a value.
            if (!name.startsWith("-") || (!flag && i + 1 == args.length)
                    || opts.put(name, flag ? "" : args[++i]) != null)
            {
                throw new MgmtDBException("1703");
            }
        }
        Set<String> options = opts.keySet();
        // Both options together are rejected just below, so the precedence of FORCE here never
        // reaches a caller.
        Option option = options.contains("-force") ? Option.FORCE
                : options.contains("-resume") ? Option.RESUME : null;
        String verb = args[0];
        String home = opts.get("-oldOracleHome");
        if ((options.contains("-force") && options.contains("-resume"))
                || (options.contains("-skipRMANBackup") && options.contains("-backupLocation")))
        {
            throw new MgmtDBException("1703");
        }
        if (verb.equals("upgrade") && isForm(options, "-local", "-oldOracleHome",
                "-skipRMANBackup", "-backupLocation", "-force", "-resume"))
        {
            // verifyLocal runs before the backup location is looked at, so a node that may not run
            // the command fails the same way whatever else is wrong.
            verifyLocal();
            String backupLocation = opts.get("-backupLocation");
            if (backupLocation != null && !new File(backupLocation).exists())
            {
                throw new MgmtDBException("1719");
            }
            // With -skipRMANBackup the location stays null, which DBUAUtil passes to dbua as an
            // empty argument.
            if (backupLocation == null && !options.contains("-skipRMANBackup"))
            {
                backupLocation = m_mgmtua.configDefaultBackup(oracleBase);
            }
            // The database upgrade of phase 1, which needs the old home, takes the password.
            m_mgmtua.upgradeLocal(null, option, home, backupLocation,
                    (home == null) ? null : readPassword());
        }
        else if (verb.equals("upgrade") && isForm(options, "-member", "-fromVersion", "-force",
                "-resume"))
        {
            // -fromVersion is optional and is passed as typed, possibly null.
            m_mgmtua.upgradeMember(opts.get("-fromVersion"), option);
        }
        else if (verb.equals("downgrade") && isForm(options, "-local", "-oldOracleHome"))
        {
            verifyLocal();
            m_mgmtua.downgradeLocal(home != null, home);
        }
        else if (verb.equals("downgrade") && isForm(options, "-member", "-toVersion",
                "-oldOracleHome", "-force", "-resume"))
        {
            m_mgmtua.downgradeMember(option, opts.get("-toVersion"), home);
        }
        else if (verb.equals("preupgradecheck")
                && options.equals(Set.of("-oracleHome", "-node", "-backupLocation")))
        {
            // assertEnoughSpace must return Double values at indexes 0 and 2. When the third
            // element is below the first, the whole array becomes the arguments of 1721; otherwise
            // it becomes the arguments of the 1722 message printed below.
            Object[] space = m_mgmtua.assertEnoughSpace(opts.get("-oracleHome"),
                    opts.get("-backupLocation"), opts.get("-node"));
            if ((double) space[2] < (double) space[0])
            {
                throw new MgmtDBException("1721", space);
            }
            Trace.traceToStdOut(new MgmtDBException("1722", space)
                    .getLocalizedMessage(Locale.getDefault()) + "\n");
        }
        else
        {
            throw new MgmtDBException("1703");
        }
    }
}
