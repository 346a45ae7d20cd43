/*
 * Runs a TLS WebSocket server on port 41000 for the server core and sends it XML replies.
 * initialize stores the core and starts the server on a background thread through startup. The
 * send methods wrap text in a POSServerReply envelope and pass it to WebSocketConnector, for one
 * named client, for all POS clients or for adapter clients. A keyed reply table connects the
 * calls: setReply stores a value, getClientReply reads and removes it, and waitForReply polls
 * getClientReply for up to about 29 seconds. A send made before startup has created webSocket
 * throws inside its try and goes to core.raiseException.
 */
package AlleLix;

import AccuServerBase.ServerCore;
import AccuServerBase.ServerObject;
import AccuServerBase.WebSocketHostBase;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.server.DefaultSSLWebSocketServerFactory;

public class WebSocketHost implements ServerObject,WebSocketHostBase {
    /**
     * Set by initialize and used by every other method, so initialize must run first.
     */
    ServerCore core = null;
    /**
     * Stays null until startup runs on the background thread.
     */
    WebSocketConnector webSocket = null;
    /**
     * Created on first setReply; until then getClientReply returns null for every key.
     */
    Hashtable clientReplies = null;
    
    @Override
    public void initialize(ServerCore core,Hashtable parameters) {
        this.core = core;
        // Start the web socket server on its own thread
        StartWebSocketConnector connectorThread = new StartWebSocketConnector();
        connectorThread.start();
        // The core gets this host at once, possibly before the background thread has loaded the
        // keystores or started listening.
        core.setWebSocketHost(this);
    }

    @Override
    public void output (String output) {
        core.input(output);
    }

    @Override
    public void handleException(Exception e) {
        
    }

    public void startup() {
        System.out.println("WebSocketHost Starting");
        output("WebSocketHost Starting");
        // The connector gets this host so it can call back into it.
        webSocket = new WebSocketConnector(41000, this);
        webSocket.setReuseAddr(true);   // a restart binds the port again while closed connections wait on it
        
        // Secure the WebSocket
        try {
            String STORETYPE = "JKS";
            String PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
            // Setup the Trust Store
            KeyStore trustStore = KeyStore.getInstance(STORETYPE);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Both keystores are read from the process working directory and opened with the same
            // password, which also unlocks the private keys.
            FileInputStream fisTrust = new FileInputStream(System.getProperty("user.dir") + "/serverTrustStore.jks");
            trustStore.load(fisTrust, PASSWORD.toCharArray());
            tmf.init(trustStore);

            // Setup the Keys
            KeyStore keyStore = KeyStore.getInstance(STORETYPE);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            FileInputStream fis = new FileInputStream(System.getProperty("user.dir") + "/server.jks");
            keyStore.load(fis, PASSWORD.toCharArray());
            kmf.init(keyStore, PASSWORD.toCharArray());

            // Start the SSL Context
            SSLContext sslContext = SSLContext.getInstance( "TLSv1.2" );
            sslContext.init( kmf.getKeyManagers(), tmf.getTrustManagers(), null );
            webSocket.setWebSocketFactory( new DefaultSSLWebSocketServerFactory( sslContext ) );
            // start is inside the try, so if a keystore file is missing or its password fails, the
            // error is only printed and the server never listens.
            webSocket.start();
            
            webSocket.setConnectionLostTimeout(300);    // seconds
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets initialize return without waiting for keystore loading and server start.
     */
    class StartWebSocketConnector extends Thread {
        public StartWebSocketConnector () {
            
        }
        public void run() {
            startup();
        }
    }
    
    public String getHash(String code) {
        return code;
    }
    
    public String getClientReply(String key) {
        if(clientReplies == null) {
            return null;
        }
        
        // An empty stored reply is removed and returned like any other value, and waitForReply
        // treats it the same as no reply.
        String reply = (String) clientReplies.get(key);
        clientReplies.remove(key);  // Destroy this hash key/value after reading the value.
        return reply;
    }
    
    public void setReply(String key,String data) {
        if(clientReplies == null) {
            clientReplies = new Hashtable();
        }
        
        clientReplies.put(key, data);
    }
    
    public String waitForReply(String tag) {
        String reply = "";
        boolean waiting = true;
        
        // Each empty check decrements first, so checks run with the counter falling from 29 to 0:
        // 30 checks, 29 one-second sleeps, then it returns null or the empty string.
        int timeout = 30;   // 30 seconds
        do {
            reply = getClientReply(tag);
            if (reply == null || reply.isEmpty() ) {
                if(--timeout <= 0) {
                    waiting = false;
                } else {
                    try {
                        // An interrupt only cuts this one sleep short; polling continues.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}
                }

            } else {
                waiting = false;
            }
        } while (waiting == true);
        
        return reply;
    
    }
    
    // Send the POSServerReply back to the specific Web Socket
    public void sendMessage(String displayName, String action, String reply, String status) {
        try {
            // action, status and reply are inserted as given, so reply may hold nested XML such as
            // the literals or orders lists.
            StringBuffer replyXML = new StringBuffer();
            replyXML.append("<POSServerReply>\n");
            replyXML.append("  <Request>" + action + "</Request>\n");
            replyXML.append("  <Status>" + status + "</Status>\n");
            replyXML.append("  <Message>" + reply + "</Message>\n");
            replyXML.append("</POSServerReply>\n");
            // displayName selects the one connection the connector delivers to.
            webSocket.sendTo(displayName, replyXML.toString());
        } catch (Exception e) {
            core.raiseException(e);
        }       
    }
    
    // Send the POSServerReply back to all the attached POS stations using the server's web socket
    public void sendAllPOSMessage(String message) {
        try {
            // Request is always ShowMessage and Status always OK, whatever the message.
            StringBuffer replyXML = new StringBuffer();
            replyXML.append("<POSServerReply>\n");
            replyXML.append("  <Request>ShowMessage</Request>\n");
            replyXML.append("  <Status>OK</Status>\n");
            replyXML.append("  <Message>" + message + "</Message>\n");
            replyXML.append("</POSServerReply>\n");
            webSocket.sendAllPOSMessage(replyXML.toString());
        } catch (Exception e) {
            core.raiseException(e);
        }       
    }

    public void sendAdapterMessage(String integratorMessage) {
        try {
            // Only a Message element is sent, with no Request or Status.
            StringBuffer replyXML = new StringBuffer();
            replyXML.append("<POSServerReply>\n");
            replyXML.append("  <Message>" + integratorMessage + "</Message>\n");
            replyXML.append("</POSServerReply>\n");
            webSocket.sendAdapterMessage(replyXML.toString());
        } catch (Exception e) {
            core.raiseException(e);
        }       
    }

}
