/*
 * Holds whether an item is taxable, written as and read from a Tax element; a missing Taxable
 * reads as false.
 */
package POSDataObjects;

import AccuServerBase.Utility;

public class Tax {
    public boolean taxable = false;

    public Tax() {
    }

    public Tax(String xml) {
        taxable = Boolean.parseBoolean(Utility.getElement("Taxable", xml));
    }

    public String toXml() {
        return "<Tax><Taxable>" + taxable + "</Taxable></Tax>";
    }
}
