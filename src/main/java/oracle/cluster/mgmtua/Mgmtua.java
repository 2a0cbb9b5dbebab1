/*
 * Upgrades or downgrades the management repository database on a server (DSC) cluster or a member
 * cluster. The constructor refuses to run as root, reads the CRS home and Oracle base, creates the
 * marker keys and sets up tracing. It then passes the arguments to MgmtuaParser, which receives
 * this instance. The public upgrade and downgrade entry points each check the cluster role and
 * then call migrateCluster. migrateCluster runs up to three phases: phase 1 (pre-upgrade checks,
 * fixups and the database upgrade with backup) only for DSC upgrades, phase 2 (root and per-PDB
 * seed scripts in the CDB) only for DSC, and phase 3 (the cluster PDB's migration script) always.
 * Progress is stored both in the marker keys and in CDB registry status bits, so a rerun can skip
 * phases already recorded as done.
 */
package oracle.cluster.mgmtua;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.cluster.common.ClusterClassification;
import oracle.cluster.common.CommonBaseException;
import oracle.cluster.common.ManageableEntityException;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.database.MgmtDatabase;
import oracle.cluster.mgmtcommon.ClusterVersion;
import oracle.cluster.mgmtcommon.MgmtClientCluster;
import oracle.cluster.mgmtcommon.MgmtClsCred;
import oracle.cluster.mgmtcommon.MgmtCommonConstants;
import oracle.cluster.mgmtcommon.MgmtDBException;
import oracle.cluster.mgmtcommon.MgmtDBModule;
import oracle.cluster.mgmtcommon.MgmtEventPublisher;
import oracle.cluster.mgmtcommon.MgmtServerCluster;
import oracle.cluster.mgmtcommon.MgmtUser;
import oracle.cluster.mgmtcommon.MgmtUtil;
import oracle.cluster.mgmtcommon.Mgmtjdbc;
import oracle.cluster.mgmtcommon.clients.CHAHelper;
import oracle.cluster.mgmtua.MgmtuaConstants.ClusterType;
import oracle.cluster.mgmtua.MgmtuaConstants.MigrateStatus;
import oracle.cluster.mgmtua.MgmtuaConstants.Operations;
import oracle.cluster.mgmtua.MgmtuaConstants.Option;
import oracle.cluster.util.NotExistsException;
import oracle.cluster.verification.AvailableSpaceInfo;
import oracle.cluster.verification.ClusterVerification;
import oracle.cluster.verification.InvalidPathException;
import oracle.cluster.verification.SpaceResultSet;
import oracle.cluster.verification.StorageUnit;
import oracle.cluster.verification.VerificationException;
import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.cluster.InvalidVersionException;
import oracle.ops.mgmt.database.ConfigurationException;
import oracle.ops.mgmt.has.ClusterUtilException;
import oracle.ops.mgmt.nativesystem.RuntimeExec;
import oracle.ops.mgmt.nls.MessageBundleList;
import oracle.ops.mgmt.trace.Trace;
import oracle.ops.util.Utils;

public class Mgmtua
{
    /**
     * CRS home read once at construction; the SQL script paths in phases 2 and 3 and the space
     * check are built from it.
     */
    private final String m_crsHome;
    /**
     * Oracle base of the CRS home; tracing, the log handler and the verification log directory are
     * derived from it.
     */
    private final String m_oracleBase;
    /**
     * Cluster name captured at construction; used to find this cluster's PDB and to build the
     * client cluster for the credential lookup.
     */
    private final String m_currentClusterName;
    /**
     * Publishes the UPGRADE_INPROGRESS and UPGRADE_COMPLETED events whose node name and time
     * estimate come from migrateCluster and runPhase1.
     */
    private MgmtEventPublisher m_publisher;
    /**
     * One JDBC helper shared by every method; alterContainer switches its current container, so
     * each later SQL call runs in whichever container was selected last.
     */
    private Mgmtjdbc m_jdbc = new Mgmtjdbc();
    /**
     * Persistent marker store holding the upgrade status, backup location and backup node; values
     * survive between runs, which lets a rerun or a downgrade see how far an earlier run got.
     */
    private MgmtUpgMarkers m_mgmtuaMarker;
    /**
     * Connection currently open; initializeConnection and getNumofPDBs replace it, and
     * migrateCluster closes it in its finally block.
     */
    private Connection m_conn;

    /**
     * @param args
     */
    public static void main(String[] args)
    {
        // The constructor does all the work and ends the process itself with System.exit, so
        // control only comes back here when it throws.
        try
        {
            new Mgmtua(args);
        }
        catch (MgmtDBException se)
        {
            se.printStackTrace();

            Trace.out(15, se.getMessage());
            // A LinkedHashSet keeps messages in first-seen order and drops repeats, so a cause
            // whose message matches an earlier one is printed only once.
            Set<String>  errorSet = new LinkedHashSet<String>();
            errorSet.add(se.getLocalizedMessage(Locale.getDefault()));

            Throwable cause = se.getCause();

            // Walks the whole cause chain so that each nested failure's message reaches standard
            // output, not just the top-level error.
            while(cause != null)
            {
                Trace.out(15, "Message error" + cause.getMessage());
                errorSet.add(cause.getMessage());
                cause = cause.getCause();
            }

            for (String s : errorSet)
            {
                Trace.out(15, "error" + s);
                Trace.traceToStdOut(s + "\n");
            }

           // Any MgmtDBException ends the process with status 1 after its messages have been
           // printed.
           System.exit(1);
        }
        catch (Throwable t)
        {
            // Any other failure only gets a stack trace before the same exit status 1.
            t.printStackTrace();
            System.exit(1);
            
        }
    }

    /**
     * Migration Utility Assistant Constructor
     *
     * @throws MgmtDBException
     * @throws InvalidVersionException
     * @throws ClusterUtilException
     */
    Mgmtua(String[] args) throws MgmtDBException, ClusterUtilException,
            InvalidVersionException, CommonBaseException
    {
        MgmtDBModule.loadModule("mgmtua", "Mgtua");
        // Running as the OS root user is rejected with error 1141 before any cluster state is
        // read.
        if (MgmtUtil.getOSUserName().equals("root"))
        {
            throw new MgmtDBException("1141");
        }
        m_crsHome = MgmtUtil.getCrsHome();
        // The marker store is bound to this CRS home and the running cluster version; later status
        // reads and writes go through it.
        m_mgmtuaMarker = new MgmtUpgMarkers(m_crsHome, Cluster.getVersion());
        m_oracleBase = MgmtUtil.getCrsHomeOracleBase();
        // Tracing and logging are configured from the Oracle base, so only trace output written
        // after these two calls follows that configuration.
        MgmtUtil.configureTracing(m_oracleBase);
        MgmtUtil.configureLogHandler(m_oracleBase);
        m_currentClusterName = MgmtUtil.getClusterName();
        // Creates the marker keys up front, before any of the key reads and writes in the
        // migration and downgrade paths.
        m_mgmtuaMarker.createAllMGMTKeys();
        m_publisher = new MgmtEventPublisher();
        Trace.out(8, "Running mgmtua");

        MgmtuaParser parser = new MgmtuaParser(this);

        // A help request prints usage and exits with status 0 without running execute.
        if (parser.isHelpCommand(args))
        {
            parser.printHelp(args);
            System.exit(0);
            return;
        }

        Trace.out(8, "CRS Home: " + m_crsHome);
        Trace.out(8, "Oracle Base: " + m_oracleBase);

        // On success the process exits with status 0; any exception from execute propagates to
        // main, which exits with status 1.
        execute(args);
        System.exit(0);
    }

    /**
     * This function parses the command line and starts migration accordingly.
     *
     * @param args
     * @throws MgmtDBException
     * @throws InvalidVersionException
     * @throws CommonBaseException
     * @throws ClusterUtilException
     */
    void execute(String[] args) throws ClusterUtilException,
            CommonBaseException, MgmtDBException, InvalidVersionException
    {
        Trace.out(8, "Command: " + Arrays.toString(args));

        // A fresh parser is built with this instance; parse receives the Oracle base and CRS home
        // alongside the raw arguments.
        MgmtuaParser parser = new MgmtuaParser(this);

        parser.parse(args, m_oracleBase, m_crsHome);
    }

    /*
     * function to get available space in the file system
     */
    private static double getAvailableSpace(String filepath, String nodeName,
            String crsHome, String logDir) throws MgmtDBException
    {
        // The verification API takes a node list, so the single node is wrapped in a one-element
        // array and its result is looked up by the same name.
        String[] nodeList = {nodeName};
        try
        {
            SpaceResultSet spaceResults = ClusterVerification.getInstance(logDir, crsHome).getAvailableSpace(
                    nodeList, filepath, true);
            AvailableSpaceInfo space = spaceResults.getAvailbleSpace(nodeName);
            // The free space is returned in megabytes, the unit assertEnoughSpace uses when it
            // traces the GIMR backup size.
            return space.getAvailableSpace(StorageUnit.MBYTE);
        }
        catch (InvalidPathException | VerificationException e)
        {
            // Both an invalid path and a verification failure are reported as error 1720 carrying
            // the path.
            throw new MgmtDBException("1720",filepath);
        }
    }

    /*
     * function to check available space in the file system
     */
    Object[] assertEnoughSpace(String baseVersionDBHome, String filepath,
            String nodeName) throws MgmtDBException
    {
        // Only allowed on a server cluster; a member cluster gets error 1717 from verifyServer.
        verifyServer();
        Trace.out(8,
                "checking available space in the file system " + filepath
                        + " in the specified node " + nodeName);
        // Connects through the base-version database home and switches to CDB$ROOT, so the size
        // reported covers the whole container database.
        m_jdbc.connectusingHome(baseVersionDBHome);
        m_jdbc.alterContainer("CDB$ROOT");
        // The size comes back as text and is parsed as a double; a non-numeric value makes
        // parseDouble throw NumberFormatException.
        double dbSize = Double.parseDouble(m_jdbc.getGIMRSize());
        Trace.out(8, "GIMR backup file space needed : " + dbSize
                + " MB.");

        String logDir = MgmtDBModule.getLogDir(m_oracleBase);
        double spaceSize = getAvailableSpace(filepath, nodeName, m_crsHome,
                logDir);
        Trace.out(8, "available space in the file system in MB is "
                + spaceSize);

        // Returns both figures and leaves the comparison to the caller, e.g. {2048.0, "/u01/bkp",
        // 10240.0} means 2048 MB needed and 10240 MB free at that path.
        Object[] returnedVal = new Object[3];
        returnedVal[0] = dbSize;
        returnedVal[1] = filepath;
        returnedVal[2] = spaceSize;
        
        return returnedVal;
    }

    /*
     * Function to get number of pluggable databases in the cluster
     */
    private int getNumofPDBs(String oldHome) throws MgmtDBException 
    {
        // The connection is kept in m_conn and closed before the method returns.
        m_conn = m_jdbc.connectusingHome(oldHome);
        m_jdbc.alterContainer("CDB$ROOT");       
        
        int pdbsize = 0;
        // A standalone cluster is counted as 2 without querying the database; other clusters count
        // the distinct PDB names reported.
        if (MgmtUtil.getCurrentClusterClassification().equals(ClusterClassification.STANDALONE_CLUSTER))
        {
        	pdbsize = 2;
        }
        else
        {
        	// Copying into a HashSet drops duplicate names, e.g. [A, B, B] counts as 2.
        	HashSet<String> pdblist = new HashSet<String>(m_jdbc.getPdbNames());
        	pdbsize = pdblist.size();
        }

        Mgmtjdbc.closeConnection(m_conn);
        
        return pdbsize;
    }

    /*
     * function to configure default backup location and returns it
     */
    public String configDefaultBackup(String orabase) throws MgmtDBException
    {
        String upgStatus = m_mgmtuaMarker.getKeyValue(MgmtUpgMarkers.OCRLEAFKEY.KEY_UPGRADE_STATUS);
        // A missing status key is treated as 0, which is below every recorded phase.
        int status = (upgStatus != null) ? Integer.parseInt(upgStatus) : 0;
        
        // Once phase 1 has succeeded the earlier backup is kept, and null is returned instead of a
        // new location.
        if ( status >= MigrateStatus.PHASE_1_SUCCEEDED.value() )
            return null;

        String backupLocation = orabase + MgmtuaConstants.RMAN_DEFAULT_LOCATION;
        File backupLocationDir = new File(backupLocation);
        // listFiles runs before the existence check; it yields null both for a missing path and
        // for a path that is not a readable directory.
        File[] existingFile = backupLocationDir.listFiles();
        if (!backupLocationDir.exists())
        {
            // mkdir creates only the last directory level, so a missing parent also ends in error
            // 1807.
            if (!backupLocationDir.mkdir())
            {
                throw new MgmtDBException("1807",backupLocation);
            }
        }
        else if (existingFile == null)
        {
            // The path exists but cannot be listed, for example a plain file, so error 1806 is
            // raised.
            throw new MgmtDBException("1806",backupLocation);
        }
        else
        {
            // An existing directory must be empty to be used as the backup location; any entry
            // gives error 1805.
            if (existingFile.length != 0)
            {
                throw new MgmtDBException("1805",backupLocation);
            }
        }

        return backupLocation;
    }

    /*
     * Migrates local cluster
     */
    void upgradeLocal(String fromVersion, Option option, String baseVersionDBHome,
            String rmanBkupLocation, char[] passwd) throws MgmtDBException, ClusterUtilException
    {
        verifyServer();
        // The default 6 is the estimate for the early in-progress event; with a base home it
        // becomes 0, which makes migrateCluster skip that event and leaves the estimate to
        // runPhase1.
        int timeTaken = 6;        
        if (baseVersionDBHome != null) 
            timeTaken = 0;
        
        // The from version is normalised by getVersionStr; no target version is passed for an
        // upgrade.
        migrateCluster(Operations.UPGRADE_OPERATION, ClusterType.DSC_CLUSTER,
                MgmtuaVersionController.getVersionStr(fromVersion), option, baseVersionDBHome, null, rmanBkupLocation, timeTaken, passwd);
    }

    /*
     * Downgrades local cluster
     */
    public void downgradeLocal(boolean skipSystemDowngrade, String oldHome) throws MgmtDBException, ClusterUtilException
    {
        verifyServer();        
        // With skipSystemDowngrade only the PDB-level downgrade runs through migrateCluster, with
        // oldHome as the target home; no backup is restored.
        if (skipSystemDowngrade)
        {
            migrateCluster(Operations.DOWNGRADE_OPERATION, ClusterType.DSC_CLUSTER, null, null, oldHome, null, 
            					null, 6, null);
        }
        else
        {        	
            String upgStatus = m_mgmtuaMarker.getKeyValue(MgmtUpgMarkers.OCRLEAFKEY.KEY_UPGRADE_STATUS);                       
            int status = (upgStatus != null) ? Integer.parseInt(upgStatus) : 0;
            
            // Restoring needs a phase 1 backup; if phase 1 never succeeded there is nothing to
            // restore and error 1705 is raised.
            if ( status < MigrateStatus.PHASE_1_SUCCEEDED.value() )
                throw new MgmtDBException("1705");
            
            // The location was stored by runPhase1 just before the database upgrade, and the
            // restore script is expected inside it.
            String rmanBkupLocation = m_mgmtuaMarker.getKeyValue(MgmtUpgMarkers.OCRLEAFKEY.KEY_BACKUP_LOCATION);
            
            // Running the Restore script
            String executableName = rmanBkupLocation + MgmtuaConstants.RESTORE_SCRIPT_NAME;
            Trace.out("Executable file " + executableName);

            File restoreFile = new File(executableName);
            
            // If the script is missing, error 1901 is used when the backup was taken on this node
            // and 1900 otherwise, which names the backup node; e.g. backup node n1 and local node
            // n2 gives 1900.
            if (!restoreFile.exists())
            {                
                String nodeName = m_mgmtuaMarker.getKeyValue(MgmtUpgMarkers.OCRLEAFKEY.KEY_BACKUP_NODE);                
                if ( (nodeName != null) && (nodeName.equals(MgmtUtil.getLocalNodeName())) )                
                    throw new MgmtDBException("1901", new Object[]{rmanBkupLocation, MgmtUtil.getLocalNodeName()});                                     
                
                throw new MgmtDBException("1900", new Object[]{rmanBkupLocation, MgmtUtil.getLocalNodeName(), nodeName});                
            }
                
            Trace.out("Executing file " + executableName);            
            // The restore script runs with no arguments; a non-zero exit gives error 1707 and
            // leaves the marker keys as they were.
            RuntimeExec runtimeExec = new RuntimeExec(new String[]{executableName}, null, null);            
            if (runtimeExec.runCommand() != 0)
                throw new MgmtDBException("1707");
            
            // Clearing all the settings after backup is restored
            m_mgmtuaMarker.destroyMGMTOCRKey(MgmtUpgMarkers.OCRLEAFKEY.KEY_BACKUP_LOCATION);            
            // Reset the upgrade status to the initial state
            m_mgmtuaMarker.setKeyValue(MgmtUpgMarkers.OCRLEAFKEY.KEY_UPGRADE_STATUS, String.valueOf(MigrateStatus.INITIAL_STATE.value()));        
        }
    }

    /*
     * Upgrades member cluster
     */
    public void upgradeMember(String fromVersion, Option option) throws MgmtDBException,
            ClusterUtilException
    {
        // Only allowed on a member cluster; on a server cluster verifyClient raises error 1718.
        verifyClient();
        // A member upgrade passes no database home or backup location, so migrateCluster skips
        // phases 1 and 2 and runs only phase 3.
        migrateCluster(Operations.UPGRADE_OPERATION, ClusterType.MEMBER_CLUSTER,
                MgmtuaVersionController.getVersionStr(fromVersion), option, null, null, null, 3, null);
    }

    /*
     * Downgrades member cluster
     */
    public void downgradeMember(Option option, String toVsIp, String destHome)
            throws MgmtDBException, ClusterUtilException
    {
        verifyClient();
        // destHome is passed as oldDBHome and reaches runPhase3 as the home whose catpdb script is
        // run for the downgrade.
        migrateCluster(Operations.DOWNGRADE_OPERATION, ClusterType.MEMBER_CLUSTER, null,
                option, destHome, toVsIp, null, 3, null);
    }

    /**
     * Used by migrateCluster before phases 2 and 3, by runPostUpgradeVerification, and by
     * runPhase3 before it writes the final migrate record.
     */
    private void initializeConnection(ClusterType cluType, boolean isPostUpgrade) throws MgmtDBException
    {
        // Member clusters, and the post-upgrade check, connect as PCMRADMIN using the credential
        // stored for this cluster. Otherwise the default connection is used. The previous
        // connection is closed before m_conn is replaced.
        Mgmtjdbc.closeConnection(m_conn);
        if (cluType.equals(ClusterType.MEMBER_CLUSTER) || isPostUpgrade)
        {
            MgmtServerCluster serverCluster = MgmtUtil.getServerCluster();
            MgmtClientCluster clientCluster = new MgmtClientCluster(m_currentClusterName,
                    MgmtUtil.getClusterGUID(m_currentClusterName), new ClusterVersion());
            MgmtUser user = MgmtUser.PCMRADMIN_USER;
            // The password is looked up for this server cluster, client cluster and user, and is
            // passed straight to connect.
            String password = MgmtClsCred.getPassword(serverCluster, clientCluster, user);
            m_conn = m_jdbc.connect(serverCluster, clientCluster, user, password);
        }
        else
        {
            m_conn = m_jdbc.connect();
        }
    }

    /**
     * Main caller function which migrates a cluster depending on type, operation, and OldVersion
     * (only specify if not autodiscovered.)
     *
     * @param operation
     * @param clusterType
     * @param fromVsIp
     * @param option
     * @param oldDBHome
     * @param toVsIp
     * @throws MgmtDBException
     * @throws ClusterUtilException
     */
    void migrateCluster(Operations operation, ClusterType clusterType, String fromVsIp,
            Option option, String oldDBHome, String toVsIp, String rmanBkupLocation, int timeDelay, char[] passwd)
            throws MgmtDBException, ClusterUtilException
    {
        // The node name stays empty for member clusters and is filled in only on a DSC cluster,
        // for both events.
        String nodeName = "";
        try
        {
            if (clusterType.equals(ClusterType.DSC_CLUSTER))
            {	
                nodeName = MgmtUtil.getMgmtDBNodeName();        
            }
            
            // A zero delay, set by upgradeLocal when a base home is given, skips this event
            // because runPhase1 publishes its own estimate.
            if (timeDelay != 0)
            {
                m_publisher.publishEvent("",nodeName,"UPGRADE_INPROGRESS","",String.valueOf(timeDelay));
                Trace.out(8, "upgrade in progress event sent");
            }

            int migrateStatus = MigrateStatus.INITIAL_STATE.value();            
            String upgStatus = m_mgmtuaMarker.getKeyValue(MgmtUpgMarkers.OCRLEAFKEY.KEY_UPGRADE_STATUS);
            // The marker status is read once here, before phase 1, and the later phase-2 check
            // uses this same earlier value.
            int status = (upgStatus != null) ? Integer.parseInt(upgStatus) : 0;

            // Run Phase One only during DSC upgrades
            if (clusterType.equals(ClusterType.DSC_CLUSTER) &&                 
                    operation.equals(Operations.UPGRADE_OPERATION))
            {
                // Phase 1 is skipped when the marker already shows it succeeded, or in a
                // development environment with no old home; the three status bits are then set as
                // if it had run.
                if ( (status >= MigrateStatus.PHASE_1_SUCCEEDED.value()) || 
                        (Utils.isDevelopmentEnv() && (oldDBHome == null)) )
                {
                    migrateStatus = MigrateStatus.PREUPGRADE_CHECKS_SUCCEEDED.value() | 
                            MigrateStatus.PREUPGRADE_FIXUPS_SUCCEEDED.value() | 
                            MigrateStatus.PHASE_1_SUCCEEDED.value();
                }
                else
                {
                    // Otherwise runPhase1 returns the status bits it reached; for member clusters
                    // and downgrades migrateStatus stays at INITIAL_STATE.
                    migrateStatus = runPhase1(oldDBHome, rmanBkupLocation, nodeName, passwd);
                }
            }

            // The connection is opened only after phase 1 is done, through the default path for
            // DSC clusters and as PCMRADMIN for member clusters.
            initializeConnection(clusterType, false);
            Map<String, String> versionMap = null;
            String currentPDBName = m_jdbc.getPDBNameForCluster(m_currentClusterName);

            // Run Phase Two only during DSC updates
            if (clusterType.equals(ClusterType.DSC_CLUSTER))
            {
                // Services are registered only when the status read before phase 1 was below
                // PHASE_1_SUCCEEDED, so on a first run they are registered even though runPhase1
                // has just recorded success.
                if ( status < MigrateStatus.PHASE_1_SUCCEEDED.value() )
                    registerPDBServices(currentPDBName);
            
                try
                {
                    m_jdbc.alterContainer("CDB$ROOT");
                    // Create the cdb registry if it doesn't exist
                    if (!m_jdbc.cdbRegistryExists())
                    {
                        // The CDB registry is created and initialised only when absent, so a rerun
                        // does not recreate it.
                        m_jdbc.runSql(m_conn, 
                    			new File(m_crsHome + MgmtCommonConstants.CATROOTUPGRADE_REGISTRY), 
                    			m_crsHome + MgmtCommonConstants.MGMTDB_SQL_DIRECTORY_PATH, null);
                        // Called only when the register process has not been
                        // started
                        m_jdbc.initCDBRegistry("12.2.0.1.0");
                    }

                    // This first version map uses the CDB's version info and drives phase 2; it is
                    // replaced before phase 3.
                    versionMap = MgmtuaVersionController.getVersionMap(operation, clusterType,
                        option, fromVsIp, toVsIp, m_jdbc.getCDBVersionInfo());

                    // The phase 1 bits go into the CDB registry before phase 2, which skips itself
                    // if its own bit is already on.
                    updateRegistryForPhase1(migrateStatus);
                    runPhase2(versionMap.get("to_version"), versionMap.get("from_version"),
                            operation, oldDBHome);
                }
                catch (MgmtDBException e)
                {
                    // Error 1904 is ignored and the PDB migration continues
                    if (!e.getErrorCode().equals("1904"))
                    {
                        throw e;
                    }
                }
            }

            // Phase 3 and the deployment marks work inside this cluster's own PDB.
            m_jdbc.alterContainer(currentPDBName);
            if (clusterType.equals(ClusterType.DSC_CLUSTER))
            {
                // On DSC the cluster is marked as deployed and its classification is recorded
                // under its GUID in the PDB.
                String clusterGUID = MgmtUtil.getClusterGUID(MgmtUtil.getClusterName());
                m_jdbc.markClusterDeployed(clusterGUID);
                m_jdbc.setClusterClassProp(clusterGUID,
                        MgmtUtil.getCurrentClusterClassification());
            }

            // Initialize migration for the versionInfo if not done already.
            //Override versionMap with proper versions
            if (!m_jdbc.migrateRegistryExists())
                m_jdbc.initMigration("12.2.0.1.0");
            // The map is rebuilt from the PDB's own version info, so phase 3 uses the versions
            // recorded for this cluster and not the CDB's.
            versionMap = MgmtuaVersionController.getVersionMap(operation, clusterType,
                option, fromVsIp, toVsIp, m_jdbc.getVersionInfo(currentPDBName));
            
            // The script name may be null, in which case runPhase3 skips the version migration
            // script but still runs catpdb and the version update.
            String scriptName = MgmtuaVersionController.getScriptName(versionMap.get("from_version"), null, operation,versionMap.get("to_version"));
            runPhase3(scriptName, currentPDBName, operation, clusterType,
                    versionMap.get("to_version"), versionMap.get("from_version"), oldDBHome);
        } 
        catch (ConfigurationException e)
        {
            // A configuration failure is reported as error 1704; the original message is only
            // traced.
            Trace.out(15, e.getMessage());
            throw new MgmtDBException("1704");
        } 
        catch (SQLException se) 
        {
            Trace.out(15, se.getLocalizedMessage());
            // SQL error code 1034 is mapped to error 1105; any other SQL error becomes 1005
            // carrying the driver's message.
            if (se.getErrorCode() == 1034) 
            {
            	throw new MgmtDBException("1105", MessageBundleList.FacilityList.Mgtca);
            } 
            else 
            {
            	throw new MgmtDBException("1005",
            			 se.getLocalizedMessage(), MessageBundleList.FacilityList.Mgtca);
            }
        }
        catch (MgmtDBException e)
        {
            throw e;
        }
        finally
        {
            // Runs on success and failure alike: the connection is closed and UPGRADE_COMPLETED is
            // published, with an instance name only on DSC.
            Mgmtjdbc.closeConnection(m_conn);
            String instanceName = "";
            if (clusterType.equals(ClusterType.DSC_CLUSTER))
            {
                instanceName = MgmtUtil.getInstanceName();
            }
            m_publisher.publishEvent(instanceName,nodeName,"UPGRADE_COMPLETED","","");
            Trace.out(8, "upgrade completed event sent");
        }
    }

    /*
     * Run first phase of upgrade
     */
    int runPhase1(String baseHome, String rmanBkupLocation, String nodeName, char[] passwd) throws MgmtDBException
    {
        int status = MigrateStatus.INITIAL_STATE.value();
        try
        {
            Trace.out(8, "GIMR System Schema upgrade started");            
            // Pre-requisite checks return a map keyed by fixup script names; only the pre- and
            // post-upgrade fixup entries are used below.
            Map<String, String> preUpgSchema = DBUAUtil.execPreReqs(baseHome);
            
            // The estimate grows with the PDB count, e.g. with 3 PDBs it is 6 + 40 + 3 * 15 = 91;
            // without a base home it stays 6.
            int timeTaken = 6;            
            int numofPDBS = 0;            
            if (baseHome != null)
            {
                numofPDBS = getNumofPDBs(baseHome);
                timeTaken = timeTaken + 40  + (numofPDBS * 15);
            }
            
            // The count published is one less than the PDB count when above 1, e.g. 3 gives 2,
            // while 1 and 0 are sent unchanged.
            m_publisher.publishEvent("",nodeName,"UPGRADE_INPROGRESS",String.valueOf(numofPDBS > 1 ? numofPDBS - 1 : numofPDBS),String.valueOf(timeTaken));

            // The checks bit is set only because execPreReqs returned without throwing.
            status = status | MigrateStatus.PREUPGRADE_CHECKS_SUCCEEDED.value();                    
            if (preUpgSchema.containsKey("preupgrade_fixups.sql")) 
            {
                DBUAUtil.invokeFixUp(baseHome, preUpgSchema.get("preupgrade_fixups.sql"),
                        "preupgrade_fixups.sql", "preupg", "1803");
            }

            // Written after the pre-upgrade fixups run, still holding only the checks bit; the
            // fixups bit is added and stored further down.
            m_mgmtuaMarker.setKeyValue(MgmtUpgMarkers.OCRLEAFKEY.KEY_UPGRADE_STATUS, String.valueOf(status));
            status = status | MigrateStatus.PREUPGRADE_FIXUPS_SUCCEEDED.value();

            // Record the backup location and node before the database upgrade
            m_mgmtuaMarker.setKeyValue(MgmtUpgMarkers.OCRLEAFKEY.KEY_BACKUP_LOCATION, rmanBkupLocation);
            // The node is recorded so that downgradeLocal can report where the backup lives when
            // the restore script is not found locally.
            m_mgmtuaMarker.setKeyValue(MgmtUpgMarkers.OCRLEAFKEY.KEY_BACKUP_NODE, MgmtUtil.getLocalNodeName());
            m_mgmtuaMarker.setKeyValue(MgmtUpgMarkers.OCRLEAFKEY.KEY_UPGRADE_STATUS, String.valueOf(status));
            
            // If the database upgrade throws, the phase 1 bit is never stored, so a rerun repeats
            // phase 1 and a downgrade is refused with 1705.
            DBUAUtil.upgradeMGMTDB(baseHome, rmanBkupLocation, passwd);
            status = status | MigrateStatus.PHASE_1_SUCCEEDED.value();

            // Phase 1 success is recorded before the post-upgrade fixups, so a fixup failure
            // leaves the marker at PHASE_1_SUCCEEDED and a rerun skips phase 1.
            m_mgmtuaMarker.setKeyValue(MgmtUpgMarkers.OCRLEAFKEY.KEY_UPGRADE_STATUS, String.valueOf(status));

            if (preUpgSchema.containsKey("postupgrade_fixups.sql")) 
            {
                DBUAUtil.invokeFixUp(baseHome, preUpgSchema.get("postupgrade_fixups.sql"),
                        "postupgrade_fixups.sql", "postupg", "1804");
            }
        }
        finally
        {
            Trace.out(8, "GIMR System Schema upgrade ended");
        }
        return status;
    }
    
    /**
     * Copies the phase 1 status bits into the CDB registry once; later runs find the bit on and
     * return early.
     */
    private void updateRegistryForPhase1(int migrateStatus) throws MgmtDBException
    {
        if (m_jdbc.isStatusBitOn(MigrateStatus.PHASE_1_SUCCEEDED)) 
        {
            Trace.out(8, "GIMR Migration phase 1 already registered. Skipping.");
            return;
        }
        
        try
        {
            Trace.out(8, "GIMR CDB registry table updation started");
            
            m_jdbc.updateCDBMigrateRecord(migrateStatus);            
        }
        finally
        {
            Trace.out(8, "GIMR CDB registry table updation completed");            
            // PHASE_1_COMPLETED is written in the finally block, so it is recorded even when the
            // bits update throws.
            m_jdbc.updateCDBMigrateRecord(MigrateStatus.PHASE_1_COMPLETED);            
        }        
    }

    /*
     * Run second phase of upgrade
     */
    private void runPhase2(String toVersion, String fromVersion, Operations operation, String targetVersionDBHome)
            throws MgmtDBException, SQLException, ConfigurationException
    {
        // A phase that already succeeded is not rerun, which keeps a restarted migration from
        // repeating the root and seed scripts.
        if (m_jdbc.isStatusBitOn(MigrateStatus.PHASE_2_SUCCEEDED)) 
        {
            Trace.out(8, "GIMR Migration phase 2 already ran and suceeded. Skipping.");
            return;
        }
        
        try
        {
            Trace.out(8, "GIMR Migration phase 2 started");
            
            // Root is put into restricted session with error suppression for the whole phase; the
            // finally block disables the restricted session.
            m_jdbc.enableRestrictedSession("CDB$ROOT");
            m_jdbc.turnOnSupressErrors();

            m_jdbc.updateCDBMigrateRecord(toVersion, fromVersion, operation.getCode());

            //fail upgrade if all the PDB are not Opened.             
            String pdbsNotOpen = m_jdbc.getPDBsNotOpen();
            
            // Any PDB that is not open stops the phase: its names are recorded in the registry and
            // error 1710 is raised, though the finally block still runs.
            if (pdbsNotOpen != null) 
            {
                Trace.out(15, "PDBs not open: " + pdbsNotOpen);
                
                m_jdbc.updateCDBMigrateRecord(pdbsNotOpen);
                
                throw new MgmtDBException("1710", pdbsNotOpen);
            }
        
            m_jdbc.updateCDBMigrateRecord(MigrateStatus.ALL_PDBS_OPEN_STATE);

            // A null root script name means no chained root script applies between these versions
            // and that step is skipped.
            String scriptName = MgmtuaVersionController.getScriptName(fromVersion, "root",
                    operation, toVersion);
            String rootupgFile = MgmtCommonConstants.ROOT_DIRECTORY_PATH + File.separator + scriptName;

            if (scriptName != null)
            {
                try
                {
                    m_jdbc.runSql(m_conn, new File(m_crsHome + rootupgFile), 
                    				m_crsHome + MgmtCommonConstants.MGMTDB_SQL_DIRECTORY_PATH, null, true, null);

                    m_jdbc.updateCDBMigrateRecord(MigrateStatus.CHAINEDSCRIPT_SUCCEEDED);
                }
                catch (MgmtDBException e)
                {                	
                    Trace.out(15, "Invocation of Chained Script Failed: " + scriptName);
                    
                    // The failing script name is recorded in the registry before the error is
                    // rethrown.
                    m_jdbc.updateCDBMigrateRecord(scriptName);
                    throw e;
                }
            }

            String oldHome = null;
            String catCRSHOME = m_crsHome;
            // A downgrade with a target home runs the catseed scripts from that home and passes it
            // as the old home; otherwise the CRS home is used.
            if (operation.equals(Operations.DOWNGRADE_OPERATION) && (targetVersionDBHome != null))
            {
                oldHome = targetVersionDBHome;
                catCRSHOME = targetVersionDBHome;
            }

            try
            {
                m_jdbc.runSql(m_conn,  new File(catCRSHOME + MgmtCommonConstants.CATSEEDROOT_FILE_LOCATION), 
                		catCRSHOME + MgmtCommonConstants.MGMTDB_SQL_DIRECTORY_PATH, null, true, oldHome);

                m_jdbc.updateCDBMigrateRecord(MigrateStatus.CATSEEDROOT_SUCCEEDED);
            }
            catch (MgmtDBException e)
            {
                Trace.out(15, "Invocation of catseedroot script failed");
                
                throw e;
            }

            // run catseedPDB at PDB levels, first find all PDBs and loop through each 
            List<String> pdbNames = m_jdbc.getPdbNames();
            // The seed PDB is left out, so the per-PDB scripts run only in real PDBs.
            pdbNames.remove("PDB$SEED");

            String failedPDBs = "";
            scriptName = 
                    MgmtuaVersionController.getScriptName(fromVersion, "common", operation, toVersion);
            String pdbCommonUpgFile = MgmtCommonConstants.COMMON_DIRECTORY_PATH + File.separator + scriptName;
            // A failure in one PDB is noted and the loop goes on, so every PDB gets its scripts
            // attempted before the phase fails.
            for (String pdbName : pdbNames)
            {
                m_jdbc.alterContainer(pdbName);
                try
                {                    
                    // Execute pdb common upgrade
                    if (scriptName != null)
                        m_jdbc.runSql(m_conn, new File(m_crsHome + pdbCommonUpgFile), 
                        				m_crsHome + MgmtCommonConstants.MGMTDB_SQL_DIRECTORY_PATH, null, true, null);
                    				
                    m_jdbc.runSql(m_conn, new File(catCRSHOME + MgmtCommonConstants.CATSEEDPDB_FILE_LOCATION), 
                    				catCRSHOME + MgmtCommonConstants.MGMTDB_SQL_DIRECTORY_PATH, null, true, oldHome);
                }
                catch (MgmtDBException e)
                {
                    failedPDBs += pdbName + ", ";
                }
            }

            // Switches back to root so the failures and final status are written to the CDB
            // registry.
            m_jdbc.alterContainer("CDB$ROOT");
            if (!failedPDBs.equals(""))
            {
                // Trims the trailing separator, e.g. "A, B, " becomes "A, B", since lastIndexOf
                // finds the comma after B.
                failedPDBs = failedPDBs.substring(0, failedPDBs.lastIndexOf(','));
                m_jdbc.updateCDBMigrateRecord(failedPDBs);
                Trace.out(15, "catseedpdb failed in the following pdbs: " + failedPDBs);
                throw new MgmtDBException("1101", MessageBundleList.FacilityList.Mgtca);
            }
            
            m_jdbc.updateCDBMigrateRecord(MigrateStatus.CATSEEDPDB_SUCCEEDED);
            // PHASE_2_SUCCEEDED is written only when every PDB passed, which is the bit checked at
            // the top on a rerun.
            m_jdbc.updateCDBMigrateRecord(MigrateStatus.PHASE_2_SUCCEEDED);
        }
        finally
        {
            Trace.out(8, "GIMR Migration phase 2 ended");
            
            // PHASE_2_COMPLETED is written even on failure, then the restricted session is lifted
            // so the database is left usable.
            m_jdbc.updateCDBMigrateRecord(MigrateStatus.PHASE_2_COMPLETED);            
            m_jdbc.updateCDBMigrateRecord();
            
            m_jdbc.disableRestrictedSession();
        }            
    }

    /*
     * Run third phase of upgrade
     */
    private void runPhase3(String scriptName, String pdbName, Operations operation,
        ClusterType clusterType, String toVersion, String fromVersion, String targetVersionDBHome) throws MgmtDBException,
            SQLException
    {      
        Trace.out(8, "GIMR Migration phase 3 started");

        // The marker value is replaced outright by PHASE_3_ATTEMPTED rather than combined with
        // earlier bits.
        m_mgmtuaMarker.setKeyValue(MgmtUpgMarkers.OCRLEAFKEY.KEY_UPGRADE_STATUS, String.valueOf(MigrateStatus.PHASE_3_ATTEMPTED.value()));

        m_jdbc.alterContainer(pdbName);
        // Restricted session and error suppression cover only the script runs; the finally block
        // disables the session before the steps that follow.
        m_jdbc.enableRestrictedSession(pdbName);
        m_jdbc.turnOnSupressErrors();
        
        try 
        {
            if (scriptName != null)
            {
            	Trace.out(8, "version migrate task running ");

                String pdbMigrateFile = MgmtCommonConstants.MGMTDB_SQL_DIRECTORY_PATH + File.separator + scriptName;
                // The migrate record is initialised with both versions and the operation code
                // before the script runs in this PDB.
                m_jdbc.initMigrateRecord(toVersion,fromVersion, operation.getCode());
                
                m_jdbc.runSql(m_conn,  new File(m_crsHome + pdbMigrateFile), 
                				m_crsHome + MgmtCommonConstants.MGMTDB_SQL_DIRECTORY_PATH, null, true, null);
                				
            	Trace.out(8, "version migrate task done ");
            }
            Trace.out(8, "putting cat pdb in execution");
            // An upgrade runs catpdb from the CRS home; a downgrade runs the target home's catpdb
            // only when that home is given, and otherwise runs none.
            if (operation.equals(Operations.UPGRADE_OPERATION))
            {                
                m_jdbc.runSql(m_conn, new File(m_crsHome + MgmtCommonConstants.CATPDB_FILE_LOCATION), 
                				m_crsHome + MgmtCommonConstants.MGMTDB_SQL_DIRECTORY_PATH, null);
            }
            else if (operation.equals(Operations.DOWNGRADE_OPERATION) && (targetVersionDBHome != null)) 
            {
                m_jdbc.runSql(m_conn, new File(targetVersionDBHome + MgmtCommonConstants.CATPDB_FILE_LOCATION), 
            				targetVersionDBHome + MgmtCommonConstants.MGMTDB_SQL_DIRECTORY_PATH, null, targetVersionDBHome);
            }

            Trace.out(8, "changing cluster version for the pdb " + pdbName);
            // The PDB's cluster version is set to the target version only after the scripts above
            // have finished without error.
            m_jdbc.updateClusterVersion(pdbName, toVersion);            

        }
        catch (Exception e)
        {
            Trace.out(15, "Error while running phase 3 " + e.getMessage());            
            // The rethrow keeps the declared exception types, because the try body throws only
            // MgmtDBException and SQLException.
            throw e;
        }
        finally {                    
                m_jdbc.disableRestrictedSession();            
        }

        // Post-upgrade verification runs only for DSC upgrades; the model load runs for every
        // upgrade, member clusters included.
        if (operation.equals(Operations.UPGRADE_OPERATION))
        {
            if (clusterType.equals(ClusterType.DSC_CLUSTER))
            {
                runPostUpgradeVerification(clusterType);
            }

            // Call to model loading specified here
            CHAHelper.loadFteModels();

        }
        Trace.out(8, "putting version migrate record");
        // The verification closed m_conn, so a new connection is opened and the PDB selected again
        // before the migrate record is written.
        initializeConnection(clusterType, false);
        m_jdbc.alterContainer(pdbName);
        m_jdbc.updateMigrateRecord();
        Mgmtjdbc.closeConnection(m_conn);
        
        // Success is stored in the marker only after the migrate record is updated, so any earlier
        // failure leaves PHASE_3_ATTEMPTED.
        m_mgmtuaMarker.setKeyValue(MgmtUpgMarkers.OCRLEAFKEY.KEY_UPGRADE_STATUS, String.valueOf(MigrateStatus.PHASE_3_SUCCEEDED.value()));
        Trace.out(8, "GIMR Migration phase 3 ended");
    }
    
    /**
     * Fills in the PDB name and service name on the ora.mgmtdb resource only where they are blank;
     * values already set are kept.
     */
    private void registerPDBServices(String currentPDBName)
    {
        try
        {
            DatabaseFactory dbFactory = DatabaseFactory.getInstance();
            MgmtDatabase database = dbFactory.getMgmtDatabase();

            String pdbName = database.getPDBName();
            String pdbServiceName = database.getPDBServiceName();

            Trace.out(8, "ora.mgmtdb PDB name: " + pdbName);
            Trace.out(8, "ora.mgmtdb PDB service: " + pdbServiceName);

            // Null and empty are treated alike, and both are replaced with the cluster's current
            // PDB name.
            if ((pdbName == null) || (pdbName.isEmpty()))
            {
                database.setPDBName(currentPDBName);
            }

            if ((pdbServiceName == null) || (pdbServiceName.isEmpty()))
            {
                database.setPDBServiceName(currentPDBName);
            }
        }
        // the ora.mgmtdb may not exist so catch the exception and continue with the upgrade assistant
        catch (SoftwareModuleException | NotExistsException e)
        {
            Trace.out(15, "Failed to retrieve the instance for the ora.mgmtdb resource. " + e.getMessage());
        }
    }

    /*
     * Run post-upgrade verification on a fresh connection
     */
    private void runPostUpgradeVerification(ClusterType clusterType) throws MgmtDBException
    {
        // Connects as PCMRADMIN with the cluster's stored credential, the same path a member
        // cluster uses.
        initializeConnection(clusterType, true);
        // Only an exception from this call stops the upgrade; its result is not used here.
        m_jdbc.cluRepPropsViewExists();
        Mgmtjdbc.closeConnection(m_conn);
    }

    public void verifyClient() throws MgmtDBException
    {
        // Member-cluster operations are refused on a server cluster with error 1718.
        if (MgmtUtil.isServerCluster())
        {
            throw new MgmtDBException("1718");
        }
    }

    public void verifyServer() throws MgmtDBException
    {
        // Server-cluster operations are refused elsewhere with error 1717; assertEnoughSpace,
        // upgradeLocal and downgradeLocal call this first.
        if (!MgmtUtil.isServerCluster())
        {
            throw new MgmtDBException("1717");
        }
    }

    public void verifyMgmtdbOnCurrentNode() throws MgmtDBException
    {
        // Error 1706 is raised when no management database is running on this node.
        if (!MgmtUtil.isMgmtdbOnCurrentNode(m_crsHome))
        {
            Trace.out(15, "No MGMTDB running on current node");
            throw new MgmtDBException("1706");
        }
    }

}
