/*
 * A customer record read from and written to XML with the same three tags; the empty constructor
 * leaves every field "", and the core will not store one that has no code.
 */
package POSDataObjects;

import AccuServerBase.Utility;

public class Customer {
    public String code = "";
    public String first = "";
    public String deliveryNotes = "";

    public Customer() {
    }

    public Customer(String xml) {
        code = Utility.getElement("Code", xml);
        first = Utility.getElement("First", xml);
        deliveryNotes = Utility.getElement("DeliveryNotes", xml);
    }

    public String toXml() {
        return "<Customer><Code>" + code + "</Code><First>" + first + "</First><DeliveryNotes>" + deliveryNotes
                + "</DeliveryNotes></Customer>";
    }
}
