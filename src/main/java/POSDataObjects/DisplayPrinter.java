package POSDataObjects;

import AccuServerBase.Utility;

public class DisplayPrinter {
    public String name = "";
    public String itemTypes = "";   // the item types it shows, comma separated; every type when empty

    // A <DisplayPrinter> of the settings.
    public DisplayPrinter(String xml) {
        name = Utility.getElement("Name", xml);
        itemTypes = Utility.getElement("ItemTypes", xml);
    }

    public String toXml() {
        return "<DisplayPrinter><Name>" + name + "</Name><ItemTypes>" + itemTypes + "</ItemTypes></DisplayPrinter>";
    }
}
