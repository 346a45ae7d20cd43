/*
 * Holds the server's shared state in memory and hands it to the server objects and the host link.
 * start reads settings.xml from the working folder into caches (VAT rates, items, displays,
 * literals). It then connects to the host over a WebSocket when a host address is set, and creates
 * each configured ServerObject by class name, initializing it on its own thread before logins
 * open. Orders live in one table keyed by order number; saving, tendering and invoicing replace
 * the entry, and invoiced orders queue in unsentInvoices until forceHostSync sends them.
 * Accounting requests from the host pass to the WebSocket host, and its answer goes back to the
 * host.
 */
package AccuServerBase;

import AlleLix.HostRequestHandler;

import LorlaRia.AccuServerAuditTrailLogger;
import LorlaRia.AccuServerDebugLogger;
import LorlaRia.AccuServerLogger;
import LorlaRia.AccuServerTransactionLogger;

import POSDataObjects.CompanySetupInfo;
import POSDataObjects.Customer;
import POSDataObjects.DisplayOrder;
import POSDataObjects.DisplayPrinter;
import POSDataObjects.Item;
import POSDataObjects.LineItem;
import POSDataObjects.Order;
import POSDataObjects.POSDataContainer;
import POSDataObjects.Tender;
import POSDataObjects.TenderCode;
import POSDataObjects.Till;
import POSDataObjects.User;

import VallaNor.IntegratorStatusLogger;

import java.io.File;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class ServerCore {
    /**
     * Reported in the startup message, in every AccuServerLogger entry and in getCloudInfo.
     */
    static final String VERSION = "1.0";

    // The loggers' files in AccuServerLogs by log type; FileHandler adds ".0" where a logger keeps more than one file.
    static final Hashtable logFiles = new Hashtable();
    static {
        logFiles.put("Debug", "accuServerDebugLog.xml.0");
        logFiles.put("Server", "accuServerLog.xml.0");
        logFiles.put("Transaction", "accuServerTransactionLog.xml");
        logFiles.put("AuditTrail", "accuServerAuditTrailLog.xml.0");
        logFiles.put("TriPOS", "TriPOSTransactionLog.xml.0");
        logFiles.put("Export", "VallaNorExportLog.xml.0");
        logFiles.put("IntegratorStatus", "integratorStatusLog.xml");
    }

    /**
     * isBlockLogin reports true until start has loaded the settings and launched the server
     * objects; volatile because other threads read it while start runs.
     */
    volatile boolean blockLogin = true;
    String settings = "";
    String serialNumber = "";
    String machineId = "";
    String hostAddress = "";
    String carryOutTaxCode = "";
    String literalsXml = "";
    /**
     * Read from StationLimit; it is 0 when missing or not a whole number, and then registerPOS
     * accepts no new station at all.
     */
    int stationLimit = 0;
    CompanySetupInfo companySetup = new CompanySetupInfo("");
    POSDataContainer remoteDisplays = new POSDataContainer();
    /**
     * Tax code to rate in percent, stored as Double so getPriceWithVatRemoved can cast it back.
     */
    Hashtable vatRates = new Hashtable();
    Hashtable literals = new Hashtable();
    Hashtable items = new Hashtable();
    Hashtable users = new Hashtable();
    Hashtable tenderCodes = new Hashtable();
    Hashtable tills = new Hashtable();
    Hashtable customers = new Hashtable();
    /**
     * Order number to order; keys are Integer from autoboxing, so lookups must pass an int or
     * Integer, never the number as a string.
     */
    Hashtable orders = new Hashtable();
    /**
     * Highest number handed out by saveEMVOrder; the scans over orders run from 1 up to it.
     */
    int lastOrderNumber = 0;
    /**
     * Invoiced orders waiting for forceHostSync; cleared only after the link accepts the send.
     */
    Vector unsentInvoices = new Vector();
    Vector registeredPOS = new Vector();
    /**
     * Terminal id by IP address, so each address holds one terminal and a later registration
     * replaces the earlier one.
     */
    Hashtable terminals = new Hashtable();
    WebSocketHostBase webSocketHost = null;
    OnlineOrdersHandlerBase onlineOrdersHandler = null;
    WebSocketClient hostLink = null;
    Hashtable hostReplies = new Hashtable();
    boolean hostSyncActive = false;
    /**
     * Null until generateClientConnectCode runs, so validateClientConnectCode rejects every code
     * before that.
     */
    String clientConnectCode = null;
    IntegratorStatusLogger integratorStatusLogger = new IntegratorStatusLogger(this);

    public static void main(String[] args) {
        new ServerCore().start();
    }

    // Loads the settings of the working folder, opens the host link and starts the server objects.
    public void start() {
        String userDir = System.getProperty("user.dir");
        // The log folder is made before anything can log, since AccuServerLogger opens its files
        // there.
        new File(userDir, "AccuServerLogs").mkdirs();
        // A missing settings.xml reads as "", leaving every setting empty or zero.
        loadSettings(Utility.getXml(userDir + File.separator + "settings.xml"));
        // With no HostAddress there is no host link, and sendToHost then returns false.
        if (!hostAddress.isEmpty()) {
            openHostLink();
        }
        Vector serverObjects = Utility.getElementList("ServerObject", Utility.getElement("ServerObjects", settings));
        for (int i = 0; i < serverObjects.size(); i++) {
            String objectXml = (String) serverObjects.get(i);
            Hashtable parameters = new Hashtable();
            Vector parameterList = Utility.getElementList("Parameter", objectXml);
            for (int p = 0; p < parameterList.size(); p++) {
                String parameter = (String) parameterList.get(p);
                // Parameter Name to Value; a repeated name keeps the last value.
                parameters.put(Utility.getElement("Name", parameter), Utility.getElement("Value", parameter));
            }
            try {
                // Needs an accessible no-argument constructor; a class that is missing or not a
                // ServerObject is logged and the loop goes on with the next one.
                ServerObject serverObject = (ServerObject) Class.forName(Utility.getElement("ClassName", objectXml))
                        .getDeclaredConstructor().newInstance();
                // Each on its own thread: a server object may wait for the start to finish loading.
                new Thread(() -> serverObject.initialize(this, parameters)).start();
            } catch (Exception e) {
                raiseException(e);
            }
        }
        // Logins open once every server object thread has been started, not when their initialize
        // calls finish.
        blockLogin = false;
        input("AccuServer " + VERSION + " started");
    }

    void loadSettings(String settings) {
        this.settings = settings;
        serialNumber = Utility.getElement("SerialNumber", settings);
        machineId = Utility.getElement("MachineId", settings);
        hostAddress = Utility.getElement("HostAddress", settings);
        stationLimit = Utility.getIntElement("StationLimit", settings);
        carryOutTaxCode = Utility.getElement("CarryOutTaxCode", settings);
        companySetup = new CompanySetupInfo(Utility.getElement("CompanySetup", settings));
        Vector vatCodes = Utility.getElementList("VatCode", Utility.getElement("VatCodes", settings));
        for (int i = 0; i < vatCodes.size(); i++) {
            String vatCode = (String) vatCodes.get(i);
            // Stored as Double through autoboxing; a missing Rate becomes 0, which leaves prices
            // unchanged.
            vatRates.put(Utility.getElement("Code", vatCode), Utility.getDoubleElement("Rate", vatCode));
        }
        Vector itemList = Utility.getElementList("Item", Utility.getElement("Items", settings));
        for (int i = 0; i < itemList.size(); i++) {
            // Cached by item code, so a repeated code keeps the last item.
            updateItemsCache(new Item((String) itemList.get(i)), false);
        }
        Vector displays = Utility.getElementList("DisplayPrinter", Utility.getElement("RemoteDisplays", settings));
        for (int i = 0; i < displays.size(); i++) {
            remoteDisplays.add(new DisplayPrinter((String) displays.get(i)));
        }
        literalsXml = Utility.getElement("Literals", settings);
        Vector literalList = Utility.getElementList("Literal", literalsXml);
        for (int i = 0; i < literalList.size(); i++) {
            String literal = (String) literalList.get(i);
            // Text to Translation, looked up by getLiteral.
            literals.put(Utility.getElement("Text", literal), Utility.getElement("Translation", literal));
        }
    }

    // The host link: each message from the store hub goes to the audit trail and to a HostRequestHandler.
    void openHostLink() {
        try {
            hostLink = new WebSocketClient(new URI(hostAddress)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    input("Host link open to " + hostAddress);
                }

                @Override
                public void onMessage(String message) {
                    // Each message is written to the audit trail before its handler is started.
                    AccuServerAuditTrailLogger.getInstance(ServerCore.this).logAuditTrail("Host", hostAddress, message);
                    new HostRequestHandler(ServerCore.this, serialNumber, machineId, message).start();
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    input("Host link to " + hostAddress + " closed " + reason);
                }

                @Override
                public void onError(Exception e) {
                    logText("Host link error: " + e);
                }
            };
            // Waits up to 10 seconds; on timeout or refusal hostLink stays non-null but closed,
            // which is why sendToHost checks isOpen.
            hostLink.connectBlocking(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    public boolean sendToHost(String request) {
        if (hostLink == null || !hostLink.isOpen()) {
            logText("Host link not open, not sent: " + request);
            return false;
        }
        // True means only that the text was handed to the link, not that the host answered.
        hostLink.send(request);
        return true;
    }

    public void input(String text) {
        System.out.println(text);
    }

    public void logText(String text) {
        AccuServerDebugLogger.getInstance(this).log(text);
    }

    public void addToLog(String text) {
        AccuServerLogger.getInstance(this).log(text);
    }

    public void raiseException(Exception e) {
        e.printStackTrace();
        logText("Exception: " + e);
    }

    public String getVersion() {
        return VERSION;
    }

    public int getThreadCount() {
        return Thread.activeCount();
    }

    public String getLogFile(String logType) {
        String fileName = (String) logFiles.get(logType);
        if (fileName == null) {
            return "";
        }
        // An unknown log type gives "", and a missing file reads as "" too.
        return Utility.getXml(System.getProperty("user.dir") + File.separator + "AccuServerLogs" + File.separator + fileName);
    }

    public String getLiteral(String text) {
        String literal = (String) literals.get(text);
        // Text with no translation is returned as it is.
        return literal == null ? text : literal;
    }

    public String getLiterals() {
        return literalsXml;
    }

    public boolean isBlockLogin() {
        return blockLogin;
    }

    public Item getItemByCode(String code) {
        return (Item) items.get(code);
    }

    public void updateItemsCache(Item item, boolean remove) {
        // Keyed by item code; an item with an existing code replaces the cached one.
        items.put(item.code, item);
    }

    public void saveAllItems(POSDataContainer itemList, boolean changedOnly) {
        for (int i = 0; i < itemList.size(); i++) {
            updateItemsCache((Item) itemList.get(i), false);
        }
    }

    public User getUser(String name) {
        return (User) users.get(name);
    }

    public POSDataContainer getUserList() {
        POSDataContainer userList = new POSDataContainer();
        // A new container on each call, filled from the table's values in no set order.
        userList.addAll(users.values());
        return userList;
    }

    public void updateUsers(POSDataContainer userList) {
        // Replaces the whole table; a repeated name keeps the last user.
        users.clear();
        for (int i = 0; i < userList.size(); i++) {
            User user = (User) userList.get(i);
            users.put(user.name, user);
        }
    }

    public TenderCode getTenderCode(String code) {
        return (TenderCode) tenderCodes.get(code);
    }

    public void updateTenderCode(TenderCode tenderCode) {
        tenderCodes.put(tenderCode.code, tenderCode);
    }

    public Till getTillByName(String name) {
        return (Till) tills.get(name);
    }

    public void updateTill(Till till) {
        tills.put(till.name, till);
    }

    public boolean updateCustomer(Customer customer) {
        // A customer with no code is not stored and false is returned.
        if (customer.code == null || customer.code.isEmpty()) {
            return false;
        }
        customers.put(customer.code, customer);
        return true;
    }

    public String getCarryOutTaxCode() {
        return carryOutTaxCode;
    }

    public double getPriceWithVatRemoved(double price, String taxCode) {
        Double rate = (Double) vatRates.get(taxCode);
        if (rate == null) {
            return price;
        }
        // The rate is a percentage: price 12.0 with rate 20 gives 12 / 1.2 = 10.0. An unknown tax
        // code returns the price unchanged.
        return price / (1 + rate / 100);
    }

    // Stores the order as open, with the next order number, its lines numbered and its total.
    public synchronized String saveEMVOrder(String user, String till, String orderXml) {
        Order order = new Order(orderXml, true);
        // Number 0 marks a new order: with lastOrderNumber at 41 it gets 42. An order that carries
        // its own number keeps it, and lastOrderNumber does not move.
        if (order.orderNumber == 0) {
            order.orderNumber = ++lastOrderNumber;
        }
        order.user = user;
        order.shift = till;
        order.status = "Open";
        order.total = 0;
        // Lines are renumbered 1 to n and the total is recomputed from them, whatever total the
        // xml held: 2 × 3.5 plus 1 × 4.0 gives 11.0.
        for (int i = 0; i < order.lineItems.size(); i++) {
            LineItem line = (LineItem) order.lineItems.get(i);
            line.lineNumber = i + 1;
            order.total += line.quantity * line.price;
        }
        orders.put(order.orderNumber, order);
        return order.toXml();
    }

    public synchronized String processOtherTender(String user, String till, String orderXml, String tenderCode,
            double amount, String approval, long created, String reference) {
        Order order = new Order(orderXml, true);
        Tender tender = new Tender();
        tender.code = tenderCode;
        tender.amount = amount;
        tender.approval = approval;
        tender.user = user;
        order.tenderings.add(tender);
        // Replaces any stored order with the same number by this one, with the tender added.
        orders.put(order.orderNumber, order);
        return "<Result>OK</Result>" + order.toXml();
    }

    // Stores the order as invoiced, saving it first when it has no number, and writes it to the transaction log.
    public synchronized boolean invoiceOrder(String orderXml, String user, String till, String reference,
            String comment) {
        Order order = new Order(orderXml, true);
        if (order.orderNumber == 0) {
            // saveEMVOrder takes the same lock, which Java lets the holding thread take again; its
            // xml is parsed back to get the numbered, totalled order.
            order = new Order(saveEMVOrder(user, till, orderXml), true);
        }
        order.status = "Invoiced";
        orders.put(order.orderNumber, order);
        // Queued for the host even when sync is off; forceHostSync below sends it only while sync
        // is active.
        unsentInvoices.add(order);
        AccuServerTransactionLogger.getInstance(this).log("Invoiced " + order.toXml());
        forceHostSync(false);
        return true;
    }

    public Vector getOrdersByOrderId(String orderId) {
        Vector found = new Vector();
        // Scans numbers 1 to lastOrderNumber and compares orderId exactly; no match gives an empty
        // Vector.
        for (int n = 1; n <= lastOrderNumber; n++) {
            Order order = (Order) orders.get(n);
            if (order != null && order.orderId.equals(orderId)) {
                found.add(order);
            }
        }
        return found;
    }

    public void setOnlineOrderStatus(int orderNumber, String orderId, String user, String status) {
        Order order = (Order) orders.get(orderNumber);
        // Only "Reject" changes the stored status, while every status goes on to the online orders
        // handler, whether the order was found or not.
        if (order != null && status.equals("Reject")) {
            order.status = "Rejected";
        }
        if (onlineOrdersHandler != null) {
            onlineOrdersHandler.setOrderStatus(orderNumber, status);
        }
    }

    public POSDataContainer getRemoteDisplays() {
        return remoteDisplays;
    }

    // The orders marked for remote display, each with its lines of the item types that the display shows.
    public POSDataContainer getRemoteDisplayOrders(String displayName) {
        POSDataContainer displayOrders = new POSDataContainer();
        DisplayPrinter display = null;
        // There is no break: when names repeat, the last display with the name is used.
        for (int i = 0; i < remoteDisplays.size(); i++) {
            if (((DisplayPrinter) remoteDisplays.get(i)).name.equals(displayName)) {
                display = (DisplayPrinter) remoteDisplays.get(i);
            }
        }
        // An unknown display name gives an empty container.
        if (display == null) {
            return displayOrders;
        }
        for (int n = 1; n <= lastOrderNumber; n++) {
            Order order = (Order) orders.get(n);
            if (order == null || !order.displayOnRemote) {
                continue;
            }
            DisplayOrder displayOrder = new DisplayOrder();
            displayOrder.orderNumber = order.orderNumber;
            displayOrder.ticketNumber = order.ticketNumber;
            displayOrder.orderId = order.orderId;
            displayOrder.processStatus = order.processStatus;
            for (int i = 0; i < order.lineItems.size(); i++) {
                LineItem line = (LineItem) order.lineItems.get(i);
                // A display with no item types takes every flagged line; otherwise the line's type
                // must equal one comma-separated entry exactly, so "Food,Drink" matches "Drink"
                // but "Food, Drink" does not.
                if (line.displayOnRemote && (display.itemTypes.isEmpty()
                        || Arrays.asList(display.itemTypes.split(",")).contains(line.itemType))) {
                    // The same LineItem objects as in the stored order are added, so changes to
                    // them show in both.
                    displayOrder.lineItems.add(line);
                }
            }
            // An order with no matching lines is still listed, with an empty line list.
            displayOrders.add(displayOrder);
        }
        return displayOrders;
    }

    public void updateOrderProcessStatus(int orderNumber, int ticketNumber, String processStatus) {
        Order order = (Order) orders.get(orderNumber);
        if (order == null) {
            return;
        }
        // A ticket number of 0 keeps the current one.
        if (ticketNumber != 0) {
            order.ticketNumber = ticketNumber;
        }
        order.processStatus = processStatus;
    }

    public void updateLineItemProcessStatus(int orderNumber, int lineNumber, String processStatus) {
        Order order = (Order) orders.get(orderNumber);
        // The null check in the loop condition makes an unknown order a no-op; every line with the
        // given number is updated.
        for (int i = 0; order != null && i < order.lineItems.size(); i++) {
            LineItem line = (LineItem) order.lineItems.get(i);
            if (line.lineNumber == lineNumber) {
                line.processStatus = processStatus;
            }
        }
    }

    public CompanySetupInfo getCompanySetup() {
        return companySetup;
    }

    // A POS station is served while fewer than the station limit are registered; a registered name again.
    public synchronized boolean registerPOS(String name) {
        // With a limit of 2 and A and B registered, C is refused but A is accepted again, so a
        // station that reconnects is not counted twice.
        if (!registeredPOS.contains(name)) {
            if (registeredPOS.size() >= stationLimit) {
                return false;
            }
            registeredPOS.add(name);
        }
        return true;
    }

    public synchronized void removePOS(String name) {
        registeredPOS.remove(name);
    }

    public void registerTerminal(String terminalId, String ipAddress) {
        terminals.put(ipAddress, terminalId);
    }

    public void removeTerminal(String ipAddress) {
        terminals.remove(ipAddress);
    }

    public void setWebSocketHost(WebSocketHostBase host) {
        webSocketHost = host;
    }

    public void setWoltDataHandler(OnlineOrdersHandlerBase handler) {
        onlineOrdersHandler = handler;
    }

    /**
     * Without a handler the notice only goes to the debug log.
     */
    public void woltOrderNotice(String message) {
        if (onlineOrdersHandler == null) {
            logText("No Wolt Data Handler for the order notice");
            return;
        }
        onlineOrdersHandler.orderNotice(message);
    }

    public String getCloudInfo() {
        // Two sibling elements with no enclosing root element.
        return "<CompanyName>" + companySetup.companyName + "</CompanyName><Version>" + VERSION + "</Version>";
    }

    public void setHostReply(String key, String data) {
        hostReplies.put(key, data);
    }

    public void setHostSyncActive(String message) {
        // Anything but "true", in any case, turns sync off; turning it on sends any queued
        // invoices at once.
        hostSyncActive = Boolean.parseBoolean(Utility.getElement("SyncActive", message));
        forceHostSync(false);
    }

    // Sends the invoiced orders not yet sent to the host, when sync is on or forced.
    public synchronized void forceHostSync(boolean force) {
        // Nothing is sent while sync is off and the call is not forced, or when the queue is
        // empty.
        if (!(hostSyncActive || force) || unsentInvoices.isEmpty()) {
            return;
        }
        // All queued orders go in one SyncOrders request.
        StringBuilder request = new StringBuilder("<Request>SyncOrders</Request><SerialNumber>" + serialNumber
                + "</SerialNumber><Orders>");
        for (int i = 0; i < unsentInvoices.size(); i++) {
            request.append(((Order) unsentInvoices.get(i)).toXml());
        }
        request.append("</Orders>");
        // When the link is closed the queue is kept for the next call.
        if (sendToHost(request.toString())) {
            unsentInvoices.clear();
        }
    }

    public String generateClientConnectCode() {
        // nextInt(900000) gives 0 to 899999, so the code always has six digits, 100000 to 999999;
        // each call replaces the previous code.
        clientConnectCode = String.valueOf(100000 + new SecureRandom().nextInt(900000));
        return clientConnectCode;
    }

    public boolean validateClientConnectCode(String code) {
        return code.equals(clientConnectCode);
    }

    public String sendSMSMessage(String messageText, String sendToNumber) {
        String request = "<Request>SendSMSMessage</Request><SerialNumber>" + serialNumber + "</SerialNumber><MessageText>"
                + messageText + "</MessageText><SendToNumber>" + sendToNumber + "</SendToNumber>";
        // The caller gets a status text, not the host's reply.
        return sendToHost(request) ? "OK" : "Host link not open";
    }

    // Relays the host's accounting request to the accounting adapter and its answer back to the host.
    public void processHostAccountingRequest(String soapActionLine, String qbRequest) {
        if (webSocketHost == null) {
            integratorStatusLogger.log("QbWebRequest", "Failed", "No WebSocket host for the accounting adapter");
            return;
        }
        // Then blocks in waitForReply for the AdapterResponse, so the calling thread waits on the
        // adapter.
        webSocketHost.sendAdapterMessage("<SoapActionLine>" + soapActionLine + "</SoapActionLine><QbRequestXml>"
                + qbRequest + "</QbRequestXml>");
        String reply = webSocketHost.waitForReply("AdapterResponse");
        // A missing or empty reply ends the relay with a Failed status, and nothing is sent to the
        // host.
        if (reply == null || reply.isEmpty()) {
            integratorStatusLogger.log("QbWebRequest", "Failed", "No answer from the accounting adapter: " + soapActionLine);
            return;
        }
        boolean sent = sendToHost("<Request>QbWebResponse</Request><SerialNumber>" + serialNumber
                + "</SerialNumber><QbResponseXml>" + reply + "</QbResponseXml>");
        // The status is OK only when the reply was handed to the host link.
        integratorStatusLogger.log("QbWebRequest", sent ? "OK" : "Failed", soapActionLine);
    }

    public void processHostAccountingResponse(String action, String data) {
        if (webSocketHost != null) {
            // Ignored when no WebSocket host is set.
            webSocketHost.setReply(action, data);
        }
    }
}
