/*
 * Sends one request to the app from the command line, inside Robolectric. It builds an intent from
 * system properties, then broadcasts it through KiesHost with a simulated installer that answers
 * installs with the given legacy code. It prints every broadcast the app sends back, and the
 * limit-status file if one was written. The device folders are made first and removed in finally,
 * so a failing request still cleans up.
 */
package com.sec.android.Kies;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: sends one broadcast to the app in its host and prints what the app answers.
 * Run as in the README: mvn -q test -Dtest=KiesStart -Daction=ACTION [-Dhead=HEX] [-Dbody=HEX]
 * [-Dextras=NAME=text,NAME:int=number] [-Dinstall=LEGACY_CODE]; the platform answers an install
 * with the legacy code given (1, installed, by default).
 */
@RunWith(RobolectricTestRunner.class)
public class KiesStart {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(System.getProperty("action"));
        if (System.getProperty("head") != null) {
            // head and body are hex with two digits per byte; e.g. -Dhead=0000000000000000 gives
            // the two zero ints of a list request.
            intent.putExtra("head", KiesHost.hex(System.getProperty("head")));
        }
        if (System.getProperty("body") != null) {
            intent.putExtra("body", KiesHost.hex(System.getProperty("body")));
        }
        String extras = System.getProperty("extras", "");
        // An empty extras property gives no extras instead of one empty pair; each comma-separated
        // item is split at its first '=' only, so a value may itself contain '='.
        for (String extra : extras.isEmpty() ? new String[0] : extras.split(",")) {
            String[] pair = extra.split("=", 2);
            // A name ending in :int loses that 4-character suffix and gets an int value, e.g.
            // SECURITY_LEVEL:int=1 puts the int 1 under SECURITY_LEVEL; any other name gets a
            // string.
            if (pair[0].endsWith(":int")) {
                intent.putExtra(pair[0].substring(0, pair[0].length() - 4), Integer.parseInt(pair[1]));
            } else {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        KiesHost.makeDeviceFolders();
        try {
            // install defaults to 1, the legacy code for which the simulated installer also
            // installs the package.
            for (Intent sent : KiesHost.broadcast(intent, KiesHost.installer(Integer.getInteger("install", 1)))) {
                System.out.println("broadcast " + sent.getAction());
                if (sent.hasExtra("head")) {
                    System.out.println("  head " + KiesHost.hex(sent.getByteArrayExtra("head")));
                }
                if (sent.hasExtra("body")) {
                    // body is printed as text, while head is printed as hex.
                    System.out.println("  body " + new String(sent.getByteArrayExtra("body")));
                }
                if (sent.hasExtra("Path")) {
                    System.out.println("  Path " + sent.getStringExtra("Path"));
                }
            }
            File status = new File(KiesHost.APP_DATA, "kies_limit_status.dat");
            if (status.exists()) {
                System.out.println("kies_limit_status.dat: " + new String(Files.readAllBytes(status.toPath())));
            }
        } finally {
            KiesHost.removeDeviceFolders();
        }
    }
}
