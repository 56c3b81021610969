// Stand-in for the ONE store in-app purchase SDK, which can't be had here: one purchase that the user owns.
package iap;

public class PurchaseRecord {
    private final String productId;
    private final String purchaseId;

    PurchaseRecord(String productId, String purchaseId) {
        this.productId = productId;
        this.purchaseId = purchaseId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    @Override
    public String toString() {
        return "PurchaseRecord{productId=" + productId + ", purchaseId=" + purchaseId + "}";
    }
}
