package AccuServerBase;

import java.util.Hashtable;

// A server object that the core creates by its class name from the settings.
public interface ServerObject {
    public void initialize(ServerCore core, Hashtable parameters);

    public void output(String output);
}
