/*
 * Writes general server entries to a small rotating file under AccuServerLogs. Each entry is
 * headed by the server version, the current thread count and the date. getInstance returns one
 * shared instance created on its first call. The constructor stores the core used for thread
 * counts, attaches a file handler and logs a startup line. setNoLog silences every later call.
 */
package LorlaRia;

import AccuServerBase.ServerCore;

import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class AccuServerLogger {

    private Logger logger;
    private static AccuServerLogger thisInstance = null;

    private static ServerCore core = null;
    private static String version = "";
    boolean noLog = false;

    public static AccuServerLogger getInstance(ServerCore core) {
        if(thisInstance == null) {
            thisInstance = new AccuServerLogger(core);
        }
        return thisInstance;
    }

    public AccuServerLogger(ServerCore core) {
        try {
            this.core = core;
            version = core.getVersion();
            logger = Logger.getLogger("accuServerLog");

            boolean append = true;
            String pathSeparator = System.getProperty("file.separator");
            String logFolderPath = System.getProperty("user.dir") + pathSeparator + "AccuServerLogs";
            // No formatter is set, so the handler's default XML formatter writes each record.
            // Rotation keeps at most two files of 65536 bytes, named with generation numbers such
            // as accuServerLog.xml.0 and accuServerLog.xml.1.
            FileHandler fileHandler = new FileHandler(logFolderPath + pathSeparator + "accuServerLog.xml", 65536, 2,
                    append);

            logger.addHandler(fileHandler);
            // If the handler failed to open, this line is never reached.
            log("startup of logger");
        } catch(IOException e) {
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
        Date date = new Date();
        StringBuilder entry = new StringBuilder();
        // core.getThreadCount is read on every call, so a constructor must have set the static
        // core before log runs.
        entry.append("\nVersion - " + version + " thread count " + core.getThreadCount() + "\n");
        entry.append(date.toString() + "\n");
        entry.append(text + "\n");
        logger.info(entry.toString());
    }
}
