/* pgn.c: the PGN header, PGN text out and in, and the game database (a .pgn file of many games
 * one after another, kept a valid PGN file with a blank line between games). */
#define _POSIX_C_SOURCE 200809L
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "engine.h"

char pgn_tag[6][64];
int pgn_result;
int pgn_hdr_set;

static const char *const tag_name[8] = { "Event", "Site", "Date", "Round", "White", "Black", "Result", "FEN" };
static const char *const res_tok[4] = { "*", "1-0", "1/2-1/2", "0-1" };

/* ---- header ---- */

void pgn_hdr_clear(void)
{
    memset(pgn_tag, 0, sizeof pgn_tag);
    pgn_result = 0;
    pgn_hdr_set = 0;
}

/* Event\0Site\0Date\0Round\0White\0Black\0R\0\0 with R = 32 + result index */
int pgn_hdr_get(char *out)
{
    int k, n = 0;
    for (k = 0; k < 6; k++) {
        int l = (int)strlen(pgn_tag[k]);
        memcpy(out + n, pgn_tag[k], l + 1);
        n += l + 1;
    }
    out[n++] = (char)(32 + (pgn_result & 3));
    out[n++] = 0;
    out[n++] = 0;
    return n;
}

void pgn_hdr_put(const char *in, int len)
{
    int k, i = 0;
    for (k = 0; k < 6; k++) {
        int n = 0;
        for (; i < len && in[i]; i++)
            if (n < 63 && (unsigned char)in[i] >= 32)
                pgn_tag[k][n++] = in[i];
        pgn_tag[k][n] = 0;
        if (i < len)
            i++;
    }
    /* ' ' running, '!' 1-0, '"' draw, '#' 0-1: the index is the low two bits */
    pgn_result = i < len ? ((unsigned char)in[i] - 32) & 3 : 0;
    pgn_hdr_set = 1;
}

/* ---- PGN out ---- */

typedef struct {
    char *o;
    int n, max, col;
} Buf;

static void put(Buf *b, const char *s, int n)    /* truncates at max - 1, room for the NUL */
{
    for (; n > 0; n--, s++)
        if (b->n < b->max - 1)
            b->o[b->n++] = *s;
}

static void puts_(Buf *b, const char *s)
{
    put(b, s, (int)strlen(s));
}

static void word(Buf *b, const char *s)          /* a movetext word, lines kept below 80 chars */
{
    int l = (int)strlen(s);
    if (b->col && b->col + 1 + l >= 80) {
        put(b, "\n", 1);
        b->col = 0;
    } else if (b->col) {
        put(b, " ", 1);
        b->col++;
    }
    put(b, s, l);
    b->col += l;
}

static int end_result(const Game *g)             /* result index of how the record ends, 0 on */
{
    Game t;
    const Game *e = g;
    int pr;
    if (g->cur != g->n) {
        t = *g;
        game_goto(&t, t.n);
        e = &t;
    }
    pr = game_end(e);
    if (pr == 1)
        return e->pos.stm ? 1 : 3;
    return pr >= 2 && pr <= 5 ? 2 : 0;
}

int pgn_write(const Game *g, char *out, int max)
{
    Buf b;
    Pos p = g->start, ini;
    char s[32], f0[128], f1[128];
    int k, i, r = pgn_result & 3;
    if (max <= 0)
        return 0;
    b.o = out; b.n = 0; b.max = max; b.col = 0;
    if (!r)
        r = end_result(g);
    for (k = 0; k < 7; k++) {
        const char *v = k < 6 ? pgn_tag[k] : res_tok[r];
        if (!*v)
            v = k == 2 ? "????.??.??" : "?";
        puts_(&b, "[");
        puts_(&b, tag_name[k]);
        puts_(&b, " \"");
        for (; *v; v++) {
            char c = (unsigned char)*v < 32 ? ' ' : *v;
            if (c == '"' || c == '\\')
                put(&b, "\\", 1);
            put(&b, &c, 1);
        }
        puts_(&b, "\"]\n");
    }
    pos_init(&ini);
    pos_fen(&ini, f0);
    pos_fen(&p, f1);
    if (strcmp(f0, f1)) {
        puts_(&b, "[SetUp \"1\"]\n[FEN \"");
        puts_(&b, f1);
        puts_(&b, "\"]\n");
    }
    puts_(&b, "\n");
    for (i = 0; i < g->n; i++) {
        int l = 0;
        if (!p.stm || !i)
            l = sprintf(s, p.stm ? "%d... " : "%d. ", p.moveno % 100000);
        l += move_san(&p, g->mv[i], s + l);
        s[l] = 0;
        word(&b, s);
        make_move(&p, g->mv[i]);
    }
    word(&b, res_tok[r]);
    put(&b, "\n", 1);
    out[b.n] = 0;
    return b.n;
}

/* ---- PGN in ---- */

typedef struct {
    char tag[8][100];                /* tag_name order: roster, Result, FEN */
    int ntags, nmoves;               /* tag pairs and move tokens seen */
    int first_ok;                    /* without a Game: the first move token is legal */
    int result;                      /* result token, -1 none */
    int start, end;                  /* the game's text: its first tag or movetext token .. its end */
    int mtext;                       /* first movetext token, -1 none */
    int next;                        /* where the next game's scan starts */
} Scan;

static int is_ws(int c)
{
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == '\v';
}

static int in_set(int c, const char *set)
{
    return c && strchr(set, c);
}

static int skip_past(const char *t, int len, int i, char c)
{
    while (i < len && t[i] != c)
        i++;
    return i < len ? i + 1 : len;
}

static int res_index(const char *s, int n)
{
    int k;
    for (k = 0; k < 4; k++)
        if ((int)strlen(res_tok[k]) == n && !memcmp(s, res_tok[k], n))
            return k;
    return -1;
}

/* a game's result: its Result tag when valid, else its result token, else * */
static int scan_result(const Scan *s)
{
    int k = res_index(s->tag[6], (int)strlen(s->tag[6]));
    return k >= 0 ? k : s->result > 0 ? s->result : 0;
}

static int unknown(const char *v)                /* "", "?", "????.??.??" */
{
    return strspn(v, "?.") == strlen(v);
}

/* [Name "Value"] at t[i]: stores a known tag, returns the index after ']', -1 when malformed */
static int tag_pair(const char *t, int len, int i, Scan *s)
{
    char v[100];
    int b, nb, n = 0, k;
    for (i++; i < len && (t[i] == ' ' || t[i] == '\t'); i++)
        ;
    for (b = i; i < len && (isalnum((unsigned char)t[i]) || t[i] == '_'); i++)
        ;
    nb = i - b;
    if (!nb || nb > 32)
        return -1;
    while (i < len && (t[i] == ' ' || t[i] == '\t'))
        i++;
    if (i >= len || t[i] != '"')
        return -1;
    for (i++; i < len && t[i] != '"'; i++) {
        if (t[i] == '\\' && i + 1 < len)
            i++;
        if (t[i] == '\n' || t[i] == '\r' || !t[i])
            return -1;
        if (n < 99)
            v[n++] = t[i];
    }
    for (i++; i < len && (t[i] == ' ' || t[i] == '\t'); i++)
        ;
    if (i >= len || t[i] != ']')
        return -1;
    v[n] = 0;
    for (k = 0; k < 8; k++)
        if ((int)strlen(tag_name[k]) == nb && !memcmp(tag_name[k], t + b, nb))
            memcpy(s->tag[k], v, n + 1);
    s->ntags++;
    return i + 1;
}

static int start_pos(const Scan *s, Pos *p)      /* 1 when the game's start position is good */
{
    pos_init(p);
    return !s->tag[7][0] || (!pos_set_fen(p, s->tag[7]) && !setup_check(p));
}

/* Scans one game from t[i]: its tags into s; with g, plays its moves into g from the start
 * (0 when a FEN or a move token is bad); without, only checks the first move of a game
 * without tags. A game ends after its result token, before a tag after its moves, or at len. */
static int scan(const char *t, int len, int i, Scan *s, Game *g)
{
    Pos st;
    char san[16];
    int k, b, n, m;
    memset(s, 0, sizeof *s);
    s->result = s->start = s->mtext = -1;
    while (i < len) {
        int c = (unsigned char)t[i];
        if (is_ws(c)) {
            i++;
            continue;
        }
        if (c == '%' && (!i || t[i - 1] == '\n')) {         /* escape line */
            i = skip_past(t, len, i, '\n');
            continue;
        }
        if (c == '{' || c == ';') {
            i = s->end = skip_past(t, len, i, c == '{' ? '}' : '\n');
            continue;
        }
        if (c == '(') {                                      /* variation, nested */
            for (k = 0; i < len; i++) {
                if (t[i] == '{' || t[i] == ';')
                    i = skip_past(t, len, i, t[i] == '{' ? '}' : '\n') - 1;
                else if (t[i] == '(')
                    k++;
                else if (t[i] == ')' && !--k)
                    break;
            }
            i = s->end = i < len ? i + 1 : len;
            continue;
        }
        if (c == ')' || c == '}') {
            i++;
            continue;
        }
        if (c == '$') {                                      /* NAG */
            for (i++; i < len && isdigit((unsigned char)t[i]); i++)
                ;
            s->end = i;
            continue;
        }
        if (c == '[') {
            if (s->nmoves)
                break;                                       /* the next game's tags */
            if ((k = tag_pair(t, len, i, s)) > 0) {
                if (s->start < 0)
                    s->start = i;
                i = s->end = k;
                continue;
            }
        }
        b = i;                                               /* a movetext token */
        do
            i++;
        while (i < len && !is_ws((unsigned char)t[i]) && !in_set(t[i], "{}()[];$"));
        s->end = i;
        if (s->start < 0)
            s->start = b;
        if (s->mtext < 0)
            s->mtext = b;
        if ((s->result = res_index(t + b, i - b)) >= 0)
            break;
        for (k = b; k < i && isdigit((unsigned char)t[k]); k++)     /* move number */
            ;
        if (k == i)
            continue;
        if (t[k] == '.') {
            while (k < i && t[k] == '.')
                k++;
            if (k == i)
                continue;
            b = k;
        }
        for (n = i - b; n > 0 && in_set(t[b + n - 1], "!?+#"); n--)  /* annotation marks */
            ;
        if (!n || (n == 4 && !memcmp(t + b, "e.p.", 4)))
            continue;
        if (n > 15)
            n = 0;                                           /* no move: illegal */
        memcpy(san, t + b, n);
        san[n] = 0;
        if (!s->nmoves++) {
            k = start_pos(s, &st);
            if (g && !k)
                return 0;
            if (g)
                game_new(g, &st);
            else if (!s->ntags)
                s->first_ok = k && n && parse_san(&st, san, n);
        }
        if (g && (!n || !(m = parse_san(&g->pos, san, n)) || game_play(g, m)))
            return 0;
    }
    s->next = i;
    while (s->start >= 0 && s->end > s->start && is_ws((unsigned char)t[s->end - 1]))
        s->end--;
    if (g && !s->nmoves) {
        if (!start_pos(s, &st))
            return 0;
        game_new(g, &st);
    }
    return 1;
}

static void tag_copy(char *out, const char *v)   /* a tag's value for the header: unknown is empty */
{
    int n = unknown(v) ? 0 : (int)strlen(v);
    if (n > 63)
        n = 63;
    memcpy(out, v, n);
    out[n] = 0;
}

int pgn_read(const char *txt, int len, Game *g, int hdr)
{
    Scan s;
    Game t;
    int k;
    if (!txt || len <= 0 || !scan(txt, len, 0, &s, &t) || (!s.ntags && !s.nmoves))
        return 0;
    t.cur = t.n;
    *g = t;
    if (hdr) {
        for (k = 0; k < 6; k++)
            tag_copy(pgn_tag[k], s.tag[k]);
        pgn_result = scan_result(&s);
        pgn_hdr_set = 1;
    }
    return 1;
}

/* ---- the database ---- */

#define PGN_MAX (1 << 15)            /* room for the PGN text of any game */

static char db_path[1024];           /* the database file, "" none */
static char *db_buf;                 /* its text while open */
static int db_len;
static int *db_ofs, db_cap;          /* game i: text db_ofs[2i] .. db_ofs[2i + 1] */
static int db_n;                     /* games */
static long db_size;                 /* file size in bytes */
static int db_lastix = -1;           /* last loaded, saved or previewed game, -1 none */
static int db_linked = -1;           /* the game the current game came from or was saved to */
static int db_rw, db_isopen;

static void db_index(void)
{
    Scan s;
    int i = 0, *p;
    db_n = 0;
    while (i < db_len) {
        scan(db_buf, db_len, i, &s, NULL);
        if (s.start >= 0 && (s.ntags || s.first_ok)) {
            if (2 * db_n + 2 > db_cap) {
                if (!(p = realloc(db_ofs, (db_cap * 2 + 256) * sizeof *p)))
                    return;
                db_ofs = p;
                db_cap = db_cap * 2 + 256;
            }
            db_ofs[2 * db_n] = s.start;
            db_ofs[2 * db_n + 1] = s.end;
            db_n++;
        }
        i = s.next > i ? s.next : db_len;
    }
}

static void db_clamp(void)
{
    if (db_lastix >= db_n)
        db_lastix = db_n - 1;
    if (db_linked >= db_n)
        db_linked = -1;
}

void db_close(void)
{
    free(db_buf);
    free(db_ofs);
    db_buf = NULL;
    db_ofs = NULL;
    db_len = db_cap = db_isopen = 0;
}

int db_open(const char *path)
{
    FILE *f;
    char *p;
    int r, cap = 0, i;
    db_close();
    if (!path || strlen(path) >= sizeof db_path)
        return -1;
    if (strcmp(path, db_path)) {
        strcpy(db_path, path);
        db_lastix = db_linked = -1;
    }
    db_n = 0;
    db_size = 0;
    db_rw = 0;
    if (!(f = fopen(path, "rb"))) {
        if (!(f = fopen(path, "ab")))                        /* create it empty */
            return db_clamp(), -1;
        fclose(f);
        if (!(f = fopen(path, "rb")))
            return db_clamp(), -1;
    }
    for (;;) {
        if (db_len + 4096 > cap) {
            if (!(p = realloc(db_buf, cap * 2 + 65536))) {
                fclose(f);
                db_close();
                return db_clamp(), -1;
            }
            db_buf = p;
            cap = cap * 2 + 65536;
        }
        if ((r = (int)fread(db_buf + db_len, 1, cap - db_len, f)) <= 0)
            break;
        db_len += r;
    }
    fclose(f);
    db_size = db_len;
    db_rw = !access(path, W_OK);
    db_index();
    db_clamp();
    if (!db_n)
        for (i = 0; i < db_len; i++)
            if (!is_ws((unsigned char)db_buf[i])) {
                db_close();
                return -2;                                   /* text but no game: not PGN */
            }
    db_isopen = 1;
    return db_n;
}

static int db_ready(void)            /* opens the database again when it was closed */
{
    if (!db_isopen && db_path[0])
        db_open(db_path);
    return db_isopen;
}

int db_size_kb(void)
{
    return (int)((db_size + 1023) / 1024);
}

int db_flags(void)
{
    return (db_isopen && db_rw ? 0x10 : 0) | (db_linked >= 0 && db_linked == db_lastix ? 0x20 : 0) |
           (db_lastix >= 0 && db_lastix + 1 < db_n ? 0x40 : 0);
}

int db_last(void)
{
    return db_lastix;
}

int db_count(void)
{
    return db_n;
}

int db_game_text(int i, char *out, int max)
{
    int n = 0;
    if (max <= 0)
        return 0;
    if (db_ready() && i >= 0 && i < db_n) {
        n = db_ofs[2 * i + 1] - db_ofs[2 * i];
        if (n > max - 1)
            n = max - 1;
        memcpy(out, db_buf + db_ofs[2 * i], n);
        db_lastix = i;
    }
    out[n] = 0;
    return n;
}

static void sum_val(Buf *b, const char *v)
{
    puts_(b, unknown(v) ? "?" : v);
}

int db_summary(int i, char *out, int max)
{
    Scan s;
    Buf b;
    int k, first = 1, sp = 0;
    if (max <= 0)
        return 0;
    b.o = out; b.n = 0; b.max = max; b.col = 0;
    if (db_ready() && i >= 0 && i < db_n) {
        const char *t = db_buf + db_ofs[2 * i];
        int len = db_ofs[2 * i + 1] - db_ofs[2 * i];
        scan(t, len, 0, &s, NULL);
        sum_val(&b, s.tag[4]);                               /* White - Black  Result */
        puts_(&b, " - ");
        sum_val(&b, s.tag[5]);
        puts_(&b, "  ");
        puts_(&b, res_tok[scan_result(&s)]);
        put(&b, "", 1);
        for (k = 0; k < 3; k++)                              /* Event, Site, Date */
            if (!unknown(s.tag[k])) {
                if (!first)
                    puts_(&b, ", ");
                puts_(&b, s.tag[k]);
                first = 0;
            }
        for (k = s.mtext; first && k >= 0 && k < len && b.n < max - 1 && b.col < 60; k++, b.col++) {
            if (is_ws((unsigned char)t[k]) && sp)           /* no tags: the moves' start */
                continue;
            sp = is_ws((unsigned char)t[k]);
            put(&b, sp ? " " : t + k, 1);
        }
    } else
        put(&b, "", 1);
    out[b.n] = 0;
    return b.n;
}

int db_load(int i, Game *g)
{
    if (!db_ready() || i < 0 || i >= db_n)
        return 0;
    db_lastix = i;                   /* a game that does not load is passed by load next too */
    if (!pgn_read(db_buf + db_ofs[2 * i], db_ofs[2 * i + 1] - db_ofs[2 * i], g, 1))
        return 0;
    db_linked = i;
    return 1;
}

/* writes the games again but game skip, with txt in place of game at (at == db_n: appended) */
static int db_rewrite(int skip, int at, const char *txt, int tlen)
{
    char *nb = malloc(db_len + tlen + 2 * db_n + 4);
    int j, n = 0, ok;
    FILE *f;
    if (!nb)
        return -1;
    for (j = 0; j <= db_n; j++) {
        const char *p = txt;
        int l = tlen;
        if (j != at) {
            if (j == skip || j == db_n)
                continue;
            p = db_buf + db_ofs[2 * j];
            l = db_ofs[2 * j + 1] - db_ofs[2 * j];
        }
        if (n) {
            nb[n++] = '\n';
            nb[n++] = '\n';
        }
        memcpy(nb + n, p, l);
        n += l;
    }
    if (n)
        nb[n++] = '\n';
    ok = (f = fopen(db_path, "wb")) != NULL && (int)fwrite(nb, 1, n, f) == n;
    if (f && fclose(f))
        ok = 0;
    if (!ok) {
        free(nb);
        return -1;
    }
    free(db_buf);
    db_buf = nb;
    db_len = n;
    db_size = n;
    db_index();
    return 0;
}

int db_delete(int i)
{
    if (!db_ready() || i < 0 || i >= db_n || db_rewrite(i, -1, NULL, 0))
        return -1;
    if (db_linked == i)
        db_linked = -1;
    else if (db_linked > i)
        db_linked--;
    if (db_lastix > i)
        db_lastix--;
    db_clamp();
    return db_n;
}

int db_save(int i, const Game *g)
{
    char *t;
    int n, at, r;
    if (!db_ready() || !(t = malloc(PGN_MAX)))
        return -1;
    n = pgn_write(g, t, PGN_MAX);
    while (n && is_ws((unsigned char)t[n - 1]))
        n--;
    at = i >= 0 && i < db_n ? i : db_n;
    r = db_rewrite(-1, at, t, n);
    free(t);
    if (r)
        return -1;
    db_lastix = db_linked = at < db_n ? at : db_n - 1;
    return db_n;
}

void db_unlink_game(void)
{
    db_linked = -1;
}
