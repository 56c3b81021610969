// Stand-in for the ONE store in-app purchase SDK, which can't be had here: one product of the store's catalogue.
package iap;

public class ProductInfo {
    private final String productId;
    private final String price;

    ProductInfo(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }
}
