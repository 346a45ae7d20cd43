/*
 * One integrator status entry with five text fields. The xml constructor reads the same inner tags
 * that toXml writes, so a written entry parses back unchanged; it does not need the outer
 * IntegratorMessage tag, and any missing tag gives "". A field set to null directly is written as
 * the text "null".
 */
package POSDataObjects;

import AccuServerBase.Utility;

public class IntegratorLogMessage {
    public String date;
    public String action;
    public String status;
    public String statusCode;
    public String message;

    public IntegratorLogMessage(String date, String action, String status, String statusCode, String message) {
        this.date = date;
        this.action = action;
        this.status = status;
        this.statusCode = statusCode;
        this.message = message;
    }

    public IntegratorLogMessage(String xml) {
        this(Utility.getElement("Date", xml), Utility.getElement("Action", xml), Utility.getElement("Status", xml),
                Utility.getElement("StatusCode", xml), Utility.getElement("Message", xml));
    }

    public String toXml() {
        return "<IntegratorMessage><Date>" + date + "</Date><Action>" + action + "</Action><Status>" + status
                + "</Status><StatusCode>" + statusCode + "</StatusCode><Message>" + message + "</Message></IntegratorMessage>";
    }
}
