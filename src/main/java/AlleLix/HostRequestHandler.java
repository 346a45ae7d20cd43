/*
 * Handles one message pushed from the host, on its own thread, by reading its Request element and
 * checking it against a fixed series of action names, passing the message or parts of it to the
 * shared ServerCore. Most actions store a payload with setHostReply under a key, where other code
 * in the core can pick it up. A few build a reply with this client's serial number and send it
 * back through sendToHost. The connection-status and ping actions return at once. Every other test
 * runs in turn, and the contains() tests are case-sensitive while the rest ignore case, so one
 * action string can start more than one branch.
 */
package AlleLix;

import AccuServerBase.ServerCore;
import AccuServerBase.Utility;

/**
 * One instance handles one message: the constructor only stores its inputs and all the work
 * happens in run(), so start() must be called before the message is handled.
 */
public class HostRequestHandler extends Thread {
	ServerCore core = null;
	String message = "";
	/**
	 * Echoed into every reply that this class sends back to the host.
	 */
	String serialNumber = null;
	/**
	 * Sent back only in the UpdateClientInfo reply.
	 */
	String machineId = null;

	public HostRequestHandler(ServerCore core, String serialNumber, String machineId, String message) {
		this.core = core;
		this.message = message;
		this.serialNumber = serialNumber;
		this.machineId = machineId;
	}

	@Override
	public void run() {
		// Extracts the text of the Request element; every branch below compares against this
		// single value.
		String action = Utility.getElement("Request", this.message);

		System.out.println("Action " + action);

		// Answers the host's request for client details by appending the core's cloud info to an
		// UpdateClientInfo request. There is no return, but none of the later tests matches this
		// name.
		if (action.equalsIgnoreCase("GetClientInfo")) {
			String info = this.core.getCloudInfo();

			String request = "<Request>UpdateClientInfo</Request><SerialNumber>" + this.serialNumber + "</SerialNumber>"
					+ "<MachineId>" + this.machineId + "</MachineId>" + info;

			this.core.sendToHost(request);
		}

		// Each connection-status action logs the condition, passes the same text to core.input and
		// records a fixed value under a fixed key. It then returns so that nothing below runs.
		if (action.equalsIgnoreCase("Refused")) {
			this.core.addToLog("StoreHub Host Connection Exception: hub.storelink.example connection refused");
			this.core.input("StoreHub Host Connection Exception: hub.storelink.example connection refused");
			this.core.setHostReply("Refused", "HostConnectionRefused");
			return;
		}

		if (action.equalsIgnoreCase("Disabled")) {
			this.core.addToLog("StoreHub Host Connection Exception: hub.storelink.example connection disabled");
			this.core.input("StoreHub Host Connection Exception: hub.storelink.example connection disabled");
			this.core.setHostReply("Disabled", "HostConnectionDisabled");
			return;
		}

		// The reply is stored under the key Delay, not under the action name HostDelay, so code
		// reading it must use that key.
		if (action.equalsIgnoreCase("HostDelay")) {
			this.core.addToLog("StoreHub Host Connection Exception: hub.storelink.example connection delayed");
			this.core.input("StoreHub Host Connection Exception: hub.storelink.example connection delayed");
			this.core.setHostReply("Delay", "HostConnectionDelay");
			return;
		}

		// Ping actions store the action name as both the key and the value.
		if (action.equalsIgnoreCase("PingResponse")) {
			this.core.setHostReply("PingResponse", "PingResponse");
			return;
		}

		if (action.equalsIgnoreCase("PingDisable")) {
			this.core.setHostReply("PingDisable", "PingDisable");
			return;
		}

		// The full message goes to the core, which handles the notice; no reply is stored.
		if (action.equalsIgnoreCase("WoltOrderNotice")) {
			this.core.woltOrderNotice(this.message);
		}

		// From here on, most data actions store the whole raw message under the action name, and
		// the reader parses the payload itself.
		if (action.equalsIgnoreCase("AllLocations")) {
			this.core.setHostReply("AllLocations", this.message);
		}

		if (action.equalsIgnoreCase("Transactions")) {
			this.core.setHostReply("Transactions", this.message);
		}

		if (action.equalsIgnoreCase("ItemTypeSummary")) {
			this.core.setHostReply("ItemTypeSummary", this.message);
		}

		if (action.equalsIgnoreCase("ItemTypes")) {
			this.core.setHostReply("ItemTypes", this.message);
		}

		if (action.equalsIgnoreCase("ItemCategories")) {
			this.core.setHostReply("ItemCategories", this.message);
		}

		if (action.equalsIgnoreCase("TenderSummary")) {
			this.core.setHostReply("TenderSummary", this.message);
		}

		// Passes the whole message to the core instead of storing a reply.
		if (action.equalsIgnoreCase("SetSyncActive")) {
			this.core.setHostSyncActive(this.message);
		}

		if (action.equalsIgnoreCase("SyncedOrders")) {
			this.core.setHostReply("SyncedOrders", this.message);
		}

		if (action.equalsIgnoreCase("SyncedCustomers")) {
			this.core.setHostReply("SyncedCustomers", this.message);
		}

		if (action.equalsIgnoreCase("SyncedEmployees")) {
			this.core.setHostReply("SyncedEmployees", this.message);
		}

		if (action.equalsIgnoreCase("SyncedCompanyInfo")) {
			this.core.setHostReply("SyncedCompanyInfo", this.message);
		}

		if (action.equalsIgnoreCase("SyncedFollowOnItems")) {
			this.core.setHostReply("SyncedFollowOnItems", this.message);
		}

		if (action.equalsIgnoreCase("SyncedUnitOfMeasures")) {
			this.core.setHostReply("SyncedUnitOfMeasures", this.message);
		}

		if (action.equalsIgnoreCase("SyncedItemGroups")) {
			this.core.setHostReply("SyncedItemGroups", this.message);
		}

		if (action.equalsIgnoreCase("SyncedSalePrices")) {
			this.core.setHostReply("SyncedSalePrices", this.message);
		}

		if (action.equalsIgnoreCase("SyncedFlexGroups")) {
			this.core.setHostReply("SyncedFlexGroups", this.message);
		}

		if (action.equalsIgnoreCase("SyncedFlexGroupDetails")) {
			this.core.setHostReply("SyncedFlexGroupDetails", this.message);
		}

		if (action.equalsIgnoreCase("SyncedNoPartialQtys")) {
			this.core.setHostReply("SyncedNoPartialQtys", this.message);
		}

		// Items arrive in numbered segments, so the segment number is added to the key: segment 3
		// is stored as SyncedItems-3, and segments do not overwrite one another.
		if (action.contains("SyncedItems")) {
			int itemsSegment = Utility.getIntElement("SyncedItemsSegment", this.message);
			this.core.setHostReply("SyncedItems-" + itemsSegment, this.message);
		}

		if (action.equalsIgnoreCase("SyncedFollowOns")) {
			this.core.setHostReply("SyncedFollowOns", this.message);
		}

		if (action.equalsIgnoreCase("SyncedUOMs")) {
			this.core.setHostReply("SyncedUOMs", this.message);
		}

		if (action.equalsIgnoreCase("SyncedUserGroups")) {
			this.core.setHostReply("SyncedUserGroups", this.message);
		}

		if (action.equalsIgnoreCase("SyncedUsers")) {
			this.core.setHostReply("SyncedUsers", this.message);
		}

		if (action.equalsIgnoreCase("SyncedTaxCodes")) {
			this.core.setHostReply("SyncedTaxCodes", this.message);
		}

		if (action.equalsIgnoreCase("SyncedTaxAuthorities")) {
			this.core.setHostReply("SyncedTaxAuthorities", this.message);
		}

		if (action.equalsIgnoreCase("SyncedTenderCodes")) {
			this.core.setHostReply("SyncedTenderCodes", this.message);
		}

		if (action.equalsIgnoreCase("SyncedTills")) {
			this.core.setHostReply("SyncedTills", this.message);
		}

		if (action.equalsIgnoreCase("SyncedMenuKeys")) {
			this.core.setHostReply("SyncedMenuKeys", this.message);
		}

		if (action.equalsIgnoreCase("SyncedVendors")) {
			this.core.setHostReply("SyncedVendors", this.message);
		}

		if (action.equalsIgnoreCase("SyncedVatCodes")) {
			this.core.setHostReply("SyncedVatCodes", this.message);
		}

		if (action.equalsIgnoreCase("SyncedAdjustmentSessions")) {
			this.core.setHostReply("SyncedAdjustmentSessions", this.message);
		}

		if (action.equalsIgnoreCase("SyncedReceivingSessions")) {
			this.core.setHostReply("SyncedReceivingSessions", this.message);
		}

		if (action.equalsIgnoreCase("SyncedPriceChangeSessions")) {
			this.core.setHostReply("SyncedPriceChangeSessions", this.message);
		}

		if (action.equalsIgnoreCase("SyncedAlternateTaxes")) {
			this.core.setHostReply("SyncedAlternateTaxes", this.message);
		}

		if (action.equalsIgnoreCase("SyncedCompReasons")) {
			this.core.setHostReply("SyncedCompReasons", this.message);
		}

		if (action.equalsIgnoreCase("SyncedFoodStampTypes")) {
			this.core.setHostReply("SyncedFoodStampTypes", this.message);
		}

		if (action.equalsIgnoreCase("SyncedItemCategories")) {
			this.core.setHostReply("SyncedItemCategories", this.message);
		}

		if (action.equalsIgnoreCase("SyncedOperatorMessages")) {
			this.core.setHostReply("SyncedOperatorMessages", this.message);
		}

		if (action.equalsIgnoreCase("SyncedServerLocations")) {
			this.core.setHostReply("SyncedServerLocations", this.message);
		}

		if (action.equalsIgnoreCase("SyncedBreaks")) {
			this.core.setHostReply("SyncedBreaks", this.message);
		}

		if (action.equalsIgnoreCase("SyncedChoiceKeys")) {
			this.core.setHostReply("SyncedChoiceKeys", this.message);
		}

		if (action.equalsIgnoreCase("SyncedEConduitTerminals")) {
			this.core.setHostReply("SyncedEConduitTerminals", this.message);
		}

		if (action.equalsIgnoreCase("SyncedProductLines")) {
			this.core.setHostReply("SyncedProductLines", this.message);
		}

		if (action.equalsIgnoreCase("SyncedPriceLevelTimes")) {
			this.core.setHostReply("SyncedPriceLevelTimes", this.message);
		}

		if (action.equalsIgnoreCase("SyncedRemoteDisplays")) {
			this.core.setHostReply("SyncedRemoteDisplays", this.message);
		}

		if (action.equalsIgnoreCase("SyncedResets")) {
			this.core.setHostReply("SyncedResets", this.message);
		}

		if (action.equalsIgnoreCase("SyncedTables")) {
			this.core.setHostReply("SyncedTables", this.message);
		}

		if (action.equalsIgnoreCase("SyncedTerms")) {
			this.core.setHostReply("SyncedTerms", this.message);
		}

		if (action.equalsIgnoreCase("SyncedTCControl")) {
			this.core.setHostReply("SyncedTCControl", this.message);
		}

		if (action.equalsIgnoreCase("SyncedDiscountReasons")) {
			this.core.setHostReply("SyncedDiscountReasons", this.message);
		}

		if (action.equalsIgnoreCase("SyncedQualifyingQtyTypes")) {
			this.core.setHostReply("SyncedQualifyingQtyTypes", this.message);
		}

		if (action.equalsIgnoreCase("SyncedPOSStations")) {
			this.core.setHostReply("SyncedPOSStations", this.message);
		}

		if (action.equalsIgnoreCase("SyncedCourseNames")) {
			this.core.setHostReply("SyncedCourseNames", this.message);
		}

		if (action.equalsIgnoreCase("SyncedItemAttributes")) {
			this.core.setHostReply("SyncedItemAttributes", this.message);
		}

		if (action.equalsIgnoreCase("SyncedLogo")) {
			this.core.setHostReply("SyncedLogo", this.message);
		}

		// The key is the full action text rather than a fixed name, so each distinct image action
		// gets its own entry.
		if (action.contains("SyncedImage")) {
			this.core.setHostReply(action, this.message);
		}

		// Asks the core for a new connect code and sends it to the host together with this
		// client's serial number.
		if (action.equalsIgnoreCase("RequestClientConnectCode")) {
			String newCode = this.core.generateClientConnectCode();

			String request = "<Request>RequestClientConnectCode</Request><SerialNumber>" + this.serialNumber + "</SerialNumber>"
					+ "<ConnectCode>" + newCode + "</ConnectCode>";

			this.core.sendToHost(request);
		}

		if (action.equalsIgnoreCase("ValidateClientConnectCode")) {
			// Stays false when EnteredCode is missing or empty. The host always gets an IsValid
			// answer, which is true only when the core accepts the code.
			boolean isValid = false;
			String enteredCode = Utility.getElement("EnteredCode", this.message);

			if (enteredCode != null && !enteredCode.isEmpty())
				isValid = this.core.validateClientConnectCode(enteredCode);

			String request = "<Request>ValidateClientConnectCode</Request><SerialNumber>" + this.serialNumber
					+ "</SerialNumber>" + "<IsValid>" + isValid + "</IsValid>";

			this.core.sendToHost(request);
		}

		// Passes the SOAP action line and the embedded request XML to the core. No reply is sent
		// from here.
		if (action.equalsIgnoreCase("QbWebRequest")) {
			String soapActionLine = Utility.getElement("SoapActionLine", this.message);
			String qbRequest = Utility.getElement("QbRequestXml", this.message);

			this.core.processHostAccountingRequest(soapActionLine, qbRequest);
		}

		// Only the extracted AdapterData is passed on, together with the fixed label
		// AdapterResponse.
		if (action.equalsIgnoreCase("AdapterResponse")) {
			String adapterData = Utility.getElement("AdapterData", this.message);

			this.core.processHostAccountingResponse("AdapterResponse", adapterData);
		}

		// Unlike the sync actions, this stores only the extracted link and not the whole message.
		if (action.equalsIgnoreCase("GeneratedClientReceiptLink")) {
			String clientReceiptLink = Utility.getElement("ClientReceiptLink", this.message);

			this.core.setHostReply("GeneratedClientReceiptLink", clientReceiptLink);
		}

		// Asks the core to run a host sync, passing true.
		if (action.equalsIgnoreCase("ForceHostSync")) {
			this.core.forceHostSync(true);
		}

		// Only the GiftCardResponse element is stored. The key is GiftCardTransaction followed by
		// the invoice number, for example GiftCardTransaction1001 for invoice 1001.
		if (action.contains("GiftCardTransaction")) {
			String invoiceNumber = Utility.getElement("Invoice", this.message);
			String accountNumber = Utility.getElement("Account", this.message);
			String giftCardResponse = Utility.getElement("GiftCardResponse", this.message);

			// When Invoice is empty, the account number is used as the key suffix instead.
			if (!invoiceNumber.isEmpty())
				this.core.setHostReply("GiftCardTransaction" + invoiceNumber, giftCardResponse);
			else
				this.core.setHostReply("GiftCardTransaction" + accountNumber, giftCardResponse);
		}

		// Reads the log of the requested type from the core and sends its text back inside
		// LogResponse, along with the serial number.
		if (action.contains("AccuServerLog")) {
			String logType = Utility.getElement("LogType", this.message);

			String logData = this.core.getLogFile(logType);

			String response = "<Request>AccuServerLogResponse</Request><SerialNumber>" + this.serialNumber
					+ "</SerialNumber>" + "<LogResponse>" + logData + "</LogResponse>";

			this.core.sendToHost(response);
		}
	}
}
