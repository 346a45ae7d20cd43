/*
 * Checks ServerCore's order rules: saving, tendering, invoicing, online order status and VAT
 * removal, plus the XML helpers in Utility. Each test gets a fresh ServerCore that is loaded from
 * the shared server's settings text but never started. RunningServer.core() has already set up the
 * working folder and its properties. Orders built with line are passed as Order.toXml text and
 * read back with the Order(String, boolean) constructor.
 */
package AccuServerBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import POSDataObjects.Customer;
import POSDataObjects.ItemChoice;
import POSDataObjects.LineItem;
import POSDataObjects.Order;
import POSDataObjects.Tax;
import POSDataObjects.Tender;

import java.sql.Timestamp;

import org.junit.Before;
import org.junit.Test;

public class OrderRulesTest {
    ServerCore core;

    @Before
    public void load() throws Exception {
        // Called only for its side effects: it sets up the working folder and user.dir and fills
        // RunningServer.settings, which the next line loads.
        RunningServer.core();
        core = new ServerCore();
        core.loadSettings(RunningServer.settings);
    }

    /**
     * Every line built here is taxable and shown on remote displays; tests that need something
     * else change the fields afterwards.
     */
    static LineItem line(String itemId, double quantity, double price) {
        LineItem line = new LineItem();
        line.itemId = itemId;
        line.quantity = quantity;
        line.price = price;
        line.displayOnRemote = true;
        line.tax = new Tax();
        line.tax.taxable = true;
        return line;
    }

    @Test
    public void saveTenderAndInvoiceKeepEveryFieldAndComputeTheTotal() throws Exception {
        Order order = new Order();
        order.orderId = "Wolt 88";
        order.created = new Timestamp(1765000000000L);
        order.delivery = true;
        order.displayOnRemote = true;
        order.customer = new Customer();
        order.customer.code = "Aino";
        order.customer.deliveryNotes = "Back door";
        order.lineItems.add(line("BURGER", 2, 12.9));
        LineItem cola = line("COLA", 1, 3.5);
        ItemChoice choice = new ItemChoice();
        choice.text = "No ice";
        cola.choices.add(choice);
        order.lineItems.add(cola);

        // saveEMVOrder returns the saved order's XML, and reading it with its lines shows what the
        // server filled in.
        Order saved = new Order(core.saveEMVOrder("Wolt", "Till 2", order.toXml()), true);
        assertTrue(saved.orderNumber > 0);
        assertEquals("Open", saved.status);
        // The till name passed to the save becomes the shift.
        assertEquals("Till 2", saved.shift);
        // The server computes the total from the lines: 2 × 12.9 + 1 × 3.5 = 25.8 + 3.5 = 29.3.
        assertEquals(29.3, saved.total, 0.0001);
        // Line numbers are given on save, so the cola, added second, gets 2.
        assertEquals(2, ((LineItem) saved.lineItems.get(1)).lineNumber);

        // The tender covers the full 29.3 with code WL; the reply wraps the order in an Order
        // element, which is unpacked before invoicing.
        String tendered = core.processOtherTender("Wolt", "Till 2", saved.toXml(), "WL", 29.3, "", 0, "");
        core.invoiceOrder(Utility.getElement("Order", tendered), "Wolt", "Till 2", "", "");

        // getOrdersByOrderId returns a list, and this order is expected as its first entry.
        Order invoiced = (Order) core.getOrdersByOrderId("Wolt 88").get(0);
        assertEquals("Invoiced", invoiced.status);
        assertEquals(saved.orderNumber, invoiced.orderNumber);
        // The created time set before saving survives saving, tendering and invoicing instead of
        // being replaced.
        assertEquals(1765000000000L, invoiced.created.getTime());
        assertTrue(invoiced.delivery && invoiced.displayOnRemote);
        assertEquals("Back door", invoiced.customer.deliveryNotes);
        assertEquals("WL", ((Tender) invoiced.tenderings.get(0)).code);
        assertEquals(29.3, ((Tender) invoiced.tenderings.get(0)).amount, 0.0001);
        LineItem invoicedCola = (LineItem) invoiced.lineItems.get(1);
        assertEquals("COLA", invoicedCola.itemId);
        assertTrue(invoicedCola.tax.taxable);
        // Nested data, the line's tax and its choice, survive as well.
        assertEquals("No ice", ((ItemChoice) invoicedCola.choices.get(0)).text);
    }

    @Test
    public void anInvoiceWithoutANumberIsSavedFirst() {
        Order order = new Order();
        order.orderId = "Counter 5";
        order.lineItems.add(line("FRIES", 3, 4.5));

        // The order goes straight to invoiceOrder with orderNumber 0, and the call reports
        // success.
        assertTrue(core.invoiceOrder(order.toXml(), "Clerk", "Till 1", "", ""));

        Order invoiced = (Order) core.getOrdersByOrderId("Counter 5").get(0);
        assertTrue(invoiced.orderNumber > 0);
        assertEquals("Invoiced", invoiced.status);
        // 3 × 4.5 = 13.5, computed during that implicit save.
        assertEquals(13.5, invoiced.total, 0.0001);
    }

    @Test
    public void rejectMakesTheOrderRejectedAndOtherStatusesLeaveIt() {
        Order order = new Order();
        order.orderId = "Wolt 89";
        Order saved = new Order(core.saveEMVOrder("Wolt", "Wolt", order.toXml()), true);

        // Accept leaves the status Open; only Reject changes it, to Rejected.
        core.setOnlineOrderStatus(saved.orderNumber, "Wolt 89", "Wolt", "Accept");
        assertEquals("Open", ((Order) core.getOrdersByOrderId("Wolt 89").get(0)).status);
        core.setOnlineOrderStatus(saved.orderNumber, "Wolt 89", "Wolt", "Reject");
        assertEquals("Rejected", ((Order) core.getOrdersByOrderId("Wolt 89").get(0)).status);
    }

    @Test
    public void vatIsRemovedByTheCodesRateAndAnUnknownCodeLeavesThePrice() {
        // The expected values fit dividing by one plus the rate: 11.4 / 1.14 = 10 for code 1 and
        // 12.55 / 1.255 = 10 for code 2, while the unknown code 9 returns the price unchanged.
        assertEquals(10.0, core.getPriceWithVatRemoved(11.4, "1"), 0.0001);
        assertEquals(10.0, core.getPriceWithVatRemoved(12.55, "2"), 0.0001);
        assertEquals(11.4, core.getPriceWithVatRemoved(11.4, "9"), 0.0001);
    }

    @Test
    public void utilityGivesEmptyTextAndZeroForWhatIsMissingOrNoNumber() {
        // A missing tag and a tag with no closing tag both give empty text.
        assertEquals("", Utility.getElement("Name", "<Code>7</Code>"));
        assertEquals("", Utility.getElement("Name", "<Name>unclosed"));
        // Text that is not a number reads as 0, while 7 reads as 7.
        assertEquals(0, Utility.getIntElement("Code", "<Code>seven</Code>"));
        assertEquals(7, Utility.getIntElement("Code", "<Code>7</Code>"));
        assertEquals(2, Utility.getElementList("Item", "<Items><Item>1</Item><Item>2</Item></Items>").size());
        // A file that cannot be read gives empty text rather than an exception.
        assertEquals("", Utility.getXml(RunningServer.folder + "/no such file.xml"));
        // minutes has a translation in the settings and comes back changed; hours has none and
        // comes back as given.
        assertFalse(core.getLiteral("minutes").equals("minutes"));
        assertEquals("hours", core.getLiteral("hours"));
    }
}
