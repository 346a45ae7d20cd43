/*
 * Checks that each logger writes its own file, read back through core.getLogFile by type. Every
 * read goes through eventually, so the tests do not depend on when a line reaches its file. The
 * tests share the started core and its logs, so they look for marker text such as 17 rather than
 * whole files.
 */
package AccuServerBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import DalneNia.TriPOSTransactionLogger;
import LorlaRia.AccuServerAuditTrailLogger;
import LorlaRia.AccuServerDebugLogger;
import LorlaRia.AccuServerLogger;
import LorlaRia.AccuServerTransactionLogger;
import POSDataObjects.IntegratorLogMessage;
import POSDataObjects.Order;
import VallaNor.IntegratorStatusLogger;
import VallaNor.VallaNorExportLogger;

import java.io.File;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class LoggersTest {
    ServerCore core;

    @Before
    public void start() throws Exception {
        core = RunningServer.core();
    }

    @Test
    public void theStartMakesTheLogFolderAndTheCoreWritesEachLog() throws Exception {
        // The start made this folder inside the temporary working folder that RunningServer set
        // up.
        assertTrue(new File(RunningServer.folder, "AccuServerLogs").isDirectory());
        core.logText("debug line 17");
        core.addToLog("server line 17");
        Order order = new Order();
        order.orderId = "Logged 17";
        // The invoiced order's XML goes to the Transaction log, where it is found below by its
        // OrderId element.
        core.invoiceOrder(order.toXml(), "Clerk", "Till 1", "", "");
        // A PingResponse request from the hub carries the note that lands in the AuditTrail log.
        RunningServer.hub.broadcast("<Request>PingResponse</Request><Note>audit 17</Note>");

        RunningServer.eventually(() -> core.getLogFile("Debug"), "debug line 17");
        RunningServer.eventually(() -> core.getLogFile("Server"), "server line 17");
        RunningServer.eventually(() -> core.getLogFile("Transaction"), "<OrderId>Logged 17</OrderId>");
        RunningServer.eventually(() -> core.getLogFile("AuditTrail"), "audit 17");
    }

    @Test
    public void theLoggersThatOthersCallWriteTheirFiles() throws Exception {
        // These loggers are reached through getInstance with the core's version; the TriPOS one
        // wraps each line in a LogText element.
        TriPOSTransactionLogger.getInstance(core.getVersion()).log("card approved 17");
        VallaNorExportLogger.getInstance(core.getVersion()).log("exported 17");

        RunningServer.eventually(() -> core.getLogFile("TriPOS"), "<LogText>card approved 17</LogText>");
        RunningServer.eventually(() -> core.getLogFile("Export"), "exported 17");
    }

    @Test
    public void theIntegratorLogKeepsOnlyItsLastEntries() throws Exception {
        // The second argument caps the log at two entries.
        IntegratorStatusLogger logger = new IntegratorStatusLogger(core, 2);
        for (String message : new String[] {"first", "second", "third"}) {
            logger.log("Export", "OK", message);
            // Waiting for each message before sending the next fixes their order, so the third
            // call pushes the first one out.
            RunningServer.eventually(() -> core.getLogFile("IntegratorStatus"), "<Message>" + message + "</Message>");
        }

        Vector entries = Utility.getElementList("IntegratorMessage", core.getLogFile("IntegratorStatus"));
        assertEquals(2, entries.size());
        // The oldest kept entry comes first: second, then third.
        assertEquals("second", new IntegratorLogMessage((String) entries.get(0)).message);
        assertEquals("third", new IntegratorLogMessage((String) entries.get(1)).message);
    }

    @Test
    public void loggersWhoseFileCannotBeOpenedStillTakeLogCalls() throws Exception {
        String userDir = System.getProperty("user.dir");
        // user.dir, which RunningServer pointed at the working folder, now names a folder that
        // does not exist, and each logger below is built fresh after the change.
        System.setProperty("user.dir", new File(RunningServer.folder, "missing").getPath());
        try {
            // The test passes as long as none of these calls throws; nothing is read back.
            new AccuServerDebugLogger(core).log("no file");
            new AccuServerAuditTrailLogger(core).log("no file");
            new AccuServerTransactionLogger(core).log("no file");
            new AccuServerLogger(core).log("no file");
            new TriPOSTransactionLogger(core.getVersion()).log("no file");
            new VallaNorExportLogger(core.getVersion()).log("no file");
        } finally {
            // Restoring user.dir matters because every later test in the JVM shares this property.
            System.setProperty("user.dir", userDir);
        }
    }
}
