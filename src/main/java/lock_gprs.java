/*
 * Gates the inherited game start behind an unlock step. Two record stores hold the state: one
 * keeps a status string ("true", "Connect" or "NotConnect") and the other keeps a generated lock
 * code. startApp runs proccess, which either starts the game or shows a form. The connect command
 * hands the lock code to connect, replies are handled by proccessMsg, and the unlock command
 * checks the typed password against the lock code. Each write must follow its own openRecStore,
 * because writeRecord closes the store.
 */
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class lock_gprs extends TableFootball implements CommandListener {
    public static Display m_display;

    // UI
    private Form fmMain;

    // Commands
    private Command cmdExit, cmdUnlock, cmdConnect;

    // Controls
    private TextField tfUnlockKey;
    private final static String CONST_LOCKID = "914";
  private final static String CONST_APPNAME = "Table Top TIF";
    private final static String CONST_SERVICE_NUMBER = "3846";
    /**
     * This is loaded from or saved to the lock-code store in proccess, then read by
     * checkUnlockCode and by the connect command.
     */
    private static String lockCode;

    private static String generatedLockCode;

    private static String unlockCode;
    private static String rms_isUnlock = "rms_isUnlock";
    private static String rms_lockCode = "rms_lockCode";
    private RecordStore rs;
    /**
     * This becomes true once the game has been started, and from then on commandAction ignores
     * every command.
     */
    private boolean unlock = false;
    private int digit;

    /**
     * Storing "false" means the next proccess neither starts the game nor shows password entry, so
     * it generates a new lock code.
     */
    public void resetApplication() {
        try {
            openRecStore(rms_isUnlock);
            writeRecord("false");
        } catch (Exception e) {
        }
    }

    private void initScreen() {
        m_display = Display.getDisplay(this);

        fmMain = new Form(" MAVI KALE ");

        cmdExit = new Command("CIKIS", Command.EXIT, 0);
        fmMain.addCommand(cmdExit);
        fmMain.setCommandListener(this);

        m_display.setCurrent(fmMain);
    }

    /**
     * The last three digits form the suffix and the rest the prefix, which must be one to three
     * digits. Each prefix digit is added mod 10 to the aligned suffix digit. The result is the
     * last digit, then these sums, then the suffix, with its final character replaced by the digit
     * sum mod 10. Example "914123": the sums 0, 3 and 7 give "3037123", trimming gives "303712",
     * and the sum 16 yields "3037126". Any other length or a non-digit throws inside the try and
     * returns "".
     */
    private String convertCode(String value) {
        try {
            String prefixID = value.substring(0, value.length() - 3);
            String suffixID = value.substring(value.length() - 3);

            int countId = 0, countChecksum = 0;
            int tempFDID = 0, tempSDID = 0, tempTDID = 0;
            int tempPFDID = 0, tempPSDID = 0, tempPTDID = 0;
            String tempComplateID = "";
            int lastDigit = Integer.parseInt(suffixID.substring(suffixID.length() - 1));
            int secondDigit = Integer.parseInt(suffixID.substring(suffixID.length() - 2, suffixID.length() - 1));
            int thirdDigit = Integer.parseInt(suffixID.substring(suffixID.length() - 3, suffixID.length() - 2));

            if (prefixID.length() == 1) {
                tempPFDID = Integer.parseInt(prefixID.substring(0));

                tempFDID = (tempPFDID + lastDigit) % 10;

                tempComplateID = tempComplateID + lastDigit + tempFDID + suffixID;

            } else if (prefixID.length() == 2) {

                tempPFDID = Integer.parseInt(prefixID.substring(0, 1));
                tempPSDID = Integer.parseInt(prefixID.substring(1));

                tempFDID = (tempPFDID + secondDigit) % 10;
                tempSDID = (tempPSDID + lastDigit) % 10;

                tempComplateID = tempComplateID + lastDigit + tempFDID + tempSDID + suffixID;

            } else if (prefixID.length() == 3) {
                tempPFDID = Integer.parseInt(prefixID.substring(0, 1));
                tempPSDID = Integer.parseInt(prefixID.substring(1, 2));
                tempPTDID = Integer.parseInt(prefixID.substring(2));
                tempFDID = (tempPFDID + thirdDigit) % 10;
                tempSDID = (tempPSDID + secondDigit) % 10;
                tempTDID = (tempPTDID + lastDigit) % 10;

                tempComplateID = tempComplateID + lastDigit + tempFDID + tempSDID + tempTDID + suffixID;
            }

            // replace the last digit with the digit sum checksum
            tempComplateID = tempComplateID.substring(0, tempComplateID.length() - 1);

            for (countChecksum = 0; countChecksum < tempComplateID.length(); countChecksum++) {
                countId += Integer.parseInt(tempComplateID.charAt(countChecksum) + "");
            }
            tempComplateID = tempComplateID + (countId % 10);

            return tempComplateID;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * The password is accepted when it equals (lockCode × 10421 + 1) mod 10^n, where n is the
     * number of digits in the lock code. A 7-digit lock code therefore gives a remainder below
     * 10,000,000. Because of parseInt, leading zeros in the input are ignored. A null or
     * non-numeric lock code, or input that doesn't fit an int, lands in the catch and gives false.
     */
    private boolean checkUnlockCode(String value) {
        String tempUnlockCode = value;

        try {
            int input = Integer.parseInt(tempUnlockCode);
            String subscriberID = lockCode;
            int counter;
            int power = 1;
            for (counter = 0; counter < subscriberID.length(); counter++) {
                power *= 10;
            }
            if ((Long.parseLong(subscriberID) * (10421) + 1) % power == input) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The status string picks the start path. "true" starts the game, and "Connect" with a stored
     * lock code shows password entry. Anything else, including an empty store, records
     * "NotConnect", builds a new lock code and shows the welcome form.
     */
    private void proccess() {
        try {
            openRecStore(rms_isUnlock);
            String _isUnlock = readRecord();
            if (_isUnlock.equals("true")) {
                unlock = true;
                super.startApp();

            } else {
                // initScreen must come first, because every branch below clears or fills fmMain.
                initScreen();

                openRecStore(rms_lockCode);
                lockCode = readRecord();



                if (_isUnlock.equals("Connect") && lockCode.length() > 0) {
                    buildScreen(false);

                } else {
                    try { //Bağlantı yapıp yapmama kontrolü DB

                        openRecStore(rms_isUnlock);

                        writeRecord("NotConnect");
                    } catch (Exception ex) {

                    }

                    // A 3-digit id plus 3 time digits makes 6 characters, so convertCode takes its
                    // three-digit-prefix branch and returns 7 digits.
                    lockCode = convertCode("" + CONST_LOCKID + getMilliSecond(3));
                    try {
                        openRecStore(rms_lockCode);
                        writeRecord(lockCode);
                    } catch (Exception ex) {

                    }

                    while (fmMain.size() > 0) {
                        fmMain.delete(0);
                    }

                    fmMain.append(""+CONST_APPNAME);

                    cmdConnect = new Command("DEVAM", Command.SCREEN, 1);
 fmMain.append("Hosgeldiniz.");
                    fmMain.append("\n" + "Oyununuz, Mavi Kale Kilidi ile korunmaktadir. Satin almak icin lutfen DEVAM a tiklayin.");
                    fmMain.append("\nDetayli bilgi: www.mavikale.example");
                    fmMain.addCommand(cmdExit);
                    fmMain.addCommand(cmdConnect);


                }


            }

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

    }

    /**
     * Returns the last digit characters of the current millisecond time; a time ending in 48217
     * with digit 3 gives "217".
     */
    private String getMilliSecond(int digit) {
        String value = "";
        String _MilliSecond = "" + (new Date().getTime());
        _MilliSecond = _MilliSecond.substring(_MilliSecond.length() - digit);
        return _MilliSecond;
    }

    private void buildConnectingScreen() {
       while (fmMain.size() > 0) {
            fmMain.delete(0);
        }

        fmMain.append(""+CONST_APPNAME);
        fmMain.append("\n" + "Oyununuzun kurulum islemleri gerceklestiriliyor.\n");
        fmMain.append("\nLutfen bekleyin...");
    }

    /**
     * Before new commands are added, the old ones are removed, so the form never shows two copies.
     * The fields are reassigned to the new objects because commandAction matches commands by
     * reference against them.
     */
    private void buildScreen(boolean hata) {
        while (fmMain.size() > 0) {
            fmMain.delete(0);
        }

        try {
            fmMain.removeCommand(cmdUnlock);
        } catch (Exception ex) {
        }
        try {
            fmMain.removeCommand(cmdConnect);
        } catch (Exception ex) {
        }
        try {
            fmMain.removeCommand(cmdExit);
        } catch (Exception ex) {
        }

        if (hata) {
            fmMain.append("Hatali Sifre!\nLutfen tekrar deneyin.\n");
            cmdUnlock = new Command("Tekrar dene", Command.SCREEN, 0);
        } else {
            fmMain.append("Sifreniz, oyunun ucretlendirilecegi SMS ile size ulastirilacaktir. Lutfen sifrenizi girerek islemlerinizi tamamlayin.");
            cmdUnlock = new Command("Devam", Command.SCREEN, 0);
        }
        // This numeric field takes at most 10 characters, and commandAction reads its text when
        // the unlock command fires.
        tfUnlockKey = new TextField("Sifre : ", "", 10, TextField.NUMERIC);
        fmMain.append(tfUnlockKey);



        cmdConnect = new Command("Yeni sifre al", Command.SCREEN, 1);
        cmdExit = new Command("CIKIS", Command.SCREEN, 2);

        fmMain.addCommand(cmdUnlock);
        fmMain.addCommand(cmdConnect);
        fmMain.addCommand(cmdExit);
    }

    /**
     * Only the message and exit remain on this screen. The game starts on a later launch, because
     * the status store now reads "true".
     */
    private void buildScreenFinal() {
        while (fmMain.size() > 0) {
            fmMain.delete(0);
        }

        try {
            fmMain.removeCommand(cmdUnlock);
        } catch (Exception ex) {
        }
        try {
            fmMain.removeCommand(cmdConnect);
        } catch (Exception ex) {
        }
        try {
            fmMain.removeCommand(cmdExit);
        } catch (Exception ex) {
        }

        fmMain.append("Oyununuzun kurulum islemi basariyla tamamlandi. Baslamak icin lutfen bu sayfadan cikip uygulamayi tekrar baslatin.");
        cmdExit = new Command("CIKIS", Command.SCREEN, 2);
        fmMain.addCommand(cmdExit);

    }

    /**
     * "true" stores the unlocked status and shows the final screen. "false" stores "Connect", so
     * later starts with a stored lock code go straight to password entry. Any other text stores
     * "NotConnect" and shows the retry screen. Matching is exact and case-sensitive.
     */
    public void proccessMsg(String smsBody) {
        if (smsBody.equals("true")) {
            try {
                openRecStore(rms_isUnlock);

                writeRecord("true");
            } catch (Exception ex) {
            }
            try {
                buildScreenFinal();
            } catch (Exception ex) {
            }
        } else if (smsBody.equals("false")) {
            try { //Bağlantı yapıp yapmama kontrolü DB
                openRecStore(rms_isUnlock);

                writeRecord("Connect");
            } catch (Exception ex) {
            }
            buildScreen(false);
        } else {
            try { //Bağlantı yapıp yapmama kontrolü DB
                openRecStore(rms_isUnlock);

                writeRecord("NotConnect");
            } catch (Exception ex) {
            }
            errorScreen();
        }

    }

    public void startApp() {
        
        proccess();

    }

    public void pauseApp() {
        try {
            super.pauseApp();
        } catch (Exception ex) {
        }
    }

    public void destroyApp(boolean unconditional) {
        try {
            super.destroyApp(unconditional);
        } catch (Exception ex) {
        }
    }

    public void exitMidlet() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * A correct code stores "true" before super.startApp, so later launches skip the lock screens.
     * A wrong code rebuilds the form with the error text.
     */
    public void commandAction(Command c, Displayable d) {
        if (unlock) {
            return;
        }

        if (c == cmdExit) {
            exitMidlet();
        } else if (c == cmdUnlock) {
            unlockCode = tfUnlockKey.getString();
            if (checkUnlockCode(unlockCode)) {

                try {
                    openRecStore(rms_isUnlock);
                    writeRecord("true");

                } catch (Exception ex) {
                }
                unlock = true;
                try {
                    super.startApp();
                } catch (Exception ex) {
                }

            } else {
                buildScreen(true);
            }
        } else if (c == cmdConnect) {

            buildConnectingScreen();
            // The waiting text is shown first, then this MIDlet and the lock code are handed to
            // connect.
            new connect(this,lockCode);
        }
    }

    /**
     * The retry command is stored in cmdConnect, so choosing it runs the connect branch of
     * commandAction again.
     */
    public void errorScreen() {
        while (fmMain.size() > 0) {
            fmMain.delete(0);
        }
          fmMain.append(""+CONST_APPNAME);
        fmMain.append("\n" + "Baglanti Hatasi!\n");
        fmMain.append("\nGPRS baglanti ve ayarlarinizi kontrol ederek tekrar deneyin.");


        try {
            fmMain.removeCommand(cmdConnect);
        } catch (Exception ex) {
        }
        cmdConnect = new Command("Tekrar dene", Command.SCREEN, 1);

        fmMain.addCommand(cmdConnect);
    }

    /**
     * Opens the named store, creating it if needed, into rs, which every following read or write
     * uses. On failure rs keeps its previous value.
     */
    private void openRecStore(String rec) {

        try {
            rs = RecordStore.openRecordStore(rec, true);
        } catch (Exception re) {
        }
    }

    /**
     * Each store keeps one record: record 1 is overwritten if present, otherwise it is added, and
     * then the store is closed.
     */
    private boolean writeRecord(String str) throws Exception {
        boolean success = true;
        byte[] rec = str.getBytes();
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, rec, 0, rec.length);
        } else {

            rs.addRecord(rec, 0, rec.length);
        }
        closeRecords();
        return success;
    }

    /**
     * Joins the bytes of every record into one string, using a 100-byte buffer per record. An
     * empty store gives "" and is closed here.
     */
    private String readRecord() throws Exception {
        String receiveString = "";
        byte[] recData = new byte[100];
        int len;
        if (rs.getNumRecords() > 0) {
            for (int i = 1; i <= rs.getNumRecords(); i++) {
                len = rs.getRecord(i, recData, 0);
                receiveString += (new String(recData, 0, len));
            }
        } else {
            // no records, return empty string
            closeRecords();
            return receiveString;
        }

        return receiveString;
    }

    private void closeRecords() {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
