/*
 * A plain stand-in for the native c-tree client library (libmtclijni64.so), not the real engine: a small
 * single-process engine behind JCtree's natives. Data files are plain text in the stand-in's own format
 * (README.md); records live in memory while a file is open.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define N(type, name) JNIEXPORT type JNICALL Java_Isam_JCtree_##name
#define A JNIEnv *env, jobject self
/** The running native's own name, without "Java_Isam_JCtree_". */
#define FN (__func__ + 17)
#define E(c) fail(env, self, FN, c)
#define OPEN(no) File *f = file(env, self, FN, no); if (!f) return code
#define LEN(a) (*env)->GetArrayLength(env, a)
#define GET(a, n, b) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) (b))
#define PUT(a, n, b) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) (b))
#define STR "Ljava/lang/String;"

typedef struct { int off, len; unsigned char *b; } Rec;
typedef struct { char name[64]; int type, len; } Field;
typedef struct { int off, len, dup; } Index;
typedef struct { int type, num; char name[64]; char *text; } Res;

/** An open data file or superfile host. Everything from reclen on is what load() reads. */
typedef struct {
    char path[4096];
    int mode, no, nq, nop, ncon;     /* open mode, file number, notification queue, opcode mask, contents */
    int reclen, hi, cur, gap, nf, nix, nres, n, nmem, host;
    Field *f; Index *ix; Res *res; Rec *rec; struct dirent **mem;
} File;

typedef struct Msg { int len; struct Msg *next; unsigned char b[]; } Msg;
typedef struct { char *name; Msg *head; int open; } Queue;

static int fils, started, code, syserr, trans, tran, owner, logon, thrmax, thrn, thrinit;
static int ninst, current = -1, nqueue;
static long long lastoff;
/** slot[i] is the file that number i belongs to; key[i] is 0 for its data file, k + 1 for its index k. */
static File **slot;
static int *key;
static char logpath[4096], tmpdir[4096], node[33];
static char **inst;
static Queue *queue;

/** Sets error c: kept for GetIsamErrorCode, handed to the object's SetError, and logged while logging is on. */
static int fail(JNIEnv *env, jobject self, const char *fn, int c) {
    code = c;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "SetError", "(I)V");
    (*env)->CallVoidMethod(env, self, m, c);
    if (logon) {
        FILE *log = fopen(logpath, "a");
        if (log) {
            fprintf(log, "%s %d\n", fn, c);
            fclose(log);
        }
    }
    return c;
}

static char *cstr(JNIEnv *env, jstring s, char *buf, int size) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

static void le(unsigned char *p, long long v, int bytes) {
    for (int k = 0; k < bytes; k++) p[k] = (unsigned char) (v >> (8 * k));
}

static int rd(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24;
}

/** The file open as number no; NULL after 22 (not started, out of range) or 26 (not open). */
static File *file(JNIEnv *env, jobject self, const char *fn, int no) {
    if (!started || no < 0 || no >= fils) {
        fail(env, self, fn, 22);
        return NULL;
    }
    if (!slot[no]) fail(env, self, fn, 26);
    return slot[no];
}

/** The first of n free consecutive file numbers, or -1. */
static int avail(int n) {
    for (int i = 0, run = 0; i < fils; i++) {
        run = slot[i] ? 0 : run + 1;
        if (run == n) return i - n + 1;
    }
    return -1;
}

/** Appends record bytes b (taken over) at the next offset and makes it current. */
static void append(File *f, unsigned char *b, int len) {
    f->rec = realloc(f->rec, (f->n + 1) * sizeof *f->rec);
    f->rec[f->n] = (Rec) { ++f->hi, len, b };
    f->cur = f->n++;
    f->gap = 0;
}

static int regular(const struct dirent *d) {
    return d->d_type == DT_REG;
}

/** Frees what load() read. */
static void clear(File *f) {
    for (int k = 0; k < f->n; k++) free(f->rec[k].b);
    for (int k = 0; k < f->nres; k++) free(f->res[k].text);
    for (int k = 0; k < f->nmem; k++) free(f->mem[k]);
    free(f->rec), free(f->f), free(f->ix), free(f->res), free(f->mem);
    memset(&f->reclen, 0, sizeof *f - ((char *) &f->reclen - (char *) f));
}

/** Reads f->path: a superfile host for a folder, else the data file format. 0, or 12 with syserr. */
static int load(File *f) {
    struct stat st;
    char *line = NULL, w[16];
    size_t cap = 0;
    int k, given = 0;
    FILE *in;
    if (!stat(f->path, &st) && S_ISDIR(st.st_mode)) {
        f->host = 1;
        f->nmem = scandir(f->path, &f->mem, regular, alphasort);
        return 0;
    }
    if (!(in = fopen(f->path, "r"))) {
        syserr = errno;
        return 12;
    }
    while (getline(&line, &cap, in) > 0) {
        char *p;
        line[strcspn(line, "\r\n")] = 0;
        if (sscanf(line, "%15s%n", w, &k) < 1 || w[0] == '#') continue;
        p = line + k;
        if (!strcmp(w, "reclen")) {
            given = f->reclen = atoi(p);
        } else if (!strcmp(w, "field")) {
            f->f = realloc(f->f, (f->nf + 1) * sizeof *f->f);
            Field *d = &f->f[f->nf++];
            sscanf(p, "%63s %d %d", d->name, &d->type, &d->len);
        } else if (!strcmp(w, "index")) {
            f->ix = realloc(f->ix, (f->nix + 1) * sizeof *f->ix);
            Index *x = &f->ix[f->nix++];
            sscanf(p, "%d %d %d", &x->off, &x->len, &x->dup);
        } else if (!strcmp(w, "resource")) {
            f->res = realloc(f->res, (f->nres + 1) * sizeof *f->res);
            Res *r = &f->res[f->nres++];
            k = 0;
            sscanf(p, "%d %d %63s %n", &r->type, &r->num, r->name, &k);
            r->text = strdup(p + k);
        } else if (!strcmp(w, "record")) {
            p += strspn(p, " ");
            int len = strspn(p, "0123456789abcdefABCDEF") / 2;
            unsigned char *b = malloc(len + 1);
            for (k = 0; k < len; k++) sscanf(p + 2 * k, "%2hhx", &b[k]);
            append(f, b, len);
        }
    }
    free(line);
    fclose(in);
    for (k = 0; !given && k < f->nf; k++) f->reclen += f->f[k].len;
    f->cur = -1;
    return 0;
}

/** Writes f in the data file format, first into the temp folder (else beside it), then renames it into place. */
static int save(JNIEnv *env, jobject self, const char *fn, File *f) {
    char tmp[8300];
    const char *base = strrchr(f->path, '/');
    FILE *o;
    if (tran || f->host) return 0;
    if (*tmpdir) snprintf(tmp, sizeof tmp, "%s/%s.tmp", tmpdir, base ? base + 1 : f->path);
    else snprintf(tmp, sizeof tmp, "%s.tmp", f->path);
    if (!(o = fopen(tmp, "w"))) {
        syserr = errno;
        return fail(env, self, fn, 12);
    }
    fprintf(o, "reclen %d\n", f->reclen);
    for (int k = 0; k < f->nf; k++) fprintf(o, "field %s %d %d\n", f->f[k].name, f->f[k].type, f->f[k].len);
    for (int k = 0; k < f->nix; k++) fprintf(o, "index %d %d %d\n", f->ix[k].off, f->ix[k].len, f->ix[k].dup);
    for (int k = 0; k < f->nres; k++) {
        Res *r = &f->res[k];
        fprintf(o, "resource %d %d %s %s\n", r->type, r->num, r->name, r->text);
    }
    for (int k = 0; k < f->n; k++) {
        fputs("record ", o);
        for (int i = 0; i < f->rec[k].len; i++) fprintf(o, "%02x", f->rec[k].b[i]);
        fputc('\n', o);
    }
    fclose(o);
    if (rename(tmp, f->path)) {
        syserr = errno;
        return fail(env, self, fn, 12);
    }
    return 0;
}

/** Opens name as number no (-1: the first free run when any is set) with its indexes after it. */
static int open1(JNIEnv *env, jobject self, const char *fn, int no, jstring name, int mode, int any) {
    File *f;
    int need;
    if (!started || no < (any ? -1 : 0) || no >= fils) return fail(env, self, fn, 22), -1;
    f = calloc(1, sizeof *f);
    cstr(env, name, f->path, sizeof f->path);
    if (load(f)) {
        free(f);
        return fail(env, self, fn, 12), -1;
    }
    need = 1 + f->nix;
    if (no < 0) no = avail(need);
    else if (no + need > fils) no = -2;
    for (int k = 0; no >= 0 && k < need; k++) if (slot[no + k]) no = -1;
    if (no < 0) {
        clear(f);
        free(f);
        return fail(env, self, fn, no == -2 ? 22 : 46), -1;
    }
    f->mode = mode;
    f->no = no;
    for (int k = 0; k < need; k++) slot[no + k] = f, key[no + k] = k;
    return no;
}

static int close1(JNIEnv *env, jobject self, const char *fn, File *f) {
    int rc = save(env, self, fn, f);
    for (int k = 0; k <= f->nix; k++) slot[f->no + k] = NULL;
    clear(f);
    free(f);
    return rc;
}

static void closeall(JNIEnv *env, jobject self, const char *fn) {
    for (int i = 0; started && i < fils; i++) if (slot[i] && !key[i]) close1(env, self, fn, slot[i]);
    free(slot);
    free(key);
    slot = NULL;
    key = NULL;
    started = 0;
}

static int start(JNIEnv *env, jobject self, const char *fn, int n) {
    closeall(env, self, fn);
    fils = n;
    slot = calloc(n, sizeof *slot);
    key = calloc(n, sizeof *key);
    started = 1;
    return 0;
}

N(jshort, INTISAM)(A, jshort bufs, jshort n, jshort sect) {
    return start(env, self, FN, n);
}

N(jshort, INTISAMX)(A, jshort bufs, jshort n, jshort sect, jshort dbufs, jshort profile, jstring user,
        jstring word, jstring server) {
    return start(env, self, FN, n);
}

N(jshort, CLISAM)(A) {
    closeall(env, self, FN);
    return 0;
}

N(jshort, cttestfunc)(A) {
    return started ? 0 : E(22);
}

/** The index of the registered instance name, or -1. */
static int instance(JNIEnv *env, jstring name) {
    char s[256];
    cstr(env, name, s, sizeof s);
    for (int i = 0; i < ninst; i++) if (!strcmp(inst[i], s)) return i;
    return -1;
}

N(jshort, REGCTREE)(A, jstring name) {
    char s[256];
    if (instance(env, name) >= 0) return E(518);
    inst = realloc(inst, (ninst + 1) * sizeof *inst);
    inst[ninst] = strdup(cstr(env, name, s, sizeof s));
    current = ninst++;
    return 0;
}

N(jint, SWTCTREE)(A, jstring name) {
    int i = instance(env, name);
    if (i < 0) return E(446);
    current = i;
    return 0;
}

N(jshort, UNRCTREE)(A, jstring name) {
    int i = instance(env, name);
    if (i < 0) return E(446);
    if (current == i) current = -1;
    free(inst[i]);
    inst[i] = inst[--ninst];
    if (current == ninst) current = i;
    return 0;
}

N(jstring, WCHCTREE)(A) {
    return current < 0 ? NULL : (*env)->NewStringUTF(env, inst[current]);
}

N(jshort, SETNODE)(A, jstring name) {
    cstr(env, name, node, sizeof node);
    return 0;
}

N(jint, GetIsamErrorCode)(A) {
    return code;
}

N(jint, GetSystemErrorCode)(A) {
    return syserr;
}

N(jint, SETLOGPATH)(A, jstring path, jint on) {
    if (path) cstr(env, path, logpath, sizeof logpath);
    logon = on;
    return 0;
}

N(jint, ctThrdInit)(A, jint max, jint mode) {
    thrmax = max;
    thrn = 0;
    thrinit = 1;
    return 0;
}

N(jint, ctThrdAttach)(A) {
    if (!thrinit) return E(22);
    if (thrn >= thrmax) return E(600);
    thrn++;
    return 0;
}

N(jint, ctThrdDetach)(A) {
    if (thrn) thrn--;
    return 0;
}

N(jint, ctThrdTerm)(A) {
    thrinit = thrn = 0;
    return 0;
}

N(jint, ctOWNER)(JNIEnv *env, jclass c) {
    return owner;
}

N(void, ctSetOWNER)(JNIEnv *env, jclass c, jint id) {
    owner = id;
}

N(void, ctSetCtTempDirName)(A, jstring path) {
    *tmpdir = 0;
    if (path) cstr(env, path, tmpdir, sizeof tmpdir);
}

N(jshort, SYSCFG)(A, jintArray cfg) {
    jint v[3] = { fils, 0, ninst };
    for (int i = 0; started && i < fils; i++) v[1] += slot[i] && !key[i];
    (*env)->SetIntArrayRegion(env, cfg, 0, 3, v);
    return 0;
}

/* Files */

N(jshort, OPNFIL)(A, jshort no, jstring name, jshort mode) {
    return open1(env, self, FN, no, name, mode, 0) < 0 ? code : 0;
}

N(jshort, OPNRFIL)(A, jshort no, jstring name, jshort mode) {
    return open1(env, self, FN, no, name, mode, 1);
}

N(jshort, CLSFIL)(A, jshort no) {
    OPEN(no);
    return close1(env, self, FN, f);
}

N(jshort, CLRFIL)(A, jshort no) {
    OPEN(no);
    return close1(env, self, FN, f);
}

N(jshort, AVLFILNUM)(A, jshort n) {
    if (!started) return E(22);
    int no = avail(n);
    return no < 0 ? (E(46), -1) : no;
}

/* Records */

/** The open queue of handle h, or NULL. */
static Queue *open_queue(int h) {
    return h >= 0 && h < nqueue && queue[h].open ? &queue[h] : NULL;
}

/** Puts message m last on q, or first where lifo is set. */
static void push(Queue *q, Msg *m, int lifo) {
    Msg **p;
    for (p = &q->head; !lifo && *p; p = &(*p)->next) {}
    m->next = *p;
    *p = m;
}

/** Writes a notification of action (1 add, 2 delete, 4 rewrite) of record r to the file's queue, if asked. */
static void notify(File *f, int action, Rec *r) {
    Queue *q = open_queue(f->nq);
    int image = f->ncon & 4 && action != 2 ? r->len : 0, extra = (f->ncon & 2 ? 32 : 0) + image;
    long long v[14] = { action, owner, (long long) tran >> 32, tran, f->nop, f->no, 0, f->ncon, 0,
        (long long) r->off >> 32, r->off, 0, 0, extra };
    Msg *m;
    if (!(f->nop & action) || !q) return;
    m = calloc(1, sizeof *m + 56 + extra);
    m->len = 56 + extra;
    for (int k = 0; k < 14; k++) le(m->b + 4 * k, v[k], 4);
    if (f->ncon & 2) memcpy(m->b + 56, node, strlen(node));
    memcpy(m->b + m->len - image, r->b, image);
    push(q, m, 0);
}

/** 1 when a unique index already holds the key of record bytes b. */
static int taken(File *f, const unsigned char *b, int len) {
    for (int k = 0; k < f->nix; k++) {
        Index *x = &f->ix[k];
        for (int i = 0; !x->dup && x->off + x->len <= len && i < f->n; i++)
            if (x->off + x->len <= f->rec[i].len && !memcmp(f->rec[i].b + x->off, b + x->off, x->len)) return 1;
    }
    return 0;
}

static int add(JNIEnv *env, jobject self, const char *fn, int no, jbyteArray data, int len, int fixed) {
    File *f = file(env, self, fn, no);
    unsigned char *b;
    if (!f) return code;
    if (fixed) len = f->reclen ? f->reclen : LEN(data);
    if (len > LEN(data)) return fail(env, self, fn, 153);
    GET(data, len, b = malloc(len + 1));
    if (taken(f, b, len)) {
        free(b);
        return fail(env, self, fn, 2);
    }
    append(f, b, len);
    notify(f, 1, &f->rec[f->cur]);
    return save(env, self, fn, f);
}

N(jshort, ADDREC)(A, jshort no, jbyteArray data) {
    return add(env, self, FN, no, data, 0, 1);
}

N(jshort, ADDVREC)(A, jshort no, jbyteArray data, jint len) {
    return add(env, self, FN, no, data, len, 0);
}

/**
 * Reads the first (0), next (1), previous (2), last (3) or current (4) record into data and makes it
 * current. A V read (v) gives 153 for a short buffer and returns the record's length.
 */
static int readrec(JNIEnv *env, jobject self, const char *fn, int no, jbyteArray data, int how, int v) {
    File *f = file(env, self, fn, no);
    int i, len;
    if (!f) return code;
    if (how == 1 || how == 2 || how == 4) {
        if (f->cur < 0 || (how == 4 && f->gap)) return fail(env, self, fn, 100);
        i = how == 4 ? f->cur : how == 2 ? f->cur - 1 : f->gap ? f->cur : f->cur + 1;
    } else {
        i = how ? f->n - 1 : 0;
    }
    if (i < 0 || i >= f->n) return fail(env, self, fn, 101);
    len = f->rec[i].len;
    if (v && LEN(data) < len) return fail(env, self, fn, 153);
    PUT(data, len < LEN(data) ? len : LEN(data), f->rec[i].b);
    f->cur = i;
    f->gap = 0;
    return v ? len : 0;
}

N(jshort, FRSREC)(A, jshort no, jbyteArray d) { return readrec(env, self, FN, no, d, 0, 0); }
N(jshort, NXTREC)(A, jshort no, jbyteArray d) { return readrec(env, self, FN, no, d, 1, 0); }
N(jshort, PRVREC)(A, jshort no, jbyteArray d) { return readrec(env, self, FN, no, d, 2, 0); }
N(jshort, LSTREC)(A, jshort no, jbyteArray d) { return readrec(env, self, FN, no, d, 3, 0); }
N(jint, RRDREC)(A, jshort no, jbyteArray d) { return readrec(env, self, FN, no, d, 4, 0); }
N(jint, FRSVREC)(A, jshort no, jbyteArray d) { return readrec(env, self, FN, no, d, 0, 1); }
N(jint, NXTVREC)(A, jshort no, jbyteArray d) { return readrec(env, self, FN, no, d, 1, 1); }
N(jint, PRVVREC)(A, jshort no, jbyteArray d) { return readrec(env, self, FN, no, d, 2, 1); }
N(jint, LSTVREC)(A, jshort no, jbyteArray d) { return readrec(env, self, FN, no, d, 3, 1); }
N(jint, REDVREC)(A, jshort no, jbyteArray d) { return readrec(env, self, FN, no, d, 4, 1); }

/** The current record of f, or NULL after 100. */
static Rec *current_rec(JNIEnv *env, jobject self, const char *fn, File *f) {
    if (f->cur >= 0 && !f->gap) return &f->rec[f->cur];
    fail(env, self, fn, 100);
    return NULL;
}

/** Replaces the current record with len bytes of data (-1: the fixed length), or only its first len (part). */
static int rewrite(JNIEnv *env, jobject self, const char *fn, int no, jbyteArray data, int len, int part) {
    File *f = file(env, self, fn, no);
    Rec *r;
    if (!f || !(r = current_rec(env, self, fn, f))) return code;
    if (len < 0) len = f->reclen ? f->reclen : LEN(data);
    if (len > LEN(data)) return fail(env, self, fn, 153);
    if (part) {
        len = len < r->len ? len : r->len;
    } else {
        r->b = realloc(r->b, len + 1);
        r->len = len;
    }
    GET(data, len, r->b);
    notify(f, 4, r);
    return save(env, self, fn, f);
}

N(jint, RWTREC)(A, jshort no, jbyteArray d) { return rewrite(env, self, FN, no, d, -1, 0); }
N(jint, RWTVREC)(A, jshort no, jbyteArray d, jint len) { return rewrite(env, self, FN, no, d, len, 0); }
N(jint, RWTPREC)(A, jshort no, jbyteArray d, jint len) { return rewrite(env, self, FN, no, d, len, 1); }

/** Deletes the current record; the next NXTREC reads the one after it. */
static int delrec(JNIEnv *env, jobject self, const char *fn, int no) {
    File *f = file(env, self, fn, no);
    Rec *r, gone;
    if (!f || !(r = current_rec(env, self, fn, f))) return code;
    gone = *r;
    memmove(r, r + 1, (--f->n - f->cur) * sizeof *r);
    f->gap = 1;
    notify(f, 2, &gone);
    free(gone.b);
    return save(env, self, fn, f);
}

N(jint, DELREC)(A, jshort no) { return delrec(env, self, FN, no); }
N(jint, DELVREC)(A, jshort no) { return delrec(env, self, FN, no); }

N(jint, GETCURP)(A, jshort no) {
    OPEN(no);
    Rec *r = current_rec(env, self, FN, f);
    return r ? (lastoff = r->off) : 0;
}

N(jshort, SETCURI)(A, jshort no, jlong offset, jbyteArray data, jint len) {
    OPEN(no);
    for (int i = 0; i < f->n; i++) {
        if (f->rec[i].off == offset) {
            f->cur = i;
            f->gap = 0;
            return 0;
        }
    }
    return E(101);
}

N(jint, GETVLEN)(A, jshort no) {
    OPEN(no);
    Rec *r = current_rec(env, self, FN, f);
    return r ? r->len : code;
}

N(jint, DATENT)(A, jshort no) {
    OPEN(no);
    return f->n;
}

/* Transactions and locks */

N(jlong, TRANBEG)(A, jshort mode) {
    return tran = ++trans;
}

N(jint, TRANEND)(A, jshort mode) {
    int rc = 0;
    tran = 0;
    for (int i = 0; started && i < fils; i++) if (slot[i] && !key[i]) rc |= save(env, self, FN, slot[i]);
    return rc ? code : 0;
}

N(jint, TRANABT)(A) {
    tran = 0;
    for (int i = 0; started && i < fils; i++) {
        if (slot[i] && !key[i]) {
            clear(slot[i]);
            load(slot[i]);
        }
    }
    return 0;
}

N(jshort, LOKREC)(A, jshort no, jshort mode, jlong timeout) {
    OPEN(no);
    return 0;
}

N(jshort, LKISAM)(A, jshort nowait) {
    return 0;
}

/* File information */

/** A new object of the named Structures class, made by its no-argument constructor. */
static jobject make(JNIEnv *env, const char *name) {
    char c[64];
    snprintf(c, sizeof c, "Isam/Structures$%s", name);
    jclass k = (*env)->FindClass(env, c);
    return (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "()V"));
}

/** Sets the field name of o to v, or to s where its sig is a String's. */
static void set(JNIEnv *env, jobject o, const char *name, const char *sig, long long v, const char *s) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
    if (*sig == 'I') (*env)->SetIntField(env, o, id, v);
    else if (*sig == 'S') (*env)->SetShortField(env, o, id, v);
    else if (*sig == 'Z') (*env)->SetBooleanField(env, o, id, v);
    else (*env)->SetObjectField(env, o, id, s ? (*env)->NewStringUTF(env, s) : NULL);
}

N(jint, GETFIL)(A, jshort no, jshort mode) {
    OPEN(no);
    return mode == 1 ? f->mode : mode == 2 ? key[no] > 0 : mode == 3 ? 1 : E(446);
}

N(jint, GetCtFileHeader)(A, jshort no, jbyteArray header) {
    unsigned char h[46] = { 0 };
    OPEN(no);
    if (LEN(header) < 46) return E(153);
    le(h, f->hi, 4);
    le(h + 8, f->n, 4);
    le(h + 24, f->n, 4);
    le(h + 44, f->reclen, 2);
    PUT(header, 46, h);
    return 0;
}

N(jobject, GETIFIL)(A, jshort no) {
    File *f = file(env, self, FN, no);
    if (!f) return NULL;
    jobject o = make(env, "IFIL_STRUCT");
    set(env, o, "pfilnam", STR, 0, f->path);
    set(env, o, "dfilno", "S", f->no, NULL);
    set(env, o, "dreclen", "S", f->reclen, NULL);
    set(env, o, "dfilmod", "I", f->mode, NULL);
    set(env, o, "dnumidx", "S", f->nix, NULL);
    set(env, o, "rfstfld", STR, 0, f->nf ? f->f[0].name : NULL);
    set(env, o, "rlstfld", STR, 0, f->nf ? f->f[f->nf - 1].name : NULL);
    set(env, o, "isValid", "Z", 1, NULL);
    for (int k = 0; k < f->nix; k++) {
        jobject x = make(env, "IIDX_STRUCT"), s = make(env, "ISEG_STRUCT");
        set(env, x, "ikeylen", "S", f->ix[k].len, NULL);
        set(env, x, "ikeydup", "S", f->ix[k].dup, NULL);
        set(env, x, "inumseg", "S", 1, NULL);
        set(env, s, "soffset", "S", f->ix[k].off, NULL);
        set(env, s, "slength", "S", f->ix[k].len, NULL);
        (*env)->CallVoidMethod(env, x, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, x), "addISEG",
                "(LIsam/Structures$ISEG_STRUCT;)V"), s);
        (*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "addIIDX",
                "(LIsam/Structures$IIDX_STRUCT;)V"), x);
    }
    return o;
}

N(jobject, GETXCREBLK)(A, jshort no) {
    File *f = file(env, self, FN, no);
    if (!f) return NULL;
    jobject o = make(env, "XCREBLK_STRUCT");
    set(env, o, "mxfilzhw", "I", (long long) f->hi >> 32, NULL);
    set(env, o, "mxfilzlw", "I", f->hi, NULL);
    return o;
}

N(jstring, GETNAM)(A, jshort no, jshort mode) {
    File *f = file(env, self, FN, no);
    if (!f) return NULL;
    if (mode == 1) return (*env)->NewStringUTF(env, f->path);
    if (mode != 2 && mode != 3) return E(446), NULL;
    if (!f->nf) return E(101), NULL;
    return (*env)->NewStringUTF(env, f->f[mode == 2 ? 0 : f->nf - 1].name);
}

N(jstring, GETMNAME)(A, jshort no, jshort n) {
    File *f = file(env, self, FN, no);
    if (!f) return NULL;
    if (n < 0 || n >= f->nmem) return E(101), NULL;
    return (*env)->NewStringUTF(env, f->mem[n]->d_name);
}

N(jint, ctGETHGH)(A) {
    return lastoff >> 32;
}

/* Index keys */

N(jint, IDXENT)(A, jshort no) {
    OPEN(no);
    return key[no] ? f->n : E(48);
}

static Index *sorting;

static int bykey(const void *a, const void *b) {
    return memcmp((*(Rec **) a)->b + sorting->off, (*(Rec **) b)->b + sorting->off, sorting->len);
}

N(jlong, ORDKEY)(A, jshort no, jbyteArray target, jlong n, jbyteArray idxval) {
    File *f = file(env, self, FN, no);
    if (!f) return 0;
    if (!key[no]) return E(48), 0;
    Index *x = sorting = &f->ix[key[no] - 1];
    Rec **r = malloc((f->n + 1) * sizeof *r);
    unsigned char *t = calloc(1, x->len + 1);
    int i = 0, tlen = LEN(target);
    long long off = 0;
    for (int k = 0; k < f->n; k++) r[k] = &f->rec[k];
    qsort(r, f->n, sizeof *r, bykey);
    GET(target, tlen < x->len ? tlen : x->len, t);
    while (i < f->n && memcmp(r[i]->b + x->off, t, x->len) < 0) i++;
    i += n;
    if (i >= 0 && i < f->n) {
        PUT(idxval, LEN(idxval) < x->len ? LEN(idxval) : x->len, r[i]->b + x->off);
        lastoff = off = r[i]->off;
    } else {
        E(101);
    }
    free(r);
    free(t);
    return off;
}

/* Schema and resources */

N(jint, GETDODA)(A, jshort no, jint alloc, jbyteArray buf, jshort mode) {
    OPEN(no);
    unsigned char *b;
    int len = 16 + 4 * f->nf, at = 16;
    if (mode != 1 && mode != 4) return E(446), 0;
    if (!f->nf) return E(408), 0;
    if (mode == 4) for (int k = len = at = 0; k < f->nf; k++) len += 13 + strlen(f->f[k].name);
    b = calloc(1, len);
    if (mode == 1) {
        b[0] = 2, b[1] = 1, b[3] = ' ';
        le(b + 4, len, 4);
        le(b + 8, f->nf, 4);
        le(b + 12, 1, 4);
    }
    for (int k = 0, adr = 0; k < f->nf; adr += f->f[k++].len) {
        Field *d = &f->f[k];
        if (mode == 1) {
            le(b + at, d->len, 2);
            b[at + 2] = d->type;
            at += 4;
        } else {
            le(b + at, adr, 4);
            le(b + at + 4, d->type, 4);
            le(b + at + 8, d->len, 4);
            strcpy((char *) b + at + 12, d->name);
            at += 13 + strlen(d->name);
        }
    }
    if (alloc >= len) PUT(buf, len, b);
    free(b);
    return len;
}

N(jobject, DecodeDodaStruct)(A, jint index, jbyteArray doda) {
    int len = LEN(doda), at = 0;
    unsigned char *b = calloc(1, len + 1);
    jobject o = NULL;
    GET(doda, len, b);
    for (int k = 0; k < index && at + 12 < len; k++) at += 13 + strlen((char *) b + at + 12);
    if (at + 12 < len) {
        o = make(env, "DATOBJ_STRUCT");
        set(env, o, "fsymb", STR, 0, (char *) b + at + 12);
        set(env, o, "fadr", "I", rd(b + at), NULL);
        set(env, o, "flen", "S", rd(b + at + 8), NULL);
        (*env)->CallVoidMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "SetEnum", "(I)V"),
                rd(b + at + 4));
    }
    free(b);
    return o;
}

N(jobject, DecodeConvMap)(A, jbyteArray map) {
    unsigned char b[16];
    jclass k = (*env)->FindClass(env, "Isam/Structures$CONVMAP_STRUCT");
    GET(map, 16, b);
    return (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "(BBBBIII)V"), b[0], b[1], b[2], b[3],
            rd(b + 4), rd(b + 8), rd(b + 12));
}

N(jint, GETRES)(A, jshort no, jbyteArray resId, jbyteArray buf, jint alloc, jshort mode) {
    OPEN(no);
    char name[64] = { 0 };
    int n = LEN(resId);
    GET(resId, n < 63 ? n : 63, name);
    for (int k = 0; k < f->nres; k++) {
        Res *r = &f->res[k];
        int len = 9 + strlen(name) + strlen(r->text);
        if (strcmp(r->name, name)) continue;
        if (alloc < len) return E(153);
        unsigned char *b = malloc(len);
        le(b, r->type, 4);
        le(b + 4, r->num, 4);
        strcpy((char *) b + 8, name);
        memcpy(b + 9 + strlen(name), r->text, strlen(r->text));
        PUT(buf, len, b);
        free(b);
        return len;
    }
    return E(408);
}

N(jint, ctAlterSchema)(A, jint no, jobject rd) {
    OPEN(no);
    jclass c = (*env)->GetObjectClass(env, rd);
    long long from = (*env)->GetLongField(env, rd, (*env)->GetFieldID(env, c, "oldrln", "J"));
    int to = (*env)->GetLongField(env, rd, (*env)->GetFieldID(env, c, "newrln", "J"));
    for (int k = 0; k < f->n; k++) {
        Rec *r = &f->rec[k];
        if (r->len != from) continue;
        r->b = realloc(r->b, to + 1);
        if (to > r->len) memset(r->b + r->len, 0, to - r->len);
        r->len = to;
    }
    f->reclen = to;
    return save(env, self, FN, f);
}

/* Queues, notifications and SQL routing */

/** The open queue of handle h, or NULL after 90. */
static Queue *handle(JNIEnv *env, jobject self, const char *fn, int h) {
    Queue *q = open_queue(h);
    if (!q) fail(env, self, fn, 90);
    return q;
}

N(jint, ctSysQueueOpen)(A, jstring name, jint maxid) {
    char s[256];
    cstr(env, name, s, sizeof s);
    for (int h = 0; h < nqueue; h++) if (queue[h].open && !strcmp(queue[h].name, s)) return h;
    queue = realloc(queue, (nqueue + 1) * sizeof *queue);
    queue[nqueue] = (Queue) { strdup(s), NULL, 1 };
    return nqueue++;
}

static int enqueue(JNIEnv *env, jobject self, const char *fn, int h, jbyteArray data, int lifo) {
    Queue *q = handle(env, self, fn, h);
    Msg *m;
    if (!q) return code;
    m = malloc(sizeof *m + LEN(data));
    m->len = LEN(data);
    GET(data, m->len, m->b);
    push(q, m, lifo);
    return 0;
}

N(jint, ctSysQueueWrite)(A, jint h, jbyteArray data, jint mtype) {
    return enqueue(env, self, FN, h, data, 0);
}

N(jint, ctSysQueueLIFOWrite)(A, jint h, jbyteArray data, jint mtype) {
    return enqueue(env, self, FN, h, data, 1);
}

N(jint, ctSysQueueRead)(A, jint h, jbyteArray data, jint wait, jlong mtype) {
    Queue *q = handle(env, self, FN, h);
    Msg *m;
    int n, rc = 0;
    if (!q) return code;
    if (!(m = q->head)) return E(156);
    q->head = m->next;
    n = LEN(data);
    PUT(data, m->len < n ? m->len : n, m->b);
    if (m->len > n) rc = E(638);
    free(m);
    return rc;
}

N(jint, ctSysQueueCount)(A, jint h) {
    Queue *q = handle(env, self, FN, h);
    int n = 0;
    if (!q) return -code;
    for (Msg *m = q->head; m; m = m->next) n++;
    return n;
}

N(jint, ctSysQueueMlen)(A, jint h, jlong len) {
    Queue *q = handle(env, self, FN, h);
    if (!q) return -code;
    return q->head ? q->head->len : -E(156);
}

N(jint, ctSysQueueClose)(A, jint h) {
    Queue *q = handle(env, self, FN, h);
    if (!q) return code;
    while (q->head) {
        Msg *m = q->head;
        q->head = m->next;
        free(m);
    }
    free(q->name);
    q->open = 0;
    return 0;
}

N(jint, ctNotify)(A, jint opcode, jint no, jint h, jint contents, jint controls) {
    OPEN(no);
    if (controls & 1) {
        f->nop = 0;
        return 0;
    }
    if (!handle(env, self, FN, h)) return code;
    f->nq = h;
    f->nop = opcode;
    f->ncon = contents;
    return 0;
}

static void append_sb(JNIEnv *env, jobject sb, const char *s) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sb), "append",
            "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
    (*env)->CallObjectMethod(env, sb, m, (*env)->NewStringUTF(env, s));
}

N(jint, CTSQLCTL)(A, jobject qryType, jstring sql, jobject fileNbr) {
    char s[8192], *w[256], num[16];
    int n = 0;
    cstr(env, sql, s, sizeof s);
    for (char *t = strtok(s, " \t\r\n,;()"); t && n < 256; t = strtok(NULL, " \t\r\n,;()")) w[n++] = t;
    for (char *c = n ? w[0] : ""; *c; c++) *c = toupper((unsigned char) *c);
    append_sb(env, qryType, n ? w[0] : "");
    for (int k = 0; k + 1 < n; k++) {
        if (strcasecmp(w[k], "FROM") && strcasecmp(w[k], "INTO") && strcasecmp(w[k], "UPDATE")) continue;
        for (int i = 0; started && i < fils; i++) {
            if (!slot[i] || key[i]) continue;
            char *b = strrchr(slot[i]->path, '/'), *e;
            b = b ? b + 1 : slot[i]->path;
            e = strrchr(b, '.');
            int len = e ? e - b : (int) strlen(b);
            if ((int) strlen(w[k + 1]) == len && !strncasecmp(b, w[k + 1], len)) {
                snprintf(num, sizeof num, "%d", i);
                append_sb(env, fileNbr, num);
                return 0;
            }
        }
        break;
    }
    return E(101);
}
