/*
 * One payment on an order, with its code, description, approval, user and amount, kept as XML
 * through toXml and the string constructor, which Order calls for each Tender element. The
 * constructor looks each tag up anywhere in the text it gets, so it expects the XML of a single
 * Tender.
 */
package POSDataObjects;

import AccuServerBase.Utility;

public class Tender {
    public String code = "";
    public String description = "";
    public String approval = "";
    public String user = "";
    public double amount = 0;
    public boolean newTender = false;

    public Tender() {
    }

    public Tender(String xml) {
        code = Utility.getElement("Code", xml);
        description = Utility.getElement("Description", xml);
        approval = Utility.getElement("Approval", xml);
        user = Utility.getElement("User", xml);
        amount = Utility.getDoubleElement("Amount", xml);
        newTender = Boolean.parseBoolean(Utility.getElement("NewTender", xml));
    }

    public String toXml() {
        return "<Tender><Code>" + code + "</Code><Description>" + description + "</Description><Approval>" + approval
                + "</Approval><User>" + user + "</User><Amount>" + amount + "</Amount><NewTender>" + newTender
                + "</NewTender></Tender>";
    }
}
