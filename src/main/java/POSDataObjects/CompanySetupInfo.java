/*
 * Holds the company details from the settings' CompanySetup element and writes them back in the
 * same tags, so parsing toXml's output gives the same fields. Built from "", every field is empty,
 * which is how the core starts before loading its settings.
 */
package POSDataObjects;

import AccuServerBase.Utility;

public class CompanySetupInfo {
    public String companyName = "";
    public String address = "";
    public String city = "";
    public String phone = "";
    public String vatNumber = "";

    // The <CompanySetup> of the settings.
    public CompanySetupInfo(String xml) {
        companyName = Utility.getElement("CompanyName", xml);
        address = Utility.getElement("Address", xml);
        city = Utility.getElement("City", xml);
        phone = Utility.getElement("Phone", xml);
        vatNumber = Utility.getElement("VatNumber", xml);
    }

    public String toXml() {
        return "<CompanySetup><CompanyName>" + companyName + "</CompanyName><Address>" + address + "</Address><City>"
                + city + "</City><Phone>" + phone + "</Phone><VatNumber>" + vatNumber + "</VatNumber></CompanySetup>";
    }
}
