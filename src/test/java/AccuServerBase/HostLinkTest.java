/*
 * Checks the server's link to the store hub from the hub's side. Each test broadcasts request XML
 * from the test hub in RunningServer. It then waits for the reply the server sends back to the
 * hub, for what the server keeps in core.hostReplies, or for text in a log. All tests share the
 * one started ServerCore, so the hub's queue and hostReplies carry entries from earlier tests, and
 * every wait matches on text rather than position.
 */
package AccuServerBase;

import static org.junit.Assert.assertTrue;

import AccuServerBase.RunningServer.Client;
import POSDataObjects.Order;

import org.junit.Before;
import org.junit.Test;

public class HostLinkTest {
    ServerCore core;

    @Before
    public void start() throws Exception {
        core = RunningServer.core();
    }

    // What the hub gets back for its message.
    static String ask(String message, String answer) throws Exception {
        // The reply is found by its Request element, which names the answer rather than the
        // request sent; other messages are taken off the queue by next and dropped.
        RunningServer.hub.broadcast(message);
        return RunningServer.next(RunningServer.hub.messages, "<Request>" + answer + "</Request>");
    }

    /**
     * Polls hostReplies until the value under key holds expected; String.valueOf turns a missing
     * key into the text null, so the wait keeps failing until the reply lands.
     */
    void kept(String key, String expected) throws Exception {
        RunningServer.eventually(() -> String.valueOf(core.hostReplies.get(key)), expected);
    }

    @Test
    public void clientInfoTellsTheHubWhoThisServerIs() throws Exception {
        // These identity values come from the settings.xml copied into the working folder.
        assertTrue(ask("<Request>GetClientInfo</Request>", "UpdateClientInfo").contains(
                "<SerialNumber>BE-100234</SerialNumber><MachineId>STORE-01</MachineId><CompanyName>Harbour Grill</CompanyName>"));
    }

    @Test
    public void connectionExceptionsAreLoggedAndKept() throws Exception {
        // All five requests go out before any check, so each wait below only has to find its entry
        // somewhere in the map's text.
        for (String action : new String[] {"Refused", "Disabled", "HostDelay", "PingResponse", "PingDisable"}) {
            RunningServer.hub.broadcast("<Request>" + action + "</Request>");
        }
        RunningServer.eventually(() -> core.hostReplies.toString(), "Refused=HostConnectionRefused");
        RunningServer.eventually(() -> core.hostReplies.toString(), "Disabled=HostConnectionDisabled");
        RunningServer.eventually(() -> core.hostReplies.toString(), "Delay=HostConnectionDelay");
        RunningServer.eventually(() -> core.hostReplies.toString(), "PingDisable=PingDisable");
        // Besides being kept, the delay is written to the Server log.
        RunningServer.eventually(() -> core.getLogFile("Server"), "connection delayed");
    }

    @Test
    public void repliesAreKeptUnderTheirKeys() throws Exception {
        String[] keys = {"AllLocations", "Transactions", "ItemTypeSummary", "ItemTypes", "ItemCategories", "TenderSummary",
            "SyncedOrders", "SyncedVatCodes", "SyncedImage-BURGER"};
        for (String key : keys) {
            // Each generic reply carries a Data element, and that whole element is stored under
            // the request name.
            RunningServer.hub.broadcast("<Request>" + key + "</Request><Data>" + key + " data</Data>");
        }
        // SyncedItems is stored per segment, under SyncedItems- plus the segment number, here
        // SyncedItems-3.
        RunningServer.hub.broadcast("<Request>SyncedItems</Request><SyncedItemsSegment>3</SyncedItemsSegment>");
        RunningServer.hub.broadcast("<Request>GeneratedClientReceiptLink</Request><ClientReceiptLink>r/9</ClientReceiptLink>");
        // A gift card reply is keyed by GiftCardTransaction plus the invoice; the next one, with
        // an empty invoice, falls back to the account and gives GiftCardTransactionGC-2.
        RunningServer.hub.broadcast("<Request>GiftCardTransaction</Request><Invoice>1007</Invoice><Account>GC-1</Account>"
                + "<GiftCardResponse>by invoice</GiftCardResponse>");
        RunningServer.hub.broadcast("<Request>GiftCardTransaction</Request><Invoice></Invoice><Account>GC-2</Account>"
                + "<GiftCardResponse>by account</GiftCardResponse>");

        for (String key : keys) {
            kept(key, "<Data>" + key + " data</Data>");
        }
        kept("SyncedItems-3", "<SyncedItemsSegment>3</SyncedItemsSegment>");
        // For the receipt link, only the link text is kept, not its element.
        kept("GeneratedClientReceiptLink", "r/9");
        kept("GiftCardTransaction1007", "by invoice");
        kept("GiftCardTransactionGC-2", "by account");
    }

    /**
     * Invoices an order that has only an orderId, with no number and no lines, so the server saves
     * it before sending it on.
     */
    static void invoice(ServerCore core, String orderId) {
        Order order = new Order();
        order.orderId = orderId;
        core.invoiceOrder(order.toXml(), "Clerk", "Till 1", "", "");
    }

    @Test
    public void invoicesWaitForAForcedSyncOrGoAtOnceWhileSyncIsActive() throws Exception {
        // The flag is awaited before invoicing because the hub's request is handled
        // asynchronously, and an invoice made too early would follow the old setting.
        RunningServer.hub.broadcast("<Request>SetSyncActive</Request><SyncActive>false</SyncActive>");
        RunningServer.eventually(() -> String.valueOf(core.hostSyncActive), "false");
        invoice(core, "Held 1");
        // With sync inactive the invoice is held, and only ForceHostSync makes the server send it
        // in a SyncOrders message.
        assertTrue(ask("<Request>ForceHostSync</Request>", "SyncOrders").contains("<OrderId>Held 1</OrderId>"));

        RunningServer.hub.broadcast("<Request>SetSyncActive</Request><SyncActive>true</SyncActive>");
        RunningServer.eventually(() -> String.valueOf(core.hostSyncActive), "true");
        invoice(core, "At once 2");
        // With sync active, the SyncOrders message arrives without any forcing.
        assertTrue(RunningServer.next(RunningServer.hub.messages, "<Request>SyncOrders</Request>")
                .contains("<OrderId>At once 2</OrderId>"));
        // Sync is turned off again, leaving the shared core as the first half of this test set it.
        RunningServer.hub.broadcast("<Request>SetSyncActive</Request><SyncActive>false</SyncActive>");
        RunningServer.eventually(() -> String.valueOf(core.hostSyncActive), "false");
    }

    @Test
    public void onlyTheLastConnectCodeIsValid() throws Exception {
        // The code is taken from the ConnectCode element of the server's reply.
        String code = Utility.getElement("ConnectCode", ask("<Request>RequestClientConnectCode</Request>",
                "RequestClientConnectCode"));
        String validate = "<Request>ValidateClientConnectCode</Request><EnteredCode>";

        assertTrue(ask(validate + code + "</EnteredCode>", "ValidateClientConnectCode").contains("<IsValid>true</IsValid>"));
        // A code with an extra leading character and an empty entry are both refused.
        assertTrue(ask(validate + "x" + code + "</EnteredCode>", "ValidateClientConnectCode").contains("<IsValid>false</IsValid>"));
        assertTrue(ask(validate + "</EnteredCode>", "ValidateClientConnectCode").contains("<IsValid>false</IsValid>"));
    }

    @Test
    public void anAccountingRequestGoesToTheAdapterAndItsResponseBackToTheHub() throws Exception {
        // Connecting on the ADAPTER path makes this client the adapter that the hub's accounting
        // request is forwarded to.
        Client adapter = new Client("/ADAPTER/Adapter");
        RunningServer.hub.broadcast("<Request>QbWebRequest</Request><SoapActionLine>SOAPAction: receiveResponseXML"
                + "</SoapActionLine><QbRequestXml><QBXML>q-6</QBXML></QbRequestXml>");
        // Waiting here ensures the adapter has the request before the hub sends its response.
        RunningServer.next(adapter.messages, "<QBXML>q-6</QBXML>");

        assertTrue(ask("<Request>AdapterResponse</Request><AdapterData>r-6</AdapterData>", "QbWebResponse")
                .contains("<QbResponseXml>r-6</QbResponseXml>"));
        // The request's SOAPAction line becomes the message of an OK entry in the IntegratorStatus
        // log.
        RunningServer.eventually(() -> core.getLogFile("IntegratorStatus"), "<Status>OK</Status><StatusCode></StatusCode>"
                + "<Message>SOAPAction: receiveResponseXML</Message>");
        adapter.closeBlocking();
    }

    @Test
    public void theHubGetsTheLogItAsksForAndNothingForAnUnknownType() throws Exception {
        // Text given to logText lands in the Debug log, which the hub then fetches by that
        // LogType.
        core.logText("asked for 23");
        assertTrue(ask("<Request>AccuServerLog</Request><LogType>Debug</LogType>", "AccuServerLogResponse")
                .contains("asked for 23"));
        // An unknown LogType still gets a reply, with an empty LogResponse element.
        assertTrue(ask("<Request>AccuServerLog</Request><LogType>Nightly</LogType>", "AccuServerLogResponse")
                .contains("<LogResponse></LogResponse>"));
    }
}
