/*
 * Keeps the code, description and type of a kind of tender; the constructor sets those fields from
 * the matching arguments.
 */
package POSDataObjects;

public class TenderCode {
    public String code;
    public String description;
    public String type;

    public TenderCode(String code, String description, String type, String glAccount, String receiptText,
            boolean openDrawer, int sortOrder, String cardType, String processor, String currency, String reference) {
        this.code = code;
        this.description = description;
        this.type = type;
    }
}
