/*
 * Exercises system queues alone and as the target of change notifications, and the routing of an
 * SQL statement to an open file. A Notify call ties an opcode on one file to a queue. Later
 * changes to that file post raw messages, which NOTIFY_STRUCT decodes.
 */
package Isam;

import static org.junit.Assert.*;

import org.junit.Test;

/** Change notifications over system queues, and SQL statement routing. */
public class NotifyTest extends Fixture {

    @Test
    public void changesAreNotifiedOverAQueue() throws Exception {
        ct.OpenCtFile(0, customers(), 0);
        int q = ct.SysQueueOpen("changes", 0);
        // Only ctNT_ADDREC is registered here. The add posts one message and the rewrite and
        // delete post none, so the count is 1.
        assertEquals(0, ct.Notify(Enums.CTNOTIFY_OPCODE.ctNT_ADDREC, 0, q, Enums.CTNOTIFY_CONTENT.ctNT_CON_RECBUF,
                Enums.CTNOTIFY_CONTROLS.ctNT_CTL_NONE));
        ct.AddRecord((short) 0, rec(3, "cy"));
        ct.ReWriteRecord((short) 0, rec(3, "cyd"));
        ct.DeleteRecord((short) 0);
        assertEquals(1, ct.SysQueueCount(q));
        // SysQueueMlen gives the length of the next message, so the buffer is sized before the
        // read.
        byte[] msg = new byte[ct.SysQueueMlen(q, 0)];
        assertEquals(0, ct.SysQueueRead(q, msg, 0, 0));
        Structures.NOTIFY_STRUCT added = new Structures.NOTIFY_STRUCT(msg);
        assertEquals(1, added.action);
        assertEquals(0, added.objhandle);
        assertEquals(3, added.datalw);
        // With RECBUF content, the 12-byte record follows a 56-byte fixed part. The name byte 'c'
        // at record offset 4 therefore lands at 60.
        assertEquals(12, added.varlen);
        assertEquals('c', msg[60]);

        ct.SetNodeName("east");
        ct.SetOwner(1000);
        ct.Notify(Enums.CTNOTIFY_OPCODE.ctNT_ISMUPD, 0, q, Enums.CTNOTIFY_CONTENT.ctNT_CON_NODNAM,
                Enums.CTNOTIFY_CONTROLS.ctNT_CTL_NONE);
        long tran = ct.Begin(0);
        ct.FirstRecord((short) 0, new byte[12]);
        ct.DeleteRecord((short) 0);
        // The 88 bytes are the 56-byte fixed part plus the 32 that varlen reports. The node name
        // starts at 56.
        msg = new byte[88];
        ct.SysQueueRead(q, msg, 0, 0);
        Structures.NOTIFY_STRUCT deleted = new Structures.NOTIFY_STRUCT(msg);
        assertEquals(2, deleted.action);
        assertEquals(1000, deleted.actor);
        assertEquals(tran, deleted.tranlw);
        assertEquals(32, deleted.varlen);
        assertEquals("east", new String(msg, 56, 4));
        // Stopping ctNT_ISMUPD before the add means nothing more is posted, and the delete's
        // message has already been read, so the count is 0.
        ct.Notify(Enums.CTNOTIFY_OPCODE.ctNT_ISMUPD, 0, q, Enums.CTNOTIFY_CONTENT.ctNT_CON_NODNAM,
                Enums.CTNOTIFY_CONTROLS.ctNT_CTL_STOP);
        ct.AddRecord((short) 0, rec(4, "dee"));
        ct.Commit(0);
        assertEquals(0, ct.SysQueueCount(q));
        ct.SysQueueClose(q);
    }

    @Test
    public void queuesKeepOrderAndReportErrors() {
        int q = ct.SysQueueOpen("orders", 0);
        // Opening an existing queue name returns the same handle.
        assertEquals(q, ct.SysQueueOpen("orders", 0));
        ct.SysQueueWrite(q, "plain".getBytes(), 0);
        // The LIFO write puts "urgent" ahead of "plain", so it is read first.
        ct.SysQueueLIFOWrite(q, "urgent".getBytes(), 0);
        byte[] msg = new byte[6];
        assertEquals(0, ct.SysQueueRead(q, msg, 0, 0));
        assertEquals("urgent", new String(msg));
        ct.SysQueueRead(q, msg, 0, 0);
        // On an empty queue, read returns 156 and SysQueueMlen returns it negated. After close,
        // write returns 90 and the count call returns -90.
        assertEquals(156, ct.SysQueueRead(q, msg, 0, 0));
        assertEquals(-156, ct.SysQueueMlen(q, 0));
        assertEquals(0, ct.SysQueueClose(q));
        assertEquals(90, ct.SysQueueWrite(q, msg, 0));
        assertEquals(-90, ct.SysQueueCount(q));
    }

    @Test
    public void sqlIsRoutedToTheOpenFile() throws Exception {
        ct.OpenCtFile(3, customers(), 0);
        StringBuilder type = new StringBuilder();
        StringBuilder file = new StringBuilder();
        // The verb comes back upper-cased in type, and file receives the number under which
        // customers is open. A statement on a table with no open file returns 101.
        assertEquals(0, ct.SQLCTL(type, "select * from customers", file));
        assertEquals("SELECT", type.toString());
        assertEquals("3", file.toString());
        assertEquals(101, ct.SQLCTL(new StringBuilder(), "UPDATE orders SET id = 1", new StringBuilder()));
    }
}
