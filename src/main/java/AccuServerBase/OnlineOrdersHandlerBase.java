package AccuServerBase;

// An online orders handler as the core calls it.
public interface OnlineOrdersHandlerBase {
    public void orderNotice(String notice);

    public boolean setOrderStatus(int orderNumber, String status);
}
