/*
 * Records every transaction request as a dated line in a single small file under AccuServerLogs in
 * the working directory. getInstance creates one shared instance on first use. The constructor
 * stores the core and version in static fields, attaches a file handler formatted by
 * AuditTrailFormatter and writes a startup entry. setNoLog turns off all later logging, and
 * nothing turns it back on.
 */
package LorlaRia;

import AccuServerBase.ServerCore;

import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * Transaction Logger.
 * Just one file that handles the logging for every type of transaction request
 */
public class AccuServerTransactionLogger {

    private Logger logger;
    private static AccuServerTransactionLogger thisInstance = null;

    private static ServerCore core = null;
    private static String version = "";
    boolean noLog = false;

    public static AccuServerTransactionLogger getInstance(ServerCore core) {
        if(thisInstance == null) {
            thisInstance = new AccuServerTransactionLogger(core);
        }
        return thisInstance;
    }

    public AccuServerTransactionLogger(ServerCore core) {
        try {
            this.core = core;
            version = core.getVersion();
            logger = Logger.getLogger("accuServerTransactionLog");

            boolean append = true;
            String pathSeparator = System.getProperty("file.separator");
            String logFolderPath = System.getProperty("user.dir") + pathSeparator + "AccuServerLogs";
            // With a count of 1 the name gets no generation suffix. Once the file passes 65536
            // bytes the handler reopens it empty, so only the most recent entries are kept. Append
            // mode keeps earlier content across restarts until then.
            FileHandler fileHandler = new FileHandler(logFolderPath + pathSeparator + "accuServerTransactionLog.xml",
                    65536, 1, append);
            fileHandler.setFormatter(new AuditTrailFormatter());

            logger.addHandler(fileHandler);
            log("startup of logger");
        } catch(IOException e) {
            // The logger is already obtained at this point, so later log calls still reach parent
            // handlers but write no file.
            e.printStackTrace();
        }
    }

    public void setNoLog() {
        noLog = true;
    }

    public void log(String text) {
        if(noLog) {
            return;
        }

        // Each entry is the Date.toString() text, a dash, the caller's text and a newline.
        Date date = new Date();
        StringBuilder entry = new StringBuilder();
        entry.append(date.toString() + " - ");
        entry.append(text + "\n");
        logger.info(entry.toString());
    }
}
