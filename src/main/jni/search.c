/* search.c: the computer player (alpha-beta with iterative deepening on a background thread)
 * and the opening book. */
#define _POSIX_C_SOURCE 200809L
#include <stdlib.h>
#include <string.h>
#include <limits.h>
#include <time.h>
#include <pthread.h>
#include "engine.h"

#define INF 32000
#define MAXPLY 64
#define MATED_IN(s) ((s) < -(MATE - 256))
#define MATES_IN(s) ((s) > MATE - 256)
#define MVKEY(m) ((m) & 0x7fff)            /* from, to and promotion */

typedef unsigned long long u64;

/* ---------------------------------------------------------------- time */

long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* ---------------------------------------------------------------- evaluation */

static const int val[7] = { 0, 0, 100, 320, 330, 500, 900 };
static const int phase_w[7] = { 0, 0, 0, 1, 1, 2, 4 };

/* piece-square tables from White's side, index 0 = a8 (as squares) */
static const signed char pst[7][64] = {
    { 0 },
    { /* king, middle game */
      -30,-40,-40,-50,-50,-40,-40,-30, -30,-40,-40,-50,-50,-40,-40,-30,
      -30,-40,-40,-50,-50,-40,-40,-30, -30,-40,-40,-50,-50,-40,-40,-30,
      -20,-30,-30,-40,-40,-30,-30,-20, -10,-20,-20,-25,-25,-20,-20,-10,
       15, 15, -5,-10,-10, -5, 15, 15,  20, 35, 10, -5,  0,  5, 35, 20 },
    { /* pawn */
        0,  0,  0,  0,  0,  0,  0,  0,  45, 45, 45, 50, 50, 45, 45, 45,
       12, 14, 20, 32, 32, 20, 14, 12,   6,  6, 10, 24, 24, 10,  6,  6,
        0,  0,  4, 20, 20,  2,  0,  0,   4, -4, -8,  4,  4, -8, -4,  4,
        5,  8,  8,-18,-18,  8,  8,  5,   0,  0,  0,  0,  0,  0,  0,  0 },
    { /* knight */
      -50,-35,-30,-30,-30,-30,-35,-50, -35,-20,  0,  5,  5,  0,-20,-35,
      -30,  5, 12, 16, 16, 12,  5,-30, -30,  5, 16, 22, 22, 16,  5,-30,
      -30,  0, 15, 20, 20, 15,  0,-30, -30,  5, 12, 14, 14, 12,  5,-30,
      -35,-20,  0,  5,  5,  0,-20,-35, -50,-30,-30,-30,-30,-30,-30,-50 },
    { /* bishop */
      -20,-10,-10,-10,-10,-10,-10,-20, -10,  0,  0,  0,  0,  0,  0,-10,
      -10,  0,  5, 10, 10,  5,  0,-10, -10,  5,  5, 12, 12,  5,  5,-10,
      -10,  0, 12, 12, 12, 12,  0,-10, -10, 10, 10, 10, 10, 10, 10,-10,
      -10, 12,  0,  0,  0,  0, 12,-10, -20,-10,-12,-10,-10,-12,-10,-20 },
    { /* rook */
        0,  0,  0,  0,  0,  0,  0,  0,   5, 12, 12, 12, 12, 12, 12,  5,
       -5,  0,  0,  0,  0,  0,  0, -5,  -5,  0,  0,  0,  0,  0,  0, -5,
       -5,  0,  0,  0,  0,  0,  0, -5,  -5,  0,  0,  0,  0,  0,  0, -5,
       -5,  0,  0,  0,  0,  0,  0, -5,   0,  0,  3,  7,  7,  5,  0,  0 },
    { /* queen */
      -20,-10,-10, -5, -5,-10,-10,-20, -10,  0,  0,  0,  0,  0,  0,-10,
      -10,  0,  5,  5,  5,  5,  0,-10,  -5,  0,  5,  5,  5,  5,  0, -5,
       -5,  0,  5,  5,  5,  5,  0, -5, -10,  0,  5,  5,  5,  5,  0,-10,
      -10,  0,  0,  0,  0,  0,  0,-10, -20,-10,-10, -5, -5,-10,-10,-20 }
};
static const signed char king_end[64] = {
    -50,-35,-30,-25,-25,-30,-35,-50, -30,-15, -5,  0,  0, -5,-15,-30,
    -30, -5, 15, 25, 25, 15, -5,-30, -30, -5, 25, 35, 35, 25, -5,-30,
    -30, -5, 25, 35, 35, 25, -5,-30, -30, -5, 15, 25, 25, 15, -5,-30,
    -30,-25,  0,  0,  0,  0,-25,-30, -50,-35,-30,-30,-30,-30,-35,-50 };
static const int passed_bonus[8] = { 0, 8, 12, 22, 38, 62, 100, 0 }; /* by ranks advanced */
static const int kdir[8][2] = { {1,2},{2,1},{2,-1},{1,-2},{-1,-2},{-2,-1},{-2,1},{-1,2} };
static const int sdir[8][2] = { {1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1} };

/* squares a piece reaches (empty or enemy), for mobility */
static int mobility(const Pos *p, int sq, int t, int col)
{
    int f = sq & 7, r = sq >> 3, n = 0, d, lo = t == ROOK ? 0 : 4, hi = t == BISHOP ? 8 : (t == ROOK ? 4 : 8);
    if (t == KNIGHT) {
        for (d = 0; d < 8; d++) {
            int ff = f + kdir[d][0], rr = r + kdir[d][1];
            if (ff >= 0 && ff < 8 && rr >= 0 && rr < 8) {
                int q = p->b[rr * 8 + ff];
                n += !q || PCOL(q) != col;
            }
        }
        return n;
    }
    if (t == QUEEN) lo = 0;
    for (d = lo; d < hi; d++) {
        int ff = f + sdir[d][0], rr = r + sdir[d][1];
        while (ff >= 0 && ff < 8 && rr >= 0 && rr < 8) {
            int q = p->b[rr * 8 + ff];
            if (q) { n += PCOL(q) != col; break; }
            n++; ff += sdir[d][0]; rr += sdir[d][1];
        }
    }
    return n;
}

int evaluate(const Pos *p)
{
    int mg[2] = { 0, 0 }, eg[2] = { 0, 0 }, phase = 0, bishops[2] = { 0, 0 };
    int pawns[2][8], pmin[2][8], pmax[2][8];   /* per file: count, most/least advanced row */
    int sq, c, f;
    if (insufficient(p)) return 0;
    memset(pawns, 0, sizeof pawns);
    for (f = 0; f < 8; f++) { pmin[0][f] = pmin[1][f] = 8; pmax[0][f] = pmax[1][f] = -1; }
    for (sq = 0; sq < 64; sq++) {
        int q = p->b[sq];
        if (q && PTYPE(q) == PAWN) {
            c = PCOL(q); f = sq & 7;
            pawns[c][f]++;
            if ((sq >> 3) < pmin[c][f]) pmin[c][f] = sq >> 3;
            if ((sq >> 3) > pmax[c][f]) pmax[c][f] = sq >> 3;
        }
    }
    for (sq = 0; sq < 64; sq++) {
        int q = p->b[sq], t, i, s;
        if (!q) continue;
        t = PTYPE(q); c = PCOL(q); f = sq & 7;
        i = c ? sq ^ 56 : sq;                  /* square as White sees it */
        phase += phase_w[t];
        mg[c] += val[t] + pst[t][i];
        eg[c] += val[t] + (t == KING ? king_end[i] : t == PAWN ? 0 : pst[t][i]);
        switch (t) {
        case PAWN: {
            int adv = 7 - (i >> 3), passed = 1, ff, r = sq >> 3;  /* adv: 1 on the 2nd rank */
            eg[c] += adv * 4;
            if (pawns[c][f] > 1) { mg[c] -= 8; eg[c] -= 15; }
            if ((f == 0 || !pawns[c][f - 1]) && (f == 7 || !pawns[c][f + 1])) { mg[c] -= 10; eg[c] -= 12; }
            for (ff = f - 1; ff <= f + 1; ff++) {
                if (ff < 0 || ff > 7 || !pawns[!c][ff]) continue;
                if (c == 0 ? pmin[1][ff] < r : pmax[0][ff] > r) { passed = 0; break; }
            }
            if (passed && adv > 0 && adv < 7) {
                if (c == 0 ? pmin[0][f] == r : pmax[1][f] == r) {   /* the front pawn only */
                    mg[c] += passed_bonus[adv] / 2; eg[c] += passed_bonus[adv];
                }
            }
            break; }
        case KNIGHT: s = mobility(p, sq, t, c); mg[c] += 4 * (s - 4); eg[c] += 4 * (s - 4); break;
        case BISHOP: bishops[c]++; s = mobility(p, sq, t, c); mg[c] += 4 * (s - 6); eg[c] += 4 * (s - 6); break;
        case ROOK:
            s = mobility(p, sq, t, c); mg[c] += 2 * (s - 7); eg[c] += 3 * (s - 7);
            if (!pawns[c][f]) { s = pawns[!c][f] ? 10 : 20; mg[c] += s; eg[c] += s / 2; }
            break;
        case QUEEN: s = mobility(p, sq, t, c); mg[c] += s - 13; eg[c] += 2 * (s - 13); break;
        }
    }
    for (c = 0; c < 2; c++) if (bishops[c] >= 2) { mg[c] += 30; eg[c] += 45; }
    if (phase > 24) phase = 24;
    {
        int m = mg[0] - mg[1], e = eg[0] - eg[1];
        int s = (m * phase + e * (24 - phase)) / 24;
        return (p->stm ? -s : s) + 10;         /* small bonus for the side to move */
    }
}

/* ---------------------------------------------------------------- transposition table */

typedef struct { u64 key; int move; short score; signed char depth; unsigned char flag; } TTE;
enum { TT_EXACT = 1, TT_LOWER = 2, TT_UPPER = 3 };
static TTE *tt;
static int tt_bits, tt_want = 20;

static void tt_alloc(void)
{
    if (tt && tt_bits == tt_want) return;
    free(tt);
    tt = NULL;
    for (tt_bits = tt_want; tt_bits >= 10; tt_bits--)
        if ((tt = calloc((size_t)1 << tt_bits, sizeof(TTE)))) return;
    tt_bits = 0;
}

void search_set_hash(int bits)
{
    tt_want = bits < 16 ? 16 : bits > 25 ? 25 : bits;   /* takes effect with the next search */
}

/* ---------------------------------------------------------------- search */

typedef struct {
    u64 hist[MAXMV + MAXPLY + 2];    /* keys of the game's positions then of the search path */
    int killer[MAXPLY][2];
    int pv[MAXPLY][MAXPLY], pvlen[MAXPLY];
    int hh[2][64][64];               /* history heuristic */
    long nodes, deadline, t0;
    int seldepth, usett, stop, exclude, root_best, root_score;
    int main;                        /* the background search (else the tutor's) */
} Ctx;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv;
static pthread_once_t cv_once = PTHREAD_ONCE_INIT;
static pthread_t thr;
static int thr_live, done = 1;
static int stop_req;                 /* under mu */
static SearchInfo SI;
static Game sg;
static int s_ms, s_maxdepth, s_exclude;
static Ctx sctx;

static void check_time(Ctx *c)
{
    if (c->deadline && now_ms() >= c->deadline) c->stop = 1;
    if (c->main) {                        /* the main search: asked to stop? publish nodes and time */
        pthread_mutex_lock(&mu);
        if (stop_req) c->stop = 1;
        SI.nodes = c->nodes > INT_MAX ? INT_MAX : (int)c->nodes;
        SI.ms = (int)(now_ms() - c->t0);
        pthread_mutex_unlock(&mu);
    }
}

static int is_capture(const Pos *p, int m)
{
    return p->b[MV_TO(m)] || (m & MV_EP) || MV_PROMO(m);
}

/* ordering scores: hash move, good captures by MVV-LVA, killers, history */
static void score_moves(Ctx *c, const Pos *p, int *list, int *sc, int n, int hm, int ply)
{
    int i;
    for (i = 0; i < n; i++) {
        int m = list[i], v = p->b[MV_TO(m)];
        if (hm && MVKEY(m) == MVKEY(hm)) sc[i] = 1 << 30;
        else if (is_capture(p, m))
            sc[i] = (1 << 28) + (v ? val[PTYPE(v)] : 100) * 16 - PTYPE(p->b[MV_FROM(m)])
                    + (MV_PROMO(m) ? val[MV_PROMO(m)] * 16 : 0);
        else if (m == c->killer[ply][0]) sc[i] = (1 << 27) + 2;
        else if (m == c->killer[ply][1]) sc[i] = (1 << 27) + 1;
        else sc[i] = c->hh[p->stm][MV_FROM(m)][MV_TO(m)];
    }
}

static int pick(int *list, int *sc, int n, int i)
{
    int j, b = i, t;
    for (j = i + 1; j < n; j++) if (sc[j] > sc[b]) b = j;
    t = list[i]; list[i] = list[b]; list[b] = t;
    t = sc[i]; sc[i] = sc[b]; sc[b] = t;
    return list[i];
}

static int repeated(const Ctx *c, int n, int fifty)
{
    int i, lo = n - fifty;
    if (lo < 0) lo = 0;
    for (i = n - 4; i >= lo; i -= 2)
        if (c->hist[i] == c->hist[n]) return 1;
    return 0;
}

/* m improved alpha at ply: it heads that ply's principal variation */
static void pv_set(Ctx *c, int ply, int m)
{
    c->pv[ply][ply] = m;
    memcpy(&c->pv[ply][ply + 1], &c->pv[ply + 1][ply + 1], (c->pvlen[ply + 1] - ply - 1) * sizeof(int));
    c->pvlen[ply] = c->pvlen[ply + 1];
}

static int qsearch(Ctx *c, const Pos *p, int alpha, int beta, int ply, int hn)
{
    int list[256], sc[256], n, i, k, best, chk = in_check(p);
    c->pvlen[ply] = ply;
    if ((++c->nodes & 1023) == 0) check_time(c);
    if (c->stop) return 0;
    if (ply > c->seldepth) c->seldepth = ply;
    if (ply >= MAXPLY - 1) return evaluate(p);
    best = -INF;
    if (!chk) {
        best = evaluate(p);
        if (best >= beta) return best;
        if (best > alpha) alpha = best;
    }
    n = gen_moves(p, list);
    if (!n) return chk ? -(MATE - ply) : 0;
    if (!chk) {                                 /* captures and promotions only */
        for (i = k = 0; i < n; i++) if (is_capture(p, list[i])) list[k++] = list[i];
        n = k;
    }
    score_moves(c, p, list, sc, n, 0, ply);
    for (i = 0; i < n; i++) {
        Pos q = *p;
        int m = pick(list, sc, n, i), s;
        make_move(&q, m);
        c->hist[hn + 1] = pos_key(&q);
        s = -qsearch(c, &q, -beta, -alpha, ply + 1, hn + 1);
        if (c->stop) return 0;
        if (s > best) {
            best = s;
            if (s > alpha) {
                alpha = s;
                pv_set(c, ply, m);
                if (s >= beta) break;
            }
        }
    }
    return best;
}

static int has_pieces(const Pos *p)
{
    int sq;
    for (sq = 0; sq < 64; sq++) {
        int q = p->b[sq];
        if (q && PCOL(q) == p->stm && PTYPE(q) != PAWN && PTYPE(q) != KING) return 1;
    }
    return 0;
}

/* negamax alpha-beta with PVS; hn: index of p's key in c->hist */
static int search(Ctx *c, const Pos *p, int depth, int alpha, int beta, int ply, int hn, int nullok)
{
    int list[256], sc[256], n, i, best = -INF, bestm = 0, hm = 0, chk, oalpha, played = 0;
    u64 key = c->hist[hn];
    TTE *e = NULL;
    c->pvlen[ply] = ply;
    if (ply) {
        if (c->stop) return 0;
        if (repeated(c, hn, p->fifty) || insufficient(p)) return 0;
        if (ply >= MAXPLY - 2) return evaluate(p);
        if (alpha < -(MATE - ply)) alpha = -(MATE - ply);     /* mate distance pruning */
        if (beta > MATE - ply - 1) beta = MATE - ply - 1;
        if (alpha >= beta) return alpha;
    }
    oalpha = alpha;
    chk = in_check(p);
    if (chk) depth++;
    if (depth <= 0) return qsearch(c, p, alpha, beta, ply, hn);
    if ((++c->nodes & 1023) == 0) check_time(c);
    if (ply > c->seldepth) c->seldepth = ply;
    if (c->usett && tt) {
        e = &tt[key & (((u64)1 << tt_bits) - 1)];
        if (e->key == key) {
            int s = e->score;
            hm = e->move;
            if (MATES_IN(s)) s -= ply; else if (MATED_IN(s)) s += ply;
            if (ply && e->depth >= depth && p->fifty < 90 &&
                (e->flag == TT_EXACT || (e->flag == TT_LOWER && s >= beta) || (e->flag == TT_UPPER && s <= alpha)))
                return s;
        }
    }
    if (!ply && c->root_best) hm = c->root_best;
    n = gen_moves(p, list);
    if (!n) return chk ? -(MATE - ply) : 0;
    if (ply && p->fifty >= 100) return 0;
    /* null move */
    if (nullok && ply && !chk && depth >= 3 && beta < MATE - 256 && beta - alpha == 1 && has_pieces(p)
        && evaluate(p) >= beta) {
        Pos q = *p;
        int s;
        q.stm ^= 1; q.ep = 64; q.fifty = 0;   /* fifty 0: no repetition through the null move */
        c->hist[hn + 1] = pos_key(&q);
        s = -search(c, &q, depth - 3, -beta, -beta + 1, ply + 1, hn + 1, 0);
        if (c->stop) return 0;
        if (s >= beta) return MATES_IN(s) ? beta : s;
    }
    score_moves(c, p, list, sc, n, hm, ply);
    for (i = 0; i < n; i++) {
        Pos q = *p;
        int m = pick(list, sc, n, i), s, cap = is_capture(p, m), d = depth - 1;
        if (!ply && c->exclude && MVKEY(m) == MVKEY(c->exclude) && n > 1) continue;
        make_move(&q, m);
        c->hist[hn + 1] = pos_key(&q);
        if (!played) s = -search(c, &q, d, -beta, -alpha, ply + 1, hn + 1, 1);
        else {
            int r = (played >= 4 && depth >= 3 && !cap && !chk && sc[i] < (1 << 27) && !in_check(&q)) ? 1 : 0;
            s = -search(c, &q, d - r, -alpha - 1, -alpha, ply + 1, hn + 1, 1);
            if (s > alpha && !c->stop) s = -search(c, &q, d, -beta, -alpha, ply + 1, hn + 1, 1);
        }
        played++;
        if (c->stop) return 0;
        if (s > best) {
            best = s; bestm = m;
            if (s > alpha) {
                alpha = s;
                pv_set(c, ply, m);
                if (!ply) { c->root_best = m; c->root_score = s; }
                if (s >= beta) {
                    if (!cap) {
                        if (c->killer[ply][0] != m) { c->killer[ply][1] = c->killer[ply][0]; c->killer[ply][0] = m; }
                        c->hh[p->stm][MV_FROM(m)][MV_TO(m)] += depth * depth;
                        if (c->hh[p->stm][MV_FROM(m)][MV_TO(m)] > (1 << 26))
                            memset(c->hh, 0, sizeof c->hh);
                    }
                    break;
                }
            }
        }
    }
    if (e && (e->key != key || depth >= e->depth || best >= beta)) {
        int s = best;
        if (MATES_IN(s)) s += ply; else if (MATED_IN(s)) s -= ply;
        e->key = key; e->move = bestm; e->score = (short)s; e->depth = (signed char)depth;
        e->flag = best >= beta ? TT_LOWER : best > oalpha ? TT_EXACT : TT_UPPER;
    }
    return best;
}

/* fills c->hist with the game's keys; returns the root's index */
static int ctx_init(Ctx *c, const Game *g)
{
    int n = game_reps(g, c->hist);
    memset(c->killer, 0, sizeof c->killer);
    memset(c->hh, 0, sizeof c->hh);
    c->nodes = 0; c->seldepth = 0; c->stop = 0; c->root_best = 0; c->exclude = 0;
    return n - 1;
}

/* the first legal move by ordering (not exclude unless it is the only one) */
static int first_move(Ctx *c, const Pos *p, int exclude)
{
    int list[256], sc[256], n = gen_moves(p, list), i;
    score_moves(c, p, list, sc, n, 0, 0);
    for (i = 0; i < n; i++) {
        int m = pick(list, sc, n, i);
        if (!exclude || MVKEY(m) != MVKEY(exclude) || n == 1) return m;
    }
    return 0;
}

static void *search_thread(void *arg)
{
    Ctx *c = &sctx;
    const Pos *p = &sg.pos;
    int hn = ctx_init(c, &sg), depth, maxd = s_maxdepth > 0 && s_maxdepth < MAXPLY - 4 ? s_maxdepth : MAXPLY - 4;
    int list[256], nleg = gen_moves(p, list);
    (void)arg;
    c->exclude = s_exclude;
    for (depth = 1; depth <= maxd && nleg; depth++) {
        int s = search(c, p, depth, -INF, INF, 0, hn, 1);
        long el = now_ms() - c->t0;
        pthread_mutex_lock(&mu);
        if (!c->stop || (c->root_best && MVKEY(c->root_best) != MVKEY(SI.best))) {
            if (c->root_best) SI.best = c->root_best;
            SI.score = c->stop ? c->root_score : s;   /* else a better move of an unfinished iteration */
            if (!c->stop) SI.depth = depth;
            SI.npv = c->pvlen[0] > 16 ? 16 : c->pvlen[0];
            memcpy(SI.pv, c->pv[0], SI.npv * sizeof(int));
        }
        SI.seldepth = c->seldepth;
        SI.nodes = c->nodes > INT_MAX ? INT_MAX : (int)c->nodes;
        SI.ms = (int)el;
        pthread_mutex_unlock(&mu);
        if (c->stop) break;
        if (s_ms > 0 && el * 2 > s_ms) break;                     /* no time for another iteration */
        if (s_ms > 0 && nleg == 1) break;
        if (s_maxdepth <= 0 && s_ms > 0 && (MATES_IN(s) || MATED_IN(s)) && depth > MATE - abs(s) + 2) break;
    }
    pthread_mutex_lock(&mu);
    SI.ms = (int)(now_ms() - c->t0);
    done = 1;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    return NULL;
}

/* ---------------------------------------------------------------- book */

typedef struct { int eco, n; int mv[30]; u64 key[31]; } BookLine;
static BookLine *book;
static int nbook;
static unsigned rnd_state = 12345;

void search_seed(unsigned seed) { rnd_state = seed; }

static unsigned rnd(void)
{
    rnd_state = rnd_state * 1103515245u + 12345u;
    return rnd_state >> 16;
}

void book_load(const char *txt, int len)
{
    int cap = 0, i = 0;
    free(book); book = NULL; nbook = 0;
    while (i < len) {
        int e = i, j;
        BookLine L;
        Pos p;
        while (e < len && txt[e] != '\n' && txt[e] != '\r') e++;
        j = i; i = e + 1;
        while (j < e && (txt[j] == ' ' || txt[j] == '\t')) j++;
        if (j + 3 > e || txt[j] == '#' || txt[j] < 'A' || txt[j] > 'E' || txt[j + 1] < '0' || txt[j + 1] > '9'
            || txt[j + 2] < '0' || txt[j + 2] > '9') continue;
        L.eco = (txt[j] - 'A') * 100 + (txt[j + 1] - '0') * 10 + (txt[j + 2] - '0') + 1;
        L.n = 0;
        pos_init(&p);
        L.key[0] = pos_key(&p);
        j += 3;
        while (j < e && L.n < 30) {
            int k, m;
            while (j < e && (txt[j] == ' ' || txt[j] == '\t')) j++;
            k = j;
            while (k < e && txt[k] != ' ' && txt[k] != '\t') k++;
            if (k == j) break;
            while (j < k && (txt[j] == '.' || (txt[j] >= '0' && txt[j] <= '9'))) j++;  /* move numbers */
            if (j < k) {
                if (txt[j] == '#' && j > 0) break;                    /* trailing comment */
                if (!(m = parse_san(&p, txt + j, k - j))) break;      /* stop the line at a bad move */
                L.mv[L.n++] = m;
                make_move(&p, m);
                L.key[L.n] = pos_key(&p);
            }
            j = k;
        }
        if (!L.n) continue;
        if (nbook == cap) {
            BookLine *nb = realloc(book, (cap = cap ? cap * 2 : 64) * sizeof(BookLine));
            if (!nb) break;
            book = nb;
        }
        book[nbook++] = L;
    }
}

/* keys of g's positions 0..cur when g starts from the initial position, else 0 */
static int book_keys(const Game *g, u64 *keys)
{
    Pos ini;
    pos_init(&ini);
    if (!nbook || memcmp(ini.b, g->start.b, 64) || ini.stm != g->start.stm || ini.castle != g->start.castle
        || ini.ep != g->start.ep)
        return 0;
    return game_reps(g, keys);
}

/* the line matched deepest (its position at the same ply as the game's, so transpositions count);
 * ties: a line played to its end, then the shortest */
int book_eco(const Game *g)
{
    static u64 keys[MAXMV + 1];
    int n = book_keys(g, keys), i, k, best = -1, bk = 0, bfull = 0;
    for (i = 0; i < nbook; i++) {
        const BookLine *L = &book[i];
        int full;
        for (k = L->n < n - 1 ? L->n : n - 1; k > 0 && L->key[k] != keys[k]; k--) ;
        if (!k) continue;
        full = k == L->n;
        if (k > bk || (k == bk && (full > bfull || (full == bfull && L->n < book[best].n)))) {
            best = i; bk = k; bfull = full;
        }
    }
    return best < 0 ? 0 : book[best].eco;
}

/* a book move for g (not exclude), setting *eco; 0 when out of book */
static int book_move(const Game *g, int exclude, int *eco)
{
    static u64 keys[MAXMV + 1];
    int n = book_keys(g, keys), i, cnt = 0, pick = -1;
    if (n < 1) return 0;
    for (i = 0; i < nbook; i++) {
        const BookLine *L = &book[i];
        if (L->n > n - 1 && L->key[n - 1] == keys[n - 1]
            && (!exclude || MVKEY(L->mv[n - 1]) != MVKEY(exclude)) && rnd() % (unsigned)++cnt == 0)
            pick = i;
    }
    if (pick < 0) return 0;
    *eco = book[pick].eco;
    return is_legal(&g->pos, book[pick].mv[n - 1]);
}

/* ---------------------------------------------------------------- threading API */

static void cv_init(void)           /* waits on the monotonic clock */
{
    pthread_condattr_t a;
    pthread_condattr_init(&a);
    pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
    pthread_cond_init(&cv, &a);
    pthread_condattr_destroy(&a);
}

void search_info(SearchInfo *out)
{
    pthread_mutex_lock(&mu);
    *out = SI;
    pthread_mutex_unlock(&mu);
}

void search_stop(void)
{
    pthread_mutex_lock(&mu);
    stop_req = 1;
    pthread_mutex_unlock(&mu);
    if (thr_live) {
        pthread_join(thr, NULL);
        thr_live = 0;
    }
}

void search_start(const Game *g, int ms, int maxdepth, int exclude, int usebook)
{
    int m, eco = 0;
    pthread_attr_t at;
    search_stop();
    pthread_once(&cv_once, cv_init);
    sg = *g;
    pthread_mutex_lock(&mu);
    stop_req = 0;
    memset(&SI, 0, sizeof SI);
    done = 1;
    if (usebook && (m = book_move(&sg, exclude, &eco))) {
        SI.best = m; SI.book = 1; SI.eco = eco; SI.npv = 1; SI.pv[0] = m;
        pthread_mutex_unlock(&mu);
        return;
    }
    memset(&sctx.killer, 0, sizeof sctx.killer);
    SI.best = first_move(&sctx, &sg.pos, exclude);
    SI.npv = SI.best ? 1 : 0; SI.pv[0] = SI.best;
    if (!SI.best) {                         /* no legal move */
        pthread_mutex_unlock(&mu);
        return;
    }
    done = 0;
    pthread_mutex_unlock(&mu);
    tt_alloc();
    s_ms = ms; s_maxdepth = maxdepth;
    s_exclude = exclude;
    sctx.usett = 1;
    sctx.main = 1;
    sctx.t0 = now_ms();
    sctx.deadline = ms > 0 ? sctx.t0 + ms : 0;
    pthread_attr_init(&at);
    pthread_attr_setstacksize(&at, 1 << 20);
    if (pthread_create(&thr, &at, search_thread, NULL) == 0) thr_live = 1;
    else { pthread_mutex_lock(&mu); done = 1; pthread_mutex_unlock(&mu); }
    pthread_attr_destroy(&at);
}

int search_slice(int ms)
{
    int r;
    struct timespec ts;
    pthread_once(&cv_once, cv_init);
    pthread_mutex_lock(&mu);
    if (!done && ms > 0) {
        clock_gettime(CLOCK_MONOTONIC, &ts);
        ts.tv_sec += ms / 1000;
        ts.tv_nsec += (ms % 1000) * 1000000L;
        if (ts.tv_nsec >= 1000000000L) { ts.tv_sec++; ts.tv_nsec -= 1000000000L; }
        while (!done && pthread_cond_timedwait(&cv, &mu, &ts) == 0) ;
    }
    r = done;
    pthread_mutex_unlock(&mu);
    return r;
}

/* ---------------------------------------------------------------- tutor */

int search_tutor(const Game *g, int m)
{
    Ctx *c = malloc(sizeof(Ctx));
    const Pos *p = &g->pos;
    int list[256], n = gen_moves(p, list), i, d, hn, loss = 0, mi = -1;
    if (!c) return 0;
    for (i = 0; i < n; i++) if (MVKEY(list[i]) == MVKEY(m)) mi = i;
    if (mi < 0 || n < 2) { free(c); return 0; }
    m = list[mi]; list[mi] = list[0]; list[0] = m;
    hn = ctx_init(c, g);
    c->usett = 0; c->main = 0;
    c->t0 = now_ms(); c->deadline = c->t0 + 150;
    for (d = 1; d <= 4; d++) {
        int sm, best, l;
        Pos q = *p;
        make_move(&q, m);
        c->hist[hn + 1] = pos_key(&q);
        sm = -search(c, &q, d - 1, -INF, INF, 1, hn + 1, 1);
        best = sm;
        for (i = 1; i < n && !c->stop; i++) {   /* does another move beat m? */
            int s;
            q = *p;
            make_move(&q, list[i]);
            c->hist[hn + 1] = pos_key(&q);
            s = -search(c, &q, d - 1, -INF, -best, 1, hn + 1, 1);
            if (s > best) best = s;
        }
        if (c->stop) break;
        l = best - sm;
        loss = l > 10000 ? 10000 : l;
    }
    free(c);
    return loss;
}
