/*
 * Runs the SMS payment dialog over the game. show prepares the chosen SmsMessage with this screen
 * as its owner, then either hands it straight to this screen's owner or shows LCDUI forms whose
 * commands lead to SmsSender.start2. onResult handles each message outcome: it sends the next
 * part, or shows a completion or failure form. Stage and repeat counts per message are kept in
 * record 1 of the game's RecordStore. They are loaded at construction and written after each step
 * handled under stage 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.pridara.basic.GameData;

public final class SmsPayScreen extends OwnedItem implements CommandListener, ResultListener
{
    /**
     * Label set on this screen and on every message it handles.
     */
    public static String payTag;
    private MIDlet midlet;
    private GameData game;
    private Form form;
    private Command yesCommand;
    private Command okCommand;
    private Command backCommand;
    private Command resendCommand;
    private Command continueGameCommand;
    private Command continueCommand;
    private String title;
    /**
     * Message of the current payment; show sets it, and the commands and sending use it.
     */
    private SmsMessage sms;
    
    static {
        SmsPayScreen.payTag = "SMSPayMent";
    }
    
    /**
     * The game must be set before loadState, which reads saved counts into its messages.
     */
    public SmsPayScreen(final GameData game) {
        super();
        this.midlet = null;
        this.game = null;
        this.form = null;
        // In LCDUI, command type 4 is Command.OK and type 2 is Command.BACK.
        this.yesCommand = new Command("\u662f", 4, 0);
        this.okCommand = new Command("\u786e\u5b9a", 4, 0);
        this.backCommand = new Command("\u8fd4\u56de\u6e38\u620f", 2, 0);
        this.resendCommand = new Command("\u91cd\u53d1", 4, 0);
        this.continueGameCommand = new Command("\u7ee7\u7eed\u6e38\u620f", 4, 0);
        this.continueCommand = new Command("\u7ee7\u7eed", 4, 0);
        this.title = "\u63d0\u793a";
        this.sms = null;
        this.game = game;
        this.loadState();
    }
    
    /**
     * When b is true, no form is shown: the message starts with 0 and goes straight to this
     * screen's owner, so an owner must be set first and midlet is not updated. Otherwise the
     * message starts with -1, and a form with body s and the yes and back commands is shown.
     */
    public final void show(final MIDlet midlet, final String s, final int n, final boolean b) {
        if (b) {
            this.sms = this.game.getSms(n);
            this.sms.setOwner(this);
            this.sms.label = SmsPayScreen.payTag;
            this.sms.start(0);
            this.getOwner().onResult(this.sms);
            return;
        }
        this.midlet = midlet;
        this.label = SmsPayScreen.payTag;
        this.sms = this.game.getSms(n);
        this.sms.setOwner(this);
        this.sms.label = SmsPayScreen.payTag;
        this.sms.start(-1);
        final String s2 = s;
        final SmsPayScreen smsPayScreen = this;
        smsPayScreen.form = new Form(smsPayScreen.title);
        smsPayScreen.form.append(s2);
        smsPayScreen.form.append("\n");
        smsPayScreen.form.addCommand(smsPayScreen.yesCommand);
        smsPayScreen.form.addCommand(smsPayScreen.backCommand);
        smsPayScreen.form.setCommandListener(smsPayScreen);
        Display.getDisplay(smsPayScreen.midlet).setCurrent(smsPayScreen.form);
    }
    
    /**
     * Shows a waiting form, then passes the current message to SmsSender.start2.
     */
    private void showSending() {
        this.form = new Form(this.title);
        this.form.append("\u4fe1\u606f\u53d1\u9001\u4e2d\uff0c\u8bf7\u7a0d\u5019...");
        Display.getDisplay(this.midlet).setCurrent(this.form);
        SmsSender.start2(this.sms);
    }
    
    /**
     * The ok, resend and continue commands all send. The back and continueGame commands both hand
     * the message to the owner. The yes command first shows the message's own text with ok and
     * back when it has one, and otherwise sends directly.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.okCommand || command == this.resendCommand || command == this.continueCommand) {
            this.showSending();
            return;
        }
        if (command == this.backCommand) {
            this.getOwner().onResult(this.sms);
            return;
        }
        if (command == this.continueGameCommand) {
            this.getOwner().onResult(this.sms);
            return;
        }
        if (command == this.yesCommand) {
            if (this.sms.getText() != null) {
                final SmsPayScreen smsPayScreen = this;
                smsPayScreen.form = new Form(smsPayScreen.title);
                smsPayScreen.form.append(smsPayScreen.sms.getText());
                smsPayScreen.form.addCommand(smsPayScreen.okCommand);
                smsPayScreen.form.addCommand(smsPayScreen.backCommand);
                smsPayScreen.form.setCommandListener(smsPayScreen);
                Display.getDisplay(smsPayScreen.midlet).setCurrent(smsPayScreen.form);
                return;
            }
            this.showSending();
        }
    }
    
    @Override
    public final void onResult(final OwnedItem ownedItem) {
        final SmsMessage sms = (SmsMessage)ownedItem;
        if (sms.getStage() == 0) {
            final SmsMessage smsMessage = sms;
            ++smsMessage.stage;
            if (sms.stage < sms.getPartCount()) {
                SmsSender.start2(sms);
            }
            else {
                final SmsMessage smsMessage2 = sms;
                smsMessage2.stage = 0;
                final SmsMessage smsMessage3 = sms;
                ++smsMessage3.repeat;
                final SmsPayScreen smsPayScreen = this;
                // The form appears only when a midlet was stored by an earlier show call with b
                // false.
                if (smsPayScreen.midlet != null) {
                    smsPayScreen.form = new Form(smsPayScreen.title);
                    smsPayScreen.form.append("demo.example\u89e3\u5206\u4eab");
                    smsPayScreen.form.addCommand(smsPayScreen.continueGameCommand);
                    smsPayScreen.form.setCommandListener(smsPayScreen);
                    Display.getDisplay(smsPayScreen.midlet).setCurrent(smsPayScreen.form);
                }
            }
            // Counts are saved after each such step, including the reset.
            this.saveState();
        }
        else if (sms.getStage() == 1) {
            // A non-zero stage offers only back, while a zero stage offers resend and back.
            // Neither form appears without a stored midlet, and any getStage value other than 0 or
            // 1 does nothing.
            if (sms.stage != 0) {
                final SmsPayScreen smsPayScreen2 = this;
                if (smsPayScreen2.midlet != null) {
                    smsPayScreen2.form = new Form(smsPayScreen2.title);
                    smsPayScreen2.form.append("\u53d1\u9001\u4e0d\u5b8c\u6574\uff0c\u8fd4\u56de\u91cd\u65b0\u53d1\u9001\u8d2d\u4e70");
                    smsPayScreen2.form.addCommand(smsPayScreen2.backCommand);
                    smsPayScreen2.form.setCommandListener(smsPayScreen2);
                    Display.getDisplay(smsPayScreen2.midlet).setCurrent(smsPayScreen2.form);
                }
            }
            else {
                final SmsPayScreen smsPayScreen3 = this;
                if (smsPayScreen3.midlet != null) {
                    smsPayScreen3.form = new Form(smsPayScreen3.title);
                    smsPayScreen3.form.append("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u91cd\u65b0\u53d1\u9001?");
                    smsPayScreen3.form.addCommand(smsPayScreen3.resendCommand);
                    smsPayScreen3.form.addCommand(smsPayScreen3.backCommand);
                    smsPayScreen3.form.setCommandListener(smsPayScreen3);
                    Display.getDisplay(smsPayScreen3.midlet).setCurrent(smsPayScreen3.form);
                }
            }
        }
    }
    
    /**
     * Writes stage and then repeat as two ints per message in index order, so 3 messages give 24
     * bytes. Errors are printed, and the store and streams are closed in finally.
     */
    private void saveState() {
        RecordStore openRecordStore = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < this.game.getSmsCount(); ++i) {
                dataOutputStream.writeInt(this.game.getSms(i).stage);
                dataOutputStream.writeInt(this.game.getSms(i).repeat);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            openRecordStore = RecordStore.openRecordStore(this.game.getStoreName(), true);
            // The first record added to a new store gets id 1, which both this method and
            // loadState address.
            if (openRecordStore.getNumRecords() > 0) {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Reads back the same layout. A missing store throws and is printed, leaving the counts
     * unchanged, and a record shorter than expected stops part-way.
     */
    private void loadState() {
        RecordStore openRecordStore = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            final byte[] record = (openRecordStore = RecordStore.openRecordStore(this.game.getStoreName(), false)).getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(record);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < this.game.getSmsCount(); ++i) {
                this.game.getSms(i).stage = dataInputStream.readInt();
                this.game.getSms(i).repeat = dataInputStream.readInt();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
            }
            catch (Exception ex2) {}
        }
    }
}
