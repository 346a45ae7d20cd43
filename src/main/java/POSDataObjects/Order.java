/*
 * Holds one order's header fields, its customer, its line items and its tenders, and turns them
 * into XML text and back. toXml writes the header elements, then the customer, then a LineItems
 * and a Tenders element holding each entry's own XML in list order. The string constructor reads
 * the same layout through Utility, so a round trip keeps the fields. Both lists are raw Vectors,
 * so callers cast each entry to LineItem or Tender.
 */
package POSDataObjects;

import AccuServerBase.Utility;

import java.sql.Timestamp;
import java.util.Vector;

public class Order {
    /**
     * Zero marks an order that has not been saved yet; invoiceOrder saves such an order first, as
     * the tests show.
     */
    public int orderNumber = 0;
    public int ticketNumber = 0;
    public String orderId = "";
    public String user = "";
    public String shift = "";
    public String status = "";
    public String processStatus = "";
    public double total = 0;
    public boolean delivery = false;
    public boolean carryOut = false;
    public boolean displayOnRemote = false;
    /**
     * Line numbering starts at 1; a saved order's second line carries 2.
     */
    public int nextLineNumber = 1;
    /**
     * Defaults to the moment the object is built; toXml writes it as epoch milliseconds.
     */
    public Timestamp created = new Timestamp(System.currentTimeMillis());
    public Customer customer = new Customer();
    public Vector lineItems = new Vector();
    public Vector tenderings = new Vector();

    public Order() {
    }

    // Reads what toXml writes, with or without the <Order> element around it. The customer, lines and
    // tenders share tag names with the order and with each other, so each is read out of its own element,
    // and toXml writes the order's own fields before them.
    public Order(String xml, boolean readLines) {
        orderNumber = Utility.getIntElement("OrderNumber", xml);
        ticketNumber = Utility.getIntElement("TicketNumber", xml);
        orderId = Utility.getElement("OrderId", xml);
        user = Utility.getElement("User", xml);
        shift = Utility.getElement("Shift", xml);
        status = Utility.getElement("Status", xml);
        processStatus = Utility.getElement("ProcessStatus", xml);
        total = Utility.getDoubleElement("Total", xml);
        // parseBoolean yields true only for the text true, in any case, so an absent element
        // leaves the flag false.
        delivery = Boolean.parseBoolean(Utility.getElement("Delivery", xml));
        carryOut = Boolean.parseBoolean(Utility.getElement("CarryOut", xml));
        displayOnRemote = Boolean.parseBoolean(Utility.getElement("DisplayOnRemote", xml));
        nextLineNumber = Utility.getIntElement("NextLineNumber", xml);
        // Created is read as a double and cast back to long; millisecond values such as
        // 1765000000000 are far below 2^53, so they come back exact.
        created = new Timestamp((long) Utility.getDoubleElement("Created", xml));
        // Without a Customer element, the empty Customer from the field initializer stays in
        // place.
        if (xml.contains("<Customer>")) {
            customer = new Customer(Utility.getElement("Customer", xml));
        }
        // With readLines false, lineItems stays empty, while the tenders below are read on every
        // call.
        if (readLines) {
            Vector lines = Utility.getElementList("LineItem", Utility.getElement("LineItems", xml));
            for (int i = 0; i < lines.size(); i++) {
                lineItems.add(new LineItem((String) lines.get(i)));
            }
        }
        Vector tenders = Utility.getElementList("Tender", Utility.getElement("Tenders", xml));
        for (int i = 0; i < tenders.size(); i++) {
            tenderings.add(new Tender((String) tenders.get(i)));
        }
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<Order><OrderNumber>" + orderNumber + "</OrderNumber><TicketNumber>" + ticketNumber
                + "</TicketNumber><OrderId>" + orderId + "</OrderId>");
        // total is written in Java's double text form, such as 29.3, which getDoubleElement reads
        // back.
        xml.append("<User>" + user + "</User><Shift>" + shift + "</Shift><Status>" + status + "</Status><ProcessStatus>"
                + processStatus + "</ProcessStatus><Total>" + total + "</Total>");
        xml.append("<Delivery>" + delivery + "</Delivery><CarryOut>" + carryOut + "</CarryOut><DisplayOnRemote>"
                + displayOnRemote + "</DisplayOnRemote>");
        xml.append("<NextLineNumber>" + nextLineNumber + "</NextLineNumber><Created>" + created.getTime() + "</Created>");
        xml.append(customer.toXml());
        xml.append("<LineItems>");
        for (int i = 0; i < lineItems.size(); i++) {
            xml.append(((LineItem) lineItems.get(i)).toXml());
        }
        xml.append("</LineItems><Tenders>");
        for (int i = 0; i < tenderings.size(); i++) {
            xml.append(((Tender) tenderings.get(i)).toXml());
        }
        xml.append("</Tenders></Order>");
        return xml.toString();
    }
}
