/*
 * An item from the settings' Item element, cached by the core under its code. Missing or
 * unreadable numbers become 0.
 */
package POSDataObjects;

import AccuServerBase.Utility;

public class Item {
    public String code = "";
    public String description = "";
    public String alternateDescription = "";
    public String type = "";
    public String vatCode = "";
    public double price = 0;
    public double list = 0;
    public boolean taxable = false;
    public boolean isAppetizer = false;
    public boolean noPartialQuantity = false;
    /**
     * Not read from xml, so it starts false for every parsed item.
     */
    public boolean changed = false;

    public Item() {
    }

    // An <Item> of the settings.
    public Item(String xml) {
        code = Utility.getElement("Code", xml);
        description = Utility.getElement("Description", xml);
        alternateDescription = Utility.getElement("AlternateDescription", xml);
        type = Utility.getElement("Type", xml);
        vatCode = Utility.getElement("VatCode", xml);
        price = Utility.getDoubleElement("Price", xml);
        list = Utility.getDoubleElement("List", xml);
        // Each flag is true only for the text "true" in any case, and false when the tag is
        // missing.
        taxable = Boolean.parseBoolean(Utility.getElement("Taxable", xml));
        isAppetizer = Boolean.parseBoolean(Utility.getElement("IsAppetizer", xml));
        noPartialQuantity = Boolean.parseBoolean(Utility.getElement("NoPartialQuantity", xml));
    }
}
