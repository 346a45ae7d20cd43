/*
 * One order as a remote display sees it: the core copies the numbers, id and process status from
 * the stored order and adds only the lines that display shows. toXml writes these fields, with
 * each line's own xml inside LineItems.
 */
package POSDataObjects;

import java.util.Vector;

public class DisplayOrder {
    public int orderNumber = 0;
    public int ticketNumber = 0;
    public String orderId = "";
    public String processStatus = "";
    public Vector lineItems = new Vector();

    public String toXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<DisplayOrder><OrderNumber>" + orderNumber + "</OrderNumber><TicketNumber>" + ticketNumber
                + "</TicketNumber><OrderId>" + orderId + "</OrderId><ProcessStatus>" + processStatus
                + "</ProcessStatus><LineItems>");
        for (int i = 0; i < lineItems.size(); i++) {
            xml.append(((LineItem) lineItems.get(i)).toXml());
        }
        xml.append("</LineItems></DisplayOrder>");
        return xml.toString();
    }
}
