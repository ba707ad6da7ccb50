package unnamed;

/**
 * A shop or script purchase: its action (0 to 7) is what the game grants once it is paid.
 */
public final class MenuItem extends SmsMessage {
    /**
     * Fixed for the item's lifetime.
     */
    private final int action;

    public MenuItem(final int action, final String number, final String content, final int parts, final String text) {
        super(number, content, parts, text);
        this.action = action;
    }

    /**
     * 0 once the purchase went through, otherwise not paid.
     */
    public final int getGroup() {
        // Also -1 before any send has reported and 1 after a failed one.
        return this.getStage();
    }

    public final int getAction() {
        return this.action;
    }
}
