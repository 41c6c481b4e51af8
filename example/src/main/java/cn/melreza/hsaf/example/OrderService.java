package cn.melreza.hsaf.example;

/**
 * The example application's service whose calls the trace module counts.
 */
public class OrderService {

    public String create(String item) {
        return "order for " + item;
    }

    public String query(String orderNo) {
        return "order " + orderNo;
    }

    /**
     * Always throws. The trace module counts only calls that return, so cancel never appears in
     * the counts.
     */
    public void cancel(String orderNo) {
        throw new IllegalStateException("order " + orderNo + " is already shipped");
    }
}
