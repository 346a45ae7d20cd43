/*
 * A till's name, empty by default, and whether it is active, false by default.
 */
package POSDataObjects;

public class Till {
    public String name = "";
    public boolean active = false;
}
