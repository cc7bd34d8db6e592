package Isam;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A started session and data files in a temporary folder, for the tests. */
public abstract class Fixture {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    protected JCtree ct;

    @Before
    public void start() {
        ct = new JCtree();
        ct.InitISAM(10, 10, 16);
    }

    @After
    public void stop() {
        ct.CloseIsam();
    }

    /** Writes a data file of the given lines and returns its path. */
    protected String data(String name, String... lines) throws Exception {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /** customers: id (4 bytes, a unique index over it) and name (8), records 1 "ann", 2 "bob". */
    protected String customers() throws Exception {
        return data("customers.dat", "field id 51 4", "field name 16 8", "index 0 4 0",
                "resource 1 7 greeting hello", "record " + hex(rec(1, "ann")), "record " + hex(rec(2, "bob")));
    }

    protected static byte[] rec(int id, String name) {
        byte[] b = new byte[12];
        b[0] = (byte) id;
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, b, 4, name.length());
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
