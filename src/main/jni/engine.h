/* The chess engine of cgenius-jni: rules (core.c), search and book (search.c), PGN and the
 * game database (pgn.c), game flow, display and the JNI entry points (play.c).
 * Squares run 0 = a8 .. 63 = h1 (file = sq & 7, row = sq >> 3, row 0 = rank 8), as in the
 * display list. Pieces: 1 K, 2 P, 3 N, 4 B, 5 R, 6 Q for White, | 8 for Black, 0 empty. */
#ifndef ENGINE_H
#define ENGINE_H

#define KING 1
#define PAWN 2
#define KNIGHT 3
#define BISHOP 4
#define ROOK 5
#define QUEEN 6
#define BLACK 8
#define PTYPE(p) ((p) & 7)
#define PCOL(p) ((p) >> 3)           /* 0 White, 1 Black */

/* castling bits as in setup (dialog 12): 16 White O-O, 32 White O-O-O, 64 Black O-O, 128 Black O-O-O */
#define CS_WK 16
#define CS_WQ 32
#define CS_BK 64
#define CS_BQ 128

/* A move is from | to << 6 | promotion type << 12 | flags; 0 is no move. */
#define MV_FROM(m) ((m) & 63)
#define MV_TO(m) (((m) >> 6) & 63)
#define MV_PROMO(m) (((m) >> 12) & 7)
#define MV_CASTLE 0x8000
#define MV_EP 0x10000
#define MV_DOUBLE 0x20000
#define MV(f, t) ((f) | (t) << 6)

typedef struct {
    unsigned char b[64];
    unsigned char stm;               /* 0 White, 1 Black to move */
    unsigned char castle;            /* CS_* bits */
    unsigned char ep;                /* en-passant target square, 64 none */
    unsigned char fifty;             /* half moves since a capture or pawn move */
    int moveno;                      /* full move number */
} Pos;

#define MAXMV 1000                   /* game too long beyond this (prompt 6) */
typedef struct {
    Pos start;                       /* where the game started (set-up or initial) */
    int n;                           /* moves in the record */
    int cur;                         /* moves played to reach pos (0..n); stepping moves it */
    int mv[MAXMV];
    Pos pos;                         /* the position after cur moves */
} Game;

/* core.c: the rules */
void pos_init(Pos *p);
int gen_moves(const Pos *p, int *list);              /* legal moves, returns the count (<= 256) */
void make_move(Pos *p, int m);
int attacked(const Pos *p, int sq, int bycol);
int in_check(const Pos *p);                          /* side to move in check */
int king_sq(const Pos *p, int col);                  /* -1 none */
unsigned long long pos_key(const Pos *p);
int insufficient(const Pos *p);                      /* too little material to mate */
int is_legal(const Pos *p, int m);                   /* m (from, to, promotion) is legal: the full move, else 0 */
int find_move(const Pos *p, int from, int to, int promo); /* the legal move from -> to (promo 0 or type), 0 none */
int move_san(const Pos *p, int m, char *out);        /* SAN with + or #, returns its length */
int move_word(const Pos *p, int m);                  /* display move word: from<<24|to<<16|f<<8 */
int parse_san(const Pos *p, const char *s, int len); /* the legal move SAN s names, 0 none */
int pos_fen(const Pos *p, char *out);                /* returns length */
int pos_set_fen(Pos *p, const char *fen);            /* 0 when it read a position */
int castle_ok(const Pos *p);                         /* castling bits the king and rook squares allow */
int setup_check(const Pos *p);                       /* 0 legal, 1 pieces, 2 kings, 3 pawns, 4 side not to move in check */
void game_new(Game *g, const Pos *start);
void game_goto(Game *g, int idx);                    /* replay from start to idx */
int game_play(Game *g, int m);                       /* drop moves after cur, append m, play it; 0 ok */
int game_end(const Game *g);                         /* prompt: 0 on, 1 mate, 2 stalemate, 3 fifty, 4 threefold, 5 material, 6 too long */
int game_reps(const Game *g, unsigned long long *keys); /* keys of positions 0..cur, returns cur+1 */

/* search.c: the computer player and the opening book */
#define MATE 30000
typedef struct {
    int best;                        /* best move so far, 0 none */
    int score;                       /* centipawns for the side to move, +-(MATE - plies) for mates */
    int depth;                       /* completed depth */
    int seldepth;
    int nodes;
    int ms;                          /* time searched */
    int book;                        /* 1 when best came from the book */
    int eco;                         /* ECO code + 1 of the book line (A00 = 1), 0 none */
    int npv, pv[16];                 /* principal variation */
} SearchInfo;
void search_info(SearchInfo *out);                   /* a consistent copy of the running or last search's info */
void search_seed(unsigned seed);                     /* random choice among book moves */
void book_load(const char *txt, int len);            /* the book asset's text */
int book_eco(const Game *g);                         /* ECO code + 1 of the game's opening line, 0 none */
void search_set_hash(int bits);                      /* 2^bits entries */
/* starts a search of g->pos (g's moves from its start give the repetition history) on the search
 * thread; ms: time budget, maxdepth: depth limit (0 none), exclude: a root move not to play (0 none),
 * usebook: answer from the book at once while the game is in it */
void search_start(const Game *g, int ms, int maxdepth, int exclude, int usebook);
int search_slice(int ms);                            /* waits at most ms for the search; 1 when done (or none runs) */
void search_stop(void);                              /* ends the search: its best move stands */
int search_tutor(const Game *g, int m);              /* loss in centipawns of move m against the best, by a short search */
int evaluate(const Pos *p);                          /* centipawns for the side to move */
long now_ms(void);                                   /* monotonic clock in ms */

/* pgn.c: header, PGN text and the database */
extern char pgn_tag[6][64];                          /* Event, Site, Date, Round, White, Black */
extern int pgn_result;                               /* index of pgnResult: 0 *, 1 1-0, 2 1/2-1/2, 3 0-1 */
extern int pgn_hdr_set;                              /* the header was set for this game */
void pgn_hdr_clear(void);
int pgn_hdr_get(char *out);                          /* Event\0Site\0Date\0Round\0White\0Black\0R\0\0, R = 32 + result; returns length */
void pgn_hdr_put(const char *in, int len);
int pgn_write(const Game *g, char *out, int max);    /* the game as PGN text, returns length */
int pgn_read(const char *txt, int len, Game *g, int hdr); /* 1 when txt holds a game that loads; hdr: take its tags */
int db_open(const char *path);                       /* game count, -2 not PGN, -1 cannot open */
void db_close(void);
int db_size_kb(void);
int db_flags(void);                                  /* 0x10 rw, 0x20 overwrite ok, 0x40 load next ok */
int db_last(void);                                   /* last loaded/saved/previewed index, -1 none */
int db_count(void);
int db_game_text(int i, char *out, int max);         /* PGN text of game i, makes it the last index */
int db_summary(int i, char *out, int max);           /* "line1\0line2", returns length */
int db_load(int i, Game *g);                         /* loads game i into g, 1 ok */
int db_delete(int i);                                /* games left, negative on error */
int db_save(int i, const Game *g);                   /* overwrite game i (< count) or append; >= 1 ok */
void db_unlink_game(void);                           /* the current game no longer comes from the database */

#endif
