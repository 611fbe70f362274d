/*
 * Runs KiesEncryptionHelper directly on the sample apk, with no broadcasts, writing into a
 * temporary folder. The tests compare level-1 output with that of other levels, decrypt with a
 * wrong key, and point the helper at a source that does not exist. The assertions treat 0 as
 * success and 2 as an error.
 */
package com.sec.android.Kies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backup encryption format's rules. */
@RunWith(RobolectricTestRunner.class)
public class KiesEncryptionHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File encrypt(String name, String key, int level) {
        File target = new File(folder.getRoot(), name);
        // The helper must return 0 here, so a failed encryption stops the test before any bytes
        // are compared.
        assertEquals(0, new KiesEncryptionHelper(Apps.SAMPLE_APK.getPath(), target.getPath(), key, level).encryption());
        return target;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void levelOneWritesAFreshIvAndSaltFirstAndOtherLevelsAreFixed() throws Exception {
        byte[] first = read(encrypt("a", "key", 1));
        byte[] second = read(encrypt("b", "key", 1));
        // Two level-1 runs with the same input and key differ in their first 32 bytes but have
        // equal lengths.
        assertFalse(Arrays.equals(Arrays.copyOf(first, 32), Arrays.copyOf(second, 32)));
        assertEquals(first.length, second.length);

        // Levels 0 and 2 give byte-identical output for the same input and key, so neither adds a
        // random prefix.
        assertArrayEquals(read(encrypt("c", "key", 0)), read(encrypt("d", "key", 2)));
    }

    @Test
    public void aWrongKeyAtLevelOneDoesNotGiveTheApkBack() throws Exception {
        File encrypted = encrypt("a", "right key", 1);
        File plain = new File(folder.getRoot(), "plain");

        int result = new KiesEncryptionHelper(encrypted.getPath(), plain.getPath(), "wrong key", 1).decryption();

        // The test passes if decryption reports error 2 or if whatever it writes differs from the
        // original apk.
        assertTrue(result == 2 || !Arrays.equals(read(Apps.SAMPLE_APK), read(plain)));
    }

    @Test
    public void aMissingSourceIsAnError() {
        File missing = new File(folder.getRoot(), "missing");
        File target = new File(folder.getRoot(), "target");
        // A missing source gives 2 for both encryption and decryption.
        assertEquals(2, new KiesEncryptionHelper(missing.getPath(), target.getPath(), "key", 1).encryption());
        assertEquals(2, new KiesEncryptionHelper(missing.getPath(), target.getPath(), "key", 1).decryption());
    }
}
