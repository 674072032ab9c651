/* core.c: the chess rules of cgenius-jni (see engine.h). All functions only read their
 * arguments (or write the Pos/Game they are given), so a search thread may call them at any time. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "engine.h"

/* knight steps, then the eight queen directions (0-3 orthogonal, 4-7 diagonal) as (row, file) */
static const signed char KD[8][2] = {{-2,-1},{-2,1},{-1,-2},{-1,2},{1,-2},{1,2},{2,-1},{2,1}};
static const signed char QD[8][2] = {{-1,0},{1,0},{0,-1},{0,1},{-1,-1},{-1,1},{1,-1},{1,1}};
static const char PCH[] = " KPNBRQ  kpnbrq";     /* FEN letter of a piece code */
static const char LET[] = " KPNBRQ";            /* SAN letter of a piece type (1..6) */

#define SQFILE(s) ('a' + ((s) & 7))
#define SQRANK(s) ('8' - ((s) >> 3))

static int step(int sq, int dr, int df)
{
    int r = (sq >> 3) + dr, f = (sq & 7) + df;
    return (r < 0 || r > 7 || f < 0 || f > 7) ? -1 : r * 8 + f;
}

void pos_init(Pos *p)
{
    static const unsigned char back[8] = {ROOK, KNIGHT, BISHOP, QUEEN, KING, BISHOP, KNIGHT, ROOK};
    int i;
    memset(p, 0, sizeof *p);
    for (i = 0; i < 8; i++) {
        p->b[i] = back[i] | BLACK;
        p->b[8 + i] = PAWN | BLACK;
        p->b[48 + i] = PAWN;
        p->b[56 + i] = back[i];
    }
    p->castle = CS_WK | CS_WQ | CS_BK | CS_BQ;
    p->ep = 64;
    p->moveno = 1;
}

int attacked(const Pos *p, int sq, int bycol)
{
    int i, t, c = bycol << 3;
    if (sq < 0 || sq > 63)
        return 0;
    for (i = -1; i <= 1; i += 2) {          /* a White pawn attacks toward row 0: it sits a row below */
        t = step(sq, bycol ? -1 : 1, i);
        if (t >= 0 && p->b[t] == (c | PAWN))
            return 1;
    }
    for (i = 0; i < 8; i++) {
        t = step(sq, KD[i][0], KD[i][1]);
        if (t >= 0 && p->b[t] == (c | KNIGHT))
            return 1;
        t = step(sq, QD[i][0], QD[i][1]);
        if (t >= 0 && p->b[t] == (c | KING))
            return 1;
    }
    for (i = 0; i < 8; i++) {
        t = sq;
        while ((t = step(t, QD[i][0], QD[i][1])) >= 0) {
            int pc = p->b[t];
            if (!pc)
                continue;
            if (PCOL(pc) == bycol && (PTYPE(pc) == QUEEN || PTYPE(pc) == (i < 4 ? ROOK : BISHOP)))
                return 1;
            break;
        }
    }
    return 0;
}

int king_sq(const Pos *p, int col)
{
    int i, k = KING | col << 3;
    for (i = 0; i < 64; i++)
        if (p->b[i] == k)
            return i;
    return -1;
}

int in_check(const Pos *p)
{
    return attacked(p, king_sq(p, p->stm), !p->stm);
}

static int cmask(int sq)                     /* castling rights lost when sq is left or entered */
{
    switch (sq) {
    case 0: return CS_BQ;
    case 4: return CS_BK | CS_BQ;
    case 7: return CS_BK;
    case 56: return CS_WQ;
    case 60: return CS_WK | CS_WQ;
    case 63: return CS_WK;
    }
    return 0;
}

void make_move(Pos *p, int m)
{
    int fr = MV_FROM(m), to = MV_TO(m), pc = p->b[fr], ty = PTYPE(pc), cap = p->b[to];
    if (fr == to) {                        /* a null move (e.g. 0) only passes the turn */
        p->ep = 64;
        p->moveno += p->stm;
        p->stm ^= 1;
        return;
    }
    p->fifty = (ty == PAWN || cap) ? 0 : p->fifty < 255 ? p->fifty + 1 : 255;
    p->b[to] = pc;
    p->b[fr] = 0;
    if (ty == PAWN) {
        if ((to & 7) != (fr & 7) && !cap)    /* en passant: the pawn beside the from square */
            p->b[(fr & ~7) | (to & 7)] = 0;
        if ((to >> 3) == 0 || (to >> 3) == 7)
            p->b[to] = (MV_PROMO(m) ? MV_PROMO(m) : QUEEN) | (pc & BLACK);
    } else if (ty == KING && (to - fr == 2 || fr - to == 2)) {
        int rf = to > fr ? fr + 3 : fr - 4, rt = (fr + to) / 2;
        p->b[rt] = p->b[rf];
        p->b[rf] = 0;
    }
    p->castle &= ~(cmask(fr) | cmask(to));
    p->ep = (ty == PAWN && (to - fr == 16 || fr - to == 16)) ? (fr + to) / 2 : 64;
    if (p->stm)
        p->moveno++;
    p->stm ^= 1;
}

static int add(int *l, int n, int fr, int to, int fl, int promo)
{
    int q;
    if (n > 1020)
        return n;
    if (!promo)
        l[n++] = fr | to << 6 | fl;
    else
        for (q = QUEEN; q >= KNIGHT; q--)
            l[n++] = fr | to << 6 | q << 12 | fl;
    return n;
}

static int gen_pseudo(const Pos *p, int *l)     /* l: 1024 entries */
{
    int n = 0, sq, i, t, us = p->stm, c = us << 3, k;
    for (sq = 0; sq < 64; sq++) {
        int pc = p->b[sq], ty = PTYPE(pc);
        if (!pc || PCOL(pc) != us)
            continue;
        if (ty == PAWN) {
            int dr = us ? 1 : -1, last = us ? 7 : 0;
            t = step(sq, dr, 0);
            if (t >= 0 && !p->b[t]) {
                n = add(l, n, sq, t, 0, (t >> 3) == last);
                if ((sq >> 3) == (us ? 1 : 6) && !p->b[t + dr * 8])
                    n = add(l, n, sq, t + dr * 8, MV_DOUBLE, 0);
            }
            for (i = -1; i <= 1; i += 2) {
                if ((t = step(sq, dr, i)) < 0)
                    continue;
                if (p->b[t] && PCOL(p->b[t]) != us)
                    n = add(l, n, sq, t, 0, (t >> 3) == last);
                else if (t == p->ep && !p->b[t] && p->b[(sq & ~7) | (t & 7)] == ((c ^ BLACK) | PAWN))
                    n = add(l, n, sq, t, MV_EP, 0);
            }
        } else if (ty == KNIGHT || ty == KING) {
            for (i = 0; i < 8; i++) {
                t = ty == KNIGHT ? step(sq, KD[i][0], KD[i][1]) : step(sq, QD[i][0], QD[i][1]);
                if (t >= 0 && (!p->b[t] || PCOL(p->b[t]) != us))
                    n = add(l, n, sq, t, 0, 0);
            }
        } else if (ty >= BISHOP) {
            for (i = ty == BISHOP ? 4 : 0; i < (ty == ROOK ? 4 : 8); i++) {
                t = sq;
                while ((t = step(t, QD[i][0], QD[i][1])) >= 0) {
                    if (p->b[t] && PCOL(p->b[t]) == us)
                        break;
                    n = add(l, n, sq, t, 0, 0);
                    if (p->b[t])
                        break;
                }
            }
        }
    }
    k = us ? 4 : 60;                       /* castling: not out of or through check */
    if ((p->castle & (us ? CS_BK | CS_BQ : CS_WK | CS_WQ)) && p->b[k] == (c | KING)
        && !attacked(p, k, !us)) {
        if ((p->castle & (us ? CS_BK : CS_WK)) && p->b[k + 3] == (c | ROOK) && !p->b[k + 1]
            && !p->b[k + 2] && !attacked(p, k + 1, !us))
            n = add(l, n, k, k + 2, MV_CASTLE, 0);
        if ((p->castle & (us ? CS_BQ : CS_WQ)) && p->b[k - 4] == (c | ROOK) && !p->b[k - 1]
            && !p->b[k - 2] && !p->b[k - 3] && !attacked(p, k - 1, !us))
            n = add(l, n, k, k - 2, MV_CASTLE, 0);
    }
    return n;
}

int gen_moves(const Pos *p, int *list)
{
    int buf[1024], n = gen_pseudo(p, buf), i, cnt = 0, ks = king_sq(p, p->stm);
    for (i = 0; i < n; i++) {
        Pos q = *p;
        int k = MV_FROM(buf[i]) == ks ? MV_TO(buf[i]) : ks;
        make_move(&q, buf[i]);
        if ((k < 0 || !attacked(&q, k, !p->stm)) && cnt < 256)
            list[cnt++] = buf[i];
    }
    return cnt;
}

/* Zobrist keys, computed (not stored) by a 64-bit mixer so that no table needs initialising */
static unsigned long long zk(unsigned i)
{
    unsigned long long z = (i + 1) * 0x9E3779B97F4A7C15ULL;
    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
    return z ^ (z >> 31);
}

unsigned long long pos_key(const Pos *p)
{
    unsigned long long k = 0;
    int i;
    for (i = 0; i < 64; i++)
        if (p->b[i])
            k ^= zk(p->b[i] * 64 + i);
    if (p->stm)
        k ^= zk(1024);
    for (i = 0; i < 4; i++)
        if (p->castle & (16 << i))
            k ^= zk(1025 + i);
    if (p->ep < 64)                        /* the ep file only when a pawn stands ready to take */
        for (i = -1; i <= 1; i += 2) {
            int t = step(p->ep, p->stm ? -1 : 1, i);
            if (t >= 0 && p->b[t] == (PAWN | p->stm << 3)) {
                k ^= zk(1030 + (p->ep & 7));
                break;
            }
        }
    return k;
}

int insufficient(const Pos *p)
{
    int i, minors = 0, knights = 0, bcol[2] = {0, 0};
    for (i = 0; i < 64; i++) {
        int ty = PTYPE(p->b[i]);
        if (ty == PAWN || ty == ROOK || ty == QUEEN)
            return 0;
        if (ty == KNIGHT)
            minors++, knights++;
        if (ty == BISHOP)
            minors++, bcol[((i >> 3) + i) & 1] = 1;
    }
    return minors <= 1 || (!knights && !(bcol[0] && bcol[1]));
}

int is_legal(const Pos *p, int m)
{
    int list[256], n = gen_moves(p, list), i;
    for (i = 0; i < n; i++)
        if ((list[i] & 0x7FFF) == (m & 0x7FFF))
            return list[i];
    return 0;
}

int find_move(const Pos *p, int from, int to, int promo)
{
    if (from < 0 || from > 63 || to < 0 || to > 63 || promo < 0 || promo > 7)
        return 0;
    return is_legal(p, MV(from, to) | promo << 12);
}

/* the display flags of a legal move (move_word's f), plus 0x100 for mate */
static int mflags(const Pos *p, int m)
{
    int fr = MV_FROM(m), to = MV_TO(m), pc = p->b[fr], ty = PTYPE(pc), f, list[256], n, i;
    Pos q;
    if (ty == KING && (to - fr == 2 || fr - to == 2))
        f = to > fr ? 9 : 8;
    else if (ty == PAWN) {
        f = 8 | (MV_PROMO(m) ? MV_PROMO(m) : PAWN);
        if ((fr & 7) != (to & 7))
            f |= 0x60;
    } else {
        int amb = 0, sf = 0, sr = 0;
        f = ty | (p->b[to] ? 0x40 : 0);
        n = gen_moves(p, list);
        for (i = 0; i < n; i++) {
            int o = MV_FROM(list[i]);
            if (MV_TO(list[i]) == to && o != fr && p->b[o] == pc) {
                amb = 1;
                sf |= (o & 7) == (fr & 7);
                sr |= (o >> 3) == (fr >> 3);
            }
        }
        if (amb)
            f |= !sf ? 0x20 : !sr ? 0x10 : 0x30;
    }
    q = *p;
    make_move(&q, m);
    if (in_check(&q))
        f |= gen_moves(&q, list) ? 0x80 : 0x180;
    return f;
}

int move_word(const Pos *p, int m)
{
    return MV_FROM(m) << 24 | MV_TO(m) << 16 | (mflags(p, m) & 0xFF) << 8;
}

int move_san(const Pos *p, int m, char *out)
{
    int f = mflags(p, m), to = MV_TO(m), n = 0;
    if ((f & 0x0E) == 8)
        n = sprintf(out, (f & 1) ? "O-O" : "O-O-O");
    else {
        if (!(f & 8))
            out[n++] = LET[f & 7];
        if (f & 0x20)
            out[n++] = SQFILE(MV_FROM(m));
        if (f & 0x10)
            out[n++] = SQRANK(MV_FROM(m));
        if (f & 0x40)
            out[n++] = 'x';
        out[n++] = SQFILE(to);
        out[n++] = SQRANK(to);
        if ((f & 0x0F) > 10) {
            out[n++] = '=';
            out[n++] = LET[f & 7];
        }
    }
    if (f & 0x80)
        out[n++] = (f & 0x100) ? '#' : '+';
    out[n] = 0;
    return n;
}

static int ptype_of(int c)                  /* piece type of a letter, 0 none */
{
    const char *s = strchr("KPNBRQ", c);
    return c && s ? (int)(s - "KPNBRQ") + 1 : 0;
}

int parse_san(const Pos *p, const char *s, int len)
{
    char b[16];
    int n = 0, i, list[256], cnt, piece = 0, ff = -1, fr = -1, to, pro = 0, found = 0, hits = 0;
    for (;;) {                             /* drop check marks, annotations and "e.p." */
        while (len > 0 && s[len - 1] && strchr("+#!? \t\r\n", s[len - 1]))
            len--;
        if (len < 6 || strncmp(s + len - 4, "e.p.", 4))
            break;
        len -= 4;
    }
    while (len > 0 && (*s == ' ' || *s == '\t'))
        s++, len--;
    if (len <= 0 || len > 15)
        return 0;
    for (i = 0; i < len; i++)              /* castling: O-O, 0-0, o-o */
        b[i] = (s[i] == '0' || s[i] == 'o') ? 'O' : s[i];
    b[len] = 0;
    cnt = gen_moves(p, list);
    if (!strcmp(b, "O-O") || !strcmp(b, "O-O-O") || !strcmp(b, "OO") || !strcmp(b, "OOO")) {
        int lng = len > 3 || !strcmp(b, "OOO");
        for (i = 0; i < cnt; i++)
            if ((list[i] & MV_CASTLE) && (MV_TO(list[i]) < MV_FROM(list[i])) == lng)
                return list[i];
        return 0;
    }
    i = (piece = ptype_of(s[0])) != 0;
    for (; i < len; i++)                   /* drop capture marks and separators */
        if (!strchr("x-:=", s[i]))
            b[n++] = s[i];
    b[n] = 0;
    if (n >= 3 && ((b[n - 1] >= 'A' && b[n - 1] <= 'Z') || (b[n - 1] >= 'a' && b[n - 1] <= 'z'))) {
        pro = ptype_of(b[n - 1] >= 'a' ? b[n - 1] - 32 : b[n - 1]);
        if (pro < KNIGHT)
            return 0;
        n--;
    }
    if (n < 2 || b[n - 2] < 'a' || b[n - 2] > 'h' || b[n - 1] < '1' || b[n - 1] > '8')
        return 0;
    to = (b[n - 2] - 'a') + ('8' - b[n - 1]) * 8;
    for (i = 0; i < n - 2; i++) {
        if (b[i] >= 'a' && b[i] <= 'h' && ff < 0)
            ff = b[i] - 'a';
        else if (b[i] >= '1' && b[i] <= '8' && fr < 0)
            fr = '8' - b[i];
        else
            return 0;
    }
    for (i = 0; i < cnt; i++) {
        int m = list[i], o = MV_FROM(m), ty = PTYPE(p->b[o]);
        if (MV_TO(m) != to || (ff >= 0 && (o & 7) != ff) || (fr >= 0 && (o >> 3) != fr))
            continue;
        if (piece ? ty != piece : (ty != PAWN && (ff < 0 || fr < 0)))
            continue;
        if (pro ? MV_PROMO(m) != pro : MV_PROMO(m) && MV_PROMO(m) != QUEEN)
            continue;
        found = m;
        hits++;
    }
    return hits == 1 ? found : 0;
}

int pos_fen(const Pos *p, char *out)
{
    int r, f, n = 0, e;
    for (r = 0; r < 8; r++) {
        for (f = 0; f < 8; f++) {
            int pc = p->b[r * 8 + f];
            if (!pc) {
                for (e = 0; f < 8 && !p->b[r * 8 + f]; f++)
                    e++;
                out[n++] = '0' + e;
                f--;
            } else
                out[n++] = PCH[pc & 15];
        }
        if (r < 7)
            out[n++] = '/';
    }
    out[n++] = ' ';
    out[n++] = p->stm ? 'b' : 'w';
    out[n++] = ' ';
    if (!(p->castle & 0xF0))
        out[n++] = '-';
    for (r = 0; r < 4; r++)
        if (p->castle & (16 << r))
            out[n++] = "KQkq"[r];
    out[n++] = ' ';
    if (p->ep < 64) {
        out[n++] = SQFILE(p->ep);
        out[n++] = SQRANK(p->ep);
    } else
        out[n++] = '-';
    return n + sprintf(out + n, " %d %d", p->fifty, p->moveno);
}

int castle_ok(const Pos *p)
{
    int c = 0;
    if (p->b[60] == KING) {
        if (p->b[63] == ROOK) c |= CS_WK;
        if (p->b[56] == ROOK) c |= CS_WQ;
    }
    if (p->b[4] == (KING | BLACK)) {
        if (p->b[7] == (ROOK | BLACK)) c |= CS_BK;
        if (p->b[0] == (ROOK | BLACK)) c |= CS_BQ;
    }
    return c;
}

int pos_set_fen(Pos *p, const char *s)
{
    Pos q;
    int r = 0, f = 0, e;
    long v;
    char *end;
    memset(&q, 0, sizeof q);
    q.ep = 64;
    q.moveno = 1;
    if (!s)
        return 1;
    while (*s == ' ')
        s++;
    for (; *s && *s != ' '; s++) {
        const char *c = strchr(PCH, *s);
        if (*s == '/') {
            if (f != 8 || r >= 7)
                return 1;
            r++, f = 0;
        } else if (*s >= '1' && *s <= '8') {
            if ((f += *s - '0') > 8)
                return 1;
        } else if (c && f < 8)
            q.b[r * 8 + f++] = (unsigned char)(c - PCH);
        else
            return 1;
    }
    if (r != 7 || f != 8)
        return 1;
    while (*s == ' ')
        s++;
    if (*s == 'w' || *s == 'b')
        q.stm = *s++ == 'b';
    else if (*s)
        return 1;
    while (*s == ' ')
        s++;
    if (*s == '-')
        s++;
    else
        for (; *s && *s != ' '; s++) {
            const char *c = strchr("KQkq", *s);
            if (!c)
                return 1;
            q.castle |= 16 << (c - "KQkq");
        }
    while (*s == ' ')
        s++;
    if (*s == '-')
        s++;
    else if (*s) {
        if (s[0] < 'a' || s[0] > 'h' || s[1] < '1' || s[1] > '8')
            return 1;
        q.ep = (s[0] - 'a') + ('8' - s[1]) * 8;
        s += 2;
    }
    if (*s && *s != ' ')
        return 1;
    v = strtol(s, &end, 10);
    if (end != s) {
        if (v < 0)
            return 1;
        q.fifty = v > 255 ? 255 : (unsigned char)v;
        s = end;
        v = strtol(s, &end, 10);
        if (end != s)
            q.moveno = v < 1 ? 1 : v > 100000 ? 100000 : (int)v;
        s = end;
    }
    while (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n')
        s++;
    if (*s)
        return 1;
    /* drop castling rights the king and rook squares do not allow */
    q.castle &= castle_ok(&q);
    /* and an ep square without a pawn that could just have pushed two squares */
    e = q.ep;
    if (e < 64) {
        int d = q.stm ? -8 : 8;            /* from the target toward the pushed pawn */
        if ((e >> 3) != (q.stm ? 5 : 2) || q.b[e] || q.b[e - d]
            || q.b[e + d] != (PAWN | (q.stm ? 0 : BLACK)))
            q.ep = 64;
    }
    *p = q;
    return 0;
}

int setup_check(const Pos *p)
{
    int cnt[2][8], c, i, k[2] = {-1, -1};
    memset(cnt, 0, sizeof cnt);
    for (i = 0; i < 64; i++)
        if (p->b[i])
            cnt[PCOL(p->b[i])][PTYPE(p->b[i])]++;
    for (c = 0; c < 2; c++) {
        int tot = 0, extra = 0;
        for (i = 1; i < 8; i++)
            tot += cnt[c][i];
        extra += cnt[c][QUEEN] > 1 ? cnt[c][QUEEN] - 1 : 0;
        extra += cnt[c][ROOK] > 2 ? cnt[c][ROOK] - 2 : 0;
        extra += cnt[c][BISHOP] > 2 ? cnt[c][BISHOP] - 2 : 0;
        extra += cnt[c][KNIGHT] > 2 ? cnt[c][KNIGHT] - 2 : 0;
        if (tot > 16 || cnt[c][PAWN] > 8 || extra > 8 - cnt[c][PAWN])
            return 1;
    }
    if (cnt[0][KING] != 1 || cnt[1][KING] != 1)
        return 2;
    k[0] = king_sq(p, 0);
    k[1] = king_sq(p, 1);
    if (abs((k[0] >> 3) - (k[1] >> 3)) <= 1 && abs((k[0] & 7) - (k[1] & 7)) <= 1)
        return 2;
    for (i = 0; i < 8; i++)
        if (PTYPE(p->b[i]) == PAWN || PTYPE(p->b[56 + i]) == PAWN)
            return 3;
    if (attacked(p, k[!p->stm], p->stm))
        return 4;
    return 0;
}

void game_new(Game *g, const Pos *start)
{
    if (start)
        g->start = *start;
    else
        pos_init(&g->start);
    g->n = g->cur = 0;
    g->pos = g->start;
}

void game_goto(Game *g, int idx)
{
    int i;
    if (idx < 0)
        idx = 0;
    if (idx > g->n)
        idx = g->n;
    g->pos = g->start;
    for (i = 0; i < idx; i++)
        make_move(&g->pos, g->mv[i]);
    g->cur = idx;
}

int game_play(Game *g, int m)
{
    int full;
    if (g->cur >= MAXMV || !(full = is_legal(&g->pos, m)))
        return -1;
    g->n = g->cur;
    g->mv[g->n++] = full;
    make_move(&g->pos, full);
    g->cur = g->n;
    return 0;
}

int game_reps(const Game *g, unsigned long long *keys)
{
    Pos q = g->start;
    int i;
    keys[0] = pos_key(&q);
    for (i = 0; i < g->cur; i++) {
        make_move(&q, g->mv[i]);
        keys[i + 1] = pos_key(&q);
    }
    return g->cur + 1;
}

int game_end(const Game *g)
{
    int list[256], i, n = gen_moves(&g->pos, list), same = 0;
    unsigned long long keys[MAXMV + 1], k;
    if (!n)
        return in_check(&g->pos) ? 1 : 2;
    if (g->pos.fifty >= 100)
        return 3;
    n = game_reps(g, keys);
    k = keys[n - 1];                   /* the current position */
    for (i = 0; i < n; i++)
        same += keys[i] == k;
    if (same >= 3)
        return 4;
    if (insufficient(&g->pos))
        return 5;
    if (g->cur >= MAXMV)
        return 6;
    return 0;
}
