/*
 * Stand-in for the Tailscale plugin (libmicmask_tailscale.so), the embedded Tailscale node that the app downloads and
 * loads in its :ts process (TsNative): that node and its control server can't be had here. A plain node with the same
 * functions, on a tailnet of the nodes on this machine:
 * - the control server is one folder they share (CTRL below): one file per running node, named by its tailnet address,
 *   with its name, process and exposed ports; a node whose process has ended is dropped from it;
 * - start gives the login step first: a login URL that the node serves itself on 127.0.0.1; opening it (the browser)
 *   logs the node in, and it runs; the login is kept in the state folder until logout;
 * - expose / unexpose publish a local port on the tailnet address; dial is a local port forward (TCP or UDP, on
 *   127.0.0.1) to the port the peer exposed, so a link connection to a tailnet address goes through it.
 * Built by the build (pom.xml, gcc) into target/ts-plugin/ with its manifest; stubs/model-repo/gh-mirror.py puts both
 * where the stand-in server serves them.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <dirent.h>
#include <errno.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define CTRL "/tmp/calredor-tailnet"
#define TAILNET "stand-in.ts.net"
#define MAXN 32

enum { STOPPED, NEEDS_LOGIN, RUNNING };
static const char *STATES[] = { "Stopped", "NeedsLogin", "Running" };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static int state = STOPPED;
static char err[512], logPath[1024], nodeFile[1024], host[128], ip[32], loginUrl[128], nonce[33];
static volatile int loginOpen;

/* A forward that dial opened: closed is set by undial / stop, and its threads end at their next poll. */
typedef struct { int local, udp, closed, fd, target; char to[64]; } Fwd;
static Fwd *fwds[MAXN];
static struct { int port, local, udp; } exposed[MAXN];
static int nexposed;

static void logf_(const char *fmt, ...) {
    if (!logPath[0]) return;
    FILE *f = fopen(logPath, "a");
    if (!f) return;
    va_list ap; va_start(ap, fmt);
    fprintf(f, "%ld [ts-stand-in] ", (long) time(NULL)); vfprintf(f, fmt, ap); fputc('\n', f);
    va_end(ap); fclose(f);
}

static int fail(const char *fmt, ...) {
    va_list ap; va_start(ap, fmt); vsnprintf(err, sizeof err, fmt, ap); va_end(ap);
    logf_("error: %s", err);
    return -1;
}

static char *str(JNIEnv *e, jbyteArray a) {
    if (!a) return NULL;
    jsize n = (*e)->GetArrayLength(e, a);
    char *s = malloc(n + 1);
    (*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *) s);
    s[n] = 0;
    return s;
}

static jbyteArray bytes(JNIEnv *e, const char *s) {
    jsize n = strlen(s);
    jbyteArray a = (*e)->NewByteArray(e, n);
    (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *) s);
    return a;
}

static void saveNode(int loggedIn) {
    FILE *f = fopen(nodeFile, "w");
    if (f) { fprintf(f, "%s %d\n", ip, loggedIn); fclose(f); }
}

/* The node's entry on the control server (mu held): present while running, with its exposed ports. */
static void publish(void) {
    char p[256]; snprintf(p, sizeof p, CTRL "/%s", ip);
    if (state != RUNNING) { unlink(p); return; }
    mkdir(CTRL, 0777);
    FILE *f = fopen(p, "w");
    if (!f) return;
    fprintf(f, "name %s\npid %d\n", host, (int) getpid());
    for (int i = 0; i < nexposed; i++)
        fprintf(f, "%s %d %d\n", exposed[i].udp ? "udp" : "tcp", exposed[i].port, exposed[i].local);
    fclose(f);
}

/* A peer's entry: its name, and the local port behind tailnet port [port] (0 if not exposed); -1 if it isn't running. */
static int peer(const char *addr, char *name, int port, int udp, int *local) {
    char p[256], k[8]; snprintf(p, sizeof p, CTRL "/%s", addr);
    FILE *f = fopen(p, "r");
    if (!f) return -1;
    int pid = 0, a, b; *local = 0; name[0] = 0;
    if (fscanf(f, "name %127s\npid %d\n", name, &pid) != 2) pid = 0;
    while (fscanf(f, "%7s %d %d\n", k, &a, &b) == 3)
        if (a == port && (strcmp(k, "udp") == 0) == udp) *local = b;
    fclose(f);
    if (pid <= 0 || (kill(pid, 0) != 0 && errno != EPERM)) { unlink(p); return -1; }
    return 0;
}

static int listenLocal(int type, int *port) {
    int fd = socket(AF_INET, type, 0);
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    socklen_t n = sizeof a;
    if (fd < 0 || bind(fd, (struct sockaddr *) &a, n) != 0 || (type == SOCK_STREAM && listen(fd, 8) != 0)
        || getsockname(fd, (struct sockaddr *) &a, &n) != 0) { if (fd >= 0) close(fd); return -1; }
    *port = ntohs(a.sin_port);
    return fd;
}

static int connectLocal(int type, int port) {
    int fd = socket(AF_INET, type, 0);
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    if (fd < 0 || connect(fd, (struct sockaddr *) &a, sizeof a) != 0) { if (fd >= 0) close(fd); return -1; }
    return fd;
}

static void spawn(void *(*f)(void *), void *arg) {
    pthread_t t;
    pthread_create(&t, NULL, f, arg);
    pthread_detach(t);
}

/* Waits for [fd] to be readable; 0 on a timeout, so that the caller can look at its closed flag. */
static int readable(int fd) {
    struct pollfd p = { .fd = fd, .events = POLLIN };
    return poll(&p, 1, 200);
}

/* ── login: the node's own login page ───────────────────────────────────── */

static void *loginLoop(void *arg) {
    int fd = (int) (long) arg;
    while (loginOpen) {
        if (readable(fd) <= 0) continue;
        int c = accept(fd, NULL, NULL);
        if (c < 0) continue;
        char req[2048] = { 0 }, want[64];
        ssize_t n = read(c, req, sizeof req - 1);
        snprintf(want, sizeof want, "GET /a/%s ", nonce);
        int ok = n > 0 && strncmp(req, want, strlen(want)) == 0;
        const char *page = ok ? "HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n\r\n"
                                "<p>Logged in to the tailnet " TAILNET ". You can close this page.</p>\n"
                              : "HTTP/1.0 404 Not Found\r\n\r\n";
        if (write(c, page, strlen(page)) < 0) ok = 0;
        close(c);
        if (!ok) continue;
        pthread_mutex_lock(&mu);
        if (state == NEEDS_LOGIN) {
            state = RUNNING; loginUrl[0] = 0; loginOpen = 0;
            saveNode(1); publish();
            logf_("logged in as %s (%s)", host, ip);
            pthread_cond_broadcast(&changed);
        }
        pthread_mutex_unlock(&mu);
    }
    close(fd);
    return NULL;
}

static int openLogin(void) {
    int port, fd = listenLocal(SOCK_STREAM, &port);
    if (fd < 0) return fail("login page: %s", strerror(errno));
    for (int i = 0; i < 32; i++) nonce[i] = "0123456789abcdef"[rand() % 16];
    nonce[32] = 0;
    snprintf(loginUrl, sizeof loginUrl, "http://127.0.0.1:%d/a/%s", port, nonce);
    loginOpen = 1;
    state = NEEDS_LOGIN;
    spawn(loginLoop, (void *) (long) fd);
    logf_("needs login: %s", loginUrl);
    return 0;
}

/* ── dial: local forwards ───────────────────────────────────────────────── */

/* Two sockets joined both ways; the last of its two threads closes them. UDP keeps the app's address in [app]. */
typedef struct { Fwd *fwd; int a, b, refs; pthread_mutex_t m; struct sockaddr_in app; } Pipe;

static void unref(Pipe *p) {
    pthread_mutex_lock(&p->m);
    int last = --p->refs == 0;
    pthread_mutex_unlock(&p->m);
    if (last) { close(p->a); close(p->b); free(p); }
}

typedef struct { Pipe *p; int from, to; } Dir;

static void *pumpTcp(void *arg) {
    Dir *d = arg;
    char buf[16384];
    while (!d->p->fwd->closed) {
        int r = readable(d->from);
        if (r == 0) continue;
        ssize_t n = r < 0 ? -1 : read(d->from, buf, sizeof buf);
        if (n <= 0 || write(d->to, buf, n) != n) break;
    }
    shutdown(d->to, SHUT_WR);
    shutdown(d->from, SHUT_RD);
    unref(d->p); free(d);
    return NULL;
}

/* TCP: each connection to the local port gets its own to the peer's port. */
static void *serveTcp(void *arg) {
    Fwd *f = arg;
    while (!f->closed) {
        if (readable(f->fd) <= 0) continue;
        int c = accept(f->fd, NULL, NULL), one = 1;
        if (c < 0) continue;
        int s = connectLocal(SOCK_STREAM, f->target);
        if (s < 0) { close(c); logf_("dial %s: %s", f->to, strerror(errno)); continue; }
        setsockopt(c, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
        setsockopt(s, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
        Pipe *p = calloc(1, sizeof *p);
        p->fwd = f; p->a = c; p->b = s; p->refs = 2;
        pthread_mutex_init(&p->m, NULL);
        Dir *up = malloc(sizeof *up), *down = malloc(sizeof *down);
        *up = (Dir) { p, c, s }; *down = (Dir) { p, s, c };
        spawn(pumpTcp, up); spawn(pumpTcp, down);
    }
    close(f->fd);
    return NULL;
}

/* UDP: datagrams from the app's socket go to the peer's port; the answers go back to the app's socket. */
typedef struct { Pipe *p; int up; } Udp;

static void *pumpUdp(void *arg) {
    Udp *u = arg;
    Pipe *p = u->p;
    char buf[65536];
    while (!p->fwd->closed) {
        int r = readable(u->up ? p->a : p->b);
        if (r == 0) continue;
        if (r < 0) break;
        if (u->up) {
            socklen_t n = sizeof p->app;
            ssize_t got = recvfrom(p->a, buf, sizeof buf, 0, (struct sockaddr *) &p->app, &n);
            if (got >= 0) send(p->b, buf, got, 0);
        } else {
            ssize_t got = recv(p->b, buf, sizeof buf, 0);
            if (got >= 0 && p->app.sin_port) sendto(p->a, buf, got, 0, (struct sockaddr *) &p->app, sizeof p->app);
        }
    }
    unref(p); free(u);
    return NULL;
}

/* ── JNI ────────────────────────────────────────────────────────────────── */

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_ixvirel_calredor_ts_TsNative_##name

FN(jbyteArray, version)(JNIEnv *e, jclass c) { return bytes(e, "0.1.1 (stand-in)"); }

FN(jint, abiVersion)(JNIEnv *e, jclass c) { return 1; }

FN(jbyteArray, lastError)(JNIEnv *e, jclass c) { return bytes(e, err); }

FN(jint, setLogFile)(JNIEnv *e, jclass c, jbyteArray path) {
    char *p = str(e, path);
    pthread_mutex_lock(&mu);
    snprintf(logPath, sizeof logPath, "%s", p ? p : "");
    pthread_mutex_unlock(&mu);
    free(p);
    return 0;
}

FN(jint, setInterfaces)(JNIEnv *e, jclass c, jbyteArray json) {
    char *j = str(e, json);
    int n = 0;
    for (const char *s = j; s && (s = strstr(s, "\"name\"")); s++) n++;
    logf_("interfaces: %d up", n);
    free(j);
    return 0;
}

FN(jint, start)(JNIEnv *e, jclass c, jbyteArray stateDir, jbyteArray hostname, jbyteArray authKey,
                jbyteArray controlUrl, jboolean ephemeral, jboolean uploadLogs) {
    char *dir = str(e, stateDir), *name = str(e, hostname);
    int rc = 0;
    pthread_mutex_lock(&mu);
    if (!dir || !name) rc = fail("start: no state folder or host name");
    else if (state == STOPPED) {
        mkdir(dir, 0700);
        snprintf(nodeFile, sizeof nodeFile, "%s/node", dir);
        snprintf(host, sizeof host, "%s", name);
        int loggedIn = 0;
        ip[0] = 0;
        FILE *f = fopen(nodeFile, "r");
        if (f) { if (fscanf(f, "%31s %d", ip, &loggedIn) != 2) ip[0] = 0; fclose(f); }
        srand((unsigned) time(NULL) ^ (unsigned) getpid());
        if (!ip[0]) {
            snprintf(ip, sizeof ip, "100.%d.%d.%d", 64 + rand() % 64, rand() % 256, 1 + rand() % 254);
            loggedIn = 0;
            saveNode(0);
        }
        logf_("start %s (%s), control %s", host, ip, CTRL);
        if (loggedIn) { state = RUNNING; publish(); } else rc = openLogin();
        pthread_cond_broadcast(&changed);
    }
    pthread_mutex_unlock(&mu);
    free(dir); free(name);
    return rc;
}

static void shut(void) {
    loginOpen = 0; loginUrl[0] = 0;
    for (int i = 0; i < MAXN; i++) if (fwds[i]) { fwds[i]->closed = 1; fwds[i] = NULL; }
    nexposed = 0;
    state = STOPPED;
    publish();
}

FN(jint, stop)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu);
    if (state != STOPPED) logf_("stopped");
    shut();
    pthread_mutex_unlock(&mu);
    return 0;
}

FN(jint, logout)(JNIEnv *e, jclass c, jboolean wipe) {
    pthread_mutex_lock(&mu);
    shut();
    if (nodeFile[0]) { if (wipe) unlink(nodeFile); else saveNode(0); }
    logf_("logged out%s", wipe ? ", node removed" : "");
    pthread_mutex_unlock(&mu);
    return 0;
}

static void add(char **buf, size_t *len, const char *fmt, ...) {
    va_list ap; va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap); va_end(ap);
    *buf = realloc(*buf, *len + n + 1);
    va_start(ap, fmt); vsnprintf(*buf + *len, n + 1, fmt, ap); va_end(ap);
    *len += n;
}

/* The status JSON (mu held), as TsStatus reads it. */
static char *status(int withPeers) {
    char *b = NULL; size_t n = 0;
    int on = state == RUNNING;
    add(&b, &n, "{\"running\":%s,\"state\":\"%s\",\"ips\":[", on ? "true" : "false", STATES[state]);
    if (on) add(&b, &n, "\"%s\"", ip);
    add(&b, &n, "],\"loginUrl\":\"%s\",\"self\":\"%s\",\"tailnet\":\"%s\",\"health\":[],\"peers\":[",
        loginUrl, state == STOPPED ? "" : host, on ? TAILNET : "");
    DIR *d = on && withPeers ? opendir(CTRL) : NULL;
    struct dirent *de;
    int first = 1, local;
    char name[128];
    while (d && (de = readdir(d))) {
        if (de->d_name[0] == '.' || strcmp(de->d_name, ip) == 0 || peer(de->d_name, name, 0, 0, &local) != 0) continue;
        add(&b, &n, "%s{\"name\":\"%s\",\"dns\":\"%s." TAILNET ".\",\"os\":\"android\",\"ips\":[\"%s\"],\"online\":true}",
            first ? "" : ",", name, name, de->d_name);
        first = 0;
    }
    if (d) closedir(d);
    add(&b, &n, "],\"exposed\":[");
    for (int i = 0; i < nexposed; i++)
        add(&b, &n, "%s\"%s:%d\"", i ? "," : "", exposed[i].udp ? "udp" : "tcp", exposed[i].port);
    add(&b, &n, "],\"dials\":[");
    first = 1;
    for (int i = 0; i < MAXN; i++) if (fwds[i]) {
        add(&b, &n, "%s\"%s:127.0.0.1:%d->%s\"", first ? "" : ",", fwds[i]->udp ? "udp" : "tcp", fwds[i]->local, fwds[i]->to);
        first = 0;
    }
    add(&b, &n, "],\"error\":\"\"}");
    return b;
}

FN(jbyteArray, statusJson)(JNIEnv *e, jclass c, jboolean withPeers) {
    pthread_mutex_lock(&mu);
    char *s = status(withPeers);
    pthread_mutex_unlock(&mu);
    jbyteArray a = bytes(e, s);
    free(s);
    return a;
}

/* Waits until the node runs or asks for its login, up to [timeoutMs]; then its status. */
FN(jbyteArray, waitJson)(JNIEnv *e, jclass c, jint timeoutMs) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    t.tv_sec += timeoutMs / 1000; t.tv_nsec += (timeoutMs % 1000) * 1000000L;
    if (t.tv_nsec >= 1000000000L) { t.tv_sec++; t.tv_nsec -= 1000000000L; }
    pthread_mutex_lock(&mu);
    while (state == STOPPED && pthread_cond_timedwait(&changed, &mu, &t) == 0) {}
    char *s = status(0);
    pthread_mutex_unlock(&mu);
    jbyteArray a = bytes(e, s);
    free(s);
    return a;
}

FN(jint, expose)(JNIEnv *e, jclass c, jint port, jint localPort, jboolean udp) {
    int rc = 0;
    pthread_mutex_lock(&mu);
    int i = 0;
    while (i < nexposed && !(exposed[i].port == port && exposed[i].udp == udp)) i++;
    if (state != RUNNING) rc = fail("expose %d: node not running", port);
    else if (i == MAXN) rc = fail("expose %d: too many ports", port);
    else {
        exposed[i].port = port; exposed[i].local = localPort; exposed[i].udp = udp;
        if (i == nexposed) nexposed++;
        publish();
        logf_("exposed %s %d -> 127.0.0.1:%d", udp ? "udp" : "tcp", port, localPort);
    }
    pthread_mutex_unlock(&mu);
    return rc;
}

FN(jint, unexpose)(JNIEnv *e, jclass c, jint port, jboolean udp) {
    pthread_mutex_lock(&mu);
    for (int i = 0; i < nexposed; i++)
        if (exposed[i].port == port && exposed[i].udp == udp) { exposed[i] = exposed[--nexposed]; break; }
    publish();
    pthread_mutex_unlock(&mu);
    return 0;
}

FN(jint, dial)(JNIEnv *e, jclass c, jbyteArray hostB, jint port, jboolean udp) {
    char *h = str(e, hostB), name[128];
    int rc = -1, local = 0, slot = 0;
    pthread_mutex_lock(&mu);
    while (slot < MAXN && fwds[slot]) slot++;
    if (state != RUNNING) fail("dial: node not running");
    else if (!h || peer(h, name, port, udp, &local) != 0) fail("dial %s:%d: no such peer on the tailnet", h ? h : "", port);
    else if (!local) fail("dial %s:%d: connection refused", h, port);
    else if (slot == MAXN) fail("dial %s:%d: too many forwards", h, port);
    else {
        Fwd *f = calloc(1, sizeof *f);
        f->udp = udp;
        snprintf(f->to, sizeof f->to, "%s:%d", h, port);
        f->fd = listenLocal(udp ? SOCK_DGRAM : SOCK_STREAM, &f->local);
        int peerFd = udp && f->fd >= 0 ? connectLocal(SOCK_DGRAM, local) : 0;
        if (f->fd < 0 || peerFd < 0) {
            fail("dial %s:%d: %s", h, port, strerror(errno));
            if (f->fd >= 0) close(f->fd);
            free(f);
        } else {
            if (udp) {
                Pipe *p = calloc(1, sizeof *p);
                p->fwd = f; p->a = f->fd; p->b = peerFd; p->refs = 2;
                pthread_mutex_init(&p->m, NULL);
                Udp *up = malloc(sizeof *up), *down = malloc(sizeof *down);
                *up = (Udp) { p, 1 }; *down = (Udp) { p, 0 };
                spawn(pumpUdp, up); spawn(pumpUdp, down);
            } else {
                f->target = local;
                spawn(serveTcp, f);
            }
            fwds[slot] = f; rc = f->local;
            logf_("dial %s %s -> 127.0.0.1:%d", udp ? "udp" : "tcp", f->to, f->local);
        }
    }
    pthread_mutex_unlock(&mu);
    free(h);
    return rc;
}

FN(jint, undial)(JNIEnv *e, jclass c, jint localPort, jboolean udp) {
    pthread_mutex_lock(&mu);
    for (int i = 0; i < MAXN; i++)
        if (fwds[i] && fwds[i]->local == localPort && fwds[i]->udp == udp) { fwds[i]->closed = 1; fwds[i] = NULL; }
    pthread_mutex_unlock(&mu);
    return 0;
}
