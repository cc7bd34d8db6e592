/*
 * Covers file numbers and opening and closing, fixed records in physical order, variable-length
 * records, rewrites and deletes, and transactions with locks. Fixed-record calls return 0 or an
 * error code. The V calls return the record length and throw CtreeException on error, so each
 * expected failure is wrapped in try/fail/catch. A failed V read stays in effect until
 * ClearLastError, so later V reads throw the same code.
 */
package Isam;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

/** Files, fixed and variable-length records, rewrites and deletes, transactions and locks. */
public class RecordsTest extends Fixture {

    /**
     * Twelve bytes is the fixture's record length. JUnit gives each test a new instance, so buf
     * starts zeroed every time.
     */
    private final byte[] buf = new byte[12];

    @Test
    public void filesOpenAndClose() throws Exception {
        String path = customers();
        assertEquals(0, ct.AvailableFileNbr(2));
        assertEquals(0, ct.OpenCtFile(0, path, 0));
        // Opening customers at 0 also takes number 1, so OpenCtFile(1, ...) then fails with 46 and
        // the next free number is 2.
        assertEquals(2, ct.AvailableFileNbr(1));
        assertEquals(46, ct.OpenCtFile(1, path, 0));
        assertEquals(22, ct.OpenCtFile(10, path, 0));
        // Passing -1 lets the call choose the number, and it picks 2, the first free one.
        assertEquals(2, ct.OpenFileWithResource(-1, data("v.dat", "record 01"), 0));
        assertEquals(0, ct.CloseRFile(2));
        assertEquals(0, ct.CloseCtFile(0));
        // Closing a number that is already closed returns 26.
        assertEquals(26, ct.CloseCtFile(0));
        assertEquals(0, ct.OpenCtFile(0, dir.getRoot().getPath(), 0));
        // The open fails with 12, and GetSysIoError separately reports the system-level code.
        assertEquals(12, ct.OpenCtFile(1, new File(dir.getRoot(), "missing.dat").getPath(), 0));
        assertEquals(2, ct.GetSysIoError());
    }

    @Test
    public void fixedRecordsAreReadInPhysicalOrder() throws Exception {
        ct.OpenCtFile(0, customers(), 0);
        // Before any positioning, NextRecord returns 100, not the 101 it returns past the last
        // record.
        assertEquals(100, ct.NextRecord(0, buf));
        assertEquals(0, ct.AddRecord((short) 0, rec(3, "cy")));
        // The fixture's index over id is unique, so a second id 3 is refused with 2 and the count
        // stays 3.
        assertEquals(2, ct.AddRecord((short) 0, rec(3, "dup")));
        assertEquals(3, ct.NbrOfRecords((short) 0));
        assertEquals(0, ct.FirstRecord((short) 0, buf));
        assertEquals(1, buf[0]);
        assertEquals(0, ct.NextRecord(0, buf));
        // Offsets go by record position. The second record is at 2, SetRecord to 1 moves back to
        // the first, and position 9 does not exist, so it gives 101.
        assertEquals(2, ct.CurrentFileOffset((short) 0));
        assertEquals(0, ct.LastRecord(0, buf));
        assertEquals(3, buf[0]);
        assertEquals(101, ct.NextRecord(0, buf));
        assertEquals(0, ct.PreviousRecord(0, buf));
        assertEquals(2, buf[0]);
        assertEquals(0, ct.SetRecord(0, 1, buf, 12));
        assertEquals(1, ct.CurrentFileOffset((short) 0));
        assertEquals(101, ct.SetRecord(0, 9, buf, 12));
    }

    @Test
    public void variableRecordsThrowTheirErrors() throws Exception {
        ct.OpenCtFile(0, data("v.dat"), 0);
        try {
            ct.PreviousVRecord(0, buf);
            fail();
        } catch (JCtree.CtreeException e) {
            assertEquals(100, e.Error);
            assertEquals("PreviousVRecord", e.getMessage());
        }
        // Without this clear, the 100 raised above would stay in effect and make the following V
        // calls fail.
        ct.ClearLastError();
        ct.AddVRecord((short) 0, "abc".getBytes(), 3);
        ct.AddVRecord((short) 0, "defgh".getBytes(), 5);
        assertEquals(3, ct.FirstVRecord(0, buf));
        assertEquals(3, ct.VRecordLength((short) 0));
        assertEquals(5, ct.LastVRecord(0, buf));
        assertEquals(3, ct.PreviousVRecord(0, buf));
        try {
            // A 4-byte buffer is too small for the 5-byte next record, giving 153. The same error
            // then blocks FirstVRecord until it is cleared.
            ct.NextVRecord(0, new byte[4]);
            fail();
        } catch (JCtree.CtreeException e) {
            assertEquals(153, e.Error);
        }
        try {
            ct.FirstVRecord(0, buf);
            fail();
        } catch (JCtree.CtreeException e) {
            assertEquals(153, e.Error);
        }
        ct.ClearLastError();
        assertEquals(5, ct.NextVRecord(0, buf));
        try {
            ct.NextVRecord(0, buf);
            fail();
        } catch (JCtree.CtreeException e) {
            assertEquals(101, e.Error);
        }
    }

    @Test
    public void recordsAreRewrittenAndDeleted() throws Exception {
        ct.OpenCtFile(0, customers(), 0);
        ct.AddRecord((short) 0, rec(3, "cy"));
        ct.FirstRecord((short) 0, buf);
        assertEquals(0, ct.ReWriteRecord((short) 0, rec(9, "zed")));
        // The partial rewrite overwrites only the first byte. Rewriting to id 9 and then writing
        // {7} leaves rec(7, "zed").
        assertEquals(0, ct.ReWritePartialRecord((short) 0, new byte[] { 7 }, 1));
        assertEquals(0, ct.ReReadRecord((short) 0, buf));
        assertArrayEquals(rec(7, "zed"), buf);
        ct.NextRecord(0, buf);
        assertEquals(0, ct.DeleteRecord((short) 0));
        // The deleted second record can no longer be reread, and NextRecord moves on to the record
        // with id 3.
        assertEquals(100, ct.ReReadRecord((short) 0, buf));
        assertEquals(0, ct.NextRecord(0, buf));
        assertEquals(3, buf[0]);
        assertEquals(2, ct.NbrOfRecords((short) 0));

        ct.OpenCtFile(2, data("v.dat", "record 616263"), 0);
        // Clears any error left set above, which would otherwise make the V read throw.
        ct.ClearLastError();
        ct.FirstVRecord(2, buf);
        assertEquals(0, ct.ReWriteVRecord((short) 2, "wxyz".getBytes(), 4));
        assertEquals(4, ct.ReReadVRecord((short) 2, buf));
        assertEquals(0, ct.DeleteVRecord((short) 2));
        assertEquals(0, ct.NbrOfRecords((short) 2));
    }

    @Test
    public void abortUndoesAndCommitKeeps() throws Exception {
        String path = customers();
        ct.OpenCtFile(0, path, 0);
        assertEquals(0, ct.LockIsam(0));
        assertEquals(0, ct.LockCtData(0, 1, 0));
        long first = ct.Begin(0);
        ct.AddRecord((short) 0, rec(3, "cy"));
        // Abort drops the uncommitted add, so two records remain, and the next Begin returns a
        // number one higher.
        assertEquals(0, ct.Abort());
        assertEquals(2, ct.NbrOfRecords((short) 0));
        assertEquals(first + 1, ct.Begin(0));
        ct.AddRecord((short) 0, rec(4, "dee"));
        assertEquals(0, ct.Commit(0));
        // Closing and reopening the file shows that the committed add persisted, giving three
        // records.
        ct.CloseCtFile(0);
        ct.OpenCtFile(0, path, 0);
        assertEquals(3, ct.NbrOfRecords((short) 0));
    }
}
