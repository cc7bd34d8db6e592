/*
 * Checks what the library reports about the customers fixture file: file information and the raw
 * header, the index definition, field names, the schema as a field list and its alteration, key
 * entries, and named resources. Each test opens the fixture itself. Expected values follow from
 * its two fields of 4 and 8 bytes, which make 12-byte records, and its two records.
 */
package Isam;

import static org.junit.Assert.*;

import java.util.ArrayList;
import org.junit.Test;

/** File information, the record schema, index keys and resources. */
public class InfoTest extends Fixture {

    @Test
    public void fileInformationIsReported() throws Exception {
        // The file is opened with mode 5 so that FILMOD can be checked to echo it back.
        ct.OpenCtFile(0, customers(), 5);
        assertEquals(5, ct.GetCtFileInfo((short) 0, Enums.GETFIL_MODE.FILMOD));
        assertEquals(1, ct.GetCtFileInfo((short) 1, Enums.GETFIL_MODE.FILTYP));
        assertEquals(1, ct.GetCtFileInfo((short) 0, Enums.GETFIL_MODE.BEGBYT));
        byte[] header = new byte[128];
        assertEquals(0, ct.GetFileHeader((short) 0, header));
        assertEquals(2, header[8]);
        assertEquals(12, header[44]);
        Structures.IFIL_STRUCT ifil = ct.GetIFile((short) 0);
        assertEquals(ifil.dnumidx, ifil.ix.size());
        assertEquals(4, ifil.ix.get(0).seg.get(0).slength);
        assertEquals("name", ifil.rlstfld);
        assertEquals(2, ct.GetXtdCreateBlock((short) 0).mxfilzlw);
        StringBuilder names = new StringBuilder("fields:");
        // GetSymbolicNames appends to the builder instead of replacing it. The prefix, then the
        // first field name, then the last field name build "fields:idname".
        assertEquals(0, ct.GetSymbolicNames((short) 0, names, Enums.GETNAM_MODE.FRSFLD));
        ct.GetSymbolicNames((short) 0, names, Enums.GETNAM_MODE.LSTFLD);
        assertEquals("fields:idname", names.toString());
        ct.LastRecord(0, new byte[12]);
        assertEquals(2, ct.Get64(ct.GetHighWord(), ct.CurrentFileOffset((short) 0)));
        // A directory opened as a file lists the data files inside it by index. Asking past the
        // last one returns null and sets error 101.
        ct.OpenCtFile(2, dir.getRoot().getPath(), 0);
        assertEquals("customers.dat", ct.GetSuperFileNames((short) 2, (short) 0));
        assertNull(ct.GetSuperFileNames((short) 2, (short) 1));
        assertEquals(101, ct.GetIsamError());
    }

    @Test
    public void schemaIsDecodedAndAltered() throws Exception {
        ct.OpenCtFile(0, customers(), 0);
        assertEquals(2, ct.GetSchemaMap(0).nbrflds);
        ArrayList<Structures.DATOBJ_STRUCT> fields = ct.GetDodaArray((short) 0);
        Structures.DATOBJ_STRUCT name = fields.get(1);
        assertEquals("name", name.fsymb);
        assertEquals(Enums.FIELD_TYPE.CT_CHAR, name.ftype);
        // Fields lie in declared order: id takes bytes 0 to 3, so name starts at 4, which matches
        // where rec() copies the name.
        assertEquals(4, name.fadr);
        assertEquals(8, name.flen);

        ct.OpenCtFile(2, data("odd.dat", "field flag 99 1"), 0);
        assertEquals(Enums.FIELD_TYPE.UNKNOWN, ct.GetDodaArray((short) 2).get(0).ftype);
        // A file with only a record length has no schema resource, so GetDodaArray throws 408
        // instead of returning an empty list.
        ct.OpenCtFile(3, data("bare.dat", "reclen 4"), 0);
        try {
            ct.GetDodaArray((short) 3);
            fail();
        } catch (JCtree.CtreeException e) {
            assertEquals(408, e.Error);
            assertEquals("Resource not found.", e.getMessage());
        }

        Structures.REC_DSC rd = new Structures.REC_DSC();
        rd.oldrln = 12;
        rd.newrln = 14;
        byte[] buf = { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 };
        // Widening from 12 to 14 bytes keeps the old bytes and zero-fills the two new ones. All
        // fourteen 9s in buf are overwritten, which shows that the read fills the new length.
        assertEquals(0, ct.AlterSchema(0, rd));
        ct.FirstRecord((short) 0, buf);
        assertArrayEquals(new byte[] { 1, 0, 0, 0, 'a', 'n', 'n', 0, 0, 0, 0, 0, 0, 0 }, buf);
        rd.oldrln = 14;
        rd.newrln = 5;
        ct.AlterSchema(0, rd);
        assertEquals(5, ct.VRecordLength((short) 0));
    }

    @Test
    public void keysAreCountedAndOrdered() throws Exception {
        ct.OpenCtFile(0, customers(), 0);
        ct.AddRecord((short) 0, rec(0, "zoe"));
        assertEquals(3, ct.NbrOfKeyEntries((short) 1));
        assertEquals(48, ct.NbrOfKeyEntries((short) 0));
        byte[] key = new byte[4];
        // The results depend on the position argument: 3 at position 0, 2 from key {1} at position
        // 1 with id 2 written into key, and 0 at position 2.
        assertEquals(3, ct.GetORDKey((short) 1, new byte[4], 0, key));
        assertEquals(2, ct.GetORDKey((short) 1, new byte[] { 1 }, 1, key));
        assertEquals(2, key[0]);
        assertEquals(0, ct.GetORDKey((short) 1, new byte[] { 1 }, 2, key));
    }

    @Test
    public void resourcesAreFoundByName() throws Exception {
        ct.OpenCtFile(0, customers(), 0);
        byte[] res = new byte[64];
        // The 22 returned is the bytes written. That is an 8-byte header holding the fixture's
        // numbers 1 and 7 at bytes 0 and 4, then "greeting", a NUL and "hello" (8 + 14).
        assertEquals(22, ct.GetCtResource((short) 0, "greeting".getBytes(), res, 0));
        assertEquals(1, res[0]);
        assertEquals(7, res[4]);
        assertEquals("greeting\0hello", new String(res, 8, 14));
        // A missing resource comes back as the return code 408 here, while GetDodaArray throws the
        // same code.
        assertEquals(408, ct.GetCtResource((short) 0, "missing".getBytes(), res, 0));
    }
}
