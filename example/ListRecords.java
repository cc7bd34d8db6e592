/*
 * Opens the data file named in args[0] as file number 0 and prints each schema field's name, type,
 * offset and length. It then prints every variable-length record as one line of field values
 * joined by " | ", and closes the file and the session. Reads start at the first record and
 * continue until one throws.
 */
import Isam.JCtree;
import Isam.Structures;
import java.util.ArrayList;

/**
 * Prints the schema fields and the records of the data file named on the command line:
 * java -Djava.library.path=target/native -cp target/classes example/ListRecords.java example/customers.dat
 */
public class ListRecords {

    public static void main(String[] args) throws Exception {
        JCtree ct = new JCtree();
        ct.InitISAM();
        if (ct.OpenCtFile(0, args[0], 0) != 0) {
            System.err.println("cannot open " + args[0] + ": error " + ct.GetIsamError());
            System.exit(1);
        }
        ArrayList<Structures.DATOBJ_STRUCT> fields = ct.GetDodaArray((short) 0);
        for (Structures.DATOBJ_STRUCT f : fields) {
            System.out.println(f.fsymb + " " + f.ftype + " offset " + f.fadr + " length " + f.flen);
        }
        byte[] rec = new byte[4096];
        try {
            // The loop has no condition, so only an exception ends it. The catch treats error 101,
            // which RecordsTest shows after the last record, as the normal end; any other error
            // propagates and skips the closes.
            for (ct.FirstVRecord(0, rec); ; ct.NextVRecord(0, rec)) {
                StringBuilder line = new StringBuilder();
                for (Structures.DATOBJ_STRUCT f : fields) {
                    line.append(line.length() > 0 ? " | " : "").append(value(rec, f));
                }
                System.out.println(line);
            }
        } catch (JCtree.CtreeException e) {
            if (e.Error != 101) {
                throw e;
            }
        }
        ct.CloseCtFile(0);
        ct.CloseIsam();
    }

    /** Text for CT_CHAR fields, else the field's bytes as a little-endian number. */
    private static String value(byte[] rec, Structures.DATOBJ_STRUCT f) {
        if (f.ftype == Isam.Enums.FIELD_TYPE.CT_CHAR) {
            return new String(rec, f.fadr, f.flen).replace("\0", "");
        }
        long v = 0;
        for (int i = f.flen - 1; i >= 0; i--) {
            // Bytes are taken from the highest down and shifted in, so 01 00 00 00 gives 1; the &
            // 0xFF stops a negative byte from sign-extending.
            v = v << 8 | (rec[f.fadr + i] & 0xFF);
        }
        return Long.toString(v);
    }
}
