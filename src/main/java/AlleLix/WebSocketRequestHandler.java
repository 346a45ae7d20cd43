/*
 * Handles one text message from one WebSocket client on its own thread. run reads the Action
 * element and picks the first branch whose name matches, ignoring case. Some actions fetch data
 * from the core through the host and answer the same client with sendReply. Others only update
 * core state, register a terminal or log, and send nothing back. An action that matches no branch
 * gets no reply.
 */
package AlleLix;

import AccuServerBase.Utility;

import POSDataObjects.CompanySetupInfo;
import POSDataObjects.DisplayOrder;
import POSDataObjects.DisplayPrinter;
import POSDataObjects.POSDataContainer;

import org.java_websocket.WebSocket;

// Handle the message from the socket, in a separate thread.
public class WebSocketRequestHandler extends Thread {
    WebSocketHost host = null;
    /**
     * The connection that sent the message and that receives any reply.
     */
    private WebSocket client = null;
    /**
     * The raw XML text; each field is pulled from it by element name.
     */
    private String message = "";
                
    WebSocketRequestHandler(WebSocketHost host,WebSocket client,String message) {
        this.client = client;
        this.message = message;
        this.host = host;
    }

    @Override
    public void run() {
        String action = Utility.getElement("Action", message);
        System.out.println("Action " + action);

        if(action.equalsIgnoreCase("GetLiterals")) {
            // Send the literals back to the client
            String literalsXml = host.core.getLiterals();
            sendReply("GetLiterals", literalsXml, "OK");
        
        } else if (action.equalsIgnoreCase("GetRemoteDisplays")) {
            // The XML of each display is appended in container order into one Message; a null
            // container counts as zero displays and gives an empty Message.
            POSDataContainer remoteDisplays = host.core.getRemoteDisplays();
            String remoteDisplayString = "";
            
            int numDisplays = 0;
            if(remoteDisplays != null) {
                numDisplays = remoteDisplays.size();
            }

            for (int i = 0; i < numDisplays; i++) {
                DisplayPrinter thisDisplayPrinter = (DisplayPrinter) remoteDisplays.get(i);
                remoteDisplayString = remoteDisplayString + thisDisplayPrinter.toXml();
            }
            sendReply("GetRemoteDisplays",remoteDisplayString,"OK");
            
        } else if (action.equalsIgnoreCase("GetRemoteOrders")) {
            // Only orders for the display named in the request are returned; the same
            // concatenation rule applies, so no orders means an empty Message.
            String displayName = Utility.getElement("DisplayName",message);
            POSDataContainer remoteOrders = host.core.getRemoteDisplayOrders(displayName);

            String remoteOrdersString = "";

            int numOrders = 0;
            if(remoteOrders != null) {
                numOrders = remoteOrders.size();
            }

            for (int i = 0; i < numOrders; i++) {
                DisplayOrder thisDisplayOrder = (DisplayOrder) remoteOrders.get(i);
                remoteOrdersString = remoteOrdersString + thisDisplayOrder.toXml();
            }
            System.out.println("Sending Remote Orders to: " + displayName);
            sendReply("GetRemoteOrders",remoteOrdersString,"OK");
            
        } else if (action.equalsIgnoreCase("UpdateOrderProcessStatus")) {
            int orderNumber = Utility.getIntElement("OrderNumber",message);
            // TicketNumber is optional; when the tag is absent the core receives 0.
            int ticketNumber = 0;
            if(message.contains("<TicketNumber>")) {
                ticketNumber = Utility.getIntElement("TicketNumber",message);
            }
            String processStatus = Utility.getElement("ProcessStatus",message);
            host.core.updateOrderProcessStatus(orderNumber,ticketNumber,processStatus);

        } else if (action.equalsIgnoreCase("UpdateLineItemProcessStatus")) {
            // All three fields are read without checking, so the request must carry each one.
            int orderNumber = Utility.getIntElement("OrderNumber",message);
            int lineNumber = Utility.getIntElement("LineNumber",message);
            String processStatus = Utility.getElement("ProcessStatus",message);
            host.core.updateLineItemProcessStatus(orderNumber,lineNumber,processStatus);
        
        } else if (action.equalsIgnoreCase("RegisterEMVTerminal")) {
            String terminalId = Utility.getElement("TerminalId", message);
            // The address comes from the socket's remote end and not from the message, so the
            // terminal id is tied to the address it connected from.
            String terminalIpAddress = client.getRemoteSocketAddress().getAddress().getHostAddress();
            System.out.println("RegisterEMVTerminal Terminal ID: " + terminalId + " IP Address: " + terminalIpAddress);
            host.core.logText("RegisterEMVTerminal Terminal ID: " + terminalId + " IP Address: " + terminalIpAddress);
            host.core.registerTerminal(terminalId, terminalIpAddress);
            
        } else if (action.equalsIgnoreCase("AdapterResponse")) {
            // The whole raw message goes to the core with the action name, and the client gets no
            // reply.
            host.core.processHostAccountingResponse(action,message);
        
        }else if (action.equalsIgnoreCase("Ping")) {
            StringBuilder reply = new StringBuilder();
            reply.append("\r\n");
            reply.append("<ServerLoaded>");
            // With login blocked the Message becomes CRLF, <ServerLoaded>false</ServerLoaded>,
            // CRLF; otherwise it holds true.
            boolean serverLoaded = true;
            if(host.core.isBlockLogin()) {
                serverLoaded = false;
            }
            reply.append(serverLoaded);
            reply.append("</ServerLoaded>");
            reply.append("\r\n");
            // The reply names its request PingResponse, not Ping.
            sendReply("PingResponse", reply.toString(),"OK");
        
        } else if (action.equalsIgnoreCase("GetCompanySetup")) {
            CompanySetupInfo companySetup = host.core.getCompanySetup();
            sendReply("GetCompanySetup", companySetup.toXml(),"OK");
        
        } else if (action.equalsIgnoreCase("SendSMSMessage")) {
            String messageText = Utility.getElement("MessageText", message);
            String sendToNumber = Utility.getElement("SendToNumber", message);
            // Only the outcome is logged, and only a response equal to OK, ignoring case, counts
            // as success; the client gets no reply.
            String response = host.core.sendSMSMessage(messageText,sendToNumber);
            
            if(response.equalsIgnoreCase("OK")) {
                host.core.logText("Successful request to send SMS Text to " + sendToNumber);
            } else {
                host.core.logText("Unsuccessful request to send SMS Text to " + sendToNumber);
            }
        }
    }
    
    /**
     * Builds the same envelope as WebSocketHost.sendMessage but writes to this handler's client
     * directly; send failures go to core.raiseException.
     */
    public void sendReply(String action, String reply, String status) {
        try {
            StringBuffer replyXML = new StringBuffer();
            replyXML.append("<POSServerReply>\n");
            replyXML.append("  <Request>" + action + "</Request>\n");
            replyXML.append("  <Status>" + status + "</Status>\n");
            replyXML.append("  <Message>" + reply + "</Message>\n");
            replyXML.append("</POSServerReply>\n");
            client.send(replyXML.toString());
        } catch (Exception e) {
            host.core.raiseException(e);
        }
    
    }

    
}
