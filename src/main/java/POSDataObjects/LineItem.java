/*
 * One order line with its item data, amounts, flags, optional tax and chosen options, parsed from
 * and written to LineItem xml. toXml writes every field in the tags the constructor reads, adds
 * the tax only when present, and puts the choices inside Choices, so a line written out parses
 * back to the same values. The core renumbers lineNumber and uses price, quantity, itemType,
 * displayOnRemote and processStatus for order totals and remote displays.
 */
package POSDataObjects;

import AccuServerBase.Utility;

import java.util.Vector;

public class LineItem {
    public int lineNumber = 0;
    public String itemId = "";
    public String itemDescription = "";
    public String altDescription = "";
    public String itemType = "";
    public String userId = "";
    public String changedPrice = "";
    public String processStatus = "";
    public double price = 0;
    public double quantity = 0;
    public double total = 0;
    public double vatGross = 0;
    public double vatTax1 = 0;
    public double originalPrice = 0;
    public double list = 0;
    public boolean taxable = false;
    public boolean isAppetizer = false;
    public boolean noPartialQuantity = false;
    public boolean carryOut = false;
    public boolean displayOnRemote = false;
    public long created = 0;
    /**
     * Null when the xml has no <Tax> element; toXml then leaves it out, so its absence survives a
     * round trip.
     */
    public Tax tax = null;
    /**
     * ItemChoice objects, in the order their elements appear in the xml.
     */
    public Vector choices = new Vector();

    public LineItem() {
    }

    // The line's own fields come before its tax and choices, which share no tag with them but Taxable.
    public LineItem(String xml) {
        // Missing numbers read as 0 and missing text as "", and each flag is true only for "true"
        // in any case.
        lineNumber = Utility.getIntElement("LineNumber", xml);
        itemId = Utility.getElement("ItemId", xml);
        itemDescription = Utility.getElement("ItemDescription", xml);
        altDescription = Utility.getElement("AltDescription", xml);
        itemType = Utility.getElement("ItemType", xml);
        userId = Utility.getElement("UserId", xml);
        changedPrice = Utility.getElement("ChangedPrice", xml);
        processStatus = Utility.getElement("ProcessStatus", xml);
        price = Utility.getDoubleElement("Price", xml);
        quantity = Utility.getDoubleElement("Quantity", xml);
        total = Utility.getDoubleElement("Total", xml);
        vatGross = Utility.getDoubleElement("VatGross", xml);
        vatTax1 = Utility.getDoubleElement("VatTax1", xml);
        originalPrice = Utility.getDoubleElement("OriginalPrice", xml);
        list = Utility.getDoubleElement("List", xml);
        taxable = Boolean.parseBoolean(Utility.getElement("Taxable", xml));
        isAppetizer = Boolean.parseBoolean(Utility.getElement("IsAppetizer", xml));
        noPartialQuantity = Boolean.parseBoolean(Utility.getElement("NoPartialQuantity", xml));
        carryOut = Boolean.parseBoolean(Utility.getElement("CarryOut", xml));
        displayOnRemote = Boolean.parseBoolean(Utility.getElement("DisplayOnRemote", xml));
        // Read through a double so both "1500" and "1500.0" parse; whole values above 2^53 would
        // lose exactness in the cast.
        created = (long) Utility.getDoubleElement("Created", xml);
        if (xml.contains("<Tax>")) {
            tax = new Tax(Utility.getElement("Tax", xml));
        }
        // Only ItemChoice elements inside Choices are read; with no Choices element the list stays
        // empty.
        Vector choiceList = Utility.getElementList("ItemChoice", Utility.getElement("Choices", xml));
        for (int i = 0; i < choiceList.size(); i++) {
            choices.add(new ItemChoice((String) choiceList.get(i)));
        }
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<LineItem><LineNumber>" + lineNumber + "</LineNumber><ItemId>" + itemId + "</ItemId>");
        xml.append("<ItemDescription>" + itemDescription + "</ItemDescription><AltDescription>" + altDescription
                + "</AltDescription>");
        xml.append("<ItemType>" + itemType + "</ItemType><UserId>" + userId + "</UserId><ChangedPrice>" + changedPrice
                + "</ChangedPrice><ProcessStatus>" + processStatus + "</ProcessStatus>");
        // Doubles are written in Java's default form, such as 2.0 for two, which getDoubleElement
        // reads back.
        xml.append("<Price>" + price + "</Price><Quantity>" + quantity + "</Quantity><Total>" + total + "</Total>");
        xml.append("<VatGross>" + vatGross + "</VatGross><VatTax1>" + vatTax1 + "</VatTax1><OriginalPrice>"
                + originalPrice + "</OriginalPrice><List>" + list + "</List>");
        xml.append("<Taxable>" + taxable + "</Taxable><IsAppetizer>" + isAppetizer + "</IsAppetizer><NoPartialQuantity>"
                + noPartialQuantity + "</NoPartialQuantity>");
        xml.append("<CarryOut>" + carryOut + "</CarryOut><DisplayOnRemote>" + displayOnRemote
                + "</DisplayOnRemote><Created>" + created + "</Created>");
        if (tax != null) {
            xml.append(tax.toXml());
        }
        // The Choices wrapper is written even when there are no choices, which the constructor
        // reads as an empty list.
        xml.append("<Choices>");
        for (int i = 0; i < choices.size(); i++) {
            xml.append(((ItemChoice) choices.get(i)).toXml());
        }
        xml.append("</Choices></LineItem>");
        return xml.toString();
    }
}
