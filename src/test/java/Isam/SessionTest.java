/*
 * Checks the session lifecycle, named instances, error codes and the log, thread slots, and the
 * owner and temp-path settings. The fixture starts a JCtree for each test. The JCtree built in
 * sessionStartsAndEnds is never started by it, so KeepAlive returns 22 until InitISAMXtd runs.
 */
package Isam;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** The session, client instances, error codes and the log, threads and settings. */
public class SessionTest extends Fixture {

    @Test
    public void sessionStartsAndEnds() {
        JCtree other = new JCtree("mtclijni");
        // CloseIsam returns 0 even on a session that was never started.
        assertEquals(0, other.CloseIsam());
        assertEquals(22, other.KeepAlive());
        assertEquals(22, other.GetLastError());
        assertEquals(0, other.InitISAMXtd(4, 6, 16, 32, Enums.USER_PROF.USERPRF_NTKEY, "", "admin", ""));
        assertEquals(0, other.KeepAlive());
        int[] cfg = new int[3];
        assertEquals(0, other.SysCfg(cfg));
        // The first SysCfg value echoes the second number passed to InitISAMXtd, which is 6.
        assertEquals(6, cfg[0]);
        // InitISAM on a session that is already started still returns 0.
        assertEquals(0, other.InitISAM());
        assertEquals(0, other.KeepAlive());
    }

    @Test
    public void instancesRegisterSwitchAndUnregister() {
        assertEquals(0, ct.RegisterCtree("first"));
        assertEquals(0, ct.RegisterCtree("second"));
        // The latest registration becomes current until SwitchCtree selects another. cfg[2] is 2
        // while two instances are registered.
        assertEquals("second", ct.WhichCtree());
        assertEquals(0, ct.SwitchCtree("first"));
        assertEquals("first", ct.WhichCtree());
        int[] cfg = new int[3];
        ct.SysCfg(cfg);
        assertEquals(2, cfg[2]);
        assertEquals(446, ct.SwitchCtree("third"));
        assertEquals(0, ct.UnRegisterCtree("first"));
        // Unregistering the current instance leaves none current.
        assertNull(ct.WhichCtree());
        assertEquals(0, ct.UnRegisterCtree("second"));
        assertEquals(446, ct.UnRegisterCtree("second"));
    }

    @Test
    public void duplicateRegistrationIsShownAndLoggedWhileOn() throws Exception {
        File log = new File(dir.getRoot(), "errors.log");
        assertEquals(0, ct.SetLogPath(log.getPath(), Enums.LOG_MODE.ON));
        ct.RegisterCtree("twice");
        assertEquals(518, ct.RegisterCtree("twice"));
        assertEquals(518, ct.GetLastError());
        assertEquals(518, ct.GetIsamError());
        ct.SetLogPath(log.getPath(), Enums.LOG_MODE.OFF);
        ct.RegisterCtree("twice");
        ct.UnRegisterCtree("twice");
        // Only the failure made while logging was ON reaches the file, as a line with the call
        // name and code. The duplicate made after OFF is not written.
        assertEquals("REGCTREE 518\n", new String(Files.readAllBytes(log.toPath())));
    }

    @Test
    public void threadsStayWithinTheirLimit() {
        ct.ThreadTerm();
        assertEquals(22, ct.ThreadAttach());
        // ThrdInit(1) allows a single attached thread. A second attach returns 600 until a detach
        // frees the slot.
        assertEquals(0, ct.ThrdInit(1, Enums.THREAD_MODE.DEFAULT));
        assertEquals(0, ct.ThreadAttach());
        assertEquals(600, ct.ThreadAttach());
        assertEquals(0, ct.ThreadDetach());
        assertEquals(0, ct.ThreadAttach());
        assertEquals(0, ct.ThreadTerm());
    }

    @Test
    public void ownerAndTempPathAreKept() throws Exception {
        ct.SetOwner(42);
        assertEquals(42, ct.GetOwner());
        ct.OpenCtFile(0, customers(), 0);
        ct.SetTempPath(new File(dir.getRoot(), "missing").getPath());
        // With a temp folder that does not exist, AddRecord fails with 12. An existing folder lets
        // the next add succeed.
        assertEquals(12, ct.AddRecord((short) 0, rec(3, "cy")));
        ct.SetTempPath(dir.newFolder("tmp").getPath());
        assertEquals(0, ct.AddRecord((short) 0, rec(4, "dee")));
        int[] cfg = new int[3];
        ct.SysCfg(cfg);
        assertEquals(1, cfg[1]);
        ct.SetTempPath(null);
    }
}
