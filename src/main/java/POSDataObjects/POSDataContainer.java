/*
 * Adds nothing to Vector; it only gives the raw list type its own name.
 */
package POSDataObjects;

import java.util.Vector;

public class POSDataContainer extends Vector {
}
