/*
 * Checks ReadSaveFile's round trip on the plain JVM: a file saved with a password and hint gives
 * the hint before any password, refuses a wrong password and then returns the stored SIM and rule.
 * Files that are not backups fail with IOException subclasses: raw bytes when the reader opens, a
 * stream of another class likewise, and a truncated file only once its records are read.
 */
package com.lanrario.callmanager.manageall.importexport;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrario.callmanager.location.LocationItem;
import com.lanrario.callmanager.manageall.ItemTitle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadSaveFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ItemTitle sim = new ItemTitle("1111", "2020-01-01", "2020-01-02", "*109#", "**21*", "#", "##21#");
    private final LocationItem rule = new LocationItem(3, "connect", "Home", "HomeWifi", "aa:bb:cc:dd:ee:ff", "0123", "2020-01-01", 1);

    @Test
    public void onlyTheRightPasswordReadsTheRecordsBack() throws Exception {
        ReadSaveFile file = new ReadSaveFile(tmp.newFile("a.cfm").getPath());
        file.createOut().save("pw", "pet", singletonList(sim), singletonList(singletonList(rule)));

        file.new In();   // left open: the next reader closes it
        ReadSaveFile.In in = file.new In();
        assertTrue(in.hasPassword());
        assertEquals("pet", in.getHint());
        // Password checks are case-sensitive: PW does not match pw.
        assertFalse(in.isPasswordCorrect("PW"));
        try {
            // A wrong password passed to read throws IllegalArgumentException and leaves the
            // reader usable for a second try.
            in.read("PW");
            fail("read with a wrong password");
        } catch (IllegalArgumentException expected) {
        }
        in.read("pw");
        in.close();
        assertEquals("##21#", in.getSims().get(0).getCallDeact());
        // The rule read back equals the saved one and keeps its forward number.
        assertEquals(rule, in.getLocations().get(0).get(0));
        assertEquals("0123", in.getLocations().get(0).get(0).getForwardTo());
    }

    @Test
    public void corruptFilesFailWithIOExceptions() throws Exception {
        File garbage = tmp.newFile("g.cfm");
        Files.write(garbage.toPath(), "not a backup".getBytes());
        try {
            new ReadSaveFile(garbage.getPath()).new In();
            fail("garbage opened");
        } catch (StreamCorruptedException expected) {
        }

        File other = tmp.newFile("o.cfm");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(other))) {
            // A valid serialized stream of another class, so the stream itself is readable but the
            // reader refuses the class.
            out.writeObject(new StringBuilder("not a record"));
        }
        try {
            new ReadSaveFile(other.getPath()).new In();
            fail("another class read");
        } catch (InvalidClassException expected) {
        }

        File cut = tmp.newFile("cut.cfm");
        // An empty password and a null hint give a file without password protection, as
        // hasPassword confirms below.
        new ReadSaveFile(cut.getPath()).createOut().save("", null, singletonList(sim), singletonList(singletonList(rule)));
        byte[] bytes = Files.readAllBytes(cut.toPath());
        // Dropping the last 40 bytes keeps the header readable, so the reader opens and the
        // failure only comes from read.
        Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length - 40));
        ReadSaveFile.In in = new ReadSaveFile(cut.getPath()).new In();
        assertFalse(in.hasPassword());
        try {
            in.read("");
            fail("a cut file read");
        } catch (IOException expected) {
        } finally {
            // Closed in finally so the cut file is released whether or not read threw.
            in.close();
        }
    }
}
