/*
 * Writes timestamped text and exception stack traces through a java.util.logging logger to a
 * rotating file in a logs folder under the working directory, formatted by AuditTrailFormatter.
 * getInstance creates one shared instance on first use and returns it from then on.
 */
package VallaNor;

import LorlaRia.AuditTrailFormatter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class VallaNorExportLogger {

    private Logger logger;
    private String version;	// versionNumber

    private static VallaNorExportLogger thisInstance = null;

    /**
     * The version is used only by the call that creates the instance; later calls ignore it.
     */
    public static VallaNorExportLogger getInstance(String version) {
        if (thisInstance == null) {
            thisInstance = new VallaNorExportLogger(version);
        }

        return thisInstance;
    }

    public VallaNorExportLogger(String xVersion) {
        version = xVersion;

        try {
            // configure Logger
            logger = Logger.getLogger("vallaNorExport");
            boolean append = true;
            String pathSeparator = System.getProperty("file.separator");
            String logFolderPath = System.getProperty("user.dir") + pathSeparator + "AccuServerLogs";
            // The file limit is 65536 bytes, with two files kept. Because the name has no %g and
            // the count is above one, the library adds .0 or .1 to it, and append keeps content
            // across restarts.
            FileHandler handler = new FileHandler(logFolderPath + pathSeparator + "VallaNorExportLog.xml", 65536, 2, append);

            handler.setFormatter(new AuditTrailFormatter());
            logger.addHandler(handler);
            log("starting version " + version);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void log(String text) {
        Date now = new Date();
        String msg = now.toString() + " " + text + "\n";
        logger.info(msg);
    }

    public void log(Exception ex) {
        StringWriter sw = new StringWriter();
        // The stack trace is rendered into a string so the whole trace goes out as one log record.
        ex.printStackTrace(new PrintWriter(sw));
        String stacktrace = sw.toString();

        Date now = new Date();
        String msg = now.toString() + " " + ex.toString() + "\n" + stacktrace + "\n";
        logger.info(msg);
    }
}
