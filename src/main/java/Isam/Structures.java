/*
 * Holds the plain data objects exchanged with the native layer in JCtree: GETIFIL returns an
 * IFIL_STRUCT, DecodeConvMap a CONVMAP_STRUCT, DecodeDodaStruct a DATOBJ_STRUCT, GETXCREBLK an
 * XCREBLK_STRUCT, and AlterSchema takes a REC_DSC. Most classes are bare public fields; the
 * exceptions are the list-building add methods, DATOBJ_STRUCT's enum lookup, RESOURCE_STRUCT's
 * sized buffer and NOTIFY_STRUCT, which parses a raw little-endian byte array itself. An
 * IFIL_STRUCT owns a list of IIDX_STRUCT and each IIDX_STRUCT owns a list of ISEG_STRUCT, so a
 * file's index layout is a two-level tree built by addIIDX and addISEG.
 */
package Isam;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Class definition for cTree structures.
 */
public class Structures {

    /**
     * One key segment; bare fields with no constructor, so all start at zero until assigned.
     */
    public static class ISEG_STRUCT {

        public short soffset;
        public short slength;
        public int segmode;
    }

    public static class IIDX_STRUCT {

        public short ikeylen;
        public int ikeytyp;
        public short ikeydup;
        public short inulkey;
        public short iempchr;
        public short inumseg;
        /**
         * Starts as an empty list per instance, so addISEG never meets null; its size is not
         * checked against inumseg.
         */
        public ArrayList<ISEG_STRUCT> seg = new ArrayList<ISEG_STRUCT>();
        public String ridxnam;
        public String aidxnam;
        public long altseq;
        public byte pvbyte;

        /**
         * Appends in call order, so segments keep the order they were added, and duplicates are
         * kept.
         */
        public void addISEG(ISEG_STRUCT segment) {
            this.seg.add(segment);
        }
    }

    public static class IFIL_STRUCT {

        public String pfilnam;
        public short dfilno;
        public short dreclen;
        public short dxtdsiz;
        public int dfilmod;
        public short dnumidx;
        public short ixtdsiz;
        public int ifilmod;
        /**
         * Per-instance empty list that addIIDX appends to; its size is not checked against
         * dnumidx.
         */
        public ArrayList<IIDX_STRUCT> ix = new ArrayList<IIDX_STRUCT>();
        public String rfstfld;
        public String rlstfld;
        public short tfilno;
        /**
         * Defaults to false until something assigns it.
         */
        public boolean isValid;

        public void addIIDX(IIDX_STRUCT index) {
            this.ix.add(index);
        }
    }

    /**
     * Returned by JCtree.GetSchemaMap; the no-arg constructor leaves every field zero.
     */
    public static class CONVMAP_STRUCT {
        public byte flavor;
        public byte align;
        public byte flddelm;
        public byte padding;
        public int maplen;
        /**
         * JCtree.GetDodaArray uses this as its loop bound, so it sets how many DATOBJ_STRUCT
         * entries the schema list gets.
         */
        public int nbrflds;
        public int nbrblks;

        public CONVMAP_STRUCT() {
        }

        public CONVMAP_STRUCT(byte flavor, byte align, byte flddelm, byte padding, int maplen, int nbrflds, int nbrblks) {
            this.flavor = flavor;
            this.align = align;
            this.flddelm = flddelm;
            this.padding = padding;
            this.maplen = maplen;
            this.nbrflds = nbrflds;
            this.nbrblks = nbrblks;
        }

    }

    /**
     * One field description in the list GetDodaArray builds; data and formattedValue hold a value
     * alongside the description.
     */
    public static class DATOBJ_STRUCT {

        public String fsymb;
        public int fadr;
        public Enums.FIELD_TYPE ftype;
        public short flen;
        public short fwhat;
        public short flev;
        public short fhrc;
        public short frsv;
        public long fusrp;
        public long frsrv;

        public DATOBJ_STRUCT(String fieldName, Enums.FIELD_TYPE fieldType, short fieldLength) {
            this.fsymb = fieldName;
            this.ftype = fieldType;
            this.flen = fieldLength;
            // Both constructors set data to null and formattedValue to an empty string, so
            // formattedValue is not null right after construction.
            data = null;
            formattedValue = "";
        }

        public DATOBJ_STRUCT() {
            data = null;
            formattedValue = "";
        }
        public Object data;
        public String formattedValue;

        /**
         * Maps a raw numeric type to FIELD_TYPE by a linear scan of values(), taking the first
         * constant whose value field matches; a number matching no constant sets UNKNOWN.
         */
        public void SetEnum(int value) {
            // The try covers the whole scan; any exception is swallowed and ftype keeps its
            // previous value.
            try {
                for (Enums.FIELD_TYPE ft : Enums.FIELD_TYPE.values()) {
                    if (ft.value == value) {
                        ftype = ft;
                        return;
                    }
                }
                ftype = Enums.FIELD_TYPE.UNKNOWN;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Bare field holder with no methods, so every field starts at zero; JCtree.GetFileHeader fills
     * a raw byte array rather than this class.
     */
    public static class HEADER_STRUCT {

        public int phyrec1;
        public int delstk1;
        public int numrec1;
        public int reshdr1;
        public int lstmbr1;
        public int sernum1;
        public int nument1;
        public int root1;

        public int fileid;
        public int servid;
        public short verson;
        public short recszh;
        public short reclen;
        public short extsiz;
        public short flmode;
        public short logtyp;
        public short maxkbl;
        public short maxkbn;
        public byte updflg;
        public byte ktype;
        public byte keydup;
        public byte deltyp;
        public byte keypad;
        public byte flflvr;
        public byte flalgn;
        public byte flpntr;
        public short clstyp;
        public short length;
        public short nmem;
        public short kmem;
        public int lanchr1;
        public int supid;
        public int hdrpos1;
        public int sihdr;
        public int timeid;
        public short suptyp;
        public short maxmrk;
        public short namlen;
        public short xflmod;
        public int defrel;
        public int hghtrn;
        public int hdrseq1;
        public int tstamp;
        public int camanc;
        public int xtdhdr1;
        public int cretrn;

        public int phyrec2;
        public int delstk2;
        public int numrec2;
        public int reshdr2;
        public int lstmbr2;
        public int sernum2;
        public int nument2;
        public int root2;

        public int seganc2;
        public int seganc1;
        public int lxtsiz;
        public int fxtsiz;
        public int flmode2;
        public int segsiz2;
        public int segsiz1;
        public int mxfilz2;
        public int mxfilz1;

        public int sghdrz;
        public int lanchr2;
        public int segmax;
        public int hdrpos2;
        public int x8sign;
        public int timeid2;

        public int seglst;
        public int prawno;
        public int flmode3;
        public int hghtrn2;
        public int hdrseq2;
        public int tstamp2;

        public int dskful;
        public int xtdhdr2;
        public int cretrn2;

        public short hsrlpos;
        public short hsrllen;
        public short crsv1;
        public short crsv2;

        public int prtkey;
        public int splcnt;
        public int xtdcmp;

        public int idxhgt;

        public int dstent1;
        public int dstent2;

        public int dstsegx;
        public int dstsegn;
        public int dstsegs0_0;
        public int dstsegs0_1;
        public int dstsegs0_2;
        public int dstsegs0_3;
        public int dstsegl_0;
        public int dstsegl_1;
        public int dstsegl_2;
        public int dstsegl_3;
        public int dstsegs1_0;
        public int dstsegs1_1;
        public int dstsegs1_2;
        public int dstsegs1_3;
        public int dstsegs2_0;
        public int dstsegs2_1;
        public int dstsegs2_2;
        public int dstsegs2_3;
        public int dstrsvd_0;
        public int dstrsvd_1;
        public int dstrsvd_2;
        public int dstrsvd_3;
        public int dstrsvd_4;
        public int dstrsvd_5;
        public int dstrsvd_6;
        public int dstrsvd_7;
        public int darhdr2;
        public int darhdr1;
        public byte darnbr_0;
        public byte darnbr_1;
        public byte darnbr_2;
        public byte darnbr_3;
        public byte darnbr_4;
        public byte darnbr_5;
        public byte darnbr_6;
        public byte darnbr_7;
        public int pinstnc;
        public int avlfhdr2;
        public long pprgent8;
        public long pachent8;
    }

    /**
     * Returned by JCtree.GetXtdCreateBlock; all sixteen fields are 32-bit ints.
     */
    public static class XCREBLK_STRUCT {

        public int x8mode;
        public int segsiz;
        public int mxfilzhw;
        public int mxfilzlw;
        public int fxtsiz;
        public int lxtsiz;
        public int segmax;
        public int dskful;
        public int filkey;
        public int prtkey;
        public int splval;
        public int rs4_0;
        public int rs4_1;
        public int rs4_2;
        public int instnc;
        public int callparm;
    }

    public static class RESOURCE_STRUCT {

        public int type;
        public int number;
        public int length;
        public long offset;
        public String name;
        public byte[] info;

        /**
         * info is sized from len at construction while the other fields stay zero or null until
         * assigned; a negative len throws NegativeArraySizeException.
         */
        public RESOURCE_STRUCT(int len) {
            info = new byte[len];
        }
    }

    /**
     * Decodes a raw notification buffer into fields; every field is a long even though each is
     * filled from a 4-byte int.
     */
    public static class NOTIFY_STRUCT {

        public long action;
        public long actor;
        public long tranhw;
        public long tranlw;
        public long opcode;
        public long objhandle;
        public long idxmemno;
        public long contents;
        public long controls;
        public long datahw;
        public long datalw;
        public long auxdhw;
        public long auxdlw;
        public long varlen;
        public long extra;

        /**
         * Fields are little-endian 4-byte ints and varlen is read at index 52, so data needs at least
         * 56 bytes or IndexOutOfBoundsException is thrown.
         */
        public NOTIFY_STRUCT(byte[] data) {
            // Wrapping shares the caller's array without copying, and LITTLE_ENDIAN fixes the byte
            // order, so bytes 01 00 00 00 at offset 0 give action 1.
            ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int pos = 0;
            // getInt(pos) is an absolute read that neither uses nor moves the buffer's position,
            // so pos alone tracks the offset; the int is sign-extended into the long, so bytes FF
            // FF FF FF give -1, not 4294967295.
            this.action = buf.getInt(pos);
            pos += 4;
            this.actor = buf.getInt(pos);
            pos += 4;
            this.tranhw = buf.getInt(pos);
            pos += 4;
            this.tranlw = buf.getInt(pos);
            pos += 4;
            // Offsets advance by 4: opcode sits at 16, controls at 32 and auxdlw at 48.
            this.opcode = buf.getInt(pos);
            pos += 4;
            this.objhandle = buf.getInt(pos);
            pos += 4;
            this.idxmemno = buf.getInt(pos);
            pos += 4;
            this.contents = buf.getInt(pos);
            pos += 4;
            this.controls = buf.getInt(pos);
            pos += 4;
            this.datahw = buf.getInt(pos);
            pos += 4;
            this.datalw = buf.getInt(pos);
            pos += 4;
            this.auxdhw = buf.getInt(pos);
            pos += 4;
            this.auxdlw = buf.getInt(pos);
            pos += 4;
            this.varlen = buf.getInt(pos);
            // extra receives the offset itself, 52 at this point, not a value read from the
            // buffer.
            this.extra = pos;
        }

    }

    /**
     * Passed to JCtree.AlterSchema, which hands it by reference to the native ctAlterSchema; bare
     * long fields with no constructor, so all start at zero.
     */
    public static class REC_DSC {

        /* used by alter schema */
        public long rdtype;
        public long rdcount;
        public long oldrln;
        public long newrln;
        public long prdspec;
    }
}
