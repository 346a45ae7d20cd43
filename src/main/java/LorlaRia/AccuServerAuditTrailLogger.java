package LorlaRia;

import AccuServerBase.ServerCore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * Audit Trail Logger. An audit trail of discrete log messages to be logged
 * through this file. Sort of like an activity Log.
 * 
 */
public class AccuServerAuditTrailLogger {

    private Logger logger;
    private static AccuServerAuditTrailLogger thisInstance = null;

    private static ServerCore core = null;
    private static String version = "";
    SimpleDateFormat dateFormat = null;
    boolean noLog = false;

    /**
     * Lazy singleton with no synchronization, so two threads calling first at once can each build
     * a logger and attach two handlers. A core passed after the first call is ignored.
     */
    public static AccuServerAuditTrailLogger getInstance(ServerCore core) {
        if(thisInstance == null) {
            thisInstance = new AccuServerAuditTrailLogger(core);
        }
        return thisInstance;
    }

    public void setNoLog() {
        noLog = true;
    }

    public AccuServerAuditTrailLogger(ServerCore core) {
        try {
            // Assigns a static field through this, so every instance shares the last core given.
            this.core = core;
            version = core.getVersion();
            dateFormat = new SimpleDateFormat("MMM dd HH:mm:ss");
            logger = Logger.getLogger("accuServerAuditTrailLog");

            boolean append = true;
            String pathSeparator = System.getProperty("file.separator");
            String logFolderPath = System.getProperty("user.dir") + pathSeparator + "AccuServerLogs";
            // Rotates at 1073741824 bytes (1 GiB) per file across up to 200 files. The target
            // folder must already exist, or entries reach the console only.
            FileHandler fileHandler = new FileHandler(logFolderPath + pathSeparator + "accuServerAuditTrailLog.xml",
                    1073741824,
                    200, append);
            fileHandler.setFormatter(new AuditTrailFormatter());

            logger.addHandler(fileHandler);
            // Runs only after logger is set. If setNoLog is called later, this startup line is
            // still written.
            log("startup of audit trail logger, AccuSERVER version " + core.getVersion());
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    public void log(String text) {
        logAuditTrail("Local", "AccuServer.AuditTrailLogger", text);
    }

    public synchronized void logAuditTrail(String fromNode, String fromDevice, String xmlRequest) {
        if(noLog) {
            return;
        }
        Date date = new Date();
        StringBuilder entry = new StringBuilder();
        // SimpleDateFormat is not thread-safe, and this instance is shared across callers, so calls
        // are synchronized.
        entry.append(dateFormat.format(date) + "\t");
        entry.append("AccuServer Audit Log" + "\t" + fromNode + "\t" + fromDevice + "\t" + xmlRequest + "\n");
        logger.info(entry.toString());
    }
}
