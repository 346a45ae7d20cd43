/*
 * Writes timestamped transaction entries to a rotating file in the AccuServerLogs folder under the
 * working directory. getInstance creates one shared instance on its first call and returns that
 * instance afterwards. The constructor attaches a file handler to the named java.util.logging
 * logger and records a startup entry. Both log overloads build an entry string and pass it to
 * logger.info.
 */
package DalneNia;

import LorlaRia.AuditTrailFormatter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class TriPOSTransactionLogger {

    private Logger logger;
    private String version;
    private static TriPOSTransactionLogger thisInstance = null;

    public static TriPOSTransactionLogger getInstance(String version) {
        if(thisInstance == null) {
            thisInstance = new TriPOSTransactionLogger(version);
        }
        return thisInstance;
    }

    public TriPOSTransactionLogger(String xVersion) {
        version = xVersion;

        try {
            logger = Logger.getLogger("triPOSTransactionLog");
            boolean append = true;
            String pathSeparator = System.getProperty("file.separator");
            String logFolderPath = System.getProperty("user.dir") + pathSeparator + "AccuServerLogs";
            // Keeps up to 5 files of at most 21474836 bytes (about 20.5 MiB) each. With a count
            // above 1 and no %g in the name, the handler appends a generation number, as in
            // TriPOSTransactionLog.xml.0.
            FileHandler fileHandler = new FileHandler(logFolderPath + pathSeparator + "TriPOSTransactionLog.xml",
                    21474836,
                    5, append);
            fileHandler.setFormatter(new AuditTrailFormatter());

            logger.addHandler(fileHandler);
            log("starting version " + version);

        } catch(IOException e) {
            // The logger is assigned before the handler is created, so after this failure later
            // log calls still reach parent handlers but write no file. The startup entry is
            // skipped.
            e.printStackTrace();
        }
    }

    /**
     * Wraps the text in a LogEntry element with DateTime and LogText children, and inserts the
     * text unchanged.
     */
    public void log(String text) {
        Date date = new Date();
        String entry = "<LogEntry><DateTime>"
                + date.toString()
                + "</DateTime><LogText>"
                + text
                + "</LogText></LogEntry>\r\n";
        logger.info(entry);
    }

    /**
     * Unlike the string overload, this entry is plain text with no LogEntry element. It holds the
     * date, the exception's own line, then the full stack trace captured through a StringWriter.
     */
    public void log(Exception ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        String stacktrace = sw.toString();

        Date date = new Date();
        String entry = date.toString()
                + " "
                + ex.toString()
                + "\n" + stacktrace + "\n";
        logger.info(entry);
    }
}
