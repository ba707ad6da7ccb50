package unnamed;

/**
 * Receives an item back once its work is done, for example a purchase after sending.
 */
public interface ResultListener {
    /**
     * Gets the item whose work has just finished.
     */
    void onResult(OwnedItem item);
}
