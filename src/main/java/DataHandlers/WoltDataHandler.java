/*
 * Imports delivery-platform orders into the POS core as invoiced orders, either by polling a
 * purchases endpoint on a timer or by fetching one order whenever a notice arrives. initialize
 * reads the parameters and ensures the user, tender code, till and fallback items exist through
 * verifyHandlerData. In old-API mode it then schedules OrdersDownloadTimer; otherwise orders only
 * come in through orderNotice. The polling path runs getOpenOrders, which saves each order, adds a
 * WL tender and lets tenderAdded invoice it once the balance is settled. The notice path runs
 * sendHttpGetOrder and processWoltOrder, which attach discount and tender first and invoice in a
 * single call, and both paths use getExistingOrder to skip or reject orders already imported.
 */
package DataHandlers;

import AccuServerBase.OnlineOrdersHandlerBase;
import AccuServerBase.ServerCore;
import AccuServerBase.ServerObject;
import AccuServerBase.Utility;

import POSDataObjects.Customer;
import POSDataObjects.Item;
import POSDataObjects.ItemChoice;
import POSDataObjects.LineItem;
import POSDataObjects.Order;
import POSDataObjects.POSDataContainer;
import POSDataObjects.Tax;
import POSDataObjects.Tender;
import POSDataObjects.TenderCode;
import POSDataObjects.Till;
import POSDataObjects.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the core's online-order handler. It hands itself to the core through setWoltDataHandler
 * at the end of initialize, and pushed notices reach it through orderNotice. All of its state
 * lives in the fields below.
 */
public class WoltDataHandler implements ServerObject, OnlineOrdersHandlerBase {

    /**
     * Set once in initialize. Every lookup, save, invoice and log call goes through it, so every
     * other method needs initialize to have run first.
     */
    ServerCore core = null;

    /**
     * Base endpoint for polling; sendHttpGet appends the query string straight onto it. Replaced
     * by the test endpoint when Test is true and by Url when given, checked in that order, so Url
     * wins.
     */
    String url = "https://merchant-api.wolt.com/v2/purchases";
    /**
     * Milliseconds for the connect and read timeouts in sendHttpGetOrder; the polling request uses
     * a fixed 30000 instead.
     */
    int timeOut = 10000;
    /**
     * till names the POS till used for saving and invoicing. posUser is the POS user name put on
     * every imported order, line and tender.
     */
    String till = "Wolt", posUser = "Wolt";
    boolean debug = false;

    /**
     * Read as minutes, but initialize multiplies it to milliseconds in old-API mode, and
     * getOpenOrders and getLastModified then treat it as milliseconds. Example: 5 becomes 300000.
     */
    int retryMinutes = 5;
    /**
     * Created only in old-API mode and stays null otherwise.
     */
    Timer ordersDownloadTimer = null;

    /**
     * Bearer token for the polling request; only old-API mode requires it.
     */
    String token = "";

    /**
     * Stays true until the first poll whose response contains a purchases array. Until then
     * getOpenOrders asks for the whole current day instead of a last-modified window.
     */
    boolean isFullDayFetch = true; 
    /**
     * Reference point for the incremental window. getLastModified creates it on first use, and
     * each successful incremental poll moves it forward by retryMinutes, so it advances in fixed
     * steps rather than following the clock.
     */
    Calendar lastTimeChecked = null;
    
    final TimeZone utcTimezone = TimeZone.getTimeZone("UTC");
    /**
     * Formats and parses timestamps with a literal Z and no fractional seconds. The UTC zone is
     * applied to this shared instance only at the end of initialize.
     */
    final SimpleDateFormat datetimeFormat = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Set while a timer-driven getOpenOrders runs, so a tick that finds it set does nothing.
     */
    private boolean inProgress = false;

    /**
     * When true, orders are polled with a timer and sendHttpGet. When false, orders arrive only
     * through orderNotice.
     */
    private boolean useOldApi = false;

    /**
     * Must run before any order handling: it fixes core, creates the required POS records, reads
     * the parameters and, in old-API mode, starts polling. Absent or empty parameters keep the
     * field defaults.
     */
    public void initialize(ServerCore core, Hashtable parameters) {
        this.core = core;
        // This runs before the parameters are parsed, so the user, till and items it creates use
        // the field defaults, such as the till name Wolt. It can also wait here while the core
        // blocks logins.
        verifyHandlerData();

        // A TimeOut that is not a whole number restores 10000 ms.
        String timeOutText = (String) parameters.get("TimeOut");
        if (timeOutText != null && !timeOutText.isEmpty()) {
            try {
                this.timeOut = Integer.parseInt(timeOutText);
            } catch (NumberFormatException numberFormatException) {
                this.timeOut = 10000;
            }
        }

        String debugText = (String) parameters.get("Debug");
        if (debugText != null && !debugText.isEmpty()) {
            try {
                // Any text other than true, ignoring case, turns debug off.
                this.debug = Boolean.parseBoolean(debugText);
            } catch (Exception e) {
                debug = false;
            }
        }

        // Only the exact text true, ignoring case, switches to the test endpoint. The Url check
        // below runs afterwards and overrides both.
        String testText = (String) parameters.get("Test");
        if (testText != null && !testText.isEmpty() && testText.equalsIgnoreCase("true")) {
            this.url = "https://merchant-api.creditornot.com/v2/purchases";
        }

        String urlText = (String) parameters.get("Url");
        if (urlText != null && !urlText.isEmpty()) {
            this.url = urlText;
        }

        // A RetryMinutes value that is not a number keeps the 5-minute default.
        String retryMinutesText = (String)parameters.get("RetryMinutes");
        if(retryMinutesText != null && !retryMinutesText.isEmpty()) {
            try {
                retryMinutes = Integer.parseInt(retryMinutesText);
            } catch (Exception e) {
                retryMinutes = 5;
            }
        }

        // Changes the till used for saving and invoicing from here on. The till record itself was
        // already checked under the default name.
        String tillText = (String) parameters.get("Till");
        if (tillText != null && !tillText.isEmpty()) {
            this.till = tillText;
        }

        // Stored as given and possibly null; only the old-API check below rejects a missing token.
        token = (String) parameters.get("Token");

        // Any text other than true, ignoring case, leaves notice-driven mode in effect.
        String useOldApiText = (String) parameters.get("UseOldApi");
        if (useOldApiText != null && !useOldApiText.isEmpty()) {
            try {
                useOldApi = Boolean.parseBoolean(useOldApiText);
            } catch (Exception e) {
                useOldApi = false;
            }
        }
        
        // Polling cannot authenticate without a token. Returning here also skips the UTC setting
        // on datetimeFormat and the registration with the core.
        if (useOldApi && (token == null || token.isEmpty())) {
            core.input("Token not found.\nClosing Wolt Data Handler!");
            return;
        }

        if (useOldApi) {
            // Logged while retryMinutes still holds minutes, before the conversion below.
            core.input(core.getLiteral("Wolt Data Handler Retry set to ")+retryMinutes+" "+core.getLiteral("minutes"));
            ordersDownloadTimer = new Timer();
            // Converts in place; from here on the field means milliseconds, for example 5 minutes
            // becomes 300000, which is also the timer period.
            retryMinutes = retryMinutes*60*1000;
            // The first run comes after 10 seconds, then one every retryMinutes milliseconds, on
            // java.util.Timer's own background thread.
            ordersDownloadTimer.schedule(new OrdersDownloadTimer(),10000, retryMinutes);
        }
        // Sets UTC for every later format and parse through the shared datetimeFormat.
        datetimeFormat.setTimeZone(utcTimezone);
        // Registers this instance with the core. This is skipped when the token check above
        // returned early.
        core.setWoltDataHandler(this);
        core.input(core.getLiteral("Wolt Data Handler Successfully Started"));
            
    }

    /**
     * Ensures the POS has every record the import relies on: the posUser user, the WL tender code,
     * the till, and the Undefined, UndefinedChoice and Delivery items used as fallbacks. It only
     * creates records that are missing.
     */
    private void verifyHandlerData() {
        // Polls once a second until the core stops blocking logins. An interrupt is only printed,
        // and the wait goes on.
        while (core.isBlockLogin()){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        //verifys Wolt User
        if (core.getUser(posUser) == null) {
            SecureRandom random = new SecureRandom();
            // nextInt(100000000) gives 0 to 99,999,999, so the password is a number from
            // 10,000,000 to 109,999,999.
            int password = random.nextInt(100000000) + 10000000;
            User user = new User(posUser, password+"", "ADMIN", 0, till);
            // Adds the user to the core's full user list and writes the whole list back through
            // updateUsers.
            POSDataContainer users = core.getUserList();
            users.add(user);
            core.updateUsers(users);
        }
        
        //verifys Wolt TenderCode
        if (core.getTenderCode("WL") == null) {
            // WL is the tender code that both import paths put on each order's payment.
            TenderCode tc = new TenderCode("WL", posUser, "H", "", posUser, false, 0, "", "", "", "");
            core.updateTenderCode(tc);
        }

        //verifys Wolt Till
        Till till = core.getTillByName(this.till);
        // Also creates a till when the lookup returns one whose name does not exactly equal
        // this.till.
        if (till == null || !till.name.equals(this.till)) {
            till = new Till();
            till.active = true;
            till.name = this.till;
            core.updateTill(till);
        }
        // Collects only the items created in this call so they can be saved together in one
        // saveAllItems call below. Each item also goes into the items cache at once.
        POSDataContainer itemsList = new POSDataContainer();
        //Verify Wolt Items
        // verify undefined choice
        if (core.getItemByCode("UndefinedChoice") == null) {
            Item item = new Item();
            item.code = "UndefinedChoice";
            item.description = "Undefined Choice";
            item.type = "";
            item.changed = true;
            itemsList.add(item);
            core.updateItemsCache(item, false);
        }

        // verify undefined
        if (core.getItemByCode("Undefined") == null) {
            Item item = new Item();
            item.code = "Undefined";
            item.description = "Undefined";
            item.type = "";
            item.changed = true;
            itemsList.add(item);
            core.updateItemsCache(item, false);
        }

        // verify Delivery
        if (core.getItemByCode("Delivery") == null) {
            Item item = new Item();
            item.code = "Delivery";
            item.description = "Delivery";
            item.type = "";
            item.changed = true;
            itemsList.add(item);
            core.updateItemsCache(item, false);
        }
        // The save is skipped when all three items already exist.
        if (itemsList.size() > 0)
            core.saveAllItems(itemsList, true);
    }

    /**
     * Sends the polling GET to url plus params with the bearer token and returns the body parsed
     * as one JSON object. Reply lines are joined without separators before parsing. An
     * IOException, including one for an error status, goes to the caller.
     */
    private JSONObject sendHttpGet(int timeout, boolean verbose, String params)  throws IOException, NoSuchAlgorithmException, KeyManagementException, JSONException {

        if (verbose) {
            System.out.println("URL: " + url+params);
        }
        BufferedReader istream = null;
        try{
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            // Replaces the JVM-wide default SSL socket factory on every call. This affects all
            // later HttpsURLConnection connections in the process.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            URL theUrl = new URL(url+params);
            System.out.println("Attempting to connect ");
            HttpsURLConnection conn = (HttpsURLConnection) theUrl.openConnection();
            System.out.println("Connected ");

            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer "+token);

            // Reading the input stream sends the request, and it throws IOException for an error
            // status.
            istream = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
            StringBuilder replyText = new StringBuilder();
            String reply;
            while ((reply = istream.readLine()) != null) {
                replyText.append(reply);
            }
            String sResult = replyText.toString();
            if (verbose) System.out.println("Receive from host:\r\n"+sResult);
            return new JSONObject(sResult);
        }catch(NoSuchAlgorithmException ex){
            throw ex;
        }
        catch(IOException e){
            throw e;
        }finally{
            // Close errors are ignored so they cannot replace the result or the exception already
            // in flight.
            try{if(istream != null) istream.close();}catch(Exception ex){}
        }
    }
    
    /**
     * Fetches one order from the given resource URL, authenticating with the WOLT-API-KEY header,
     * and returns its JSON. Only a 200 status reads the body. For any other status sResult stays
     * empty and is still handed to the JSONObject parser, and its exception goes up to
     * orderNotice.
     */
    private JSONObject sendHttpGetOrder(int timeout, boolean verbose, String url, String apiKey)  throws IOException, NoSuchAlgorithmException, KeyManagementException, JSONException {
        
        BufferedReader reader = null;
        
        String sResult = "";

        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            URL theUrl = new URL(url);
            System.out.println("Attempting to connect ");
            HttpsURLConnection conn = (HttpsURLConnection) theUrl.openConnection();
            System.out.println("Connected ");

            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "application/json");
            conn.setRequestProperty("WOLT-API-KEY", apiKey);
            int status = conn.getResponseCode();
            if(status == 200) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                // A missing Content-Length reads as 0, which the loop below treats as read until
                // end of stream.
                int contentLength = conn.getHeaderFieldInt("Content-Length", 0);
                StringBuilder postBody = new StringBuilder();
                int readLen;
                int totalReadLen = 0;
                // Reads in 1024-character chunks. With Content-Length 2500 it reads 1024, 1024 and
                // 452 and stops at 2500; with length 0 it stops only when read returns -1.
                do {
                    char buffer[] = new char[1024];
                    readLen = reader.read(buffer);
                    if(readLen > 0) {
                        totalReadLen += readLen;
                        postBody.append(buffer, 0, readLen);
                    }
                } while(totalReadLen < contentLength && readLen != -1 || contentLength == 0 && readLen != -1);
                sResult = postBody.toString();
                if(verbose) System.out.println("Receive from host:\r\n" + sResult);
            }
            return new JSONObject(sResult);
        } catch(NoSuchAlgorithmException ex) {
            throw ex;
        } catch(IOException e) {
            throw e;
        } finally {
            try {
                if(reader != null)
                    reader.close();
            } catch(Exception ex) {}
        }
    }

    /**
     * Status changes are not sent back to the platform, and the method returns true for every
     * call.
     */
    public boolean setOrderStatus(int orderNumber, String status) {
        //Nothing to do here
        return true;
    }
 
    /**
     * Handles a pushed notice. It takes the JSON from the Data element and the API key from the
     * WoltId element, fetches the full order from resource_url, and imports it through
     * processWoltOrder. Any failure is written to the core log and to output together with the
     * whole notice, and nothing is rethrown.
     */
    public void orderNotice(String notice) {
        try {
            String jsonNoticeString = Utility.getElement("Data", notice);
            String woltApiKey = Utility.getElement("WoltId", notice);

            // An empty Data element means there is nothing to fetch, and the notice is ignored
            // without a message.
            if (!jsonNoticeString.isEmpty()) {
                //clean up data
                int jsonStartIdx = jsonNoticeString.indexOf("{");
                int jsonEndIdx = jsonNoticeString.lastIndexOf("}");
                jsonNoticeString = jsonNoticeString.substring(jsonStartIdx,
                    jsonEndIdx + 1);
                JSONObject jsonNotice = new JSONObject(jsonNoticeString);
                JSONObject jsonNoticeOrder = jsonNotice.getJSONObject("order");
                String url = jsonNoticeOrder.getString("resource_url");
                // A resource URL without the v2 segment is rewritten, for example a path ending
                // /orders/abc becomes /v2/orders/abc. replace changes every occurrence of
                // /orders/.
                if (!url.contains("/v2/orders/")) {
                    //add the v2 into url
                    url = url.replace("/orders/", "/v2/orders/");
                }

                // This request uses timeOut and the key from the notice rather than the token.
                JSONObject jsonOrder = sendHttpGetOrder(timeOut, false, url, woltApiKey);
                processWoltOrder(jsonOrder);
            }
        } catch (Exception e) {
            core.logText("Could not receive Wolt order. \n" + e.getMessage()
                + "\n" + notice);
            output("Could not receive Wolt order. \n" + e.getMessage() + "\n"
                + notice);
        }
    }

    /**
     * Timer job for old-API polling. A tick does nothing while the core blocks logins or
     * inProgress is set; otherwise it runs getOpenOrders. Exceptions go to core.raiseException
     * instead of escaping, since an uncaught exception would cancel a java.util.Timer.
     */
    class OrdersDownloadTimer extends TimerTask {

        @SuppressWarnings({"CallToThreadDumpStack", "empty-statement"})
        public void run() {
            try {
                // The empty statement after the condition is the skip branch; only the else branch
                // does any work.
                if ((core.isBlockLogin())||(inProgress)); else {
                    inProgress = true;
                    getOpenOrders();
                }
            } catch (Exception e) {
                core.raiseException(e);
            } finally {
                // Clears the flag at the end of every tick, skipped ticks included.
                inProgress = false;
            }
        }
    }

    /**
     * Always prints to standard output, and mirrors the text to the core's input log only when
     * Debug is true.
     */
    public void output(String output) {
        System.out.println(output);
        if (debug)
            core.input(output);
    }

    /**
     * Escapes each double quote with a backslash, so the text a"b becomes a\"b. The replacement
     * needs a doubled backslash because replaceAll treats a single backslash as an escape.
     */
    public String fixQuotes(String requestString) {
        return requestString.replaceAll("\"", "\\\\\"");
    }

    /**
     * Polls the purchases endpoint and imports each returned purchase. Until a poll succeeds it
     * asks for the whole current local day; after that it asks only for purchases modified since
     * the window start from getLastModified. A request error is logged and the method returns
     * without changing the fetch state. A processing error stops the remaining purchases and goes
     * to core.raiseException.
     */
    public void getOpenOrders() {
        //Parse Purchases
        JSONArray purchasesList = new JSONArray();
        JSONObject response = new JSONObject();
        try {
            String getParams;
            if(isFullDayFetch) {
                String startTime = getStartOfThisDay();
                String endTime = getEndOfThisDay();
                // The full-day query asks only for these statuses. The loop imports production,
                // ready and delivered, and uses rejected to reject orders already imported.
                String filterBy = "&statuses=production,ready,delivered,rejected";
                getParams = "?start_time=" + startTime + "&end_time=" + endTime + filterBy;
                output(getParams);
            }
            else {
                String lastModified = getLastModified();
                // The incremental query has no status filter, so refunded and other statuses can
                // arrive and are sorted out by the status checks below.
                getParams = "?last_modified_at=" + lastModified;
                output(getParams);
            }
            // Fixed 30-second timeout for the poll, independent of timeOut.
            response = sendHttpGet(30000, false,getParams );
            // The fetch state moves on only when purchases is present. A response without it
            // leaves isFullDayFetch and lastTimeChecked unchanged, so the next tick repeats the
            // same query.
            if(response.has("purchases")) {
                // Advances the window by one interval, not to the current time. On the first
                // incremental poll getLastModified has just created lastTimeChecked, so it ends up
                // one interval after that moment.
                if(!isFullDayFetch) lastTimeChecked.add(Calendar.MILLISECOND, retryMinutes);
                isFullDayFetch = false;
                purchasesList = response.getJSONArray("purchases");
            }             
            output("Wolt Get Open Orders Response Data: " + response);
            
        } catch (Exception e) {
            core.input("Error Requesting Wolt Open Orders");
            core.input("Exception:" + e.toString() + " " + response);
            return;
        }

        try {
            // purchasesList stays empty when the response had no purchases, and then nothing is
            // imported.
            if ((purchasesList != null) && (purchasesList.length() > 0)) {

                int numPurchases = purchasesList.length();
                core.input("Processing "+numPurchases+" Wolt Orders...");
                for (int p = 0; p < numPurchases; p++) {
                    JSONObject thisPurchase = purchasesList.getJSONObject(p);
                    String createdString = thisPurchase.getString("created_at");
                    // Drops the fractional seconds and restores the Z so datetimeFormat can parse
                    // the value. For example, a time part 10:15:30.123456Z becomes 10:15:30Z.
                    String[] split = createdString.split("\\.");
                    createdString = split[0] + "Z";
                    JSONObject delivery = thisPurchase.getJSONObject("delivery");
                    String deliveryType = delivery.getString("type");
                    String orderStatus = thisPurchase.getString("order_status");
                    String comment = "";
                    // A missing or JSON-null comment leaves the empty default. Newlines are turned
                    // into spaces before the comment is stored as delivery notes.
                    if (thisPurchase.has("consumer_comment")&& !thisPurchase.isNull("consumer_comment")){
                        comment = thisPurchase.getString("consumer_comment");
                        comment = comment.replace("\n"," ");    
                    }
                    //Assemble Customer Information
                    Customer remoteOrderCustomer = new Customer();
                    // The consumer name serves as both first name and customer code, so
                    // getExistingOrder matches orders by order id plus that name.
                    String firstName = thisPurchase.getString("consumer_name");
                    remoteOrderCustomer.first = firstName;
                    remoteOrderCustomer.code = firstName;
                    remoteOrderCustomer.deliveryNotes = comment;
                          
                    // The POS order id is the platform order number after the word Wolt and a
                    // space, so order number 123 becomes Wolt 123. getExistingOrder searches on
                    // this id.
                    String orderId = "Wolt "+thisPurchase.getString("order_number");
                    Order existingOrder = getExistingOrder(orderId,
                        remoteOrderCustomer.code);

                    // An order already imported is skipped while in production, ready or
                    // delivered. If it is now rejected or refunded, it is set to Reject unless its
                    // status is already Rejected. A new order is imported only in production,
                    // ready or delivered, so a new rejected order is ignored.
                    if (existingOrder != null) {
                        if ((orderStatus.equals("production"))
                            || (orderStatus.equals("ready"))
                            || (orderStatus.equals("delivered"))) {
                            output("Remote Order: " + orderId
                                + " - has already been imported\r\n");
                            continue;
                        } else if ((orderStatus.equals("rejected")) || (orderStatus.equals("refunded"))) {
                            if (!(existingOrder.status.equals("Rejected")))
                            core.setOnlineOrderStatus(existingOrder.orderNumber, orderId, posUser, "Reject");
                            continue;
                        }
                    } else if (!((orderStatus.equals("production"))
                        || (orderStatus.equals("ready"))
                        || (orderStatus.equals("delivered")))) {
                        continue;
                    }

                    // Itemise purchase cart entries and add as line items.
                    JSONArray items = thisPurchase.getJSONArray("items");

                    if (debug)
                        output("Processing Remote Order: " + orderId + "\r\n");

                    int nextLineNumber = 1;
                    Order newOrder = new Order();
                    newOrder.orderId = orderId;
                    // Parsed as UTC. The same millisecond value is later passed to
                    // processOtherTender.
                    long created = datetimeFormat.parse(createdString)
                        .getTime();
                    newOrder.created = new Timestamp(created);
                    newOrder.nextLineNumber = nextLineNumber;
                    // Wolt type of delivery
                    if(deliveryType.equals("homedelivery")) {
                        newOrder.delivery = true;
                        newOrder.carryOut = false;
                    } else if(deliveryType.equals("takeaway")) {
                        newOrder.delivery = false;
                        newOrder.carryOut = true;
                    } else if(deliveryType.equals("eatin")){
                        newOrder.delivery = false;
                        newOrder.carryOut = false;
                    }
                    //End wolt type of delivery
                    newOrder.displayOnRemote = true;

                    boolean saved = false;
                    // Saves the customer first and attaches it only if updateCustomer reports
                    // success. An empty name leaves the order without a customer.
                    if ((remoteOrderCustomer.code != null)
                        && (!remoteOrderCustomer.code.isEmpty()))
                        saved = core.updateCustomer(remoteOrderCustomer);
                    if (saved)
                        newOrder.customer = remoteOrderCustomer;

                    Vector newLineItems = new Vector();
                    int numLines = 0;
                    if ((items != null) && (items.length() > 0)) {
                        numLines = items.length();
                        for (int i = 0; i < numLines; i++) {
                            JSONObject thisLine = items.getJSONObject(i);
                            String itemId = "";
                            try {
                               // optString returns an empty string instead of throwing when pos_id
                               // is missing. Such an id goes through the lookup below and falls
                               // back to Undefined when nothing matches.
                               itemId = thisLine.optString("pos_id");
                            } catch(Exception ex) {
                                output(core.getLiteral("Error Importing Wolt Open Order - #") + orderId + " " + core.getLiteral("Item Id not received - Setting to Undefined"));
                                itemId = "Undefined";
                            }
                            String description = thisLine.getString("name");
                            JSONObject basePrice = thisLine.getJSONObject("base_price");
                            // Old-API prices arrive as integer cents and are converted here, so
                            // 1250 becomes 12.50.
                            double price = basePrice.getInt("amount");
                            price = price/100;
                            double itemQty = thisLine.getDouble("count");
                            Item thisItem = core.getItemByCode(itemId);
                            // An unknown code falls back to the Undefined item created by
                            // verifyHandlerData. If even that is missing, only this line is
                            // dropped, not the order.
                            if (thisItem == null) {
                                output(core.getLiteral("Error Importing Wolt Open Order - #") + " " + core.getLiteral("Item Id")+" "+itemId+" "+core.getLiteral("not found - Setting to Undefined"));
                                thisItem = core.getItemByCode("Undefined");
                                if (thisItem == null) {
                                    output("Error Importing Wolt Open Order - #"
                                        + orderId + " Item: " + itemId
                                        + " not found");
                                    continue;
                                } else {
                                    itemId = "Undefined";
                                }
                            }

                            // The core's carry-out tax code takes precedence for every line,
                            // whatever the delivery type. The item's own VAT code is used only
                            // when none is configured.
                            String taxCode = core.getCarryOutTaxCode();
                            if((taxCode==null)||(taxCode.isEmpty()))
                                taxCode = thisItem.vatCode;

                            // price is VAT-inclusive. total holds the net amount times quantity,
                            // vatGross the gross, and vatTax1 their difference rounded to three
                            // decimals. Example: if the net for 12.50 is 10.00 and count is 2,
                            // total is 20.00, vatGross 25.00 and vatTax1 5.000.
                            double priceWithVatRemoved = core.getPriceWithVatRemoved(price, taxCode);

                            LineItem newLineItem = new LineItem();
                            newLineItem.itemId = itemId;
                            newLineItem.itemDescription = description;
                            newLineItem.price = price;
                            newLineItem.quantity = itemQty;
                            newLineItem.displayOnRemote = true;
                            newLineItem.altDescription = thisItem.alternateDescription;
                            newLineItem.list = thisItem.list;
                            // originalPrice keeps the POS catalogue price while price holds the
                            // platform price, which changedPrice marks as Wolt below.
                            newLineItem.originalPrice = thisItem.price;
                            if (newLineItem.tax == null)
                                newLineItem.tax = new Tax();
                            newLineItem.tax.taxable = thisItem.taxable;
                            newLineItem.taxable = thisItem.taxable;
                            newLineItem.isAppetizer = thisItem.isAppetizer;
                            newLineItem.itemType = thisItem.type;
                            newLineItem.noPartialQuantity = thisItem.noPartialQuantity;
                            // Takeaway and eat-in lines both get carryOut true here; only delivery
                            // clears it.
                            newLineItem.carryOut = !newOrder.delivery;
                            newLineItem.userId = posUser;
                            newLineItem.total = newLineItem.quantity*priceWithVatRemoved;
                            newLineItem.vatGross = newLineItem.quantity*price;
                            newLineItem.vatTax1 = (Math.round((newLineItem.vatGross - priceWithVatRemoved*Math.abs(newLineItem.quantity))*1000.))/1000.;
                            // Adding nextLineNumber to the current time gives lines built in the
                            // same millisecond distinct created values. The counter goes up once
                            // per line, optional lines included.
                            newLineItem.created = new Date().getTime()
                                + newOrder.nextLineNumber;
                            newOrder.nextLineNumber++;
                            newLineItem.changedPrice = "Wolt";
                            // getJSONArray throws if options is absent, and the outer catch then
                            // ends this poll's processing.
                            JSONArray choices = thisLine.getJSONArray("options");
                            Vector newChoices = new Vector();
                            Vector newOptionalItems = new Vector();
                            if ((choices != null) && (choices.length() > 0)) {
                                int numChoices = choices.length();
                                for (int c = 0; c < numChoices; c++) {
                                    JSONObject thisChoice = choices.getJSONObject(c);
                                    String thisChoiceId = "";
                                    try {
                                       thisChoiceId = thisChoice.optString("value_pos_id");
                                    } catch(Exception ex) {
                                        output(core.getLiteral("Error Importing Wolt Open Order - #") + orderId + " " + core.getLiteral("Choice Item Id not received - Setting to UndefinedChoice"));
                                        thisChoiceId = "UndefinedChoice";
                                    }
                                    String thisChoiceDescription = thisChoice.getString("value");
                                    JSONObject choicePrice = thisChoice.getJSONObject("price");
                                    double thisChoicePrice = choicePrice.optDouble("amount");
                                    thisChoicePrice = thisChoicePrice/100;
                                    double thisChoiceQty = thisChoice.getDouble("count");
                                    // A free choice stays on the parent line only, with its POS id
                                    // as the choice's item code. A priced choice is shown as a
                                    // text-only choice and is also added as its own line item so
                                    // its price is charged.
                                    if(thisChoicePrice == 0.) {
                                        ItemChoice newItemChoice = new ItemChoice();
                                        newItemChoice.itemCode = thisChoiceId;
                                        newItemChoice.display = thisChoiceDescription;
                                        newItemChoice.text = thisChoiceDescription;
                                        newItemChoice.cr = true;
                                        newChoices.add(newItemChoice);
                                    } else {
                                        ItemChoice newItemChoice = new ItemChoice();
                                        newItemChoice.itemCode = "";
                                        newItemChoice.display = thisChoiceDescription;
                                        newItemChoice.text = thisChoiceDescription;
                                        newItemChoice.cr = true;
                                        newChoices.add(newItemChoice);
                                        //take out as optional items
                                        LineItem newOptionalItem = new LineItem();
                                        Item thisOptionalItem = core.getItemByCode(thisChoiceId);
                                        if(thisOptionalItem==null) {
                                            output(core.getLiteral("Error Importing Wolt Open Order - #") + " " + core.getLiteral("Choice Item Id")+" "+thisChoiceId+" "+core.getLiteral("not found - Setting to UndefinedChoice"));
                                            thisOptionalItem = core.getItemByCode("UndefinedChoice");
                                            if (thisOptionalItem == null) {
                                                output("Error Importing Wolt Open Order - #"+ orderId+ " Optional Item: " + thisChoiceId + " not found");
                                                // continue skips only this optional line; its
                                                // text-only choice has already been added to the
                                                // parent.
                                                continue;
                                            } else {
                                                thisChoiceId = "UndefinedChoice";
                                            }
                                        }
                                        // The fallback here uses the parent item's VAT code, not
                                        // the optional item's.
                                        taxCode = core.getCarryOutTaxCode();
                                        if((taxCode==null)||(taxCode.isEmpty()))
                                            taxCode = thisItem.vatCode;

                                        double optionalItemPriceWithVatRemoved = core.getPriceWithVatRemoved(thisChoicePrice, taxCode);

                                        newOptionalItem.itemId = thisChoiceId;
                                        newOptionalItem.itemDescription = thisChoiceDescription;
                                        newOptionalItem.price = thisChoicePrice;
                                        // The choice count is multiplied by the parent count, so
                                        // one extra on each of 2 items gives an optional line of
                                        // quantity 2.
                                        newOptionalItem.quantity = thisChoiceQty*itemQty;
                                        newOptionalItem.displayOnRemote = true;
                                        newOptionalItem.altDescription = thisOptionalItem.alternateDescription;
                                        newOptionalItem.list = thisOptionalItem.list;
                                        newOptionalItem.originalPrice = thisOptionalItem.price;
                                        if (newOptionalItem.tax == null)
                                        newOptionalItem.tax = new Tax();
                                        newOptionalItem.tax.taxable = thisOptionalItem.taxable;
                                        newOptionalItem.taxable = thisOptionalItem.taxable;
                                        newOptionalItem.isAppetizer = thisOptionalItem.isAppetizer;
                                        newOptionalItem.itemType = thisOptionalItem.type;
                                        newOptionalItem.noPartialQuantity = thisOptionalItem.noPartialQuantity;
                                        newOptionalItem.carryOut = !newOrder.delivery;
                                        newOptionalItem.userId = posUser;
                                        newOptionalItem.total = newOptionalItem.quantity*optionalItemPriceWithVatRemoved;
                                        newOptionalItem.vatGross = newOptionalItem.quantity*thisChoicePrice;
                                        newOptionalItem.vatTax1 = (Math.round((newOptionalItem.vatGross - optionalItemPriceWithVatRemoved*Math.abs(newOptionalItem.quantity))*1000.))/1000.;
                                        newOptionalItem.created = new Date().getTime() + newOrder.nextLineNumber;
                                        newOrder.nextLineNumber++;
                                        newOptionalItem.changedPrice = "Wolt";
                                        newOptionalItems.add(newOptionalItem);
                                    }
                                }
                            }
                            newLineItem.choices = newChoices;
                            newLineItems.add(newLineItem);
                            // Optional lines are added right after their parent, so the order
                            // reads parent first, then its priced choices.
                            if(newOptionalItems!=null && !newOptionalItems.isEmpty()) {
                                //Add the optional items captured during choices as line items
                                newLineItems.addAll(newOptionalItems);
                            }
                        }
                    }

                    newOrder.lineItems = newLineItems;
                    newOrder.user = posUser;
                    
                    if (debug) {
                        String lineItemIds = "itemIds:";
                        for (int i = 0; i<newLineItems.size();i++) {
                            LineItem li = (LineItem) newLineItems.get(i);
                            lineItemIds += " " + li.itemId;
                        }
                        output(lineItemIds);
                    }
                    // The XML returned by the core replaces newOrder, so the tender step works on
                    // the order as the core saved it.
                    String savedOrderXml = core.saveEMVOrder(newOrder.user, till, newOrder.toXml());
                    newOrder = new Order(savedOrderXml, true);

                    // Add Wolt Tender:
                    // Get the total amount for Wolt
                    JSONObject totalPrice =  thisPurchase.getJSONObject("price");
                    double amount = totalPrice.optDouble("amount");
                    amount = amount/100;
                    Tender newTender = new Tender();
                    newTender.amount = amount;
                    newTender.description = "Wolt";
                    newTender.approval = "";
                    newTender.newTender = true;
                    newTender.code = "WL";
                    newTender.user = posUser;

                    // The core applies the WL tender and returns XML whose Order element is the
                    // updated order. An empty or missing element means no invoice is attempted.
                    String resultXml = core.processOtherTender(posUser, till, newOrder.toXml(), newTender.code, amount, "", created, "");

                    // Invoice the tendered order
                    String orderXml = Utility.getElement("Order", resultXml);
                    if (orderXml != null && !orderXml.isEmpty()) {
                        Order currentOrder = new Order(orderXml, true);
                        // Marked Accepted before tenderAdded decides whether to invoice it.
                        currentOrder.status = "Accepted";
                        tenderAdded(currentOrder, orderId);
                    }
                }
            }
        } catch (Exception e) {
            // A failure in any purchase ends processing of the remaining purchases in this poll.
            output(e.toString());
            e.printStackTrace();
            core.raiseException(e);
        }
        output("Wolt Get Open Orders Completed");
    }

    //Import a single Wolt order
    public void processWoltOrder(JSONObject thisPurchase) {
        // These defaults appear in the error message if parsing fails before the real ids are
        // read. The method follows getOpenOrders but reads the newer order format. Prices stay in
        // cents until they are assigned, a basket-level discount becomes a DISC line, and the
        // tender is attached before a single invoiceOrder call.
        String orderId = "Wolt 0", orderUniqueId = "";
        try {
            core.input("Starting to Precess Wolt Order");

            // The platform's unique id is used only in the error log.
            orderUniqueId = thisPurchase.getString("id");
            String createdString = thisPurchase.getString("created_at");
            String[] split = createdString.split("\\.");
            createdString = split[0] + "Z";
            JSONObject delivery = thisPurchase.getJSONObject("delivery");
            String deliveryType = delivery.getString("type");
            String orderStatus = thisPurchase.getString("order_status");
            String comment = "";
            if (thisPurchase.has("consumer_comment")&& !thisPurchase.isNull("consumer_comment")){
                comment = thisPurchase.getString("consumer_comment");
                comment = comment.replace("\n"," ");    
            }
            //Assemble Customer Information
            Customer remoteOrderCustomer = new Customer();
            String firstName = thisPurchase.getString("consumer_name");
            remoteOrderCustomer.first = firstName;
            remoteOrderCustomer.code = firstName;
            remoteOrderCustomer.deliveryNotes = comment;

            orderId = "Wolt "+thisPurchase.getString("order_number");
            Order existingOrder = getExistingOrder(orderId,
                remoteOrderCustomer.code);

            // Uses the same status rules as the polling path, returning where that path continues
            // to the next purchase.
            if (existingOrder != null) {
                if ((orderStatus.equals("production"))
                    || (orderStatus.equals("ready"))
                    || (orderStatus.equals("delivered"))) {
                    output("Remote Order: " + orderId
                        + " - has already been imported\r\n");
                    return;
                } else if ((orderStatus.equals("rejected"))
                    || (orderStatus.equals("refunded"))) {
                    if (!(existingOrder.status.equals("Rejected")))
                    core.setOnlineOrderStatus(existingOrder.orderNumber, orderId, posUser, "Reject");
                    return;
                }
            } else if (!((orderStatus.equals("production"))
                || (orderStatus.equals("ready")) || (orderStatus.equals("delivered")))) {
                return;
            }

            // Itemise purchase cart entries and add as line items.
            JSONArray items = thisPurchase.getJSONArray("items");

            if (debug)
                output("Processing Remote Order: " + orderId + "\r\n");
            int nextLineNumber = 1;
            Order newOrder = new Order();
            newOrder.orderId = orderId;
            long created = datetimeFormat.parse(createdString).getTime();
            newOrder.created = new Timestamp(created);
            newOrder.nextLineNumber = nextLineNumber;
            // Wolt type of delivery
            if(deliveryType.equals("homedelivery")) {
                newOrder.delivery = true;
                newOrder.carryOut = false;
            } else if(deliveryType.equals("takeaway")) {
                newOrder.delivery = false;
                newOrder.carryOut = true;
            } else if(deliveryType.equals("eatin")){
                newOrder.delivery = false;
                newOrder.carryOut = false;
            }
            //End wolt type of delivery
            newOrder.displayOnRemote = true;

            boolean saved = false;
            if ((remoteOrderCustomer.code != null)
                && (!remoteOrderCustomer.code.isEmpty()))
                saved = core.updateCustomer(remoteOrderCustomer);
            if (saved)
                newOrder.customer = remoteOrderCustomer;

            Vector newLineItems = new Vector();
            int numLines = 0;
            if ((items != null) && (items.length() > 0)) {
                numLines = items.length();
                for (int i = 0; i < numLines; i++) {
                    JSONObject thisLine = items.getJSONObject(i);
                    String itemId = "";
                    try {
                       itemId = thisLine.optString("pos_id");
                    } catch(Exception ex) {
                        output(core.getLiteral("Error Importing Wolt Open Order - #") + orderId + " " + core.getLiteral("Item Id not received - Setting to Undefined"));
                        itemId = "Undefined";
                    }
                    String description = thisLine.getString("name");
                    // The newer format nests prices under item_price. Line prices use the amount
                    // before discounts, and the discount is applied once for the whole basket
                    // further down.
                    JSONObject itemPrice = thisLine.getJSONObject("item_price");
                    JSONObject basePrice = itemPrice.getJSONObject("base_price");
                    JSONObject totalObj = itemPrice.getJSONObject("total");
                    JSONObject price_breakdown = itemPrice.getJSONObject("price_breakdown");
                    JSONObject base_price_before_discounts = price_breakdown.getJSONObject("base_price_before_discounts"); 
                    // amounts are in cents
                    double priceBeforeDiscount = base_price_before_discounts.getInt("amount");

                    double total = totalObj.getInt("amount");
                    total = total/100;
                    double base_price = basePrice.getInt("amount");
                    double itemQty = thisLine.getDouble("count");
                    Item thisItem = core.getItemByCode(itemId);
                    if (thisItem == null) {
                        output(core.getLiteral("Error Importing Wolt Open Order - #") + " " + core.getLiteral("Item Id")+" "+itemId+" "+core.getLiteral("not found - Setting to Undefined"));
                        thisItem = core.getItemByCode("Undefined");
                        if (thisItem == null) {
                            output("Error Importing Wolt Open Order - #"
                                + orderId + " Item: " + itemId
                                + " not found");
                            continue;
                        } else {
                            itemId = "Undefined";
                        }
                    }

                    String taxCode = core.getCarryOutTaxCode();
                    if((taxCode==null)||(taxCode.isEmpty()))
                        taxCode = thisItem.vatCode;

                    double priceWithVatRemoved = core.getPriceWithVatRemoved(priceBeforeDiscount, taxCode);

                    LineItem newLineItem = new LineItem();
                    newLineItem.itemId = itemId;
                    newLineItem.itemDescription = description;
                    newLineItem.price = priceBeforeDiscount/100;
                    newLineItem.quantity = itemQty;
                    newLineItem.displayOnRemote = true;
                    newLineItem.altDescription = thisItem.alternateDescription;
                    newLineItem.list = thisItem.list;
                    if (newLineItem.tax == null)
                        newLineItem.tax = new Tax();
                    newLineItem.tax.taxable = thisItem.taxable;
                    newLineItem.taxable = thisItem.taxable;
                    newLineItem.isAppetizer = thisItem.isAppetizer;
                    newLineItem.itemType = thisItem.type;
                    newLineItem.noPartialQuantity = thisItem.noPartialQuantity;
                    newLineItem.carryOut = !newOrder.delivery;
                    newLineItem.userId = posUser;
                    newLineItem.total = newLineItem.quantity*priceWithVatRemoved/100;
                    newLineItem.vatGross = newLineItem.quantity*priceBeforeDiscount/100;
                    // Unlike the polling path, vatTax1 here is not rounded to three decimals.
                    newLineItem.vatTax1 =  (priceBeforeDiscount - priceWithVatRemoved)*newLineItem.quantity/100;
                    newLineItem.created = new Date().getTime()
                        + newOrder.nextLineNumber;
                    newOrder.nextLineNumber++;
                    newLineItem.changedPrice = "Wolt";
                    JSONArray choices = thisLine.getJSONArray("options");
                    Vector newChoices = new Vector();
                    Vector newOptionalItems = new Vector();
                    if ((choices != null) && (choices.length() > 0)) {
                        int numChoices = choices.length();
                        for (int c = 0; c < numChoices; c++) {
                            JSONObject thisChoice = choices.getJSONObject(c);
                            String thisChoiceId = "";
                            try {
                               thisChoiceId = thisChoice.optString("value_pos_id");
                            } catch(Exception ex) {
                                output(core.getLiteral("Error Importing Wolt Open Order - #") + orderId + " " + core.getLiteral("Choice Item Id not received - Setting to UndefinedChoice"));
                                thisChoiceId = "UndefinedChoice";
                            }
                            String thisChoiceDescription = thisChoice.getString("value");
                            JSONObject price_breakdownChoice = thisChoice.getJSONObject("price_breakdown");
                            JSONObject price_before_discountsChoice = price_breakdownChoice.getJSONObject("price_before_discounts");
                            double priceBeforeDiscountChoice = price_before_discountsChoice.getInt("amount");
                            double thisChoiceQty = thisChoice.getDouble("count");
                            // A zero-priced choice stays on the parent. A priced one also becomes
                            // an optional line, as in getOpenOrders, with its cents converted when
                            // each field is assigned.
                            if(priceBeforeDiscountChoice == 0.) {
                                ItemChoice newItemChoice = new ItemChoice();
                                newItemChoice.itemCode = thisChoiceId;
                                newItemChoice.display = thisChoiceDescription;
                                newItemChoice.text = thisChoiceDescription;
                                newItemChoice.cr = true;
                                newChoices.add(newItemChoice);
                            } else {
                                ItemChoice newItemChoice = new ItemChoice();
                                newItemChoice.itemCode = "";
                                newItemChoice.display = thisChoiceDescription;
                                newItemChoice.text = thisChoiceDescription;
                                newItemChoice.cr = true;
                                newChoices.add(newItemChoice);
                                LineItem newOptionalItem = new LineItem();
                                Item thisOptionalItem = core.getItemByCode(thisChoiceId);
                                if(thisOptionalItem==null) {
                                    output(core.getLiteral("Error Importing Wolt Open Order - #") + " " + core.getLiteral("Choice Item Id")+" "+thisChoiceId+" "+core.getLiteral("not found - Setting to UndefinedChoice"));
                                    thisOptionalItem = core.getItemByCode("UndefinedChoice");
                                    if (thisOptionalItem == null) {
                                        output("Error Importing Wolt Open Order - #"+ orderId+ " Optional Item: " + thisChoiceId + " not found");
                                        continue;
                                    } else {
                                        thisChoiceId = "UndefinedChoice";
                                    }
                                }
                                taxCode = core.getCarryOutTaxCode();
                                if((taxCode==null)||(taxCode.isEmpty()))
                                    taxCode = thisItem.vatCode;
                                double optionalItemPriceWithVatRemoved = core.getPriceWithVatRemoved(priceBeforeDiscountChoice, taxCode);
                                newOptionalItem.itemId = thisChoiceId;
                                newOptionalItem.itemDescription = thisChoiceDescription;
                                newOptionalItem.price = priceBeforeDiscountChoice/100;
                                newOptionalItem.quantity = thisChoiceQty*itemQty;
                                newOptionalItem.displayOnRemote = true;
                                newOptionalItem.altDescription = thisOptionalItem.alternateDescription;
                                newOptionalItem.list = thisOptionalItem.list;
                                if (newOptionalItem.tax == null)
                                newOptionalItem.tax = new Tax();
                                newOptionalItem.tax.taxable = thisOptionalItem.taxable;
                                newOptionalItem.taxable = thisOptionalItem.taxable;
                                newOptionalItem.isAppetizer = thisOptionalItem.isAppetizer;
                                newOptionalItem.itemType = thisOptionalItem.type;
                                newOptionalItem.noPartialQuantity = thisOptionalItem.noPartialQuantity;
                                newOptionalItem.carryOut = !newOrder.delivery;
                                newOptionalItem.userId = posUser;
                                newOptionalItem.total = newOptionalItem.quantity*optionalItemPriceWithVatRemoved/100;
                                newOptionalItem.vatGross = newOptionalItem.quantity*priceBeforeDiscountChoice/100;
                                newOptionalItem.vatTax1 = (priceBeforeDiscountChoice - optionalItemPriceWithVatRemoved)*newOptionalItem.quantity/100;
                                newOptionalItem.created = new Date().getTime() + newOrder.nextLineNumber;
                                newOrder.nextLineNumber++;
                                newOptionalItem.changedPrice = "Wolt";
                                newOptionalItems.add(newOptionalItem);
                            }
                        }
                    }
                    newLineItem.choices = newChoices;
                    newLineItems.add(newLineItem);
                    if(newOptionalItems!=null && !newOptionalItems.isEmpty()) {
                        // Add the optional items captured during choices as line items
                        newLineItems.addAll(newOptionalItems);
                    }
                }
            }

            newOrder.lineItems = newLineItems;
            newOrder.user = posUser;

            if (debug) {
                String lineItemIds = "itemIds:";
                for (int i = 0; i<newLineItems.size();i++) {
                    LineItem li = (LineItem) newLineItems.get(i);
                    lineItemIds += " " + li.itemId;
                }
                output(lineItemIds);
            }

            // Add discounts
            JSONObject basket_price = thisPurchase.getJSONObject("basket_price");
            JSONObject price_breakdown = basket_price.getJSONObject("price_breakdown"); 
            JSONObject total_discounts = price_breakdown.getJSONObject("total_discounts");
            double total_discount = total_discounts.optDouble("amount");
            // A positive discount in cents is negated and added as one DISC line of quantity 1, so
            // 300 becomes a price of -3.00 with vatGross -3.00. This requires a DISC item in the
            // POS.
            if (total_discount > 0.) {
                total_discount*=-1.;
                Item discItem = core.getItemByCode("DISC");
                double priceWithVatRemoved = core.getPriceWithVatRemoved(total_discount, discItem.vatCode);
                LineItem discountLineItem = new LineItem();
                discountLineItem.itemId = discItem.code;
                discountLineItem.itemDescription = discItem.description;
                discountLineItem.price = total_discount/100;
                discountLineItem.quantity = 1;
                discountLineItem.displayOnRemote = true;
                discountLineItem.altDescription = discItem.alternateDescription;
                discountLineItem.originalPrice = 0;
                if (discountLineItem.tax == null)
                    discountLineItem.tax = new Tax();
                discountLineItem.tax.taxable = discItem.taxable;
                discountLineItem.taxable = discItem.taxable;
                discountLineItem.isAppetizer = discItem.isAppetizer;
                discountLineItem.itemType = discItem.type;
                discountLineItem.noPartialQuantity = discItem.noPartialQuantity;
                discountLineItem.carryOut = !newOrder.delivery;
                discountLineItem.userId = posUser;
                discountLineItem.total = priceWithVatRemoved/100;
                discountLineItem.vatGross = total_discount*discountLineItem.quantity/100;
                discountLineItem.vatTax1 =  (total_discount - priceWithVatRemoved)*discountLineItem.quantity/100;
                discountLineItem.created = new Date().getTime() + newOrder.nextLineNumber;
                newOrder.nextLineNumber++;
                discountLineItem.changedPrice = "Wolt";
                newOrder.lineItems.add(discountLineItem);
            }

            // Add Wolt Tender:
            // Get the total amount for Wolt
            JSONObject totalPrice =  basket_price.getJSONObject("total");
            double amount = totalPrice.optDouble("amount");
            amount = amount/100;
            Tender newTender = new Tender();
            newTender.amount = amount;
            newTender.description = "Wolt";
            newTender.approval = "";
            newTender.newTender = true;
            newTender.code = "WL";
            newTender.user = posUser;
            newOrder.tenderings = new Vector();
            newOrder.tenderings.add(newTender); 
            // Invoices the order and its tender in one call using the configured till. A false
            // result is only reported.
            boolean result = core.invoiceOrder(newOrder.toXml(), newOrder.user, till, "", "");
            if(!result)
                output("Error Invoicing Wolt Order - Order Id:" + newOrder.orderId);
            core.logText(orderId + " Completed Processing.");
        } catch (Exception e) {
            // Writes the order id and unique id to both core logs, then raises the exception to
            // the core.
            String message = "Error Occoured While Processing "+orderId+"Order\nUnique order id: "+orderUniqueId;
            core.logText(message);
            core.addToLog(message);
            output(e.toString());
            e.printStackTrace();
            core.raiseException(e);
        }
    }

    /**
     * Invoices the order once its tenders cover it. balance is the total minus the tenders,
     * rounded to cents. The order counts as paid when balance is within 0.0001 of zero, or when it
     * is more than 0.009 below zero on a positive total. Example: total 25.40 with tender 25.40
     * gives 0 and invoices; tender 30.00 gives -4.60 and invoices; tender 20.00 gives 5.40 and
     * nothing happens.
     */
    public void tenderAdded(Order currentOrder, String orderId) {
        double balance = Math.round((currentOrder.total - getTenderTotal(currentOrder))*100)/100.;
        boolean hasChange = false;
        if((balance < -0.009) && (currentOrder.total > 0.0001))
            hasChange =true;
        if((balance > -0.0001 && balance < 0.0001) || (balance < 0.0001 && hasChange)) {
            boolean result = core.invoiceOrder(currentOrder.toXml(), currentOrder.user, currentOrder.shift, "", "");
            if(!result)
                output("Error Invoicing Wolt Order - Order Id:" + currentOrder.orderId);
        }
    }

    /**
     * Sums every tender amount on the order. A null order or tender list gives 0.
     */
    public double getTenderTotal(Order currentOrder) {
        double result = 0.;
        if(currentOrder!=null && currentOrder.tenderings!=null) {
            int len = currentOrder.tenderings.size();
            for(int i=0;i<len;i++) {
                Tender thisTender = (Tender)currentOrder.tenderings.get(i);
                result+=thisTender.amount;
            }
        }
        return result;
    }

    /**
     * Looks for an earlier import of the same platform order. Among the core's orders with this
     * orderId, it returns the first one created in the last 30 days (2,592,000,000 ms) whose
     * customer code equals customerCode, or null. An older order with the same number therefore
     * counts as not imported.
     */
    Order getExistingOrder(String orderId, String customerCode) {
        Order order = null;
        Vector orders = core.getOrdersByOrderId(orderId);

        if (orders != null && !orders.isEmpty()) {

            int len = orders.size();
            long now = System.currentTimeMillis();
            long month = 1000L * 60L * 60L * 24L * 30L;
            long lastMonth = (now - month);

            for (int i = 0; i < len; i++) {
                Order thisOrder = (Order) orders.get(i);
                // Customer codes are the consumer names that both import paths set.
                if (thisOrder.created.getTime() > lastMonth
                    && thisOrder.customer.code.equals(customerCode)) {
                    return thisOrder;
                }
            }
        }

        return order;
    }
    /**
     * Local end of today, 23:59:59.999, formatted in UTC; the pattern drops the milliseconds.
     */
    private String getEndOfThisDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return datetimeFormat.format(calendar.getTime());
    }

    /**
     * Local midnight formatted as UTC. With the JVM in UTC+2, it prints as 22:00:00Z of the
     * previous calendar day, so the query covers the POS's local day.
     */
    private String getStartOfThisDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return datetimeFormat.format(calendar.getTime());
    }

    /**
     * Start of the incremental window: lastTimeChecked moved back by one interval plus one second,
     * so consecutive windows overlap by a second. With a 300000 ms interval, the query starts
     * 301000 ms (5 minutes 1 second) before lastTimeChecked. The first call sets lastTimeChecked
     * to now.
     */
    private String getLastModified() {
        if (lastTimeChecked == null) {
            lastTimeChecked = Calendar.getInstance();
        }
        // Works on a clone so the shared field moves only in getOpenOrders.
        Calendar cal = (Calendar) lastTimeChecked.clone();
        cal.add(Calendar.MILLISECOND, -1*(retryMinutes+1000));
        return datetimeFormat.format(cal.getTime());
    }
}
