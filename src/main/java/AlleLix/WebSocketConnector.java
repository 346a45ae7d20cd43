/*
 * Runs a WebSocket server on a given port. It records each client under a name taken from its
 * connection path and routes outgoing messages to clients by that name. Two tables point to the
 * same connection records: clients is keyed by name and webSockets by socket. Both are created on
 * the first open whose path is not the root, so they are null until then. onOpen fills both tables
 * and registers POS clients with the core, onClose removes entries, and onMessage starts a new
 * handler thread for each message.
 */
package AlleLix;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WebSocketConnector extends WebSocketServer {
	/**
	 * Gives access to the shared core, which this class uses for logging and for POS and terminal
	 * bookkeeping.
	 */
	WebSocketHost host = null;
	/**
	 * Maps client name to connection record. A later connection under the same name replaces the
	 * earlier entry.
	 */
	Hashtable clients = null;
	/**
	 * Maps socket to connection record, so that onClose can find which client went away.
	 */
	Hashtable webSockets = null;

	public WebSocketConnector(int port, WebSocketHost host) {
		super(new InetSocketAddress(port));
		this.host = host;
	}

	public WebSocketClientConnection getWebSocketClientConnection(WebSocket websocket) {
		return (WebSocketClientConnection) this.webSockets.get(websocket);
	}

	/**
	 * Looks the record up by the client name taken from the connection path, not by socket.
	 */
	public WebSocketClientConnection getWebSocketClientConnection(String serialNumber) {
		return (WebSocketClientConnection) this.clients.get(serialNumber);
	}

	/**
	 * When there is no record or socket for the name, the message is logged and dropped; nothing
	 * is queued for later delivery.
	 */
	public void sendTo(String deviceId, String message) {
		if (this.clients == null)
			return;

		WebSocketClientConnection thisConnection = (WebSocketClientConnection) this.clients.get(deviceId);

		if (thisConnection == null) {
			this.host.core.logText("No StoreLink Client connection found for " + deviceId);
			return;
		}

		WebSocket clientConnection = thisConnection.websocketConnection;

		if (thisConnection.websocketConnection == null) {
			this.host.core.logText("No StoreLink Client connection found for " + deviceId);
			return;
		}

		clientConnection.send(message);
	}

	/**
	 * Uses the same lookup as sendTo, fixed to the client whose name is Adapter.
	 */
	public void sendAdapterMessage(String message) {
		if (this.clients == null)
			return;

		WebSocketClientConnection thisConnection = (WebSocketClientConnection) this.clients.get("Adapter");

		if (thisConnection == null) {
			this.host.core.logText("No StoreLink Client connection found for Accounting Adapter");
			return;
		}

		WebSocket adapterConnection = thisConnection.websocketConnection;

		if (thisConnection.websocketConnection == null) {
			this.host.core.logText("No StoreLink Client connection found for Accounting Adapter");
			return;
		}

		adapterConnection.send(message);
	}

	/**
	 * Closes the named client's socket with close code 5.
	 */
	public void forceClose(String serialNumber) {
		WebSocketClientConnection thisConnection = (WebSocketClientConnection) this.clients.get(serialNumber);

		WebSocket clientConnection = thisConnection.websocketConnection;
		clientConnection.close(5);
	}

	@Override
	public synchronized void onOpen(WebSocket clientWebsocketConnection, ClientHandshake handshake) {
		String clientInfo = "";

		System.out.println("entering on open");

		WebSocketClientConnection thisConnection = null;

		if (handshake.hasFieldValue("Sec-WebSocket-Key")) {
			String resourceDescriptor = handshake.getResourceDescriptor();
			handshake.getFieldValue("Sec-WebSocket-Key");

			// A bare root path carries no client name, so such a connection is accepted but never
			// recorded.
			if (resourceDescriptor != null && !resourceDescriptor.equals("/")) {
				if (this.clients == null)
					this.clients = new Hashtable();

				if (this.webSockets == null)
					this.webSockets = new Hashtable();

				// Drops everything up to and including the first slash, so /POS/Till1 becomes
				// POS/Till1.
				clientInfo = resourceDescriptor.substring(resourceDescriptor.indexOf("/") + 1);

				if (clientInfo != null && !clientInfo.isEmpty()) {
					thisConnection = new WebSocketClientConnection();

					// Path is either "<type>/<name>" or just "<name>" for remote displays
					if (clientInfo.contains("/")) {
						// Only the first two segments are used: POS/Till1/x still gives type POS
						// and name Till1.
						String[] clientInfoSegments = clientInfo.split("/");

						thisConnection.clientName = clientInfoSegments[1];
						thisConnection.clientType = clientInfoSegments[0];
					} else {
						thisConnection.clientType = "RDS";
						thisConnection.clientName = clientInfo;
					}

					thisConnection.websocketConnection = clientWebsocketConnection;
					// Reusing a name replaces the old record in clients, while the old socket
					// stays in webSockets until it closes.
					this.clients.put(thisConnection.clientName, thisConnection);
					this.webSockets.put(thisConnection.websocketConnection, thisConnection);
				}
				System.out.println("Client " + thisConnection.clientName + "-" + thisConnection.clientType
						+ " connected");

				// Any type containing POS must be registered with the core. If registration fails,
				// the client gets a StationLimitExceeded reply but stays connected and recorded.
				if (thisConnection.clientType.contains("POS")) {
					boolean registeredPOS = this.host.core.registerPOS(thisConnection.clientName);

					// Station Limits Exceeded
					if (!registeredPOS) {
						StringBuffer replyXML = new StringBuffer();

						replyXML.append("<POSServerReply>\n");
						replyXML.append("  <Request>StationLimitExceeded</Request>\n");
						replyXML.append("</POSServerReply>\n");
						thisConnection.websocketConnection.send(replyXML.toString());
					}
				}
			}
		}

		System.out.println("exiting on open");
	}

	@Override
	public void onClose(WebSocket websocket, int code, String reason, boolean remote) {
		String terminalIpAddress = null;
		System.out.println("closing .....");

		this.host.core.input("Closing Web Socket Connection");

		if (this.webSockets == null)
			return;

		// The lookup is by socket, so it finds this record even after a newer connection has taken
		// over the same name.
		WebSocketClientConnection thisConnection = (WebSocketClientConnection) this.webSockets.get(websocket);

		if (thisConnection != null) {
			this.host.core.input("Web Socket Connection Closed for " + thisConnection.clientName);

			String serialNumber = thisConnection.clientName;

			// A payment terminal is also removed from the core, using its remote IP address.
			if (thisConnection.clientType.compareToIgnoreCase("PAYMENT_TERMINAL") == 0) {
				terminalIpAddress = thisConnection.websocketConnection.getRemoteSocketAddress().getAddress().getHostAddress();
				this.host.core.removeTerminal(terminalIpAddress);
			}

			// A client that connected again under this name keeps its place.
			if (this.clients.get(serialNumber) == thisConnection) {
				this.host.core.removePOS(serialNumber);
				this.clients.remove(serialNumber);
			}
			// The socket entry is always removed, because each socket has its own record.
			this.webSockets.remove(websocket);
		}
	}

	@Override
	public void onMessage(WebSocket clientWebSocketConnection, String message) {
		System.out.println("entering on message");
		// Each message gets its own thread, so messages from one client may be processed out of
		// order.
		WebSocketRequestHandler handler = new WebSocketRequestHandler(this.host, clientWebSocketConnection, message);
		handler.start();
	}

	@Override
	public void onError(WebSocket webSocket, Exception exception) {
		System.out.println("entering on error");
		System.out.println(exception.getMessage());
		exception.printStackTrace();
	}

	@Override
	public void onStart() {
		System.out.println("WebSocketHost Started");
		this.host.output("WebSocketHost Started");
	}

	public void sendAllPOSMessage(String message) {
		if (this.clients == null || this.clients.isEmpty())
			return;

		// Iterates over a clone of clients so that connections opening or closing during the
		// broadcast do not disturb the loop. Each POS client is then reached by name through
		// sendTo.
		Iterator clientIterator = ((Hashtable) this.clients.clone()).entrySet().iterator();
		String clientName;
		WebSocketClientConnection thisClientConnection;

		while (clientIterator.hasNext()) {
			Map.Entry pair = (Map.Entry) clientIterator.next();
			System.out.println(pair.getKey() + " = " + pair.getValue());

			clientName = (String) pair.getKey();
			thisClientConnection = (WebSocketClientConnection) pair.getValue();

			if (thisClientConnection.clientType.contains("POS"))
				sendTo(clientName, message);
		}
	}
}
