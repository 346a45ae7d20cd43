/*
 * Writes debug lines, timestamped to the millisecond, to a large rotating file under
 * AccuServerLogs in the working directory. getInstance builds one shared instance on its first
 * call. The constructor attaches a handler that uses DebugFormatter to the named logger. log
 * routes through logDebug, which formats the time and passes the entry to logger.info.
 * Construction writes no startup entry.
 */
package LorlaRia;

import AccuServerBase.ServerCore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * The Debug Logger is for day to day AccuSERVER and AccuPOS debugging.
 * 
 */
public class AccuServerDebugLogger {

    private Logger logger;
    private static AccuServerDebugLogger thisInstance = null;

    private static ServerCore core = null;
    private static String version = "";
    SimpleDateFormat dateFormat = null;

    public static AccuServerDebugLogger getInstance(ServerCore core) {
        if(thisInstance == null) {
            thisInstance = new AccuServerDebugLogger(core);
        }
        return thisInstance;
    }

    public AccuServerDebugLogger(ServerCore core) {
        try {
            // core and version are static, so every construction replaces them for all instances.
            this.core = core;
            version = core.getVersion();
            dateFormat = new SimpleDateFormat("MMM dd HH:mm:ss.SSS");
            logger = Logger.getLogger("accuPOSDebugLog");

            boolean append = true;
            String pathSeparator = System.getProperty("file.separator");
            String logFolderPath = System.getProperty("user.dir") + pathSeparator + "AccuServerLogs";
            // Keeps up to 200 files of 1073741824 bytes each. The AccuServerLogs folder must
            // already exist, or the IOException below is caught and no file handler is added.
            FileHandler fileHandler = new FileHandler(logFolderPath + pathSeparator + "accuServerDebugLog.xml",
                    1073741824,
                    200, append);
            fileHandler.setFormatter(new DebugFormatter());

            logger.addHandler(fileHandler);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    public void log(String text) {
        logDebug("Local", "AccuPOS.DebugLogger", text);
    }

    /**
     * fromNode and fromDevice are not written, so an entry is only the timestamp, a tab and the
     * request text. The method is synchronized because callers share the one SimpleDateFormat.
     */
    public synchronized void logDebug(String fromNode, String fromDevice, String xmlRequest) {
        Date date = new Date();
        StringBuilder entry = new StringBuilder();
        entry.append(dateFormat.format(date) + "\t");
        entry.append(xmlRequest + "\n");
        logger.info(entry.toString());
    }
}
