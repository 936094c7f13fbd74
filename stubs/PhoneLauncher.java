/*
 * Stand-in for the phone's security setting: MicroEmulator keeps no security policy, so this
 * launcher grants the MIDlet the right to read files, as a user would in the phone's application
 * settings, and then starts MicroEmulator (org.microemu.app.Main) with the given arguments.
 */
package stubs;

import org.microemu.app.Main;
import org.microemu.app.util.MIDletSystemProperties;

public class PhoneLauncher {
    public static final String FILE_READ = "javax.microedition.io.Connector.file.read";

    /** Allows the MIDlet to read the phone's files. */
    public static void grantFileRead() {
        MIDletSystemProperties.setPermission(FILE_READ, 1);
    }

    public static void main(String[] args) {
        grantFileRead();
        Main.main(args);
    }
}
