/*
 * A user's name, password, type, numeric level and till, all set once by the constructor and left
 * public for callers to read or change.
 */
package POSDataObjects;

public class User {
    public String name;
    public String password;
    public String type;
    public int level;
    public String till;

    public User(String name, String password, String type, int level, String till) {
        this.name = name;
        this.password = password;
        this.type = type;
        this.level = level;
        this.till = till;
    }
}
