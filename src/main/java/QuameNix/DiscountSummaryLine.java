package QuameNix;

/**
 * A discount description and its amount, used for a discount summary.
 * 
 */
class DiscountSummaryLine {

    /**
     * Plain holder with package access; fields default to null and 0.0.
     */
    String description;
    double amount;

}
