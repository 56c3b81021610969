// Stand-in for the ONE store in-app purchase SDK, which can't be had here: the error results the manager checks or the stand-in answers with.
package iap;

public enum StoreResult {
    RESULT_NEED_LOGIN,
    RESULT_USER_CANCELED,
    RESULT_ITEM_NOT_OWNED
}
