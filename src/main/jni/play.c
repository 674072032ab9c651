/* play.c: the JNI entry points of cgenius-jni, the game flow (who moves, clocks, tutor, hint,
 * next best, setup mode, saved game data), move input by pen and pad, the layout and the display
 * list that CgView draws. Every entry point takes the one engine-wide lock. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "engine.h"

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

#define IF_TUTOR 0x01
#define IF_GOTMOVE 0x02
#define IF_HUMANMOVE 0x04
#define IF_NEWDISP 0x08
#define IF_ANIM 0x10
#define IF_THINKING 0x40
#define OPT_INVERT 0x10
#define OPT_LEGAL 0x20
#define OPT_LAST 0x40
#define OPT_TUTOR 0x100
#define OPT_PBRAIN 0x200
#define OPT_BIG 0x10000
#define OPT_DEFAULTS_SET 0x20000
#define ST_FULL 0x1000
#define ANIM_MS 250

static Game G, saved;                /* the game; saved: the game kept while in setup mode */
static Pos sp;                       /* the position being set up */
static int opts, level, mode, hashbits, cgside = 1;
static int info, gotmove, nextbest, tutor, hint, ponder, thinking, setup, traysel;
static int sel = -1, pend, penon, drag, dragok, dragx, dragy, cursq = -1, pensq = -1, lasterr, errcnt;
static int clk[2], tcdone[2], lasttick, lastsec[2];
static long anim_t0;
static int anim_piece, anim_x0, anim_y0, anim_x1, anim_y1, anim_sq = -1, sprite_shown;
static Pos spos;                     /* where the last search started */
static int W, H, TH, NW, CW, NUMW, MVW, ICW, ICH, SQ, WX, BX;
static int R[11][4];                 /* layout rectangles: left, top, right, bottom */
static int sent[76];                 /* square words last sent: 64 board + 12 tray */

static const int lev_ms[13] = {1000, 2000, 3000, 5000, 10000, 15000, 30000, 60000, 120000,
                               180000, 300000, 600000, 0};
static const int tc_moves[7] = {10, 20, 30, 40, 50, 60, 0};
static const int tc_min[9] = {1, 2, 5, 10, 15, 30, 60, 90, 120};
static const int tc_inc[8] = {0, 1, 2, 3, 5, 10, 15, 30};

static int over(void) { return setup ? 0 : game_end(&G); }
static int cg_side(int side) { return mode == 2 || (mode == 0 && side == cgside); }
static int cg_to_move(void) { return !setup && !over() && cg_side(G.pos.stm); }
static int tc_on(void) { return (level & 0x80) != 0; }
static int tc_val(const int *t, int n, int i) { return t[i < n ? i : n - 1]; }
static int tc_inc_ms(void) { return tc_val(tc_inc, 8, (level >> 24) & 15) * 1000; }

static void reset_clocks(void) {
    int i;
    for (i = 0; i < 2; i++) {
        clk[i] = tc_on() ? tc_val(tc_min, 9, (level >> 12) & 15) * 60000 : 0;
        tcdone[i] = 0;
    }
}

/* the time control after a move of side: increment, and the next period's time at its end */
static void clock_moved(int side) {
    int m1, m2;
    if (!tc_on())
        return;
    clk[side] += tc_inc_ms();
    m1 = tc_val(tc_moves, 7, (level >> 8) & 15);
    m2 = tc_val(tc_moves, 7, (level >> 16) & 15);
    ++tcdone[side];
    if (m1 && (tcdone[side] == m1 || (tcdone[side] > m1 && m2 && (tcdone[side] - m1) % m2 == 0)))
        clk[side] += tc_val(tc_min, 9, (level >> 20) & 15) * 60000;
}

static void stop_search(void) {
    if (thinking || ponder)
        search_stop();
    thinking = ponder = 0;
}

static void clear_input(void) {
    sel = -1;
    pend = 0;
    penon = drag = 0;
    hint = 0;
    traysel = 0;
    pensq = -1;
    info &= ~IF_HUMANMOVE;
}

static void changed(void) { info |= IF_NEWDISP; }

/* the turn in progress is dropped: search, input, found move, tutor and animation */
static void drop_turn(void) {
    stop_search();
    clear_input();
    gotmove = nextbest = tutor = 0;
    anim_sq = -1;
    info &= ~(IF_TUTOR | IF_GOTMOVE);
}

/* the game was replaced (new game, loaded, set up, restored) */
static void game_reset(void) {
    drop_turn();
    if (mode == 0)
        cgside = !G.pos.stm;
    reset_clocks();
    memset(&spos, 0, sizeof spos);
    changed();
}

static void think(int exclude) {
    int ms = 0, depth = 0, s = G.pos.stm;
    stop_search();
    if (tc_on()) {
        int m1 = tc_val(tc_moves, 7, (level >> 8) & 15), togo = 30;
        if (m1 && tcdone[s] < m1)
            togo = m1 - tcdone[s];
        ms = clk[s] / (togo + 2) + tc_inc_ms() * 4 / 5;
        if (ms > clk[s] / 2)
            ms = clk[s] / 2;
        if (ms < 50)
            ms = 50;
    } else if ((level & 0x7f) >= 13) {
        ms = 100;
        depth = 2;
    } else
        ms = lev_ms[level & 0x7f];
    spos = G.pos;
    search_start(&G, ms, depth, exclude, exclude == 0);
    thinking = 1;
    changed();
}

static void anim_start(int m, int piece);

static void play(int m) {
    int side = G.pos.stm, piece = G.pos.b[MV_FROM(m)];
    if (MV_PROMO(m))
        piece = MV_PROMO(m) | (side << 3);
    game_play(&G, m);
    clock_moved(side);
    hint = 0;
    anim_start(m, piece);
    changed();
}

/* ---- screen geometry ---- */
static int inv(int s) { return (opts & OPT_INVERT) ? 63 - s : s; }
static int sq_x(int s) { return R[9][0] + (inv(s) & 7) * SQ; }
static int sq_y(int s) { return R[9][1] + (inv(s) >> 3) * SQ; }

static void anim_start(int m, int piece) {
    if (drag || !SQ) {               /* a dragged piece is already where it goes */
        anim_sq = -1;
        return;
    }
    anim_piece = piece;
    anim_sq = MV_TO(m);
    anim_x0 = sq_x(MV_FROM(m));
    anim_y0 = sq_y(MV_FROM(m));
    anim_x1 = sq_x(anim_sq);
    anim_y1 = sq_y(anim_sq);
    anim_t0 = now_ms();
}

static int anim_running(void) {
    if (anim_sq >= 0 && now_ms() - anim_t0 >= ANIM_MS) {
        anim_sq = -1;
        changed();
    }
    return anim_sq >= 0;
}

/* square (col | row << 3, screen) of rectangle r (9 board 8x8, 10 tray 6x2) under x, y; -1 none */
static int hit(int r, int x, int y) {
    int c, w;
    if (!SQ || x < R[r][0] || y < R[r][1])
        return -1;
    c = (x - R[r][0]) / SQ;
    w = (y - R[r][1]) / SQ;
    if (c >= (r == 9 ? 8 : 6) || w >= (r == 9 ? 8 : 2))
        return -1;
    return c | w << 3;
}

static int tray_piece(int t) { return (t & 7) + 1 + ((t >> 3) << 3); }

/* ---- move input ---- */
static int err(int code) {
    errcnt = (code == lasterr) ? errcnt + 1 : 1;
    lasterr = code;
    return code | errcnt << 8;
}

static int ok(void) {
    lasterr = errcnt = 0;
    return 0;
}

static int has_moves_from(int s) {
    int l[256], n = gen_moves(&G.pos, l), i;
    for (i = 0; i < n; i++)
        if (MV_FROM(l[i]) == s)
            return 1;
    return 0;
}

/* a piece of the side to move with a move stands on s */
static int movable(int s) {
    int p = G.pos.b[s];
    return p && PCOL(p) == G.pos.stm && has_moves_from(s);
}

/* a piece of the side to move on s was touched */
static int pick(int s) {
    int p = G.pos.b[s];
    if (!p) {
        sel = -1;
        return ok();
    }
    if (PCOL(p) != G.pos.stm || cg_side(G.pos.stm))
        return err(4);
    if (!has_moves_from(s))
        return err(5);
    sel = s;
    hint = 0;
    return ok();
}

/* the selected piece goes to s */
static int target(int s) {
    int m = find_move(&G.pos, sel, s, 0);
    if (!m)
        m = find_move(&G.pos, sel, s, QUEEN);
    if (!m)
        return err(6);
    pend = m;
    info |= IF_HUMANMOVE;
    return ok();
}

static void setup_touch(int s, int tray) {
    if (tray >= 0)
        traysel = (traysel == tray_piece(tray)) ? 0 : tray_piece(tray);
    else if (traysel)
        sp.b[s] = traysel;
    else
        sp.b[s] = 0;
    if (tray < 0)
        sp.ep = 64;
    changed();
}

/* pen 0 up, 1 down, 2 move at x, y */
static int pen(int act, int x, int y) {
    int sc = hit(9, x, y), s = sc < 0 ? -1 : inv(sc), t = hit(10, x, y), r = 0;
    if (act == 2) {
        if (penon && (dragok || setup)) {
            dragx = x - SQ / 2;
            dragy = y - SQ / 2;
            if (s != pensq)
                drag = 1;
            pensq = s;
            changed();
        }
        return 0;
    }
    if (act == 1) {
        penon = 1;
        drag = dragok = 0;
        pensq = s;
        dragx = x - SQ / 2;
        dragy = y - SQ / 2;
        if (setup) {
            if (s >= 0 || (t >= 0 && ((t >> 3) < 2)))
                setup_touch(s, s >= 0 ? -1 : t);
            return 0;
        }
        if (s < 0)
            return 0;
        if (over())
            return err(3);
        changed();
        if (sel >= 0 && s != sel && !movable(s))
            return 0;                /* a target: decided at pen up */
        r = sel == s ? 0 : pick(s);
        dragok = sel == s;           /* the piece under the pen may be dragged */
        return r;
    }
    /* pen up */
    r = 0;
    if (!penon)
        return 0;
    penon = 0;
    changed();
    if (setup) {
        drag = 0;
        return (s < 0 && t < 0) ? 0x10 : 0;
    }
    if (s < 0) {
        drag = 0;
        return 0x10;
    }
    if (sel >= 0 && s != sel && !over())
        r = target(s);
    if (!(info & IF_HUMANMOVE))
        drag = 0;
    return r;
}

/* d-pad: 0 left, 1 up, 2 right, 3 down, 4 enter */
static int pad(int k) {
    static const int dx[4] = {-1, 0, 1, 0}, dy[4] = {0, -1, 0, 1};
    int c;
    if (cursq < 0)
        cursq = G.pos.stm ? 12 : 52;
    c = inv(cursq);
    changed();
    if (k < 4) {
        int x = (c & 7) + dx[k], y = (c >> 3) + dy[k];
        if (x >= 0 && x < 8 && y >= 0 && y < 8)
            cursq = inv(x | y << 3);
        return 0;
    }
    if (setup) {
        setup_touch(cursq, -1);
        return 0;
    }
    if (over())
        return err(3);
    if (sel >= 0 && cursq != sel)
        return movable(cursq) ? pick(cursq) : target(cursq);
    if (sel == cursq) {
        sel = -1;
        return ok();
    }
    return pick(cursq);
}

static int start_search_if_due(void) {
    if (!thinking && !gotmove && !tutor && !(info & IF_HUMANMOVE) && G.cur == G.n && cg_to_move()) {
        think(0);
        return 1;
    }
    return 0;
}

/* 127 make the pending move, 0..3 promote to Q R B N, negative drop it */
static int human_move(int p) {
    static const int prom[4] = {QUEEN, ROOK, BISHOP, KNIGHT};
    int m = p < 0 ? 0 : pend;
    if (m && p == 127 && MV_PROMO(m))
        return info | IF_HUMANMOVE;
    if (m && p != 127)
        m = find_move(&G.pos, MV_FROM(m), MV_TO(m), prom[p & 3]);
    pend = 0;
    sel = -1;
    info &= ~IF_HUMANMOVE;
    if (m) {
        Game before = G;
        stop_search();
        play(m);
        nextbest = 0;
        if ((opts & OPT_TUTOR) && mode == 0 && !over() && search_tutor(&before, m) > 150) {
            tutor = 1;
            info |= IF_TUTOR;
        }
        start_search_if_due();
    }
    drag = 0;
    changed();
    return info | (thinking ? IF_THINKING : 0) | (anim_running() ? IF_ANIM : 0);
}

/* the search's best move is the computer's move to play */
static void take_found_move(void) {
    SearchInfo si;
    search_info(&si);
    thinking = 0;
    gotmove = si.best;
    if (gotmove)
        info |= IF_GOTMOVE;
}

static int continue_search(void) {
    static long lastinfo;
    int r;
    if (anim_running())
        return info | IF_ANIM | IF_NEWDISP | (thinking ? IF_THINKING : 0);
    if (!setup && !tutor) {
        if (thinking) {
            if (search_slice(30)) {
                take_found_move();
                changed();
            } else if (now_ms() - lastinfo > 300) {
                lastinfo = now_ms();
                changed();
            }
        } else if (!start_search_if_due() && !ponder && (opts & OPT_PBRAIN) && mode == 0 &&
                   !gotmove && G.cur == G.n && !over() && !cg_side(G.pos.stm)) {
            spos = G.pos;
            search_start(&G, 0, 0, 0, 0);   /* thinks on the human's time */
            ponder = 1;
        }
    }
    r = info;
    if (thinking)
        r |= IF_THINKING;
    return r;
}

static void make_eng_move(void) {
    int m = gotmove;
    gotmove = 0;
    info &= ~IF_GOTMOVE;
    if (m && (m = is_legal(&G.pos, m)) != 0) {
        play(m);
        nextbest = 1;
    }
}

static int move_now(void) {
    if (thinking) {
        search_stop();
        take_found_move();
        return 1;
    }
    if (setup || over())
        return 0;
    stop_search();
    clear_input();
    if (mode == 1)
        mode = 0;
    if (mode == 0)
        cgside = G.pos.stm;
    think(0);
    return 1;
}

static int next_best(void) {
    int m;
    if (!nextbest || thinking || G.cur == 0 || G.cur != G.n)
        return 0;
    m = G.mv[G.cur - 1];
    game_goto(&G, G.cur - 1);
    G.n = G.cur;
    if (tc_on()) {                   /* the move is played again: its increment is not kept twice */
        --tcdone[G.pos.stm];
        clk[G.pos.stm] -= tc_inc_ms();
    }
    nextbest = 0;
    think(m);
    return 1;
}

static int show_hint(void) {
    SearchInfo si;
    int i;
    if (setup || over() || thinking || cg_to_move())
        return 0;
    stop_search();
    spos = G.pos;
    search_start(&G, 300, 0, 0, 1);
    for (i = 0; i < 100 && !search_slice(20); i++)
        ;
    search_stop();
    search_info(&si);
    hint = si.best;
    changed();
    return 1;
}

static int step(int d) {
    int to = G.cur + d;
    if (setup)
        return 0;
    if (to < 0)
        to = 0;
    if (to > G.n)
        to = G.n;
    if (to == G.cur)
        return 0;
    drop_turn();
    d = to > G.cur ? to - G.cur : G.cur - to;
    game_goto(&G, to);
    changed();
    return d;
}

static void timer_tick(int ms) {
    int d = (int)((unsigned)ms - (unsigned)lasttick), s = G.pos.stm;
    lasttick = ms;
    if (d <= 0 || d > 1000)
        d = 333;
    if (setup || G.cur != G.n || tutor || over())
        return;
    if (tc_on()) {
        clk[s] -= d;
        if (clk[s] < 0)
            clk[s] = 0;
    } else
        clk[s] += d;
    if (clk[s] / 1000 != lastsec[s]) {
        lastsec[s] = clk[s] / 1000;
        changed();
    }
}

/* ---- setup mode ---- */
static int setup_prompt(void) {
    int c = setup_check(&sp), base = sp.stm ? 12 : 7;
    return c ? base + c - 1 : base + 4;
}

static int setup_cmd(int c) {
    switch (c) {
    case 13:
        if (setup)
            return 0;
        stop_search();
        clear_input();
        gotmove = 0;                 /* the computer thinks again when play goes on */
        info &= ~IF_GOTMOVE;
        saved = G;
        sp = G.pos;
        setup = 1;
        break;
    case 14:
        memset(sp.b, 0, 64);
        sp.ep = 64;
        break;
    case 15:
        pos_init(&sp);
        break;
    case 16:
        sp.stm ^= 1;
        sp.ep = 64;
        break;
    case 17:
        if (!setup)
            return 0;
        setup = 0;
        clear_input();
        if (setup_check(&sp)) {
            G = saved;
        } else {
            char fen[100];
            Pos p;
            pos_fen(&sp, fen);       /* drops what the position does not allow */
            if (pos_set_fen(&p, fen) == 0)
                sp = p;
            game_new(&G, &sp);
            pgn_hdr_clear();
            db_unlink_game();
        }
        game_reset();
        break;
    case 18:
        if (!setup)
            return 0;
        setup = 0;
        G = saved;
        clear_input();               /* sides, clocks and search state stay as they were */
        break;
    case 19: {
        int ep = sp.ep < 64 ? (sp.ep & 7) + 1 : 0;
        return sp.moveno << 16 | (sp.castle & castle_ok(&sp)) | ep;
    }
    }
    changed();
    return 1;
}

static void set_mvn_cast_ep(int v) {
    int f = v & 15;
    sp.moveno = (v >> 16) > 0 ? v >> 16 : 1;
    sp.castle = v & 0xf0 & castle_ok(&sp);
    sp.ep = 64;
    if (f >= 1 && f <= 8) {
        int s = (sp.stm ? 40 : 16) + f - 1;  /* the square the pawn passed */
        int pawn = sp.stm ? PAWN : (PAWN | BLACK), by = sp.stm ? s - 8 : s + 8;
        if (!sp.b[s] && sp.b[by] == pawn)
            sp.ep = s;
    }
}

/* ---- layout ---- */
static void rect(int i, int l, int t, int r, int b) {
    R[i][0] = l; R[i][1] = t; R[i][2] = r; R[i][3] = b;
}

static void layout(int *out) {
    int top = TH * 2 > ICH ? TH * 2 : ICH, x, y, i, big = opts & OPT_BIG;
    memset(R, 0, sizeof R);
    if (W <= H) {                    /* portrait: names and clocks, board, analysis, move record */
        int s1 = W / 8, s2 = (H - top - 6 * TH) / 8, s3 = (H - top - 2 * TH) / 10;
        SQ = s1 < s2 ? s1 : s2;
        if (s3 < SQ)
            SQ = s3;
        if (!big)
            SQ = SQ * 17 / 20;
        x = (W - 8 * SQ) / 2;
        rect(0, 0, 0, NW, TH);
        rect(1, NW + TH / 2, 0, NW + TH / 2 + CW, TH);
        rect(2, 0, TH, NW, 2 * TH);
        rect(3, NW + TH / 2, TH, NW + TH / 2 + CW, 2 * TH);
        rect(4, R[1][2] + TH / 2, 0, W - ICW - 2, 2 * TH);
        rect(9, x, top, x + 8 * SQ, top + 8 * SQ);
        y = top + 8 * SQ + 2;
        rect(7, 2, y, W - 2, y + 2 * TH);
        rect(8, 2, y + 2 * TH, W - 2, H);
        rect(10, (W - 6 * SQ) / 2, y, (W - 6 * SQ) / 2 + 6 * SQ, y + 2 * SQ);
    } else {                         /* landscape: board left, the rest in a column right */
        int s1 = H / 8, s2 = (W - TH / 2 - 4) / 14, px;   /* board, gap and the 6-square tray fit */
        SQ = s1 < s2 ? s1 : s2;
        if (!big)
            SQ = SQ * 17 / 20;
        y = (H - 8 * SQ) / 2;
        rect(9, 1, y, 1 + 8 * SQ, y + 8 * SQ);
        px = 8 * SQ + TH / 2 + 2;
        y = (px + NW + TH / 2 + CW > W - ICW) ? ICH : 0;   /* below the menu button if not beside it */
        rect(0, px, y, px + NW, y + TH);
        rect(1, px + NW + TH / 2, y, px + NW + TH / 2 + CW, y + TH);
        rect(2, px, y + TH, px + NW, y + 2 * TH);
        rect(3, px + NW + TH / 2, y + TH, px + NW + TH / 2 + CW, y + 2 * TH);
        y = y + 2 * TH > ICH ? y + 2 * TH : ICH;
        rect(4, px, y, W - 2, y + TH);
        rect(7, px, y + TH, W - 2, y + 3 * TH);
        rect(8, px, y + 3 * TH, W - 2, H);
        rect(10, px, H - 2 * SQ - 2, px + 6 * SQ, H - 2);   /* its frame shows below it */
    }
    WX = R[8][0] + NUMW;
    BX = WX + MVW;
    for (i = 0; i < 11; i++) {
        out[2 * i] = R[i][0] << 16 | R[i][1];
        out[2 * i + 1] = R[i][2] << 16 | R[i][3];
    }
    out[22] = WX << 16 | BX;
    out[23] = SQ << 16;
    memset(sent, 0xff, sizeof sent);
}

/* ---- the display list ---- */
static int status(void) {
    int st = ST_FULL, e;
    const Pos *pp = setup ? &sp : &G.pos;
    if (pp->stm)
        st |= 1;
    if (setup) {
        st |= 4;
        if (setup_check(&sp))
            st |= 2;
        return setup_prompt() << 24 | st;
    }
    e = over();
    if (e)
        st |= 2;
    else if (cg_side(G.pos.stm))
        st |= 0x10;
    if (G.cur < G.n)
        st |= 0x100;
    if (G.cur > 0)
        st |= 0x200;
    if (nextbest && !thinking && G.cur == G.n && G.cur > 0)
        st |= 0x400;
    if (e)
        return e << 24 | st;
    if (thinking)
        return 17 << 24 | st;
    if (!cg_side(G.pos.stm))
        return 20 << 24 | st;
    return st;
}

static int *D, DN, DMAX;
static void put(int v) {
    if (DN >= DMAX) {
        DMAX = DMAX ? DMAX * 2 : 1024;
        D = realloc(D, DMAX * sizeof *D);
    }
    D[DN++] = v;
}

static void put_board(int all) {
    int i, half = 0, w, word = 0, marks[64], l[256], n, lastmv;
    const Pos *p = setup ? &sp : &G.pos;
    memset(marks, 0, sizeof marks);
    if (!setup) {
        lastmv = G.cur ? G.mv[G.cur - 1] : 0;
        if ((opts & OPT_LAST) && lastmv)
            marks[MV_FROM(lastmv)] = marks[MV_TO(lastmv)] = 0xc0;
        if (sel >= 0) {
            marks[sel] |= 0x20;
            if (opts & OPT_LEGAL) {
                n = gen_moves(p, l);
                for (i = 0; i < n; i++)
                    if (MV_FROM(l[i]) == sel && (marks[MV_TO(l[i])] & 0xc0) == 0)
                        marks[MV_TO(l[i])] |= 0x40;
            }
        }
        if (hint) {
            marks[MV_FROM(hint)] |= 0x30;
            marks[MV_TO(hint)] |= 0x30;
        }
    }
    if (cursq >= 0)
        marks[cursq] |= 0x10;
    put(5);
    for (i = 0; i < 76; i++) {
        if (i < 64) {
            int s = inv(i), pc = p->b[s];
            if (s == anim_sq || (drag && penon && s == sel) || (pend && s == MV_FROM(pend) && drag))
                pc = 0;
            w = pc | marks[s] | (i & 7) << 8 | (i >> 3) << 11 | (((i & 7) + (i >> 3)) & 1) << 15;
        } else {
            int t = i - 64, tp = tray_piece(t % 6 | (t / 6) << 3);
            if (!setup)
                break;
            w = tp | (tp == traysel ? 0x20 : 0) | (t % 6) << 8 | (t / 6) << 11 | 0x4000 | (((t % 6) + t / 6) & 1) << 15;
        }
        if (!all && sent[i] == w)
            continue;
        sent[i] = w;
        if (half) {
            put(word | w);
            half = 0;
        } else {
            word = (int)((unsigned)w << 16);
            half = 1;
        }
    }
    put(half ? word | 0xffff : (int)0xffffffff);
}

static void put_clock(int side, int rect) {
    int t = clk[side] / 1000, mm = t / 60;
    if (mm > 255)
        mm = 255;
    put((mm << 8 | 0x80 | (t % 60)) << 16 | rect << 8 | 1);
}

static void put_record(int st) {
    int lines = (R[8][3] - R[8][1]) / (TH ? TH : 1), i, first, nl, pr = 0;
    int stm0 = G.start.stm, num0 = G.start.moveno, total = stm0 + G.cur;
    Pos p = G.start;
    static int words[MAXMV];
    if (G.cur == G.n && !setup)
        pr = (st >> 24) & 0x3f;
    nl = (total + 1) / 2 + (pr && (total & 1) == 0);
    if (nl == 0)
        nl = 1;
    first = nl > lines ? nl - (lines > 0 ? lines : 1) : 0;
    for (i = 0; i < G.cur; i++) {
        if (i >= 2 * first - stm0)     /* on a line shown */
            words[i] = move_word(&p, G.mv[i]);
        make_move(&p, G.mv[i]);
    }
    for (i = first; i < nl; i++) {
        int k = 2 * i - stm0;          /* index of White's move on line i */
        int num = num0 + i;
        if (k >= G.cur && !(k == G.cur && pr && !(total & 1))) {
            put(4);
            break;
        }
        put((k < 0 ? 0x8000 : 0) << 16 | (k < G.cur || k < 0 ? num : 0) << 16 | 4);
        if (k >= 0 && k < G.cur)
            put(words[k] | 19);
        if (k + 1 < G.cur)
            put(words[k + 1] | 20);
        if (pr && (k == G.cur || k + 1 == G.cur))
            put(pr << 24 | (k == G.cur ? 0x100 : 0x200) | 21);
    }
}

static void put_analysis(void) {
    int kind = opts & 15, i, split, w, n;
    SearchInfo si;
    Pos p;
    if (!kind || setup)
        return;
    search_info(&si);
    split = (kind & 12) ? 1 : 0;
    w = (int)(0xfcu << 24);
    if (si.best && spos.b[0] | spos.b[4] | spos.b[60] | spos.moveno) {
        if (si.book)
            w = (int)(0xfdu << 24);
        else if (kind & 1) {
            int s = si.score, a = s < 0 ? -s : s;
            if (a >= MATE - 1000)
                w = (int)((s > 0 ? 0xffu : 0xfeu) << 24) | (((MATE - a) + 1) / 2 & 0x7f) << 16;
            else {
                if (a / 100 > 99)
                    a = 9999;
                w = (int)((unsigned)((s < 0 ? 0x80 : 0) | a / 100) << 24) | (a % 100) << 16;
            }
            w |= (si.depth & 63) << 8 | (thinking ? 0x40 : 0);
        }
    }
    put(w | (split ? 0 : 0x800000) | 3);
    put(split << 16);
    if ((kind & 2) && si.best && !si.book) {
        p = spos;
        for (i = 0; i < si.npv && i < 16; i++) {
            if (!is_legal(&p, si.pv[i]))
                break;
            put(move_word(&p, si.pv[i]) | 16);
            make_move(&p, si.pv[i]);
        }
    }
    if (kind & 10) {
        int eco = book_eco(&G);
        if (eco)
            put(eco << 16 | 17);
    }
    if (kind & 4) {
        if (si.nodes && si.ms > 0) {
            int t = si.ms / 1000;
            put(((t / 60) << 8 | 0x80 | (t % 60)) << 16 | 22);
            put(si.nodes / 1000);
            put((int)((long long)si.nodes * 1000 / si.ms));
        } else
            put(22);
    }
    if (kind & 8) {
        static const int init[7] = {0, 1, 8, 2, 2, 2, 1};
        int cnt[16] = {0}, lst[32], c, t, step;
        for (i = 0; i < 64; i++)
            cnt[G.pos.b[i]]++;
        n = 0;
        for (c = 0; c < 2; c++)
            for (t = QUEEN; t >= PAWN; t--)
                for (i = cnt[t | c << 3]; i < init[t] && n < 32; i++)
                    lst[n++] = t | c << 3;
        step = n > 1 ? TH * 2 / 3 : TH;
        if (n > 1 && (n - 1) * step + TH > R[7][2] - R[7][0])
            step = (R[7][2] - R[7][0] - TH) / (n - 1);
        put(((n ? (n - 1) * step + TH : 0) << 16) | n << 8 | 23);
        for (i = 0; i < n; i++)
            put((int)((unsigned)lst[i] << 28) | i * step);
    }
}

static int *display(int mask, int *len) {
    int st = status(), all = mask == -1 || (mask & 0x40000000), c0;
    anim_running();
    DN = 0;
    put(st);
    info &= ~IF_NEWDISP;
    /* names: player 0 in rect 0, 1 in rect 2; clocks 1 and 3; prompt 4 */
    for (c0 = 0; c0 < 2; c0++) {
        int win = (st & 2) && !setup && ((st >> 24) == 1) && (G.pos.stm != c0);
        put((int)((unsigned)((cg_side(c0) ? 19 : 18) | (win ? 0x80 : 0)) << 24) | (c0 * 2) << 8 | 2);
    }
    put_clock(0, 1);
    put_clock(1, 3);
    put(((st >> 24) | (R[4][3] - R[4][1] >= 2 * TH ? 0x40 : 0)) << 24 | 4 << 8 | 2);
    put_board(all);
    if (!setup)
        put_record(st);
    put_analysis();
    if (anim_sq >= 0) {
        long t = now_ms() - anim_t0;
        int x = anim_x0 + (int)((anim_x1 - anim_x0) * t / ANIM_MS);
        int y = anim_y0 + (int)((anim_y1 - anim_y0) * t / ANIM_MS);
        put(anim_piece << 8 | 6);
        put(x << 16 | (y & 0xffff));
        sprite_shown = 1;
    } else if (drag && penon && (sel >= 0 || (setup && traysel))) {
        put((setup ? traysel : G.pos.b[sel]) << 8 | 6);
        put(dragx << 16 | (dragy & 0xffff));
        sprite_shown = 1;
    } else if (sprite_shown || all) {
        put(6);
        put(0);
        sprite_shown = 0;
    }
    /* the big cursor while the pen is down on the board */
    if (penon && pensq >= 0) {
        int from = setup ? (traysel ? 0xc0 | PTYPE(traysel) : 0) : (sel >= 0 ? 0x80 | inv(sel) : 0);
        int to = 0x80 | inv(pensq);
        if (!from) {
            from = to;
            to = 0;
        } else if ((from & 0x3f) == (to & 0x3f) && !(from & 0x40))
            to = 0;
        put((int)((0x80u | inv(pensq)) << 24) | from << 16 | to << 8 | 7);
    } else
        put(7);
    put(0);
    *len = DN;
    return D;
}

/* ---- saved game data ---- */
static int game_data(char *out, int max) {
    char fen[100];
    int n, i;
    const Game *g = setup ? &saved : &G;
    pos_fen(&g->start, fen);
    n = snprintf(out, max, "CG1\n%s\n%d %d %d %d %d %d %d %d %d\n%d %d", fen, opts & ~OPT_DEFAULTS_SET,
                 level, mode, hashbits, cgside, clk[0], clk[1], tcdone[0], tcdone[1], g->n, g->cur);
    for (i = 0; i < g->n && n < max - 16; i++)
        n += snprintf(out + n, max - n, " %d", g->mv[i]);
    n += snprintf(out + n, max - n, "\n");
    if (n < max - 400)
        n += pgn_hdr_get(out + n);
    return n;
}

static int initialize(const char *d, int len) {
    Game g;
    Pos st;
    int o, lv, md, hb, cs, c0, c1, t0, t1, n, cur, i, k;
    const char *p;
    char fen[100];
    opts = 3 | OPT_LEGAL | OPT_LAST | 0x1000;   /* a first run's defaults */
    level = mode = 0;
    hashbits = 19;
    search_set_hash(hashbits);
    pgn_hdr_clear();
    setup = 0;
    game_new(&G, NULL);
    if (!d || len < 4 || strncmp(d, "CG1\n", 4)) {
        game_reset();
        return opts | OPT_DEFAULTS_SET;
    }
    p = d + 4;
    for (i = 0; p < d + len && *p != '\n' && i < 99; p++)
        fen[i++] = *p;
    fen[i] = 0;
    if (pos_set_fen(&st, fen) || sscanf(p, "%d %d %d %d %d %d %d %d %d %d %d%n", &o, &lv, &md, &hb, &cs,
                                         &c0, &c1, &t0, &t1, &n, &cur, &k) < 11) {
        game_reset();
        return opts | OPT_DEFAULTS_SET;
    }
    p += k;
    game_new(&g, &st);
    for (i = 0; i < n; i++) {
        int m;
        if (sscanf(p, "%d%n", &m, &k) < 1 || game_play(&g, m))
            break;
        p += k;
    }
    game_goto(&g, cur);
    opts = o; level = lv; mode = md & 3; hashbits = hb;
    search_set_hash(hashbits);
    G = g;
    game_reset();
    cgside = cs & 1;
    clk[0] = c0; clk[1] = c1; tcdone[0] = t0; tcdone[1] = t1;
    while (p < d + len && *p != '\n')
        p++;
    if (p < d + len - 1)
        pgn_hdr_put(p + 1, (int)(d + len - p - 1));
    return opts;
}

static int load_game(const char *txt, int len) {
    Game g;
    if (!pgn_read(txt, len, &g, 1))
        return 0;
    setup = 0;
    G = g;
    db_unlink_game();
    game_reset();
    return 1;
}

/* ---- commands ---- */
static int command(int c) {
    switch (c) {
    case 0: return hashbits;
    case 2: return level;
    case 3: return mode;
    case 5: return info | (thinking ? IF_THINKING : 0) | (anim_running() ? IF_ANIM : 0);
    case 6: return show_hint();
    case 7:
        setup = 0;
        game_new(&G, NULL);
        pgn_hdr_clear();
        db_unlink_game();
        game_reset();
        return 1;
    case 8: return start_search_if_due();
    case 9: return move_now();
    case 11: return next_best();
    case 13: case 14: case 15: case 16: case 17: case 18: case 19:
        return setup_cmd(c);
    case 20:
        tutor = 0;
        info &= ~IF_TUTOR;
        changed();
        return 1;
    case 21: make_eng_move(); return info;
    case 24: return continue_search();
    case 25: memset(sent, 0xff, sizeof sent); changed(); return 1;
    case 26: db_close(); return 0;
    case 28: return db_size_kb();
    case 30: return !pgn_hdr_set;
    case 32: return db_flags();
    case 33: return db_last();
    case 34: return db_count();
    }
    return 0;
}

static int command_data(int c, int v) {
    switch (c) {
    case 0:
        v = v < 16 ? 16 : v > 25 ? 25 : v;
        if (v != hashbits) {
            hashbits = v;
            stop_search();
            search_set_hash(hashbits);
        }
        return hashbits;
    case 2:
        if (v != level) {
            level = v;
            reset_clocks();
            changed();
        }
        return level;
    case 3:
        if ((v & 3) != mode) {       /* a search or move for a side the computer no longer plays */
            stop_search();
            gotmove = 0;
            info &= ~IF_GOTMOVE;
        }
        mode = v & 3;
        changed();
        return mode;
    case 4:
        opts = v & ~OPT_DEFAULTS_SET;
        if (!(opts & OPT_PBRAIN) && ponder)
            stop_search();
        memset(sent, 0xff, sizeof sent);
        changed();
        return opts;
    case 5: return step(v);
    case 7: search_seed((unsigned)v); return 0;
    case 8: return human_move(v);
    case 9: timer_tick(v); return 0;
    case 10: return pad(v);
    case 11: return 1;               /* every key is bad: no key is made for this edition */
    case 12: {
        Game g;
        if (!db_load(v, &g))
            return 0;
        setup = 0;
        G = g;
        game_reset();
        return 1;
    }
    case 13: return db_delete(v);
    case 14: return db_save(v, &G);
    }
    return 0;
}

/* ---- JNI ---- */
#define J(name) Java_com_telnetec_android_chest_CgView_##name

JNIEXPORT jint JNICALL J(ifaceBookToEngine)(JNIEnv *env, jobject self, jobject am) {
    jclass ac = (*env)->GetObjectClass(env, am), ic;
    jmethodID open = (*env)->GetMethodID(env, ac, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"), rd, cl;
    jobject in = (*env)->CallObjectMethod(env, am, open, (*env)->NewStringUTF(env, "book.txt"));
    jbyteArray buf;
    char *txt = NULL;
    int len = 0, r;
    (void)self;
    if ((*env)->ExceptionCheck(env) || !in) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    ic = (*env)->GetObjectClass(env, in);
    rd = (*env)->GetMethodID(env, ic, "read", "([B)I");
    cl = (*env)->GetMethodID(env, ic, "close", "()V");
    buf = (*env)->NewByteArray(env, 4096);
    while ((r = (*env)->CallIntMethod(env, in, rd, buf)) > 0 && !(*env)->ExceptionCheck(env)) {
        txt = realloc(txt, len + r + 1);
        (*env)->GetByteArrayRegion(env, buf, 0, r, (jbyte *)txt + len);
        len += r;
    }
    (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, in, cl);
    (*env)->ExceptionClear(env);
    pthread_mutex_lock(&mu);
    if (txt)
        book_load(txt, len);
    pthread_mutex_unlock(&mu);
    free(txt);
    return len;
}

JNIEXPORT jint JNICALL J(ifaceCommand)(JNIEnv *env, jobject self, jint c) {
    int r;
    (void)env; (void)self;
    pthread_mutex_lock(&mu);
    r = command(c);
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL J(ifaceCommandData)(JNIEnv *env, jobject self, jint c, jint v) {
    int r;
    (void)env; (void)self;
    pthread_mutex_lock(&mu);
    r = command_data(c, v);
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL J(ifaceCommandDataD)(JNIEnv *env, jobject self, jint c, jint d1, jint d2) {
    int r = 0;
    (void)env; (void)self;
    pthread_mutex_lock(&mu);
    if (c <= 2)
        r = pen(c, d1, d2);
    else if (c == 3 && setup)
        set_mvn_cast_ep(d1);
    else if (c == 5) {
        ICW = d2 >> 16;
        ICH = d2 & 0xffff;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

static char *bytes(JNIEnv *env, jbyteArray a, int *len) {
    char *s;
    *len = a ? (*env)->GetArrayLength(env, a) : 0;
    s = malloc(*len + 1);
    if (*len)
        (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)s);
    s[*len] = 0;
    return s;
}

JNIEXPORT jint JNICALL J(ifaceStringCM)(JNIEnv *env, jobject self, jbyteArray data, jint c, jint mask) {
    int len, r = 0;
    char *s = bytes(env, data, &len);
    Game g;
    (void)self;
    pthread_mutex_lock(&mu);
    switch (c) {
    case 0: r = initialize(data ? s : NULL, mask < len ? mask : len); break;
    case 2: pgn_hdr_put(s, len); r = 1; break;
    case 3: r = load_game(s, len); break;
    case 4: r = pgn_read(s, len, &g, 0); break;
    }
    pthread_mutex_unlock(&mu);
    free(s);
    return r;
}

JNIEXPORT jbyteArray JNICALL J(ifaceGetStringCDM)(JNIEnv *env, jobject self, jint c, jint d, jint mask) {
    int max = 1 << 20, n = 0;
    char *s = malloc(max);
    jbyteArray a;
    (void)self; (void)mask;
    s[0] = 0;
    pthread_mutex_lock(&mu);
    switch (c) {
    case 0: n = game_data(s, max); break;
    case 1: n = pgn_write(&G, s, max); break;
    case 2: n = pgn_hdr_get(s); break;
    case 3: n = db_game_text(d, s, max); break;
    case 4: n = db_summary(d, s, max); break;
    }
    pthread_mutex_unlock(&mu);
    if (n < 0)
        n = 0;
    a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)s);
    free(s);
    return a;
}

JNIEXPORT jintArray JNICALL J(ifaceGetDisplayInfo)(JNIEnv *env, jobject self, jint mask, jint ms) {
    int n, *d;
    jintArray a;
    (void)self; (void)ms;
    pthread_mutex_lock(&mu);
    d = display(mask, &n);
    a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, d);
    pthread_mutex_unlock(&mu);
    return a;
}

JNIEXPORT jint JNICALL J(ifaceFileNameStringCM)(JNIEnv *env, jobject self, jstring name, jint c, jint mask) {
    const char *p = (*env)->GetStringUTFChars(env, name, NULL);
    int r = -1;
    (void)self; (void)mask;
    pthread_mutex_lock(&mu);
    if (c == 5)
        r = db_open(p);
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseStringUTFChars(env, name, p);
    return r;
}

JNIEXPORT jintArray JNICALL J(ifaceLayoutTheDisplay)(JNIEnv *env, jobject self, jint w, jint h, jint th,
                                                     jint nw, jint cw, jint numw, jint mvw) {
    int out[24];
    jintArray a = (*env)->NewIntArray(env, 24);
    (void)self;
    pthread_mutex_lock(&mu);
    W = w; H = h; TH = th > 0 ? th : 1; NW = nw * 3 / 2; CW = cw; NUMW = numw; MVW = mvw; /* names longer than Java's sample */
    layout(out);
    anim_sq = -1;
    changed();
    pthread_mutex_unlock(&mu);
    (*env)->SetIntArrayRegion(env, a, 0, 24, out);
    return a;
}
