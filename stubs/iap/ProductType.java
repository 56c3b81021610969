// Stand-in for the ONE store in-app purchase SDK, which can't be had here: the product types the manager asks for.
package iap;

public enum ProductType {
    IN_APP("inapp");

    private final String type;

    ProductType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
