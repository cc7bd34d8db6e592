/*
 * Wraps a native ISAM client library behind Java methods: most wrappers narrow their int arguments
 * to the short or int the private native declaration expects, forward the call and return its
 * status unchanged. The library is loaded in the constructors, so no native method can run until
 * an instance exists. A per-instance lastError, changed through SetError and ClearLastError, is
 * what the variable-record navigation methods and GetSymbolicNames consult after their native
 * call. GetDodaArray chains GetSchemaMap, two sized GetDoda calls and DecodeDoda to turn a file's
 * schema into a list of field descriptions.
 */
package Isam;

import java.util.ArrayList;

/**
 * JNI wrapper around the native c-tree client library.
 */
public class JCtree {

    /**
     * A checked exception that carries a numeric code in Error alongside the message, so callers
     * of FirstVRecord, LastVRecord, NextVRecord, PreviousVRecord, GetIFile, GetDodaArray and
     * GetSchemaMap must catch or declare it.
     */
    public static class CtreeException extends Exception {

        /**
         * Set by the constructors: -999 when no code is given, otherwise the code passed in.
         */
        public int Error;

        public CtreeException(String message) {
            super(message);
            this.Error = -999;
        }

        public CtreeException(String message, int errorcode) {
            // Code 408 replaces the caller's message with a fixed text; any other code keeps the
            // message, e.g. ("NextVRecord", 101) yields message "NextVRecord" and Error 101.
            super(errorcode == 408 ? "Resource not found." : message);
            this.Error = errorcode;
        }
    }

    /**
     * Per-instance error value read by GetLastError; the V-record navigation methods throw
     * whenever it is nonzero after their native call.
     */
    private int lastError;
    public boolean IsMultiThreaded = false;

    public JCtree() {
        //Default library name, suffixed with the JVM data model (32/64).
        System.loadLibrary("mtclijni" + System.getProperty("sun.arch.data.model"));
    }

    public JCtree(String lib) {
        //Alternate library name, suffixed with the JVM data model (32/64).
        System.loadLibrary(lib + System.getProperty("sun.arch.data.model"));
    }

    public long Get64(int hw, int lw) {
        // Masking lw stops its sign from spreading into the high word: hw=1, lw=-1 gives
        // 4294967296 + 4294967295 = 8589934591, whereas adding -1 unmasked would give 4294967295.
        return ((long) hw << 32) + (lw & 0xFFFFFFFFL);
    }

    public void ClearLastError() {
        this.lastError = 0;
    }

    public int GetLastError() {
        return this.lastError;
    }

    public void SetError(int error) {
        this.lastError = error;
    }
    private native int TRANABT();

    public int Abort() {
        return TRANABT();
    }
    private native short ADDREC(short filNbr, byte[] data);

    public short AddRecord(short fileNbr, byte[] data) {
        return ADDREC(fileNbr, data);
    }
    private native short ADDVREC(short filNbr, byte[] data, int len);

    public short AddVRecord(short fileNbr, byte[] data, int len) {
        return ADDVREC(fileNbr, data, len);
    }
    private native short AVLFILNUM(short fileNbr);

    public short AvailableFileNbr(Integer fileNbr) {
        // shortValue() narrows the Integer to 16 bits, and a null argument throws
        // NullPointerException before the native call.
        return AVLFILNUM(fileNbr.shortValue());
    }
    private native short CLSFIL(short ctrnum);

    public short CloseCtFile(int ctrnum) {
        // The (short) cast keeps only the low 16 bits, so a number above 32767 wraps, e.g. 40000
        // arrives as -25536; the same holds for every int-to-short cast in these wrappers.
        return CLSFIL((short) ctrnum);
    }
    private native long TRANBEG(short mode);

    public long Begin(int mode) {
        return TRANBEG((short) mode);
    }
    private native int TRANEND(short mode);

    public int Commit(int mode) {
        return TRANEND((short) mode);
    }
    private native short CLISAM();

    public short CloseIsam() {
        return CLISAM();
    }
    private native short CLRFIL(short ctrnum);

    public short CloseRFile(int ctrnum) {
        return CLRFIL((short) ctrnum);
    }
    private native int GETCURP(short fileNbr);

    /**
     * Package-private, like the other wrappers without public, so only classes in package Isam can
     * reach it.
     */
    int CurrentFileOffset(short fileno) {
        return GETCURP(fileno);
    }
    private native int DELREC(short fileNbr);

    int DeleteRecord(short fileNbr) {
        return DELREC(fileNbr);
    }
    private native int DELVREC(short fileNbr);

    int DeleteVRecord(short fileNbr) {
        return DELVREC(fileNbr);
    }
    private native short FRSREC(short fileNbr, byte[] data);

    int FirstRecord(short fileNbr, byte[] data) {
        return FRSREC(fileNbr, data);
    }
    private native int FRSVREC(short filNbr, byte[] data);

    public int FirstVRecord(int filNbr, byte[] data) throws CtreeException {
        // The native return value is passed back unchanged; failure is judged from lastError
        // instead.
        int retcode = FRSVREC((short) filNbr, data);
        // Any nonzero lastError at this point throws, including one left from an earlier call if
        // nothing has cleared it, so callers may need ClearLastError before navigating.
        if (this.GetLastError() != 0) {
            throw new CtreeException("FirstVRecord", this.GetLastError());
        }
        return retcode;
    }
    private native int GetCtFileHeader(short fileNbr, byte[] header);

    public int GetFileHeader(short fileNbr, byte[] header) {
        return GetCtFileHeader(fileNbr, header);
    }
    private native int ctGETHGH();

    public int GetHighWord() {
        return ctGETHGH();
    }
    private native Structures.IFIL_STRUCT GETIFIL(short filNbr);

    /**
     * Declares CtreeException, but nothing in the Java body throws it; the native result is
     * returned as is.
     */
    public Structures.IFIL_STRUCT GetIFile(short filNbr) throws CtreeException {
        return GETIFIL(filNbr);
    }

    private native int GETFIL(short filnbr, short infotype);

    public int GetCtFileInfo(short filnbr, Enums.GETFIL_MODE infotype) {
        // Passes the enum's numeric value field, not its ordinal, as the info selector.
        return GETFIL(filnbr, (short) infotype.value);
    }
    private native int GETRES(short fHandle, byte[] resId, byte[] _data, int alloc, short type);

    int GetCtResource(short fHandle, byte[] resId, byte[] _data, int type) {
        // The buffer's own length is sent as its capacity, so the native side is told exactly how
        // much room _data has; a null _data throws NullPointerException.
        return GETRES(fHandle, resId, _data, _data.length, (short) type);
    }

    private native int GETDODA(short filnbr, int alloc, byte[] dataDesc, short what);

    /**
     * Private, reached through GetDodaArray and GetSchemaMap; like GetCtResource it takes the
     * capacity from the array length, and both callers treat a return of zero as failure.
     */
    private int GetDoda(short filnbr, byte[] doda, Enums.GETDODA_MODE what) {
        return GETDODA(filnbr, doda.length, doda, (short) what.value);
    }

    public ArrayList<Structures.DATOBJ_STRUCT> GetDodaArray(short fileno) throws CtreeException {
        // Fetching the map first supplies nbrflds, the number of fields decoded below, and throws
        // before any DODA call if the map cannot be read.
        Structures.CONVMAP_STRUCT map = this.GetSchemaMap(fileno);
        byte[] doda = new byte[1];
        //Call with 1 byte to get the return code = doda length.
        int err = GetDoda(fileno, doda, Enums.GETDODA_MODE.SCHEMA_DODA);
        // Zero means no length was reported, so there is nothing to size the real buffer with.
        if (err == 0) {
            throw new CtreeException("GetSchemaMap", GetLastError());
        }
        // A reported length of, say, 120 allocates exactly 120 bytes for the second call.
        doda = new byte[err];
        //Pull down schema and parse.
        err = GetDoda(fileno, doda, Enums.GETDODA_MODE.SCHEMA_DODA);
        // The second call must also return nonzero; only then is the buffer decoded.
        if (0 == err) {
            throw new CtreeException("GetSchemaMap", GetLastError());
        } else {
            ArrayList<Structures.DATOBJ_STRUCT> list = new ArrayList<Structures.DATOBJ_STRUCT>();
            // One DecodeDoda call per field index from 0 to nbrflds-1 against the same buffer,
            // e.g. nbrflds 3 decodes indices 0, 1 and 2, and nbrflds 0 returns an empty list.
            for (int x = 0; x < map.nbrflds; x++) {
                list.add(DecodeDoda(x, doda));
            }
            return list;
        }
    }
    private native Structures.DATOBJ_STRUCT DecodeDodaStruct(int index, byte[] doda);

    /**
     * Public route to the native decoder that GetDodaArray calls once per field index.
     */
    public Structures.DATOBJ_STRUCT DecodeDoda(int index, byte[] doda) {
        return DecodeDodaStruct(index, doda);
    }

    private native int GetIsamErrorCode();

    public int GetIsamError() {
        return GetIsamErrorCode();
    }
    private native String GETMNAME(short fNumber, short mNumber);

    public String GetSuperFileNames(short fNumber, short mNumber) {
        return GETMNAME(fNumber, mNumber);
    }
    private native Structures.CONVMAP_STRUCT DecodeConvMap(byte[] map);

    public Structures.CONVMAP_STRUCT GetSchemaMap(int fnumber) throws CtreeException {
        // The map is read into a fixed 8192-byte buffer, and the whole buffer is handed to
        // DecodeConvMap whatever nonzero length the native call reports.
        byte[] mapArray = new byte[8192];
        int err = GetDoda((short) fnumber, mapArray, Enums.GETDODA_MODE.SCHEMA_MAP);
        if (err == 0) {
            throw new CtreeException("GetSchemaMap", GetLastError());
        } else {
            return DecodeConvMap(mapArray);
        }
    }
    private native String GETNAM(short filNbr, short nametype);

    public int GetSymbolicNames(short fileNbr, StringBuilder file, Enums.GETNAM_MODE nametype) {
        // Appends to the caller's builder without clearing it, so reusing a builder accumulates
        // names; a null result from GETNAM would append the text "null".
        file.append(GETNAM(fileNbr, (short) nametype.value));
        // Returns lastError, not a status from GETNAM.
        return GetLastError();
    }
    private native long ORDKEY(short fnum, byte[] key, long maxsiz, byte[] ComparisonBuffer);

    public long GetORDKey(short fnum, byte[] key, long maxsiz, byte[] ComparisonBuffer) {
        return ORDKEY(fnum, key, maxsiz, ComparisonBuffer);
    }
    private native int GetSystemErrorCode();

    public int GetSysIoError() {
        return GetSystemErrorCode();
    }
    private native Structures.XCREBLK_STRUCT GETXCREBLK(short filnbr);

    public Structures.XCREBLK_STRUCT GetXtdCreateBlock(short filnbr) {
        return GETXCREBLK(filnbr);
    }
    private native static int ctOWNER();

    public int GetOwner() {
        return ctOWNER();
    }
    private native short INTISAM(short fileNbr, short recCt, short keyCount);

    public short InitISAM() {
        // Fixed defaults: 10, 10 and 16 for the file, record and key counts, in that order.
        return INTISAM((short) 10, (short) 10, (short) 16);
    }

    public short InitISAM(int fileNumReqd, int recsReqd, int keysReqd) {
        return INTISAM((short) fileNumReqd, (short) recsReqd, (short) keysReqd);
    }
    private native short INTISAMX(short fileNumReqd, short recsReqd, short keysReqd, short keySegmentsReqd, short profile, String ownerPrefix, String ownerName, String defMapFile);

    public short InitISAMXtd(int fileNumReqd, int recsReqd, int keysReqd, int keySegReqd, Enums.USER_PROF profile, String ownerPrefix, String ownerName, String defMapFile) {
        // Unlike the other enum-taking wrappers, the profile is converted through its value()
        // method, which supplies the short directly.
        return INTISAMX((short) fileNumReqd, (short) recsReqd, (short) keysReqd, (short) keySegReqd, profile.value(), ownerPrefix, ownerName, defMapFile);
    }
    private native short cttestfunc();

    public short KeepAlive() {
        return cttestfunc();
    }
    private native int IDXENT(short fileno);

    public int NbrOfKeyEntries(short fileno) {
        return IDXENT(fileno);
    }
    private native int DATENT(short fileno);

    public int NbrOfRecords(short fileno) {
        return DATENT(fileno);
    }
    private native short LSTREC(short file, byte[] data);

    public int LastRecord(int file, byte[] data) {
        return LSTREC((short) file, data);
    }
    private native int LSTVREC(short filNbr, byte[] data);

    public int LastVRecord(int filNbr, byte[] data) throws CtreeException {
        int retcode = LSTVREC((short) filNbr, data);
        if (this.GetLastError() != 0) {
            throw new CtreeException("LastVRecord", this.GetLastError());
        }
        return retcode;
    }
    private native short LOKREC(short filno, short mode, long timeout);

    public int LockCtData(int filno, int mode, long timeout) {
        // timeout stays a long end to end; only filno and mode are narrowed, and the short status
        // is widened to int on return.
        return LOKREC((short) filno, (short) mode, timeout);
    }
    private native short LKISAM(short noWait);

    public int LockIsam(int noWait) {
        return LKISAM((short) noWait);
    }
    private native short NXTREC(short file, byte[] data);

    public int NextRecord(int file, byte[] data) {
        return NXTREC((short) file, data);
    }
    private native int NXTVREC(short filNbr, byte[] data);

    public int NextVRecord(int filNbr, byte[] data) throws CtreeException {
        int retcode = NXTVREC((short) filNbr, data);
        if (this.GetLastError() != 0) {
            throw new CtreeException("NextVRecord", this.GetLastError());
        }
        return retcode;
    }
    private native short OPNFIL(short ffopnnum, String name, short mode);

    public short OpenCtFile(int fretnum, String name, int fmode) {
        return OPNFIL((short) fretnum, name, (short) fmode);
    }
    private native short OPNRFIL(short fretnum, String name, short fmode);

    public short OpenFileWithResource(int fretnum, String name, int fmode) {
        return OPNRFIL((short) fretnum, name, (short) fmode);
    }
    private native short PRVREC(short file, byte[] data);

    public int PreviousRecord(int file, byte[] data) {
        return PRVREC((short) file, data);
    }
    private native int PRVVREC(short filNbr, byte[] data);

    public int PreviousVRecord(int filNbr, byte[] data) throws CtreeException {
        int retcode = PRVVREC((short) filNbr, data);
        if (this.GetLastError() != 0) {
            throw new CtreeException("PreviousVRecord", this.GetLastError());
        }
        return retcode;
    }
    private native short REGCTREE(String CTREECFG);

    public short RegisterCtree(String CTREECFG) {
        return REGCTREE(CTREECFG);
    }
    private native int RRDREC(short file, byte[] data);

    int ReReadRecord(short filNbr, byte[] data) {
        return RRDREC(filNbr, data);
    }
    private native int RWTREC(short file, byte[] data);

    int ReWriteRecord(short filNbr, byte[] data) {
        return RWTREC(filNbr, data);
    }

    private native int RWTPREC(short file, byte[] data, int len);

    int ReWritePartialRecord(short filNbr, byte[] partData, int len) {
        return RWTPREC(filNbr, partData, len);
    }
    private native int RWTVREC(short file, byte[] data, int len);

    int ReWriteVRecord(short filNbr, byte[] data, int len) {
        return RWTVREC(filNbr, data, len);
    }
    private native int REDVREC(short filNbr, byte[] curtData);

    int ReReadVRecord(short filNbr, byte[] curtData) {
        return REDVREC(filNbr, curtData);
    }
    private native int SETLOGPATH(String logFilePath, int turnOnOff);

    public int SetLogPath(String logFilePath, Enums.LOG_MODE turnOnOff) {
        return SETLOGPATH(logFilePath, turnOnOff.value);
    }
    private native short SETNODE(String nodeName);

    public void SetNodeName(String nodeName) {
        // The native status is discarded, so callers cannot see whether the node name was
        // accepted.
        SETNODE(nodeName);
    }
    private native static void ctSetOWNER(int owner_id);

    public void SetOwner(int owner_id) {
        ctSetOWNER(owner_id);
    }
    private native short SETCURI(short fNum, long offset, byte[] data, int offFlg);

    public int SetRecord(int fNum, long offset, byte[] data, int offFlg) {
        // The offset goes through as a long, while the short status is widened to int on return.
        return SETCURI((short) fNum, offset, data, offFlg);
    }
    private native int CTSQLCTL(StringBuilder qryType, String sqlQuery, StringBuilder fileNbr);

    public int SQLCTL(StringBuilder qryType, String sqlQuery, StringBuilder fileNbr) {
        // The wrapper passes the caller's two builder references through unchanged.
        return CTSQLCTL(qryType, sqlQuery, fileNbr);
    }
    private native short SYSCFG(int[] cfg);

    public short SysCfg(int[] cfg) {
        
        return SYSCFG(cfg);
    }
    private native int ctThrdAttach();

    public int ThreadAttach() {
        return ctThrdAttach();
    }
    private native int ctThrdDetach();

    public int ThreadDetach() {
        return ctThrdDetach();
    }
    private native int ctThrdInit(int maxThrd, int mode);

    public int ThrdInit(int maxThrd, Enums.THREAD_MODE mode) {
        return ctThrdInit(maxThrd, mode.value);
    }

    private native int ctThrdTerm();

    public int ThreadTerm() {
        return ctThrdTerm();
    }
    private native void ctSetCtTempDirName(String path);

    public void SetTempPath(String path) {
        ctSetCtTempDirName(path);
    }
    private native int SWTCTREE(String newClientName);

    public int SwitchCtree(String newClientName) {
        return SWTCTREE(newClientName);
    }
    private native short UNRCTREE(String CTREECFG);

    public short UnRegisterCtree(String CTREECFG) {
        return UNRCTREE(CTREECFG);
    }
    private native int GETVLEN(short FILNO);

    public int VRecordLength(short FILNO) {
        return GETVLEN(FILNO);
    }
    private native String WCHCTREE();

    public String WhichCtree() {
        return WCHCTREE();
    }
    private native int ctNotify(int opcode, int fnum, int rnum, int hint, int utyp);

    public int Notify(Enums.CTNOTIFY_OPCODE opcode, int fnum, int rnum, Enums.CTNOTIFY_CONTENT hint, Enums.CTNOTIFY_CONTROLS utyp) {
        // Each of the three enums is reduced to its value field before the native call; fnum and
        // rnum pass as plain ints.
        return ctNotify(opcode.value, fnum, rnum, hint.value, utyp.value);
    }
    private native int ctSysQueueClose(int key);

    public int SysQueueClose(int key) {
        return ctSysQueueClose(key);
    }
    private native int ctSysQueueCount(int key);

    public int SysQueueCount(int key) {
        return ctSysQueueCount(key);
    }
    private native int ctSysQueueOpen(String path, int maxid);

    public int SysQueueOpen(String path, int maxid) {
        return ctSysQueueOpen(path, maxid);
    }
    private native int ctSysQueueMlen(int key, long len);

    public int SysQueueMlen(int key, long len) {
        return ctSysQueueMlen(key, len);
    }
    private native int ctSysQueueRead(int key, byte[] data, int wait, long mtype);

    public int SysQueueRead(int key, byte[] data, int wait, long mtype) {
        return ctSysQueueRead(key, data, wait, mtype);
    }
    private native int ctSysQueueLIFOWrite(int key, byte[] data, int mtype);

    public int SysQueueLIFOWrite(int key, byte[] data, int mtype) {
        return ctSysQueueLIFOWrite(key, data, mtype);
    }
    private native int ctSysQueueWrite(int key, byte[] data, int mtype);

    public int SysQueueWrite(int key, byte[] data, int mtype) {
        return ctSysQueueWrite(key, data, mtype);
    }
    private native int ctAlterSchema(int fileHandle, Structures.REC_DSC rd);

    public int AlterSchema(int fileHandle, Structures.REC_DSC rd) {
        // The REC_DSC object is passed by reference, so the native call sees the caller's own
        // instance and its five long fields.
        return ctAlterSchema(fileHandle, rd);
    }
}
