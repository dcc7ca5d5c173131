/*
 * Stand-in for ResProxy's native engine (libresproxy), which the project does not hold: a plain file
 * cache filled from CDNs and asset packs, C11 + pthreads + JNI only.
 *
 * Cache, under the paths NativeStart gets:
 *   <root>/index/<index>.txt    the index last fetched: first line its version hash, then one resource path a line
 *   <root>/res/<index>/<path>   resources fetched by Preload / PreloadRes or unpacked from an asset pack
 *   <cache>/res/<index>/<path>  resources fetched while serving them (the shared cache path)
 * A CDN holds <cdn url>[/<path bias>]/<index>/index.txt and the resources beside it. An asset pack named
 * after its index holds: a line with the version hash, then for each resource a line "<path> <size>"
 * followed by that many bytes.
 *
 * Downloads go through the Java DownloadURL, which answers in DownloadProgress and DownloadComplete; long
 * work goes through the Java RunOnWorkerThread, which comes back in RunOnWorkerThreadCB. The engine starts
 * no threads of its own: every call into Java is made on a thread that Java called in on, with that call's
 * JNIEnv, so no thread needs attaching. Java objects kept past a call are held as global refs.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>
#include <sys/stat.h>
#include <unistd.h>

#define PATH_LEN 1024
#define NAME_LEN 256

typedef struct { char url[PATH_LEN]; long long priority; } cdn_t;

typedef struct job {            /* a Preload or PreloadRes */
    char index[NAME_LEN];
    jobject cb;                 /* PreloadCallback */
    char **missing;             /* the paths still to fetch, one after another */
    int nmissing, next, loaded, total;
} job_t;

typedef struct ctx {            /* one download asked of Java */
    int id, cdn;
    char index[NAME_LEN], path[PATH_LEN], file[PATH_LEN];
    long streamed;              /* bytes handed to the stream so far */
    jobject detect;             /* DetectUpdateCallback, when this is an index.txt */
    jobject stream;             /* URLResponseStream filled as the bytes arrive, or NULL */
    job_t *job;                 /* the preload this belongs to, or NULL */
    struct ctx *next;
} ctx_t;

typedef struct pack {           /* the asset pack of an index, once asked for */
    char index[NAME_LEN];
    int status;                 /* 0 while asked, then the status NativeAssetPackComplete brought */
    jobject *waiting;           /* DetectUpdateCallbacks waiting for it */
    int nwaiting;
    struct pack *next;
} pack_t;

typedef struct task {           /* work handed to RunOnWorkerThread */
    void (*run)(JNIEnv *, struct task *);
    char index[NAME_LEN], path[PATH_LEN];
    jobject cb;
    jobjectArray names;
    jboolean flag;
    job_t *job;
} task_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_started, g_nextid = 1, g_ncdn;
static jobject g_proxy, g_assets;
static char g_prefix[PATH_LEN], g_root[PATH_LEN], g_cache[PATH_LEN];
static char *g_secret, *g_pubkey;   /* kept, not used */
static cdn_t *g_cdns;
static ctx_t *g_ctxs;
static pack_t *g_packs;

static jclass c_stat;
static jfieldID f_url, f_priority, f_bias;
static jmethodID m_download, m_runOnWorker, m_requestPack, m_releasePack;
static jmethodID m_openFile, m_openAsset, m_append, m_finish;
static jmethodID m_progress, m_complete, m_detected, m_sized, m_statInit;
static jmethodID m_assetOpen, m_inRead, m_inClose;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    (void) reserved;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass c = (*env)->FindClass(env, "com/evrivio/resproxy/ResProxy");
    m_download = (*env)->GetMethodID(env, c, "DownloadURL", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V");
    m_runOnWorker = (*env)->GetMethodID(env, c, "RunOnWorkerThread", "(J)V");
    m_requestPack = (*env)->GetMethodID(env, c, "RequestAssetPack", "(Ljava/lang/String;)V");
    m_releasePack = (*env)->GetMethodID(env, c, "ReleaseAssetPack", "(Ljava/lang/String;)V");
    c = (*env)->FindClass(env, "com/evrivio/resproxy/ResProxy$CDNItem");
    f_url = (*env)->GetFieldID(env, c, "url", "Ljava/lang/String;");
    f_priority = (*env)->GetFieldID(env, c, "priority", "J");
    f_bias = (*env)->GetFieldID(env, c, "cdnPathBias", "Ljava/lang/String;");
    c = (*env)->FindClass(env, "com/evrivio/resproxy/URLResponseStream");
    m_openFile = (*env)->GetMethodID(env, c, "openFile", "(Ljava/lang/String;)Z");
    m_openAsset = (*env)->GetMethodID(env, c, "openAsset", "(Ljava/lang/String;)Z");
    m_append = (*env)->GetMethodID(env, c, "append", "([B)V");
    m_finish = (*env)->GetMethodID(env, c, "finish", "(Z)V");
    c = (*env)->FindClass(env, "com/evrivio/resproxy/PreloadCallback");
    m_progress = (*env)->GetMethodID(env, c, "onProgress", "(III)V");
    m_complete = (*env)->GetMethodID(env, c, "onComplete", "()V");
    c = (*env)->FindClass(env, "com/evrivio/resproxy/DetectUpdateCallback");
    m_detected = (*env)->GetMethodID(env, c, "onResult", "(ILjava/lang/String;)V");
    c = (*env)->FindClass(env, "com/evrivio/resproxy/StorageSizeCallback");
    m_sized = (*env)->GetMethodID(env, c, "onResult", "([Lcom/evrivio/resproxy/StorageSizeStatItem;)V");
    c = (*env)->FindClass(env, "com/evrivio/resproxy/StorageSizeStatItem");
    c_stat = (*env)->NewGlobalRef(env, c);
    m_statInit = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;JJJJJJJJJ)V");
    c = (*env)->FindClass(env, "android/content/res/AssetManager");
    m_assetOpen = (*env)->GetMethodID(env, c, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    c = (*env)->FindClass(env, "java/io/InputStream");
    m_inRead = (*env)->GetMethodID(env, c, "read", "([B)I");
    m_inClose = (*env)->GetMethodID(env, c, "close", "()V");
    return (*env)->ExceptionCheck(env) ? JNI_ERR : JNI_VERSION_1_6;
}

/* ---- helpers ---- */

/* Reports and clears a Java exception thrown by the last call; true when there was one. */
static int exc(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    return 1;
}

static void jcopy(JNIEnv *env, jstring s, char *out, size_t n)
{
    out[0] = 0;
    if (!s)
        return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static char *jdup(JNIEnv *env, jstring s)
{
    char buf[PATH_LEN];
    jcopy(env, s, buf, sizeof buf);
    return s ? strdup(buf) : NULL;
}

/* A local ref to the started ResProxy, or NULL. */
static jobject proxy(JNIEnv *env)
{
    pthread_mutex_lock(&g_lock);
    jobject p = g_proxy ? (*env)->NewLocalRef(env, g_proxy) : NULL;
    pthread_mutex_unlock(&g_lock);
    return p;
}

static void call_with_name(JNIEnv *env, jmethodID m, const char *name)
{
    jobject p = proxy(env);
    jstring s = (*env)->NewStringUTF(env, name);
    if (p)
        (*env)->CallVoidMethod(env, p, m, s);
    exc(env);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, p);
}

static void index_file(char *out, const char *index, const char *ext)
{
    pthread_mutex_lock(&g_lock);
    snprintf(out, PATH_LEN, "%s/index/%s%s", g_root, index, ext);
    pthread_mutex_unlock(&g_lock);
}

static void res_file(char *out, int shared_cache, const char *index, const char *path)
{
    pthread_mutex_lock(&g_lock);
    snprintf(out, PATH_LEN, "%s/res/%s%s%s", shared_cache ? g_cache : g_root, index, *path ? "/" : "", path);
    pthread_mutex_unlock(&g_lock);
}

static int is_file(const char *p)
{
    struct stat st;
    return stat(p, &st) == 0 && S_ISREG(st.st_mode);
}

static void mkdirs_for(const char *file)
{
    char buf[PATH_LEN];
    snprintf(buf, sizeof buf, "%s", file);
    for (char *p = buf + 1; *p; p++)
        if (*p == '/') {
            *p = 0;
            mkdir(buf, 0700);
            *p = '/';
        }
}

/* Counts the files and bytes under dir; with del, deletes them and dir as it goes. */
static void walk(const char *dir, int del, long long *files, long long *bytes)
{
    DIR *d = opendir(dir);
    struct dirent *e;
    struct stat st;
    char p[PATH_LEN];
    if (!d)
        return;
    while ((e = readdir(d))) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, ".."))
            continue;
        snprintf(p, sizeof p, "%s/%s", dir, e->d_name);
        if (lstat(p, &st))
            continue;
        if (S_ISDIR(st.st_mode))
            walk(p, del, files, bytes);
        else {
            (*files)++;
            *bytes += st.st_size;
            if (del)
                unlink(p);
        }
    }
    closedir(d);
    if (del)
        rmdir(dir);
}

/* Drops every cached resource of an index. */
static void drop_res(const char *index)
{
    char dir[PATH_LEN];
    long long n = 0, b = 0;
    for (int k = 0; k < 2; k++) {
        res_file(dir, k, index, "");
        walk(dir, 1, &n, &b);
    }
}

static void trim(char *s)
{
    size_t n = strlen(s);
    while (n && (s[n - 1] == '\n' || s[n - 1] == '\r'))
        s[--n] = 0;
}

/* Reads an index file: its version hash, and its resource paths when paths is given. Their count, or -1. */
static int read_index(const char *file, char *hash, char ***paths)
{
    char line[PATH_LEN];
    int n = 0;
    FILE *f = fopen(file, "r");
    hash[0] = 0;
    if (paths)
        *paths = NULL;
    if (!f)
        return -1;
    if (fgets(line, sizeof line, f)) {
        trim(line);
        snprintf(hash, NAME_LEN, "%s", line);
    }
    while (fgets(line, sizeof line, f)) {
        trim(line);
        if (!*line)
            continue;
        if (paths) {
            *paths = realloc(*paths, (n + 1) * sizeof(char *));
            (*paths)[n] = strdup(line);
        }
        n++;
    }
    fclose(f);
    return n;
}

static void free_paths(char **paths, int n)
{
    for (int i = 0; i < n; i++)
        free(paths[i]);
    free(paths);
}

static int listed(const char *index, const char *path)
{
    char file[PATH_LEN], hash[NAME_LEN], **paths;
    index_file(file, index, ".txt");
    int n = read_index(file, hash, &paths), found = 0;
    for (int i = 0; i < n && !found; i++)
        found = !strcmp(paths[i], path);
    free_paths(paths, n > 0 ? n : 0);
    return found;
}

/* Reads a whole APK asset through the AssetManager NativeStart got; NULL when there is none. */
static char *read_asset(JNIEnv *env, const char *name, long *len)
{
    jobject assets;
    pthread_mutex_lock(&g_lock);
    assets = g_assets ? (*env)->NewLocalRef(env, g_assets) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (!assets)
        return NULL;
    jstring jn = (*env)->NewStringUTF(env, name);
    jobject in = (*env)->CallObjectMethod(env, assets, m_assetOpen, jn);
    (*env)->DeleteLocalRef(env, jn);
    (*env)->DeleteLocalRef(env, assets);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);    /* no such asset */
        return NULL;
    }
    jbyteArray buf = (*env)->NewByteArray(env, 8192);
    char *data = malloc(1);
    jint r;
    *len = 0;
    while ((r = (*env)->CallIntMethod(env, in, m_inRead, buf)) > 0) {
        data = realloc(data, *len + r);
        (*env)->GetByteArrayRegion(env, buf, 0, r, (jbyte *) data + *len);
        *len += r;
    }
    exc(env);
    (*env)->CallVoidMethod(env, in, m_inClose);
    exc(env);
    (*env)->DeleteLocalRef(env, buf);
    (*env)->DeleteLocalRef(env, in);
    return data;
}

static char *read_file(const char *path, long *len)
{
    FILE *f = fopen(path, "rb");
    char *data;
    if (!f)
        return NULL;
    fseek(f, 0, SEEK_END);
    *len = ftell(f);
    fseek(f, 0, SEEK_SET);
    data = malloc(*len + 1);
    *len = (long) fread(data, 1, *len, f);
    fclose(f);
    return data;
}

/* Hands a task to Java's worker pool; runs it here if Java cannot take it. */
static void schedule(JNIEnv *env, task_t *t)
{
    jobject p = proxy(env);
    if (p)
        (*env)->CallVoidMethod(env, p, m_runOnWorker, (jlong) (intptr_t) t);
    (*env)->DeleteLocalRef(env, p);
    if (!p || exc(env)) {
        t->run(env, t);
        free(t);
    }
}

static task_t *task_new(void (*run)(JNIEnv *, task_t *), const char *index)
{
    task_t *t = calloc(1, sizeof *t);
    t->run = run;
    snprintf(t->index, sizeof t->index, "%s", index);
    return t;
}

/* Answers an update check, and lets its callback go. */
static void answer(JNIEnv *env, jobject cb, int result, const char *hash)
{
    jstring h = (*env)->NewStringUTF(env, hash);
    (*env)->CallVoidMethod(env, cb, m_detected, (jint) result, h);
    exc(env);
    (*env)->DeleteLocalRef(env, h);
    (*env)->DeleteGlobalRef(env, cb);
}

/* ---- downloads ---- */

static ctx_t *ctx_new(const char *index, const char *path)
{
    ctx_t *c = calloc(1, sizeof *c);
    snprintf(c->index, sizeof c->index, "%s", index);
    snprintf(c->path, sizeof c->path, "%s", path);
    return c;
}

/* Takes a download's context off the list. */
static ctx_t *ctx_take(int id)
{
    pthread_mutex_lock(&g_lock);
    ctx_t **pp = &g_ctxs, *c;
    while ((c = *pp) && c->id != id)
        pp = &c->next;
    if (c)
        *pp = c->next;
    pthread_mutex_unlock(&g_lock);
    return c;
}

static void done(JNIEnv *env, ctx_t *c, int ok);

/* Asks Java to download the context's path from its CDN into its file. */
static void fetch(JNIEnv *env, ctx_t *c)
{
    char url[2 * PATH_LEN + NAME_LEN];
    jobject p = proxy(env);
    pthread_mutex_lock(&g_lock);
    int ok = p && c->cdn < g_ncdn;
    if (ok) {
        snprintf(url, sizeof url, "%s/%s/%s", g_cdns[c->cdn].url, c->index, c->path);
        c->id = g_nextid++;
        c->next = g_ctxs;
        g_ctxs = c;
    }
    pthread_mutex_unlock(&g_lock);
    if (ok) {
        jstring ju = (*env)->NewStringUTF(env, url), jf = (*env)->NewStringUTF(env, c->file);
        jstring ji = (*env)->NewStringUTF(env, c->index);
        (*env)->CallVoidMethod(env, p, m_download, ju, jf, (jint) c->id, ji);
        ok = !exc(env);
        (*env)->DeleteLocalRef(env, ju);
        (*env)->DeleteLocalRef(env, jf);
        (*env)->DeleteLocalRef(env, ji);
        if (!ok)
            ctx_take(c->id);
    }
    (*env)->DeleteLocalRef(env, p);
    if (!ok)
        done(env, c, 0);
}

/* Goes on with a preload: fetches its next missing path, or completes it. */
static void job_next(JNIEnv *env, job_t *job)
{
    if (job->next < job->nmissing) {
        ctx_t *c = ctx_new(job->index, job->missing[job->next++]);
        res_file(c->file, 0, c->index, c->path);
        c->job = job;
        fetch(env, c);
        return;
    }
    (*env)->CallVoidMethod(env, job->cb, m_complete);
    exc(env);
    (*env)->DeleteGlobalRef(env, job->cb);
    free_paths(job->missing, job->nmissing);
    free(job);
}

static void pack_request(JNIEnv *env, const char *index, jobject cb);

/* index.txt arrived (ok) or could not be had from any CDN. */
static void index_fetched(JNIEnv *env, ctx_t *c, int ok)
{
    char cur[PATH_LEN], hash[NAME_LEN], old[NAME_LEN];
    if (!ok) {
        pack_request(env, c->index, c->detect);
        return;
    }
    index_file(cur, c->index, ".txt");
    if (read_index(c->file, hash, NULL) < 0) {
        answer(env, c->detect, -1, "");
        return;
    }
    int result = read_index(cur, old, NULL) >= 0 && !strcmp(old, hash) ? 0 : 1;
    if (result) {
        drop_res(c->index);     /* the old version's resources */
        rename(c->file, cur);
    } else
        unlink(c->file);
    answer(env, c->detect, result, hash);
}

/* A download ended, well or not. */
static void done(JNIEnv *env, ctx_t *c, int ok)
{
    if (c->detect)
        index_fetched(env, c, ok);
    if (c->stream) {
        (*env)->CallVoidMethod(env, c->stream, m_finish, (jboolean) ok);
        exc(env);
        (*env)->DeleteGlobalRef(env, c->stream);
    }
    if (c->job) {
        job_t *job = c->job;
        if (ok)
            job->loaded++;
        (*env)->CallVoidMethod(env, job->cb, m_progress, (jint) job->loaded, (jint) job->total, (jint) 1);
        exc(env);
        job_next(env, job);
    }
    free(c);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadComplete(JNIEnv *env, jobject thiz, jint id, jint err, jint size)
{
    (void) thiz;
    (void) size;
    ctx_t *c = ctx_take(id);
    if (!c)
        return;
    if (err != 200 && c->streamed == 0) {
        pthread_mutex_lock(&g_lock);
        int more = c->cdn + 1 < g_ncdn;
        pthread_mutex_unlock(&g_lock);
        if (more) {
            c->cdn++;   /* try the next CDN */
            fetch(env, c);
            return;
        }
    }
    done(env, c, err == 200);
}

/*
 * Bytes [offset - downloaded, offset) are in the download's temporary file: hand them to the stream.
 * Done under the lock, so the download's completion (which may come on another thread) waits for it.
 */
JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadProgress(JNIEnv *env, jobject thiz, jint id, jint offset, jint total, jint downloaded)
{
    (void) thiz;
    (void) total;
    char tmp[PATH_LEN + 16];
    pthread_mutex_lock(&g_lock);
    ctx_t *c = g_ctxs;
    while (c && c->id != id)
        c = c->next;
    FILE *f = NULL;
    if (c && c->stream && downloaded > 0) {
        snprintf(tmp, sizeof tmp, "%s.downloading", c->file);
        f = fopen(tmp, "rb");
    }
    if (f) {
        char *buf = malloc(downloaded);
        fseek(f, offset - downloaded, SEEK_SET);
        jint n = (jint) fread(buf, 1, downloaded, f);
        fclose(f);
        jbyteArray a = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *) buf);
        (*env)->CallVoidMethod(env, c->stream, m_append, a);
        exc(env);
        (*env)->DeleteLocalRef(env, a);
        free(buf);
        c->streamed += n;
    }
    pthread_mutex_unlock(&g_lock);
}

/* ---- asset packs ---- */

static pack_t *pack_find(const char *index)
{
    pack_t *p = g_packs;
    while (p && strcmp(p->index, index))
        p = p->next;
    return p;
}

/* The CDNs failed: the index's asset pack is asked for, once; a pack already had answers at once. */
static void pack_request(JNIEnv *env, const char *index, jobject cb)
{
    char file[PATH_LEN], hash[NAME_LEN];
    pthread_mutex_lock(&g_lock);
    pack_t *p = pack_find(index);
    int status = p ? p->status : 0, ask = !p;
    if (!p) {
        p = calloc(1, sizeof *p);
        snprintf(p->index, sizeof p->index, "%s", index);
        p->next = g_packs;
        g_packs = p;
    }
    if (!status) {
        p->waiting = realloc(p->waiting, (p->nwaiting + 1) * sizeof(jobject));
        p->waiting[p->nwaiting++] = cb;
    }
    pthread_mutex_unlock(&g_lock);
    if (ask)
        call_with_name(env, m_requestPack, index);
    else if (status) {
        index_file(file, index, ".txt");
        if (status == 200 && read_index(file, hash, NULL) >= 0)
            answer(env, cb, 0, hash);
        else
            answer(env, cb, -1, "");
    }
}

/* Unpacks an asset pack into the cache and answers the update check waiting for it. */
static void run_unpack(JNIEnv *env, task_t *t)
{
    char prefix[PATH_LEN], cur[PATH_LEN], tmp[PATH_LEN], out[PATH_LEN], hash[NAME_LEN], old[NAME_LEN], hdr[PATH_LEN];
    long len = 0;
    pthread_mutex_lock(&g_lock);
    snprintf(prefix, sizeof prefix, "%s", g_prefix);
    pthread_mutex_unlock(&g_lock);
    size_t pl = strlen(prefix);
    char *data = pl && !strncmp(t->path, prefix, pl) ? read_asset(env, t->path + pl, &len) : read_file(t->path, &len);
    char *p = data, *end = data + len, *nl = data ? memchr(data, '\n', len) : NULL;
    if (!nl) {
        free(data);
        answer(env, t->cb, -1, "");
        return;
    }
    snprintf(hash, sizeof hash, "%.*s", (int) (nl - p), p);
    trim(hash);
    index_file(cur, t->index, ".txt");
    int result = read_index(cur, old, NULL) >= 0 && !strcmp(old, hash) ? 0 : 1;
    if (result) {
        drop_res(t->index);
        index_file(tmp, t->index, ".new");
        FILE *idx = fopen(tmp, "w");
        if (!idx) {
            free(data);
            answer(env, t->cb, -1, "");
            return;
        }
        fprintf(idx, "%s\n", hash);
        for (p = nl + 1; p < end && (nl = memchr(p, '\n', end - p)); ) {
            snprintf(hdr, sizeof hdr, "%.*s", (int) (nl - p), p);     /* "<path> <size>" */
            char *sp = strrchr(hdr, ' ');
            long n = sp ? atol(sp + 1) : -1;
            p = nl + 1;
            if (n < 0 || n > end - p)
                break;
            *sp = 0;
            res_file(out, 0, t->index, hdr);
            mkdirs_for(out);
            FILE *f = fopen(out, "wb");
            if (f) {
                fwrite(p, 1, n, f);
                fclose(f);
            }
            fprintf(idx, "%s\n", hdr);
            p += n;
        }
        fclose(idx);
        rename(tmp, cur);
    }
    free(data);
    answer(env, t->cb, result, hash);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_NativeAssetPackComplete(JNIEnv *env, jobject thiz, jstring name, jint status, jstring path)
{
    (void) thiz;
    char index[NAME_LEN], where[PATH_LEN];
    jcopy(env, name, index, sizeof index);
    jcopy(env, path, where, sizeof where);
    pthread_mutex_lock(&g_lock);
    pack_t *p = pack_find(index);
    jobject *waiting = NULL;
    int n = 0;
    if (p) {
        p->status = status == 200 ? 200 : -1;
        waiting = p->waiting;
        n = p->nwaiting;
        p->waiting = NULL;
        p->nwaiting = 0;
    }
    pthread_mutex_unlock(&g_lock);
    for (int i = 0; i < n; i++) {
        if (status != 200) {
            answer(env, waiting[i], -1, "");
            continue;
        }
        task_t *t = task_new(run_unpack, index);
        snprintf(t->path, sizeof t->path, "%s", where);
        t->cb = waiting[i];
        schedule(env, t);
    }
    free(waiting);
}

/* A pack still on its way: the update check waiting for it goes on waiting for its completion. */
JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_NativeAssetPackProgress(JNIEnv *env, jobject thiz, jstring name, jint downloaded, jint total)
{
    (void) env, (void) thiz, (void) name, (void) downloaded, (void) total;
}

/* ---- the calls ---- */

JNIEXPORT jboolean JNICALL Java_com_evrivio_resproxy_ResProxy_NativeStart(JNIEnv *env, jobject thiz, jstring prefix, jstring secret,
        jobjectArray urls, jstring cachePath, jstring shareCache, jobject assets, jobject context, jstring publicKey)
{
    (void) context;
    int n = urls ? (*env)->GetArrayLength(env, urls) : 0;
    if (n == 0)
        return JNI_FALSE;
    cdn_t *cdns = calloc(n, sizeof *cdns);
    for (int i = 0; i < n; i++) {
        jobject item = (*env)->GetObjectArrayElement(env, urls, i);
        jstring ju = (*env)->GetObjectField(env, item, f_url), jb = (*env)->GetObjectField(env, item, f_bias);
        cdn_t c;
        char bias[PATH_LEN];
        jcopy(env, ju, c.url, sizeof c.url);
        jcopy(env, jb, bias, sizeof bias);
        c.priority = (*env)->GetLongField(env, item, f_priority);
        size_t l = strlen(c.url);
        while (l && c.url[l - 1] == '/')
            c.url[--l] = 0;
        char *b = bias;
        while (*b == '/')
            b++;
        if (*b)     /* the path bias goes between the CDN's url and the index */
            snprintf(c.url + l, sizeof c.url - l, "/%s", b);
        l = strlen(c.url);
        while (l && c.url[l - 1] == '/')
            c.url[--l] = 0;
        int j = i;  /* best (lowest) priority first, the given order among equals */
        while (j > 0 && cdns[j - 1].priority > c.priority) {
            cdns[j] = cdns[j - 1];
            j--;
        }
        cdns[j] = c;
        (*env)->DeleteLocalRef(env, ju);
        (*env)->DeleteLocalRef(env, jb);
        (*env)->DeleteLocalRef(env, item);
    }
    pthread_mutex_lock(&g_lock);
    if (g_proxy)
        (*env)->DeleteGlobalRef(env, g_proxy);
    if (g_assets)
        (*env)->DeleteGlobalRef(env, g_assets);
    g_proxy = (*env)->NewGlobalRef(env, thiz);
    g_assets = (*env)->NewGlobalRef(env, assets);
    jcopy(env, prefix, g_prefix, sizeof g_prefix);
    jcopy(env, cachePath, g_root, sizeof g_root);
    jcopy(env, shareCache, g_cache, sizeof g_cache);
    free(g_secret);
    free(g_pubkey);
    g_secret = jdup(env, secret);
    g_pubkey = jdup(env, publicKey);
    for (pack_t **pp = &g_packs, *p; (p = *pp); )    /* what the last ResProxy was told of packs */
        if (p->status) {
            *pp = p->next;
            free(p);
        } else
            pp = &p->next;
    free(g_cdns);
    g_cdns = cdns;
    g_ncdn = n;
    g_started = 1;
    char dir[PATH_LEN + 8];
    snprintf(dir, sizeof dir, "%s/index", g_root);
    pthread_mutex_unlock(&g_lock);
    mkdir(dir, 0700);
    return JNI_TRUE;
}

static int started(void)
{
    pthread_mutex_lock(&g_lock);
    int s = g_started;
    pthread_mutex_unlock(&g_lock);
    return s;
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_NativeDetectUpdate(JNIEnv *env, jobject thiz, jstring index, jobject cb)
{
    (void) thiz;
    char name[NAME_LEN];
    jobject ref = (*env)->NewGlobalRef(env, cb);
    jcopy(env, index, name, sizeof name);
    if (!started()) {
        answer(env, ref, -1, "");
        return;
    }
    ctx_t *c = ctx_new(name, "index.txt");
    index_file(c->file, name, ".new");
    c->detect = ref;
    fetch(env, c);
}

/* Counts what a preload covers and what of it is cached, then fetches the rest one by one. */
static void run_preload(JNIEnv *env, task_t *t)
{
    job_t *job = t->job;
    char file[PATH_LEN], hash[NAME_LEN], **paths = NULL;
    int n = 1;
    if (t->path[0]) {
        paths = malloc(sizeof(char *));
        paths[0] = strdup(t->path);
    } else {
        index_file(file, job->index, ".txt");
        if ((n = read_index(file, hash, &paths)) < 0)
            n = 0;
    }
    job->total = n;
    job->missing = calloc(n + 1, sizeof(char *));
    for (int i = 0; i < n; i++) {
        int cached = 0;
        for (int k = 0; k < 2 && !cached; k++) {
            res_file(file, k, job->index, paths[i]);
            cached = is_file(file);
        }
        if (cached) {
            job->loaded++;
            free(paths[i]);
        } else
            job->missing[job->nmissing++] = paths[i];
    }
    free(paths);
    (*env)->CallVoidMethod(env, job->cb, m_progress, (jint) job->loaded, (jint) job->total, (jint) 0);
    exc(env);
    job_next(env, job);
}

static void preload(JNIEnv *env, jstring index, const char *path, jobject cb)
{
    job_t *job = calloc(1, sizeof *job);
    jcopy(env, index, job->index, sizeof job->index);
    job->cb = (*env)->NewGlobalRef(env, cb);
    if (!started()) {
        job_next(env, job);
        return;
    }
    task_t *t = task_new(run_preload, job->index);
    snprintf(t->path, sizeof t->path, "%s", path);
    t->job = job;
    schedule(env, t);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_Preload(JNIEnv *env, jobject thiz, jstring index, jobject cb)
{
    (void) thiz;
    preload(env, index, "", cb);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_PreloadRes(JNIEnv *env, jobject thiz, jstring index, jstring name, jobject cb)
{
    (void) thiz;
    char path[PATH_LEN];
    jcopy(env, name, path, sizeof path);
    preload(env, index, path, cb);
}

/* Serves from the cache, else from the APK asset <index>/<path>, else from the CDN when the index lists the path. */
JNIEXPORT jboolean JNICALL Java_com_evrivio_resproxy_ResProxy_BeginProcessResRequest(JNIEnv *env, jobject thiz, jstring jindex, jstring jpath, jobject stream)
{
    (void) thiz;
    char index[NAME_LEN], path[PATH_LEN], file[PATH_LEN], asset[NAME_LEN + PATH_LEN];
    if (!started())
        return JNI_FALSE;
    jcopy(env, jindex, index, sizeof index);
    jcopy(env, jpath, path, sizeof path);
    for (int k = 0; k < 2; k++) {
        res_file(file, k, index, path);
        if (is_file(file)) {
            jstring jf = (*env)->NewStringUTF(env, file);
            jboolean ok = (*env)->CallBooleanMethod(env, stream, m_openFile, jf);
            (*env)->DeleteLocalRef(env, jf);
            return !exc(env) && ok;
        }
    }
    snprintf(asset, sizeof asset, "%s/%s", index, path);
    jstring ja = (*env)->NewStringUTF(env, asset);
    jboolean ok = (*env)->CallBooleanMethod(env, stream, m_openAsset, ja);
    (*env)->DeleteLocalRef(env, ja);
    if (!exc(env) && ok)
        return JNI_TRUE;
    if (!listed(index, path))
        return JNI_FALSE;
    ctx_t *c = ctx_new(index, path);
    res_file(c->file, 1, index, path);
    c->stream = (*env)->NewGlobalRef(env, stream);
    fetch(env, c);
    return JNI_TRUE;
}

/* Counts per index: APK asset bytes of its listed paths (when asked), and its files in the storage root and the cache. */
static void run_stats(JNIEnv *env, task_t *t)
{
    jsize n = (*env)->GetArrayLength(env, t->names);
    int counted = started();
    jobjectArray items = (*env)->NewObjectArray(env, n, c_stat, NULL);
    for (jsize i = 0; i < n; i++) {
        char index[NAME_LEN], file[PATH_LEN], hash[NAME_LEN], asset[NAME_LEN + PATH_LEN], **paths = NULL;
        long long readonly = 0, files[2] = {0, 0}, bytes[2] = {0, 0};
        jstring jn = (*env)->GetObjectArrayElement(env, t->names, i);
        jcopy(env, jn, index, sizeof index);
        index_file(file, index, ".txt");
        int np = counted ? read_index(file, hash, &paths) : -1;
        for (int k = 0; k < 2 && counted; k++) {
            res_file(file, k, index, "");
            walk(file, 0, &files[k], &bytes[k]);
        }
        for (int j = 0; j < np && t->flag; j++) {
            long len;
            snprintf(asset, sizeof asset, "%s/%s", index, paths[j]);
            char *data = read_asset(env, asset, &len);
            if (data)
                readonly += len;
            free(data);
        }
        free_paths(paths, np > 0 ? np : 0);
        /* no file here is shared between indexes */
        jstring jh = (*env)->NewStringUTF(env, hash);
        jobject item = (*env)->NewObject(env, c_stat, m_statInit, jn, jh, (jlong) readonly, (jlong) bytes[0], (jlong) files[0],
                (jlong) 0, (jlong) 0, (jlong) bytes[1], (jlong) files[1], (jlong) 0, (jlong) 0);
        (*env)->SetObjectArrayElement(env, items, i, item);
        (*env)->DeleteLocalRef(env, item);
        (*env)->DeleteLocalRef(env, jh);
        (*env)->DeleteLocalRef(env, jn);
    }
    (*env)->CallVoidMethod(env, t->cb, m_sized, items);
    exc(env);
    (*env)->DeleteLocalRef(env, items);
    (*env)->DeleteGlobalRef(env, t->cb);
    (*env)->DeleteGlobalRef(env, t->names);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_NativeManageStorage(JNIEnv *env, jobject thiz, jobjectArray names, jboolean readonly, jobject cb)
{
    (void) thiz;
    task_t *t = task_new(run_stats, "");
    t->names = (*env)->NewGlobalRef(env, names);
    t->flag = readonly;
    t->cb = (*env)->NewGlobalRef(env, cb);
    if (started())
        schedule(env, t);
    else {
        t->run(env, t);     /* nothing to count */
        free(t);
    }
}

/* Deletes an index's cache (whatever version v names: the cache holds one) and releases its asset pack. */
JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DeleteCachedRes(JNIEnv *env, jobject thiz, jstring jindex, jstring v)
{
    (void) thiz;
    (void) v;
    char index[NAME_LEN], file[PATH_LEN];
    if (!started())
        return;
    jcopy(env, jindex, index, sizeof index);
    drop_res(index);
    index_file(file, index, ".txt");
    unlink(file);
    pthread_mutex_lock(&g_lock);
    for (pack_t **pp = &g_packs, *p; (p = *pp); pp = &p->next)
        if (!strcmp(p->index, index) && p->status) {
            *pp = p->next;
            free(p);
            break;
        }
    pthread_mutex_unlock(&g_lock);
    call_with_name(env, m_releasePack, index);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_RunOnWorkerThreadCB(JNIEnv *env, jobject thiz, jlong arg)
{
    (void) thiz;
    task_t *t = (task_t *) (intptr_t) arg;
    t->run(env, t);
    free(t);
}
