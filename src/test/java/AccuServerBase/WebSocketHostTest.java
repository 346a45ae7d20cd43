/*
 * Checks the server's WebSocket host from its clients' side: POS stations on /POS/ paths, displays
 * on their own names, the accounting adapter on /ADAPTER/ and a payment terminal on
 * /PAYMENT_TERMINAL/. Each test opens RunningServer clients against the shared started core and
 * sends Action XML. It then waits for a reply, for a message at the hub, or for state on the core
 * such as terminals and registeredPOS. Clients are closed at the end, since open stations count
 * toward the limit the last test checks.
 */
package AccuServerBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import AccuServerBase.RunningServer.Client;
import AlleLix.WebSocketHost;
import POSDataObjects.LineItem;
import POSDataObjects.Order;

import org.junit.Before;
import org.junit.Test;

public class WebSocketHostTest {
    ServerCore core;

    @Before
    public void start() throws Exception {
        core = RunningServer.core();
    }

    @Test
    public void pingAnswersServerLoadedOnlyOnceTheStartHasLoaded() throws Exception {
        // The name after /POS/ becomes the station's registered name.
        Client station = new Client("/POS/PingStation");
        assertTrue(station.ask("<Action>Ping</Action>", "PingResponse").contains("<ServerLoaded>true</ServerLoaded>"));
        // blockLogin makes Ping report the server as not loaded; the finally block clears it so
        // the shared core serves other tests normally.
        core.blockLogin = true;
        try {
            assertTrue(station.ask("<Action>Ping</Action>", "PingResponse").contains("<ServerLoaded>false</ServerLoaded>"));
        } finally {
            core.blockLogin = false;
            station.closeBlocking();
        }
    }

    @Test
    public void literalsDisplaysAndCompanySetupComeFromTheSettings() throws Exception {
        Client display = new Client("/Kitchen");
        // minutes has the translation minuuttia in the settings.
        assertTrue(display.ask("<Action>GetLiterals</Action>", "GetLiterals")
                .contains("<Literal><Text>minutes</Text><Translation>minuuttia</Translation></Literal>"));
        String displays = display.ask("<Action>GetRemoteDisplays</Action>", "GetRemoteDisplays");
        // Each display is listed with the item types it shows.
        assertTrue(displays.contains("<Name>Kitchen</Name><ItemTypes>FOOD</ItemTypes>"));
        assertTrue(displays.contains("<Name>Bar</Name><ItemTypes>DRINK</ItemTypes>"));
        assertTrue(display.ask("<Action>GetCompanySetup</Action>", "GetCompanySetup")
                .contains("<CompanyName>Harbour Grill</CompanyName>"));
        display.closeBlocking();
    }

    static LineItem line(String itemId, String itemType, boolean displayOnRemote) {
        // Reuses OrderRulesTest.line, so each line is taxable, with quantity 1 and price 5.
        LineItem line = OrderRulesTest.line(itemId, 1, 5);
        line.itemType = itemType;
        line.displayOnRemote = displayOnRemote;
        return line;
    }

    @Test
    public void remoteOrdersShowTheDisplaysLinesAndTheProcessStatusSetByTheDisplay() throws Exception {
        Order order = new Order();
        order.orderId = "Display 1";
        order.displayOnRemote = true;
        order.lineItems.add(line("BURGER", "FOOD", true));
        order.lineItems.add(line("COLA", "DRINK", true));
        order.lineItems.add(line("FRIES", "FOOD", false));
        // Only the saved order's number is kept, to find this order in the display replies.
        int orderNumber = new Order(core.saveEMVOrder("Clerk", "Till 1", order.toXml()), true).orderNumber;
        Client display = new Client("/Kitchen");
        String ask = "<Action>GetRemoteOrders</Action><DisplayName>Kitchen</DisplayName>";

        String kitchen = display.ask(ask, "GetRemoteOrders");
        // Other tests save orders on the same core, so the reply is cut to this order's part, from
        // its OrderNumber to the end of its DisplayOrder.
        String mine = kitchen.substring(kitchen.indexOf("<OrderNumber>" + orderNumber + "</OrderNumber>"));
        mine = mine.substring(0, mine.indexOf("</DisplayOrder>"));
        // Kitchen shows only FOOD lines marked displayOnRemote: BURGER is in, COLA is the wrong
        // type, and FRIES is hidden.
        assertTrue(mine.contains("<ItemId>BURGER</ItemId>"));
        assertFalse(mine.contains("<ItemId>COLA</ItemId>") || mine.contains("<ItemId>FRIES</ItemId>"));
        // The Expo display also gets the COLA line.
        assertTrue(display.ask(ask.replace("Kitchen", "Expo"), "GetRemoteOrders").contains("<ItemId>COLA</ItemId>"));
        // The name Nowhere gets no DisplayOrder at all.
        assertFalse(display.ask(ask.replace("Kitchen", "Nowhere"), "GetRemoteOrders").contains("<DisplayOrder>"));

        // Updates are sent without waiting for a reply, so the checks below poll until the changes
        // show.
        display.send("<Action>UpdateOrderProcessStatus</Action><OrderNumber>" + orderNumber
                + "</OrderNumber><TicketNumber>41</TicketNumber><ProcessStatus>Cooking</ProcessStatus>");
        display.send("<Action>UpdateLineItemProcessStatus</Action><OrderNumber>" + orderNumber
                + "</OrderNumber><LineNumber>1</LineNumber><ProcessStatus>Done</ProcessStatus>");
        // The order update set ticket number 41 and the process status Cooking, both visible in
        // the order's header.
        RunningServer.eventually(() -> display.ask(ask, "GetRemoteOrders"), "<OrderNumber>" + orderNumber
                + "</OrderNumber><TicketNumber>41</TicketNumber><OrderId>Display 1</OrderId><ProcessStatus>Cooking");
        // The line update shows as a ProcessStatus of Done right after a ChangedPrice element.
        RunningServer.eventually(() -> display.ask(ask, "GetRemoteOrders"), "<ChangedPrice></ChangedPrice><ProcessStatus>Done");
        display.closeBlocking();
    }

    @Test
    public void aPaymentTerminalIsKeptByItsAddressUntilItCloses() throws Exception {
        Client terminal = new Client("/PAYMENT_TERMINAL/Lane1");
        terminal.send("<Action>RegisterEMVTerminal</Action><TerminalId>T-77</TerminalId>");
        RunningServer.eventually(() -> String.valueOf(core.terminals.get("127.0.0.1")), "T-77");
        RunningServer.eventually(() -> core.getLogFile("Debug"), "Terminal ID: T-77 IP Address: 127.0.0.1");

        terminal.closeBlocking();
        // Closing removes the entry, and String.valueOf turns the missing value into null.
        RunningServer.eventually(() -> String.valueOf(core.terminals.get("127.0.0.1")), "null");
    }

    @Test
    public void anSMSMessageIsRelayedToTheHubAndNotSentWithoutAHostLink() throws Exception {
        Client station = new Client("/POS/SmsStation");
        station.send("<Action>SendSMSMessage</Action><MessageText>Your order is ready</MessageText>"
                + "<SendToNumber>+358401234567</SendToNumber>");
        // The message text and number reach the hub in a SendSMSMessage request.
        assertTrue(RunningServer.next(RunningServer.hub.messages, "<Request>SendSMSMessage</Request>")
                .contains("<MessageText>Your order is ready</MessageText><SendToNumber>+358401234567</SendToNumber>"));
        RunningServer.eventually(() -> core.getLogFile("Debug"), "Successful request to send SMS Text to +358401234567");
        station.closeBlocking();

        // A ServerCore that was never started has no host link, so its send does not report OK.
        assertFalse(new ServerCore().sendSMSMessage("Hello", "+358401234567").equals("OK"));
    }

    @Test
    public void theAdaptersResponseAnswersTheWaitingAccountingRequest() throws Exception {
        Client adapter = new Client("/ADAPTER/Adapter");
        // Runs on its own thread because the call waits for the adapter's answer, which this
        // thread has to send.
        new Thread(() -> core.processHostAccountingRequest("SOAPAction: sendRequestXML", "<QBXML>q-5</QBXML>")).start();
        assertTrue(RunningServer.next(adapter.messages, "<QbRequestXml><QBXML>q-5</QBXML></QbRequestXml>")
                .contains("<SoapActionLine>SOAPAction: sendRequestXML</SoapActionLine>"));
        // The adapter's data goes back to the hub inside a QbWebResponse.
        adapter.send("<Action>AdapterResponse</Action><AdapterData>r-5</AdapterData>");
        assertTrue(RunningServer.next(RunningServer.hub.messages, "<Request>QbWebResponse</Request>").contains("r-5"));
        adapter.closeBlocking();
    }

    @Test
    public void pushesReachTheNamedClientEveryPOSStationOnlyAndTheAdapter() throws Exception {
        Client station = new Client("/POS/PushStation");
        Client display = new Client("/PushDisplay");
        Client adapter = new Client("/ADAPTER/Adapter");
        // The cast gives access to the push methods of WebSocketHost.
        WebSocketHost host = (WebSocketHost) core.webSocketHost;

        // A message to all POS stations arrives as a ShowMessage request.
        host.sendAllPOSMessage("Closing at ten");
        assertTrue(RunningServer.next(station.messages, "<Request>ShowMessage</Request>").contains("Closing at ten"));
        // A push to a named client reaches the display connected as /PushDisplay, under the given
        // request name Refresh.
        host.sendMessage("PushDisplay", "Refresh", "orders changed", "OK");
        assertTrue(RunningServer.next(display.messages, "<Request>").contains("<Request>Refresh</Request>"));
        // Adapter pushes wrap the payload in a Message element.
        host.sendAdapterMessage("<Ping>a-1</Ping>");
        assertTrue(RunningServer.next(adapter.messages, "<Message>").contains("<Message><Ping>a-1</Ping></Message>"));

        // A station that connects again before its old socket closes keeps its place.
        Client stationAgain = new Client("/POS/PushStation");
        // The old socket closes only after the new one is open, and the pause lets the server
        // handle the close before the next push.
        station.closeBlocking();
        Thread.sleep(500);
        host.sendAllPOSMessage("Open again");
        assertTrue(RunningServer.next(stationAgain.messages, "<Request>ShowMessage</Request>").contains("Open again"));
        stationAgain.closeBlocking();
        display.closeBlocking();
        adapter.closeBlocking();
    }

    // The first reply a station gets: StationLimitExceeded comes before any answer.
    static String firstReply(Client station) throws Exception {
        station.send("<Action>Ping</Action>");
        return RunningServer.next(station.messages, "<Request>");
    }

    @Test
    public void stationsPastTheLimitAreRefusedUntilAStationCloses() throws Exception {
        // Starts only once no POS station is registered, so stations from earlier tests don't
        // count.
        RunningServer.eventually(() -> core.registeredPOS.toString(), "[]");
        Client first = new Client("/POS/Limit1");
        Client second = new Client("/POS/Limit2");
        Client third = new Client("/POS/Limit3");
        // With Limit1 and Limit2 registered, the third name is refused, and that refusal is its
        // first reply.
        assertTrue(firstReply(third).contains("StationLimitExceeded"));
        Client secondAgain = new Client("/POS/Limit2");
        // A second connection under an already registered name is accepted.
        assertTrue(firstReply(secondAgain).contains("PingResponse"));

        third.closeBlocking();
        first.closeBlocking();
        // Closing Limit1 frees its place; Limit2 stays because connections with that name are
        // still open.
        RunningServer.eventually(() -> core.registeredPOS.toString(), "[Limit2]");
        Client fourth = new Client("/POS/Limit4");
        // With one place free, a new name is accepted.
        assertTrue(firstReply(fourth).contains("PingResponse"));
        for (Client client : new Client[] {second, secondAgain, fourth}) {
            client.closeBlocking();
        }
    }
}
