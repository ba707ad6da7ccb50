package unnamed;

/**
 * A purchase paid by text messages: each of its parts is sent to the number in turn. stage counts
 * the parts sent so far and repeat the completed purchases; getStage is the last send's result
 * (0 sent, 1 failed, -1 none yet).
 */
public class SmsMessage extends OwnedItem {
    /**
     * Nothing in this class changes stage or repeat.
     */
    public int stage;
    public int repeat;
    public final String number;
    public final String content;
    private final int parts;
    private final String text;
    private int result;

    public SmsMessage(final String number, final String content, final int parts, final String text) {
        super();
        this.number = number;
        this.content = content;
        this.parts = parts;
        this.text = text;
        // -1 until a send reports.
        this.result = -1;
    }

    /**
     * Despite the name, this only records a result; SmsSender passes 0 on success and 1 on
     * failure.
     */
    public final void start(final int result) {
        this.result = result;
    }

    public final int getStage() {
        return this.result;
    }

    public final int getPartCount() {
        return this.parts;
    }

    public final String getText() {
        return this.text;
    }
}
