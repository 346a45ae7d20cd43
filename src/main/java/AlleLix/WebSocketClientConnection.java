package AlleLix;

import org.java_websocket.WebSocket;

// A client connected to the WebSocket server, by the name and type in its path.
public class WebSocketClientConnection {
	String clientName = "";
	String clientType = "";
	WebSocket websocketConnection = null;
}
