/*
 * Appends integrator status entries to an XML log file and keeps only the newest actionLogLimit of
 * them, 100 by default. Each log call starts its own thread, so callers never wait on file input
 * or output. The threads take turns through a shared flag. The thread holding it reads the whole
 * file, drops the oldest entries, appends its own entry and rewrites the file. When several calls
 * overlap, their entries may be written in a different order from the calls.
 */
package VallaNor;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;

import POSDataObjects.IntegratorLogMessage;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class IntegratorStatusLogger {
    private ServerCore core = null;
    private int actionLogLimit = 100;
    /**
     * Used as a lock by all LogThreads of this logger instance, so only one of them reads and
     * rewrites the file at a time.
     */
    private AtomicBoolean updatingLogfile = new AtomicBoolean(false);
    
    public IntegratorStatusLogger(ServerCore core,int logLimit) {
        this.core = core;
        this.actionLogLimit = logLimit;
    }
    
    public IntegratorStatusLogger(ServerCore core) {
        this.core = core;
    }
    
    public void setActionLogLimit(int actionLogLimit) {
        this.actionLogLimit = actionLogLimit;
    }
    
    public void log( String action, String status, String message) {

        // The status code is recorded as an empty string.
        LogThread thisLogThread = new LogThread(action,status,"",message);
        thisLogThread.start();
    }

    public void log( String action, String status, String statusCode, String message) {

        LogThread thisLogThread = new LogThread(action,status,statusCode,message);
        thisLogThread.start();
    }

    
    private class LogThread extends Thread {
        String action;
        String status;
        String message;
        String statusCode;
        
        public LogThread( String action, String status,String statusCode,String message) {
            this.action = action;
            this.status = status;
            this.statusCode = statusCode;
            this.message = message;
             
        }
        
        public void run() {
            // compareAndSet claims the flag; a waiting thread checks again every 100 ms, and an
            // interrupt is printed and waiting goes on.
            while(!updatingLogfile.compareAndSet(false, true)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            try {
                // The time is taken after the flag is claimed, so it marks when the entry is
                // written, not when log was called.
                Timestamp now = new Timestamp(System.currentTimeMillis());
                String date = now.toString();

                String pathSeparator = System.getProperty("file.separator");
                String logFolderPath = System.getProperty("user.dir") + pathSeparator + "AccuServerLogs";
                String fileName = logFolderPath + pathSeparator + "integratorStatusLog.xml";
                // We need to see if there is a logfile to read.
                String xml = Utility.getXml(fileName);
                // A missing or empty file gives an empty list, and the new entry becomes the only
                // one.
                if(xml == null || xml.isEmpty()) {
                    xml = "";
                }
                
                // Setup the Vector with all of the logged entries
                Vector xmlList = Utility.getElementList("IntegratorMessage", xml);
                if(!xmlList.isEmpty()) {
                    // Trimming to below the limit leaves room for the new entry; with a limit of
                    // 100 and 100 stored entries, one is removed and the file ends with 100 again.
                    while(xmlList.size() >= actionLogLimit) {
                        xmlList.remove(0);
                    }
                }

                // Add the latest entry to the end of the log entries
                IntegratorLogMessage logMessage = new IntegratorLogMessage(date, action, status, statusCode, message);
                xmlList.add(logMessage.toXml());
                
                // Now rebuild the logfile with these entries
                int len = xmlList.size();
                StringBuilder updatedXml = new StringBuilder();
                for(int i=0;i < len;i++) {
                    String xmlMsg = (String) xmlList.get(i);
                    // Each stored entry is parsed and serialized again, so the whole file is
                    // written in the current format of IntegratorLogMessage.
                    logMessage = new IntegratorLogMessage(xmlMsg);
                    updatedXml.append(logMessage.toXml());
                }

                try {
                    Utility.writeXml(fileName, updatedXml.toString());
                } catch (IOException ex) {
                    // A failed write goes to the core; any other exception is only printed.
                    core.raiseException(ex);
                }
                
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // Both inner paths catch Exception, so the flag is released after a failure too and
            // waiting threads can go on.
            updatingLogfile.set(false);
        }
    }
}
