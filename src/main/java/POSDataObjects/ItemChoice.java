/*
 * A choice attached to a line item, read from and written to ItemChoice xml with matching tags, so
 * toXml output parses back to the same values; cr is true only for the text "true" in any case.
 */
package POSDataObjects;

import AccuServerBase.Utility;

public class ItemChoice {
    public String itemCode = "";
    public String display = "";
    public String text = "";
    public boolean cr = false;

    public ItemChoice() {
    }

    public ItemChoice(String xml) {
        itemCode = Utility.getElement("ItemCode", xml);
        display = Utility.getElement("Display", xml);
        text = Utility.getElement("Text", xml);
        cr = Boolean.parseBoolean(Utility.getElement("Cr", xml));
    }

    public String toXml() {
        return "<ItemChoice><ItemCode>" + itemCode + "</ItemCode><Display>" + display + "</Display><Text>" + text
                + "</Text><Cr>" + cr + "</Cr></ItemChoice>";
    }
}
