/*
 * Pairs each named constant with a fixed numeric code, grouped by the library call or result it
 * belongs to: field types, schema and file-info request modes, name lookups, user profiles,
 * logging, threading and change notifications. All enums except USER_PROF expose the code as a
 * public final int field.
 */
package Isam;

/**
 * Numeric codes that JCtree hands to the native library, and that it hands back.
 */
public class Enums {

    /** Schema field types; any number not listed decodes as UNKNOWN. */
    public enum FIELD_TYPE {
        /**
         * InfoTest shows a field declared with type 99 reading back as UNKNOWN, whose -1 matches
         * none of the listed codes.
         */
        CT_BOOL(8), CT_CHAR(16), CT_INT2(33), CT_INT4(51), CT_ARRAY(128), CT_INT8(231), UNKNOWN(-1);

        public final int value;

        FIELD_TYPE(int value) {
            this.value = value;
        }
    }

    public enum GETDODA_MODE {
        SCHEMA_MAP(1), SCHEMA_DODA(4);

        public final int value;

        GETDODA_MODE(int value) {
            this.value = value;
        }
    }

    public enum GETFIL_MODE {
        FILMOD(1), FILTYP(2), BEGBYT(3);

        public final int value;

        GETFIL_MODE(int value) {
            this.value = value;
        }
    }

    public enum GETNAM_MODE {
        FILNAM(1), FRSFLD(2), LSTFLD(3);

        public final int value;

        GETNAM_MODE(int value) {
            this.value = value;
        }
    }

    public enum USER_PROF {
        USERPRF_NTKEY(1), USERPRF_SAVENV(2);

        /**
         * USER_PROF alone keeps its code as a short behind an accessor. The constructor's cast
         * keeps the low 16 bits, which leaves the listed codes unchanged.
         */
        private final short value;

        USER_PROF(int value) {
            this.value = (short) value;
        }

        public short value() {
            return value;
        }
    }

    public enum LOG_MODE {
        /**
         * SessionTest shows that while ON is set, a failing call is appended to the given log
         * path, and that after OFF nothing more is written.
         */
        OFF(0), ON(1);

        public final int value;

        LOG_MODE(int value) {
            this.value = value;
        }
    }

    public enum THREAD_MODE {
        DEFAULT(0);

        public final int value;

        THREAD_MODE(int value) {
            this.value = value;
        }
    }

    public enum CTNOTIFY_OPCODE {
        ctNT_ADDREC(1), ctNT_DELREC(2), ctNT_RWTREC(4), ctNT_ISMUPD(7);

        public final int value;

        CTNOTIFY_OPCODE(int value) {
            this.value = value;
        }
    }

    public enum CTNOTIFY_CONTENT {
        ctNT_CON_NODNAM(2), ctNT_CON_RECBUF(4);

        public final int value;

        CTNOTIFY_CONTENT(int value) {
            this.value = value;
        }
    }

    public enum CTNOTIFY_CONTROLS {
        /**
         * Passing ctNT_CTL_STOP with the same opcode and queue as an earlier Notify ends those
         * messages; NotifyTest sees none after it.
         */
        ctNT_CTL_NONE(0), ctNT_CTL_STOP(1);

        public final int value;

        CTNOTIFY_CONTROLS(int value) {
            this.value = value;
        }
    }
}
