#!/usr/bin/env python3
"""Writes every resource the game loads into src/main/resources.

Run from the repository root:  python3 tools/make_resources.py

Formats, names and sizes follow /work/shared/design/resources.md (the design
notes of issue 3).  Art is blank placeholders only: one-colour PNGs, silent
WAV and MIDI files.  Data files are in their plainest working form.
The output is deterministic: running the script twice gives the same bytes.
Standard library only.
"""

import os
import struct
import zlib

OUT = os.path.join("src", "main", "resources")


# ---------------------------------------------------------------------------
# Byte helpers (DataStream: readByte signed, readInt 4 bytes big-endian,
# readString 2-byte big-endian length then one byte per char)
# ---------------------------------------------------------------------------

def u8(v):
    assert 0 <= v <= 255, v
    return bytes([v])


def s8(v):
    assert -128 <= v <= 127, v
    return struct.pack(">b", v)


def i32(v):
    return struct.pack(">i", v)


def string(s):
    data = s.encode("latin-1")
    return struct.pack(">H", len(data)) + data


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------------------
# Blank art: PNG, WAV, MIDI
# ---------------------------------------------------------------------------

def png(width, height, rgb=None):
    """A one-colour opaque PNG, or a fully transparent one when rgb is None."""
    if rgb is None:
        colour_type, pixel = 6, b"\0\0\0\0"          # RGBA, alpha 0
    else:
        colour_type, pixel = 2, bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255])
    row = b"\0" + pixel * width                       # filter byte 0, then pixels
    raw = row * height

    def chunk(kind, body):
        crc = zlib.crc32(kind + body) & 0xFFFFFFFF
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", crc)

    ihdr = struct.pack(">IIBBBBB", width, height, 8, colour_type, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def wav_silence(samples=800, rate=8000):
    """PCM, 8-bit unsigned mono: 0x80 is silence.  800 samples = 0.1 s."""
    data = b"\x80" * samples
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    body = (b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"data" + struct.pack("<I", len(data)) + data)
    return b"RIFF" + struct.pack("<I", len(body)) + body


def midi_silence():
    """Type-0 Standard MIDI File: one track with a tempo and, one beat later,
    end-of-track.  No notes."""
    division = 96                                       # ticks per quarter note
    track = (b"\x00\xff\x51\x03\x07\xa1\x20"            # delta 0: tempo 500000 us/beat
             + b"\x60\xff\x2f\x00")                     # delta 96: end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, division)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


# ---------------------------------------------------------------------------
# colors.dat: 22 ints in the order GameScreen.loadResources reads them
# ---------------------------------------------------------------------------

COLORS = [
    ("colorA    menu background",               0x18183C),
    ("colorB    gradient at the top of menus",  0x3C3C8C),
    ("colorC    gradient above the bottom bar", 0x3C3C8C),
    ("colorE    bottom bar, top",               0x707070),
    ("colorF    bottom bar, middle",            0x383838),
    ("colorG    bottom bar, bottom",            0x101010),
    ("gradientA loading bar",                   0xFFC000),
    ("gradientB loading bar",                   0xC06000),
    ("colorD    splash background",             0x000000),
    ("(read and dropped)",                      0x000000),
    ("(read and dropped)",                      0x000000),
    ("colorBorderA selection and heading bars", 0xA00000),
    ("colorBorderB selection and heading bars", 0xFF5000),
    ("colorH    dialog box gradient",           0x000050),
    ("colorI    dialog box gradient",           0x0000A0),
    ("colorDeepDark dialog, tile outline",      0x000010),
    ("tileA     portrait tile gradient",        0x606080),
    ("tileB     portrait tile gradient",        0x303048),
    ("tileSelA  selected tile gradient",        0xC0A000),
    ("tileSelB  selected tile gradient",        0x806000),
    ("frameColorA VS and ladder bar",           0x800000),
    ("frameColorB VS and ladder bar",           0x400000),
]


def make_colors():
    assert len(COLORS) == 22
    write("colors.dat", b"".join(i32(value) for _, value in COLORS))


# ---------------------------------------------------------------------------
# Texts.  Languages in the order of the language screen (resources.md §2.4):
#   0 English, 1 German, 2 French, 3 Spanish, 4 Portuguese, 5 Italian.
# Files: language 1 reads text2.dat and language 2 reads text1.dat (§2.5).
# Everything is upper case: one font section holds at most 76 glyphs, too few
# for both cases plus the accented letters of five languages.
# "\\N" is a forced line break in paged texts.
# ---------------------------------------------------------------------------

LANGUAGES = ["en", "de", "fr", "es", "pt", "it"]
TEXT_FILE = {0: "text0", 1: "text2", 2: "text1", 3: "text3", 4: "text4", 5: "text5"}

NBSP = "\u00a0"


def french(s):
    """French puts a (non-breaking) space before ? ! and :."""
    for mark in "?!:":
        s = s.replace(" " + mark, NBSP + mark)
    return s


# lang.dat: per language its own name, the screen title, the left and the
# right soft-key label.
LANG = [
    ("ENGLISH",   "LANGUAGE", "SELECT",   "BACK"),
    ("DEUTSCH",   "SPRACHE",  "WÄHLEN",   "ZURÜCK"),
    ("FRANÇAIS",  "LANGUE",   "CHOISIR",  "RETOUR"),
    ("ESPAÑOL",   "IDIOMA",   "ELEGIR",   "VOLVER"),
    ("PORTUGUÊS", "IDIOMA",   "ESCOLHER", "VOLTAR"),
    ("ITALIANO",  "LINGUA",   "SCEGLI",   "INDIETRO"),
]

# Entry flags: (alignment, style, letter spacing).
#   alignment 0 left, 1 centre, 2 right; style 0/4 = font, 8/16 = fontS
#   (16 adds a shadow).  See resources.md §2.5 and §6.1.
SOFT_L = (0, 16, 1)    # left soft-key label
SOFT_R = (2, 16, 1)    # right soft-key label
BAR    = (1, 16, 1)    # centred one-liner on or by the bottom bar
LINE   = (0, 16, 1)    # left one-liner (key 41, at x 4)
TITLE  = (1, 4, 1)     # centred heading or one-liner
HINT   = (1, 0, 1)     # centred one-liner, plain look
TICKER = (0, 8, 1)     # scrolling line above the bottom bar (drawn with maxWidth -1/0)
NAME   = (0, 8, 1)     # name under a portrait, ticker of the select screen
POPUP  = (0, 16, 1)    # fight popups (maxWidth -1)
CLOCK  = (1, 8, 1)     # the two small lines of the training clock
PAGED  = (0, 0, 1)     # paged text in a box
PAGED_C = (1, 0, 1)    # paged text, centred lines
DRAWN  = (1, 4, 1)     # drawn by drawText, which ignores the flags

# (key, flags, English, German, French, Spanish, Portuguese, Italian)
TEXTS = [
    # --- soft keys, prompts, overlays (§6.2) ---
    (3,  BAR,    "PRESS ANY KEY", "TASTE DRÜCKEN", "APPUYEZ SUR UNE TOUCHE",
                 "PULSA UNA TECLA", "PRIME UMA TECLA", "PREMI UN TASTO"),
    (9,  SOFT_L, "PAUSE", "PAUSE", "PAUSE", "PAUSA", "PAUSA", "PAUSA"),
    (10, SOFT_R, "EXIT", "BEENDEN", "QUITTER", "SALIR", "SAIR", "ESCI"),
    (12, SOFT_L, "RESUME", "WEITER", "REPRENDRE", "CONTINUAR", "CONTINUAR", "RIPRENDI"),
    (14, SOFT_L, "YES", "JA", "OUI", "SÍ", "SIM", "SÌ"),
    (15, SOFT_R, "NO", "NEIN", "NON", "NO", "NÃO", "NO"),
    (16, BAR,    "DEMO", "DEMO", "DÉMO", "DEMO", "DEMO", "DEMO"),
    (19, SOFT_L, "PAUSE", "PAUSE", "PAUSE", "PAUSA", "PAUSA", "PAUSA"),
    (20, SOFT_L, "OK", "OK", "OK", "OK", "OK", "OK"),
    (21, DRAWN,  "QUIT FIGHT?", "KAMPF BEENDEN?", "QUITTER LE COMBAT ?",
                 "¿ABANDONAR EL COMBATE?", "ABANDONAR O COMBATE?", "ABBANDONARE L'INCONTRO?"),
    (22, SOFT_R, "BACK", "ZURÜCK", "RETOUR", "VOLVER", "VOLTAR", "INDIETRO"),
    (32, BAR,    "LOADING", "LADEN", "CHARGEMENT", "CARGANDO", "A CARREGAR", "CARICAMENTO"),
    (36, SOFT_L, "SELECT", "WÄHLEN", "CHOISIR", "ELEGIR", "ESCOLHER", "SCEGLI"),
    (41, LINE,   "FIGHTER", "FIGHTER", "FIGHTER", "FIGHTER", "FIGHTER", "FIGHTER"),
    (65, SOFT_R, "SKIP", "ÜBERSPRINGEN", "PASSER", "SALTAR", "SALTAR", "SALTA"),
    (66, DRAWN,  "SKIP TRAINING?", "TRAINING ÜBERSPRINGEN?", "PASSER L'ENTRAÎNEMENT ?",
                 "¿SALTAR EL ENTRENAMIENTO?", "SALTAR O TREINO?", "SALTARE L'ALLENAMENTO?"),
    (93, SOFT_R, "MENU", "MENÜ", "MENU", "MENÚ", "MENU", "MENU"),
    (94, DRAWN,  "QUIT TRAINING?", "TRAINING BEENDEN?", "QUITTER L'ENTRAÎNEMENT ?",
                 "¿SALIR DEL ENTRENAMIENTO?", "SAIR DO TREINO?", "USCIRE DALL'ALLENAMENTO?"),

    # --- menus and options (§6.3) ---
    (45, DRAWN,  "QUICK FIGHT", "SCHNELLER KAMPF", "COMBAT RAPIDE",
                 "COMBATE RÁPIDO", "COMBATE RÁPIDO", "INCONTRO RAPIDO"),
    (46, TITLE,  "CAMPAIGN", "KAMPAGNE", "CAMPAGNE", "CAMPAÑA", "CAMPANHA", "CAMPAGNA"),
    (47, DRAWN,  "SURVIVAL", "ÜBERLEBEN", "SURVIE", "SUPERVIVENCIA", "SOBREVIVÊNCIA", "SOPRAVVIVENZA"),
    (48, DRAWN,  "TRAINING", "TRAINING", "ENTRAÎNEMENT", "ENTRENAMIENTO", "TREINO", "ALLENAMENTO"),
    (49, DRAWN,  "HIGH SCORES", "BESTENLISTE", "MEILLEURS SCORES", "RÉCORDS", "RECORDES", "RECORD"),
    (50, DRAWN,  "HELP", "HILFE", "AIDE", "AYUDA", "AJUDA", "AIUTO"),
    (51, DRAWN,  "OPTIONS", "OPTIONEN", "OPTIONS", "OPCIONES", "OPÇÕES", "OPZIONI"),
    (52, DRAWN,  "EXIT", "BEENDEN", "QUITTER", "SALIR", "SAIR", "ESCI"),
    (53, TICKER, "ONE FIGHT WITH RANDOM FIGHTERS", "EIN KAMPF MIT ZUFÄLLIGEN KÄMPFERN",
                 "UN COMBAT AVEC DES COMBATTANTS AU HASARD", "UN COMBATE CON LUCHADORES AL AZAR",
                 "UM COMBATE COM LUTADORES AO ACASO", "UN INCONTRO CON LOTTATORI A CASO"),
    (54, TICKER, "BEAT EVERY OPPONENT AND UNLOCK NEW FIGHTERS",
                 "BESIEGE ALLE GEGNER UND SCHALTE NEUE KÄMPFER FREI",
                 "BATTEZ TOUS LES ADVERSAIRES ET DÉBLOQUEZ DE NOUVEAUX COMBATTANTS",
                 "VENCE A TODOS LOS RIVALES Y DESBLOQUEA NUEVOS LUCHADORES",
                 "VENCE TODOS OS ADVERSÁRIOS E DESBLOQUEIA NOVOS LUTADORES",
                 "BATTI TUTTI GLI AVVERSARI E SBLOCCA NUOVI LOTTATORI"),
    (55, TICKER, "FIGHT ONE OPPONENT AFTER ANOTHER", "KÄMPFE GEGEN EINEN GEGNER NACH DEM ANDEREN",
                 "AFFRONTEZ UN ADVERSAIRE APRÈS L'AUTRE", "LUCHA CONTRA UN RIVAL TRAS OTRO",
                 "LUTA CONTRA UM ADVERSÁRIO ATRÁS DO OUTRO", "AFFRONTA UN AVVERSARIO DOPO L'ALTRO"),
    (56, TICKER, "LEARN THE MOVES STEP BY STEP", "LERNE DIE BEWEGUNGEN SCHRITT FÜR SCHRITT",
                 "APPRENEZ LES MOUVEMENTS PAS À PAS", "APRENDE LOS MOVIMIENTOS PASO A PASO",
                 "APRENDE OS MOVIMENTOS PASSO A PASSO", "IMPARA LE MOSSE PASSO DOPO PASSO"),
    (57, TICKER, "THE BEST SCORES", "DIE BESTEN PUNKTZAHLEN", "LES MEILLEURS SCORES",
                 "LAS MEJORES PUNTUACIONES", "AS MELHORES PONTUAÇÕES", "I PUNTEGGI MIGLIORI"),
    (58, TICKER, "HOW TO PLAY AND THE CONTROLS", "SPIELANLEITUNG UND STEUERUNG",
                 "COMMENT JOUER ET LES COMMANDES", "CÓMO JUGAR Y LOS CONTROLES",
                 "COMO JOGAR E OS CONTROLOS", "COME GIOCARE E I COMANDI"),
    (59, TICKER, "SOUND, ROUND TIME, LANGUAGE AND CONTROLS", "TON, RUNDENZEIT, SPRACHE UND STEUERUNG",
                 "SON, DURÉE DU ROUND, LANGUE ET COMMANDES", "SONIDO, TIEMPO DE ASALTO, IDIOMA Y CONTROLES",
                 "SOM, TEMPO DO ASSALTO, IDIOMA E CONTROLOS", "AUDIO, DURATA DEL ROUND, LINGUA E COMANDI"),
    (60, TICKER, "LEAVE THE GAME", "DAS SPIEL VERLASSEN", "QUITTER LE JEU",
                 "SALIR DEL JUEGO", "SAIR DO JOGO", "USCIRE DAL GIOCO"),
    (78, HINT,   "CONTINUE", "FORTSETZEN", "CONTINUER", "CONTINUAR", "CONTINUAR", "CONTINUA"),
    (79, HINT,   "NEW CAMPAIGN", "NEUE KAMPAGNE", "NOUVELLE CAMPAGNE",
                 "NUEVA CAMPAÑA", "NOVA CAMPANHA", "NUOVA CAMPAGNA"),
    (81, TICKER, "GO ON WITH YOUR CAMPAIGN", "SETZE DEINE KAMPAGNE FORT", "REPRENDRE VOTRE CAMPAGNE",
                 "SIGUE CON TU CAMPAÑA", "CONTINUA A TUA CAMPANHA", "CONTINUA LA TUA CAMPAGNA"),
    (82, TICKER, "START AGAIN FROM THE FIRST FIGHT", "BEGINNE WIEDER BEIM ERSTEN KAMPF",
                 "RECOMMENCER DEPUIS LE PREMIER COMBAT", "EMPIEZA DE NUEVO DESDE EL PRIMER COMBATE",
                 "RECOMEÇA A PARTIR DO PRIMEIRO COMBATE", "RICOMINCIA DAL PRIMO INCONTRO"),
    (11, PAGED_C,
         "A CAMPAIGN IS IN PROGRESS. A NEW CAMPAIGN WILL ERASE IT. START A NEW CAMPAIGN?",
         "EINE KAMPAGNE LÄUFT NOCH. EINE NEUE KAMPAGNE LÖSCHT SIE. NEUE KAMPAGNE STARTEN?",
         "UNE CAMPAGNE EST EN COURS. UNE NOUVELLE CAMPAGNE L'EFFACERA. COMMENCER UNE NOUVELLE CAMPAGNE ?",
         "HAY UNA CAMPAÑA EN CURSO. UNA NUEVA CAMPAÑA LA BORRARÁ. ¿EMPEZAR UNA NUEVA CAMPAÑA?",
         "HÁ UMA CAMPANHA EM CURSO. UMA NOVA CAMPANHA VAI APAGÁ-LA. COMEÇAR UMA NOVA CAMPANHA?",
         "C'È UNA CAMPAGNA IN CORSO. UNA NUOVA CAMPAGNA LA CANCELLERÀ. INIZIARE UNA NUOVA CAMPAGNA?"),
    (44, DRAWN,  "TURN SOUND ON?", "TON EINSCHALTEN?", "ACTIVER LE SON ?",
                 "¿ACTIVAR EL SONIDO?", "ATIVAR O SOM?", "ATTIVARE L'AUDIO?"),
    (150, TITLE, "HOW TO PLAY", "SPIELANLEITUNG", "COMMENT JOUER", "CÓMO JUGAR", "COMO JOGAR", "COME GIOCARE"),
    (151, TITLE, "CONTROLS", "STEUERUNG", "COMMANDES", "CONTROLES", "CONTROLOS", "COMANDI"),
    (152, TITLE, "ABOUT", "INFO", "À PROPOS", "ACERCA DE", "SOBRE", "INFORMAZIONI"),
    (200, PAGED,
         "EMPTY YOUR OPPONENT'S HEALTH BAR TO WIN THE ROUND. THE SUPER BAR FILLS DURING THE FIGHT. "
         "WHEN IT IS FULL, TAP 4 OR 6 TWICE FOR A SPECIAL MOVE. THREE HITS IN A ROW MAKE A COMBO. "
         "WIN THE CAMPAIGN TO UNLOCK NEW FIGHTERS.",
         "LEERE DEN ENERGIEBALKEN DEINES GEGNERS, UM DIE RUNDE ZU GEWINNEN. DER SUPERBALKEN FÜLLT "
         "SICH IM KAMPF. IST ER VOLL, TIPPE ZWEIMAL 4 ODER 6 FÜR EINE SPEZIALATTACKE. DREI TREFFER "
         "IN FOLGE SIND EINE KOMBO. GEWINNE DIE KAMPAGNE, UM NEUE KÄMPFER FREIZUSCHALTEN.",
         "VIDEZ LA BARRE DE VIE DE L'ADVERSAIRE POUR GAGNER LE ROUND. LA SUPER BARRE SE REMPLIT "
         "PENDANT LE COMBAT. PLEINE, ELLE PERMET UN COUP SPÉCIAL : APPUYEZ DEUX FOIS SUR 4 OU 6. "
         "TROIS COUPS DE SUITE FONT UN COMBO. GAGNEZ LA CAMPAGNE POUR DÉBLOQUER DE NOUVEAUX COMBATTANTS.",
         "VACÍA LA BARRA DE VIDA DEL RIVAL PARA GANAR EL ASALTO. LA SUPERBARRA SE LLENA DURANTE EL "
         "COMBATE. CUANDO ESTÉ LLENA, PULSA DOS VECES 4 O 6 PARA UN MOVIMIENTO ESPECIAL. TRES GOLPES "
         "SEGUIDOS HACEN UN COMBO. GANA LA CAMPAÑA PARA DESBLOQUEAR NUEVOS LUCHADORES.",
         "ESVAZIA A BARRA DE VIDA DO ADVERSÁRIO PARA GANHAR O ASSALTO. A SUPERBARRA ENCHE-SE DURANTE "
         "O COMBATE. CHEIA, PERMITE UM GOLPE ESPECIAL: CARREGA DUAS VEZES NO 4 OU NO 6. "
         "TRÊS GOLPES SEGUIDOS FAZEM UM COMBO. VENCE A CAMPANHA PARA DESBLOQUEAR NOVOS LUTADORES.",
         "SVUOTA LA BARRA DELLA VITA DELL'AVVERSARIO PER VINCERE IL ROUND. LA SUPERBARRA SI RIEMPIE "
         "DURANTE L'INCONTRO. QUANDO È PIENA, PREMI DUE VOLTE 4 O 6 PER UNA MOSSA SPECIALE. TRE COLPI "
         "DI FILA FANNO UNA COMBO. VINCI LA CAMPAGNA PER SBLOCCARE NUOVI LOTTATORI."),
    (201, PAGED,
         "SIMPLE CONTROLS\\N4, 6: WALK\\N2: JUMP\\N8: CROUCH\\N5: ATTACK\\NHOLD BACK: BLOCK\\N"
         "THE ARROWS AND THE CENTRE KEY WORK TOO.",
         "EINFACHE STEUERUNG\\N4, 6: GEHEN\\N2: SPRINGEN\\N8: DUCKEN\\N5: ANGRIFF\\NZURÜCK HALTEN: BLOCKEN\\N"
         "PFEILTASTEN UND MITTELTASTE GEHEN AUCH.",
         "COMMANDES SIMPLES\\N4, 6 : MARCHER\\N2 : SAUTER\\N8 : S'ACCROUPIR\\N5 : ATTAQUER\\N"
         "MAINTENIR ARRIÈRE : PARER\\NLES FLÈCHES ET LA TOUCHE CENTRALE MARCHENT AUSSI.",
         "CONTROLES SIMPLES\\N4, 6: ANDAR\\N2: SALTAR\\N8: AGACHARSE\\N5: ATACAR\\NMANTENER ATRÁS: BLOQUEAR\\N"
         "TAMBIÉN SIRVEN LAS FLECHAS Y LA TECLA CENTRAL.",
         "CONTROLOS SIMPLES\\N4, 6: ANDAR\\N2: SALTAR\\N8: AGACHAR\\N5: ATACAR\\NMANTER PARA TRÁS: DEFENDER\\N"
         "AS SETAS E A TECLA CENTRAL TAMBÉM SERVEM.",
         "COMANDI SEMPLICI\\N4, 6: CAMMINA\\N2: SALTA\\N8: ABBASSATI\\N5: ATTACCA\\NTIENI INDIETRO: PARA\\N"
         "VANNO BENE ANCHE LE FRECCE E IL TASTO CENTRALE."),
    (202, PAGED,
         "ADVANCED CONTROLS\\N4, 6, 2, 8: AS IN SIMPLE MODE\\N1, 3, 5: PUNCHES\\N*, 0, #: KICKS",
         "ERWEITERTE STEUERUNG\\N4, 6, 2, 8: WIE BEI DER EINFACHEN\\N1, 3, 5: SCHLÄGE\\N*, 0, #: TRITTE",
         "COMMANDES AVANCÉES\\N4, 6, 2, 8 : COMME EN MODE SIMPLE\\N1, 3, 5 : COUPS DE POING\\N*, 0, # : COUPS DE PIED",
         "CONTROLES AVANZADOS\\N4, 6, 2, 8: COMO EN EL MODO SIMPLE\\N1, 3, 5: PUÑETAZOS\\N*, 0, #: PATADAS",
         "CONTROLOS AVANÇADOS\\N4, 6, 2, 8: COMO NO MODO SIMPLES\\N1, 3, 5: SOCOS\\N*, 0, #: PONTAPÉS",
         "COMANDI AVANZATI\\N4, 6, 2, 8: COME NEI COMANDI SEMPLICI\\N1, 3, 5: PUGNI\\N*, 0, #: CALCI"),
    (203, PAGED_C, "FIGHTER\\NVERSION <V>", "FIGHTER\\NVERSION <V>", "FIGHTER\\NVERSION <V>",
                   "FIGHTER\\NVERSIÓN <V>", "FIGHTER\\NVERSÃO <V>", "FIGHTER\\NVERSIONE <V>"),
    (210, DRAWN, "SOUND:", "TON:", "SON :", "SONIDO:", "SOM:", "AUDIO:"),
    (211, DRAWN, "ROUND TIME:", "RUNDENZEIT:", "DURÉE DU ROUND :", "TIEMPO DE ASALTO:",
                 "TEMPO DO ASSALTO:", "DURATA ROUND:"),
    (212, DRAWN, "LANGUAGE:", "SPRACHE:", "LANGUE :", "IDIOMA:", "IDIOMA:", "LINGUA:"),
    (213, DRAWN, "CONTROLS:", "STEUERUNG:", "COMMANDES :", "CONTROLES:", "CONTROLOS:", "COMANDI:"),
    (220, TICKER, "MUSIC, SOUND EFFECTS OR NO SOUND", "MUSIK, SOUNDEFFEKTE ODER KEIN TON",
                  "MUSIQUE, EFFETS SONORES OU SILENCE", "MÚSICA, EFECTOS DE SONIDO O SILENCIO",
                  "MÚSICA, EFEITOS SONOROS OU SILÊNCIO", "MUSICA, EFFETTI SONORI O SILENZIO"),
    (221, TICKER, "HOW MANY SECONDS A ROUND LASTS", "WIE VIELE SEKUNDEN EINE RUNDE DAUERT",
                  "LA DURÉE D'UN ROUND EN SECONDES", "CUÁNTOS SEGUNDOS DURA UN ASALTO",
                  "QUANTOS SEGUNDOS DURA UM ASSALTO", "QUANTI SECONDI DURA UN ROUND"),
    (222, TICKER, "THE LANGUAGE OF THE GAME", "DIE SPRACHE DES SPIELS", "LA LANGUE DU JEU",
                  "EL IDIOMA DEL JUEGO", "O IDIOMA DO JOGO", "LA LINGUA DEL GIOCO"),
    (223, TICKER, "SIMPLE: ONE ATTACK KEY. ADVANCED: SIX ATTACK KEYS",
                  "EINFACH: EINE ANGRIFFSTASTE. ERWEITERT: SECHS ANGRIFFSTASTEN",
                  "SIMPLES : UNE TOUCHE D'ATTAQUE. AVANCÉES : SIX TOUCHES D'ATTAQUE",
                  "SIMPLES: UNA TECLA DE ATAQUE. AVANZADOS: SEIS TECLAS DE ATAQUE",
                  "SIMPLES: UMA TECLA DE ATAQUE. AVANÇADOS: SEIS TECLAS DE ATAQUE",
                  "SEMPLICI: UN TASTO DI ATTACCO. AVANZATI: SEI TASTI DI ATTACCO"),
    (43, DRAWN,  "ENGLISH", "DEUTSCH", "FRANÇAIS", "ESPAÑOL", "PORTUGUÊS", "ITALIANO"),
    (74, DRAWN,  "OFF", "AUS", "COUPÉ", "DESACTIVADO", "DESLIGADO", "SPENTO"),
    (73, DRAWN,  "MUSIC", "MUSIK", "MUSIQUE", "MÚSICA", "MÚSICA", "MUSICA"),
    (68, DRAWN,  "EFFECTS", "EFFEKTE", "EFFETS", "EFECTOS", "EFEITOS", "EFFETTI"),
    (75, DRAWN,  "SIMPLE", "EINFACH", "SIMPLES", "SIMPLES", "SIMPLES", "SEMPLICI"),
    (76, DRAWN,  "ADVANCED", "ERWEITERT", "AVANCÉES", "AVANZADOS", "AVANÇADOS", "AVANZATI"),

    # --- fighter select, VS, ladder, scores, name entry (§6.4) ---
    (24, NAME,   "KAZUYA", "KAZUYA", "KAZUYA", "KAZUYA", "KAZUYA", "KAZUYA"),
    (25, NAME,   "PICOLO", "PICOLO", "PICOLO", "PICOLO", "PICOLO", "PICOLO"),
    (26, NAME,   "CLAIREEN", "CLAIREEN", "CLAIREEN", "CLAIREEN", "CLAIREEN", "CLAIREEN"),
    (27, NAME,   "BOLOMAR", "BOLOMAR", "BOLOMAR", "BOLOMAR", "BOLOMAR", "BOLOMAR"),
    (28, NAME,   "NIKUMAN", "NIKUMAN", "NIKUMAN", "NIKUMAN", "NIKUMAN", "NIKUMAN"),
    (29, NAME,   "AKUMA", "AKUMA", "AKUMA", "AKUMA", "AKUMA", "AKUMA"),
    (30, NAME,   "PETAR", "PETAR", "PETAR", "PETAR", "PETAR", "PETAR"),
    (31, NAME,   "RANDOM", "ZUFALL", "HASARD", "AL AZAR", "ALEATÓRIO", "CASUALE"),
    (37, DRAWN,  "CHOOSE FIGHTER", "KÄMPFER WÄHLEN", "CHOIX DU COMBATTANT",
                 "ELIGE LUCHADOR", "ESCOLHE O LUTADOR", "SCEGLI IL LOTTATORE"),
    (61, DRAWN,  "LOCKED", "GESPERRT", "VERROUILLÉ", "BLOQUEADO", "BLOQUEADO", "BLOCCATO"),
    (62, TICKER, "WIN THE CAMPAIGN TO UNLOCK THIS FIGHTER",
                 "GEWINNE DIE KAMPAGNE, UM DIESEN KÄMPFER FREIZUSCHALTEN",
                 "GAGNEZ LA CAMPAGNE POUR DÉBLOQUER CE COMBATTANT",
                 "GANA LA CAMPAÑA PARA DESBLOQUEAR A ESTE LUCHADOR",
                 "VENCE A CAMPANHA PARA DESBLOQUEAR ESTE LUTADOR",
                 "VINCI LA CAMPAGNA PER SBLOCCARE QUESTO LOTTATORE"),
    (63, TITLE,  "VS", "VS", "VS", "VS", "VS", "VS"),
    (64, DRAWN,  "FIGHT", "KAMPF", "COMBAT", "COMBATE", "COMBATE", "INCONTRO"),
    (67, NAME,   "???", "???", "???", "???", "???", "???"),
    (114, DRAWN, "ARENA", "ARENA", "ARÈNE", "ARENA", "ARENA", "ARENA"),
    (115, DRAWN, "CITY AT DUSK", "STADT IN DER DÄMMERUNG", "VILLE AU CRÉPUSCULE",
                 "CIUDAD AL ANOCHECER", "CIDADE AO ANOITECER", "CITTÀ AL TRAMONTO"),
    (116, DRAWN, "HARBOUR", "HAFEN", "PORT", "PUERTO", "PORTO", "PORTO"),
    (117, DRAWN, "MOUNTAINS", "BERGE", "MONTAGNES", "MONTAÑAS", "MONTANHAS", "MONTAGNE"),
    (118, DRAWN, "OLD TOWN", "ALTSTADT", "VIEILLE VILLE", "CASCO ANTIGUO", "CIDADE VELHA", "CITTÀ VECCHIA"),
    (5,  DRAWN,  "SCORE", "PUNKTE", "SCORE", "PUNTOS", "PONTOS", "PUNTI"),
    (84, DRAWN,  "BEST", "BESTWERT", "RECORD", "RÉCORD", "RECORDE", "RECORD"),
    (85, DRAWN,  "DIFFICULTY", "SCHWIERIGKEIT", "DIFFICULTÉ", "DIFICULTAD", "DIFICULDADE", "DIFFICOLTÀ"),
    (86, DRAWN,  "EASY", "LEICHT", "FACILE", "FÁCIL", "FÁCIL", "FACILE"),
    (87, DRAWN,  "NORMAL", "NORMAL", "NORMAL", "NORMAL", "NORMAL", "NORMALE"),
    (88, DRAWN,  "HARD", "SCHWER", "DIFFICILE", "DIFÍCIL", "DIFÍCIL", "DIFFICILE"),
    (89, DRAWN,  "VERY HARD", "SEHR SCHWER", "TRÈS DIFFICILE", "MUY DIFÍCIL", "MUITO DIFÍCIL", "MOLTO DIFFICILE"),
    (90, DRAWN,  "MASTER", "MEISTER", "MAÎTRE", "MAESTRO", "MESTRE", "MAESTRO"),
    (40, TITLE,  "ENTER YOUR NAME", "NAMEN EINGEBEN", "ENTREZ VOTRE NOM",
                 "ESCRIBE TU NOMBRE", "ESCREVE O TEU NOME", "SCRIVI IL TUO NOME"),
    (91, HINT,   "UP/DOWN: LETTER", "HOCH/RUNTER: BUCHSTABE", "HAUT/BAS : LETTRE",
                 "ARRIBA/ABAJO: LETRA", "CIMA/BAIXO: LETRA", "SU/GIÙ: LETTERA"),

    # --- paged messages (§6.5) ---
    (100, PAGED, "CHOOSE YOUR FIGHTER. WIN THE CAMPAIGN TO UNLOCK MORE FIGHTERS.",
                 "WÄHLE DEINEN KÄMPFER. GEWINNE DIE KAMPAGNE, UM WEITERE KÄMPFER FREIZUSCHALTEN.",
                 "CHOISISSEZ VOTRE COMBATTANT. GAGNEZ LA CAMPAGNE POUR DÉBLOQUER D'AUTRES COMBATTANTS.",
                 "ELIGE TU LUCHADOR. GANA LA CAMPAÑA PARA DESBLOQUEAR MÁS LUCHADORES.",
                 "ESCOLHE O TEU LUTADOR. VENCE A CAMPANHA PARA DESBLOQUEAR MAIS LUTADORES.",
                 "SCEGLI IL TUO LOTTATORE. VINCI LA CAMPAGNA PER SBLOCCARE ALTRI LOTTATORI."),
    (13, PAGED,  "NEW CAMPAIGN. CHOOSE YOUR FIGHTER. THE FIGHTERS YOU HAVE UNLOCKED CAN BE CHOSEN TOO.",
                 "NEUE KAMPAGNE. WÄHLE DEINEN KÄMPFER. AUCH DEINE FREIGESCHALTETEN KÄMPFER STEHEN ZUR WAHL.",
                 "NOUVELLE CAMPAGNE. CHOISISSEZ VOTRE COMBATTANT, Y COMPRIS CEUX QUE VOUS AVEZ DÉBLOQUÉS.",
                 "NUEVA CAMPAÑA. ELIGE TU LUCHADOR. TAMBIÉN PUEDES ELEGIR LOS QUE HAS DESBLOQUEADO.",
                 "NOVA CAMPANHA. ESCOLHE O TEU LUTADOR. TAMBÉM PODES ESCOLHER OS QUE DESBLOQUEASTE.",
                 "NUOVA CAMPAGNA. SCEGLI IL TUO LOTTATORE. PUOI SCEGLIERE ANCHE QUELLI CHE HAI SBLOCCATO."),
    (95, PAGED,  "SURVIVAL: FIGHT ONE OPPONENT AFTER ANOTHER. HOW MANY CAN YOU BEAT?",
                 "ÜBERLEBEN: KÄMPFE GEGEN EINEN GEGNER NACH DEM ANDEREN. WIE VIELE SCHAFFST DU?",
                 "SURVIE : AFFRONTEZ UN ADVERSAIRE APRÈS L'AUTRE. COMBIEN POUVEZ-VOUS EN BATTRE ?",
                 "SUPERVIVENCIA: LUCHA CONTRA UN RIVAL TRAS OTRO. ¿A CUÁNTOS PUEDES VENCER?",
                 "SOBREVIVÊNCIA: LUTA CONTRA UM ADVERSÁRIO ATRÁS DO OUTRO. QUANTOS CONSEGUES VENCER?",
                 "SOPRAVVIVENZA: AFFRONTA UN AVVERSARIO DOPO L'ALTRO. QUANTI NE PUOI BATTERE?"),
    (119, PAGED, "FIRST FIGHT. BEAT EVERY OPPONENT ON THE LADDER TO WIN THE CAMPAIGN.",
                 "ERSTER KAMPF. BESIEGE JEDEN GEGNER DER LEITER, UM DIE KAMPAGNE ZU GEWINNEN.",
                 "PREMIER COMBAT. BATTEZ CHAQUE ADVERSAIRE DE L'ÉCHELLE POUR GAGNER LA CAMPAGNE.",
                 "PRIMER COMBATE. VENCE A TODOS LOS RIVALES DE LA ESCALERA PARA GANAR LA CAMPAÑA.",
                 "PRIMEIRO COMBATE. VENCE TODOS OS ADVERSÁRIOS DA ESCADA PARA GANHAR A CAMPANHA.",
                 "PRIMO INCONTRO. BATTI OGNI AVVERSARIO DELLA SCALA PER VINCERE LA CAMPAGNA."),
    (120, PAGED, "WELL DONE! THE NEXT OPPONENT IS STRONGER.",
                 "GUT GEMACHT! DER NÄCHSTE GEGNER IST STÄRKER.",
                 "BIEN JOUÉ ! LE PROCHAIN ADVERSAIRE EST PLUS FORT.",
                 "¡BIEN HECHO! EL PRÓXIMO RIVAL ES MÁS FUERTE.",
                 "MUITO BEM! O PRÓXIMO ADVERSÁRIO É MAIS FORTE.",
                 "BEN FATTO! IL PROSSIMO AVVERSARIO È PIÙ FORTE."),
    (121, PAGED, "BLOCK THE ATTACKS AND STRIKE BACK.",
                 "BLOCKE DIE ANGRIFFE UND SCHLAG ZURÜCK.",
                 "BLOQUEZ LES ATTAQUES ET CONTRE-ATTAQUEZ.",
                 "BLOQUEA LOS ATAQUES Y CONTRAATACA.",
                 "BLOQUEIA OS ATAQUES E CONTRA-ATACA.",
                 "PARA GLI ATTACCHI E CONTRATTACCA."),
    (122, PAGED, "USE YOUR SPECIAL MOVE WHEN THE SUPER BAR IS FULL.",
                 "NUTZE DEINE SPEZIALATTACKE, WENN DER SUPERBALKEN VOLL IST.",
                 "UTILISEZ VOTRE COUP SPÉCIAL QUAND LA SUPER BARRE EST PLEINE.",
                 "USA TU MOVIMIENTO ESPECIAL CUANDO LA SUPERBARRA ESTÉ LLENA.",
                 "USA O TEU GOLPE ESPECIAL QUANDO A SUPERBARRA ESTIVER CHEIA.",
                 "USA LA TUA MOSSA SPECIALE QUANDO LA SUPERBARRA È PIENA."),
    (123, PAGED, "ONLY TWO FIGHTS LEFT. KEEP GOING!",
                 "NUR NOCH ZWEI KÄMPFE. WEITER SO!",
                 "PLUS QUE DEUX COMBATS. CONTINUEZ !",
                 "SOLO QUEDAN DOS COMBATES. ¡SIGUE ASÍ!",
                 "SÓ FALTAM DOIS COMBATES. CONTINUA ASSIM!",
                 "MANCANO SOLO DUE INCONTRI. CONTINUA COSÌ!"),
    (124, PAGED, "THE LAST FIGHT. WIN IT TO FINISH THE CAMPAIGN!",
                 "DER LETZTE KAMPF. GEWINNE IHN, UM DIE KAMPAGNE ABZUSCHLIESSEN!",
                 "LE DERNIER COMBAT. GAGNEZ-LE POUR TERMINER LA CAMPAGNE !",
                 "EL ÚLTIMO COMBATE. ¡GÁNALO PARA TERMINAR LA CAMPAÑA!",
                 "O ÚLTIMO COMBATE. VENCE-O PARA TERMINAR A CAMPANHA!",
                 "L'ULTIMO INCONTRO. VINCILO PER FINIRE LA CAMPAGNA!"),
    (149, PAGED, "YOU LOST THIS FIGHT. TRY AGAIN!",
                 "DU HAST DIESEN KAMPF VERLOREN. VERSUCH ES NOCH EINMAL!",
                 "VOUS AVEZ PERDU CE COMBAT. RÉESSAYEZ !",
                 "HAS PERDIDO ESTE COMBATE. ¡INTÉNTALO DE NUEVO!",
                 "PERDESTE ESTE COMBATE. TENTA OUTRA VEZ!",
                 "HAI PERSO QUESTO INCONTRO. RIPROVA!"),
    # 146: the new difficulty is drawn under it (at 110/208 of the height),
    # so it stays within four lines.
    (146, PAGED, "WELL DONE! THE DIFFICULTY RISES TO:",
                 "GUT GEMACHT! DIE SCHWIERIGKEIT STEIGT AUF:",
                 "BRAVO ! LA DIFFICULTÉ PASSE À :",
                 "¡BIEN HECHO! LA DIFICULTAD SUBE A:",
                 "MUITO BEM! A DIFICULDADE SOBE PARA:",
                 "BEN FATTO! LA DIFFICOLTÀ SALE A:"),
    # 33 and 4: the score and the difficulty are drawn under them (at 130 and
    # 144 / 208 of the height), so they stay within six lines.
    (33, PAGED,  "CONGRATULATIONS! YOU HAVE FINISHED THE CAMPAIGN. YOUR SCORE:",
                 "GLÜCKWUNSCH! DU HAST DIE KAMPAGNE GESCHAFFT. DEINE PUNKTE:",
                 "FÉLICITATIONS ! VOUS AVEZ TERMINÉ LA CAMPAGNE. VOTRE SCORE :",
                 "¡ENHORABUENA! HAS TERMINADO LA CAMPAÑA. TU PUNTUACIÓN:",
                 "PARABÉNS! TERMINASTE A CAMPANHA. A TUA PONTUAÇÃO:",
                 "COMPLIMENTI! HAI FINITO LA CAMPAGNA. IL TUO PUNTEGGIO:"),
    (4,  PAGED,  "CONGRATULATIONS! YOU HAVE FINISHED THE CAMPAIGN AGAIN. YOUR SCORE:",
                 "GLÜCKWUNSCH! DU HAST DIE KAMPAGNE ERNEUT GESCHAFFT. DEINE PUNKTE:",
                 "FÉLICITATIONS ! VOUS AVEZ ENCORE TERMINÉ LA CAMPAGNE. VOTRE SCORE :",
                 "¡ENHORABUENA! HAS VUELTO A TERMINAR LA CAMPAÑA. TU PUNTUACIÓN:",
                 "PARABÉNS! TERMINASTE A CAMPANHA OUTRA VEZ. A TUA PONTUAÇÃO:",
                 "COMPLIMENTI! HAI FINITO DI NUOVO LA CAMPAGNA. IL TUO PUNTEGGIO:"),
    (34, PAGED,  "A NEW FIGHTER IS UNLOCKED! YOU CAN CHOOSE THIS FIGHTER NOW.",
                 "EIN NEUER KÄMPFER IST FREIGESCHALTET! DU KANNST IHN JETZT WÄHLEN.",
                 "UN NOUVEAU COMBATTANT EST DÉBLOQUÉ ! VOUS POUVEZ MAINTENANT LE CHOISIR.",
                 "¡HAS DESBLOQUEADO UN NUEVO LUCHADOR! YA PUEDES ELEGIRLO.",
                 "DESBLOQUEASTE UM NOVO LUTADOR! JÁ O PODES ESCOLHER.",
                 "HAI SBLOCCATO UN NUOVO LOTTATORE! ORA PUOI SCEGLIERLO."),
    # 105: the code draws the opponents beaten at +26 and the score at +72
    # pixels below the first line, so lines 2-4 and everything after line 5
    # stay empty (one line is 11 pixels).
    (105, PAGED, "SURVIVAL OVER\\NOPPONENTS BEATEN\\N\\N\\N\\NYOUR SCORE",
                 "ÜBERLEBEN VORBEI\\NBESIEGTE GEGNER\\N\\N\\N\\NDEINE PUNKTE",
                 "FIN DE LA SURVIE\\NADVERSAIRES BATTUS\\N\\N\\N\\NVOTRE SCORE",
                 "PARTIDA TERMINADA\\NRIVALES VENCIDOS\\N\\N\\N\\NTU PUNTUACIÓN",
                 "FIM DO JOGO\\NADVERSÁRIOS VENCIDOS\\N\\N\\N\\NA TUA PONTUAÇÃO",
                 "PARTITA FINITA\\NAVVERSARI BATTUTI\\N\\N\\N\\NIL TUO PUNTEGGIO"),

    # --- fight popups, captions, tally (§6.6) ---
    (0,  POPUP,  "COMBO", "KOMBO", "COMBO", "COMBO", "COMBO", "COMBO"),
    (1,  POPUP,  "FIRST HIT", "ERSTER TREFFER", "PREMIER COUP", "PRIMER GOLPE", "PRIMEIRO GOLPE", "PRIMO COLPO"),
    (2,  POPUP,  "PTS", "PKT", "PTS", "PTS", "PTS", "PUNTI"),
    (17, POPUP,  "SPECIAL", "SPEZIAL", "SPÉCIAL", "ESPECIAL", "ESPECIAL", "SPECIALE"),
    (18, POPUP,  "SUPER HIT", "SUPERTREFFER", "SUPER COUP", "SUPERGOLPE", "SUPERGOLPE", "SUPERCOLPO"),
    (140, DRAWN, "YOU WIN", "GEWONNEN", "GAGNÉ", "HAS GANADO", "GANHASTE", "HAI VINTO"),
    (141, DRAWN, "YOU LOSE", "VERLOREN", "PERDU", "HAS PERDIDO", "PERDESTE", "HAI PERSO"),
    (142, DRAWN, "PERFECT", "PERFEKT", "PARFAIT", "PERFECTO", "PERFEITO", "PERFETTO"),
    (143, DRAWN, "SUPERB", "SUPER", "SUPERBE", "EXCELENTE", "EXCELENTE", "SUPERBO"),
    (144, DRAWN, "ROUND", "RUNDE", "ROUND", "ASALTO", "ASSALTO", "ROUND"),
    (8,  CLOCK,  "TIME OVER", "ZEIT UM", "TEMPS ÉCOULÉ", "TIEMPO AGOTADO", "TEMPO ESGOTADO", "TEMPO SCADUTO"),
    (7,  CLOCK,  "TIME", "ZEIT", "TEMPS", "TIEMPO", "TEMPO", "TEMPO"),
    (6,  DRAWN,  "HEALTH", "ENERGIE", "VIE", "VIDA", "VIDA", "VITA"),
]

# --- training steps (§2.7, §6.7): the dialogs use the free keys 153-166 ---
# Each step: (move ids it unlocks and that complete it, dialog key, texts).
# Step 0 completes by itself; a step without moves moves on after ~10 frames.
# Specials need the "exhausted" flag cleared, which happens from step 12 on.
# The training dummy never attacks, so the guards (20, 21: holding back while
# an attack comes in range) cannot be done there: the block step only tells.
WALK = [1, 2]
CROUCH = [16, 17, 18]
JUMP = [23, 3, 4, 7, 8, 19]
ATTACK = [31, 32, 33, 34, 35, 36, 37, 38]
JUMP_ATTACK = [25, 26, 29, 30]
LOW_ATTACK = [39, 40, 41]
SPECIALS = [42, 43, 44, 45, 46, 47, 48, 49, 50, 52, 54, 55]

TUTORIAL = [
    ([], 153,
     "WELCOME TO TRAINING! LEARN THE MOVES STEP BY STEP. DO WHAT EACH STEP SAYS TO GO ON.",
     "WILLKOMMEN IM TRAINING! LERNE DIE BEWEGUNGEN SCHRITT FÜR SCHRITT. TU, WAS JEDER SCHRITT SAGT, UM WEITERZUKOMMEN.",
     "BIENVENUE À L'ENTRAÎNEMENT ! APPRENEZ LES MOUVEMENTS PAS À PAS. FAITES CE QUE DEMANDE CHAQUE ÉTAPE POUR CONTINUER.",
     "¡BIENVENIDO AL ENTRENAMIENTO! APRENDE LOS MOVIMIENTOS PASO A PASO. HAZ LO QUE PIDE CADA PASO PARA SEGUIR.",
     "BEM-VINDO AO TREINO! APRENDE OS MOVIMENTOS PASSO A PASSO. FAZ O QUE CADA PASSO PEDE PARA CONTINUAR.",
     "BENVENUTO ALL'ALLENAMENTO! IMPARA LE MOSSE PASSO DOPO PASSO. FAI CIÒ CHE CHIEDE OGNI PASSO PER ANDARE AVANTI."),
    (WALK, 154,
     "WALK: HOLD 4 OR 6.", "GEHEN: HALTE 4 ODER 6.", "MARCHER : MAINTENEZ 4 OU 6.",
     "ANDAR: MANTÉN 4 O 6.", "ANDAR: MANTÉM 4 OU 6.", "CAMMINARE: TIENI PREMUTO 4 O 6."),
    (CROUCH, 155,
     "CROUCH: PRESS 8.", "DUCKEN: DRÜCKE 8.", "S'ACCROUPIR : APPUYEZ SUR 8.",
     "AGACHARSE: PULSA 8.", "AGACHAR: CARREGA NO 8.", "ABBASSARSI: PREMI 8."),
    (JUMP, 156,
     "JUMP: PRESS 2.", "SPRINGEN: DRÜCKE 2.", "SAUTER : APPUYEZ SUR 2.",
     "SALTAR: PULSA 2.", "SALTAR: CARREGA NO 2.", "SALTARE: PREMI 2."),
    (ATTACK, 157,
     "ATTACK: PRESS 5.", "ANGREIFEN: DRÜCKE 5.", "ATTAQUER : APPUYEZ SUR 5.",
     "ATACAR: PULSA 5.", "ATACAR: CARREGA NO 5.", "ATTACCARE: PREMI 5."),
    (JUMP_ATTACK, 158,
     "JUMP ATTACK: PRESS 2, THEN 5 IN THE AIR.",
     "SPRUNGANGRIFF: DRÜCKE 2 UND IN DER LUFT 5.",
     "ATTAQUE SAUTÉE : APPUYEZ SUR 2, PUIS SUR 5 EN L'AIR.",
     "ATAQUE EN SALTO: PULSA 2 Y LUEGO 5 EN EL AIRE.",
     "ATAQUE NO AR: CARREGA NO 2 E DEPOIS NO 5 NO AR.",
     "ATTACCO IN SALTO: PREMI 2, POI 5 IN ARIA."),
    (LOW_ATTACK, 159,
     "LOW ATTACK: PRESS 8, THEN QUICKLY 5.",
     "TIEFER ANGRIFF: DRÜCKE 8, DANN SCHNELL 5.",
     "ATTAQUE BASSE : APPUYEZ SUR 8, PUIS VITE SUR 5.",
     "ATAQUE BAJO: PULSA 8 Y LUEGO RÁPIDO 5.",
     "ATAQUE BAIXO: CARREGA NO 8 E LOGO A SEGUIR NO 5.",
     "ATTACCO BASSO: PREMI 8, POI SUBITO 5."),
    ([], 160,
     "BLOCK: IN A FIGHT, HOLD 4 (BACK) WHEN THE OPPONENT ATTACKS.",
     "BLOCKEN: IM KAMPF HÄLTST DU 4 (ZURÜCK), WENN DER GEGNER ANGREIFT.",
     "PARER : EN COMBAT, MAINTENEZ 4 (ARRIÈRE) QUAND L'ADVERSAIRE ATTAQUE.",
     "BLOQUEAR: EN COMBATE, MANTÉN 4 (ATRÁS) CUANDO EL RIVAL ATAQUE.",
     "DEFENDER: EM COMBATE, MANTÉM O 4 (TRÁS) QUANDO O ADVERSÁRIO ATACA.",
     "PARARE: IN INCONTRO, TIENI 4 (INDIETRO) QUANDO L'AVVERSARIO ATTACCA."),
    ([], 161,
     "COMBO: HIT THREE TIMES IN A ROW. IT LEAVES THE OPPONENT DIZZY.",
     "KOMBO: TRIFF DREIMAL HINTEREINANDER. DANN IST DER GEGNER BENOMMEN.",
     "COMBO : FRAPPEZ TROIS FOIS DE SUITE. L'ADVERSAIRE EST ALORS ÉTOURDI.",
     "COMBO: GOLPEA TRES VECES SEGUIDAS. EL RIVAL QUEDA ATURDIDO.",
     "COMBO: ACERTA TRÊS VEZES SEGUIDAS. O ADVERSÁRIO FICA ATORDOADO.",
     "COMBO: COLPISCI TRE VOLTE DI FILA. L'AVVERSARIO RESTA STORDITO."),
    ([], 162,   # step 9: health bars and clock blink
     "AT THE TOP ARE THE HEALTH BARS AND THE CLOCK. THE CLOCK SHOWS THE TIME LEFT IN THE ROUND.",
     "OBEN SIEHST DU DIE ENERGIEBALKEN UND DIE UHR. DIE UHR ZEIGT DIE RESTZEIT DER RUNDE.",
     "EN HAUT : LES BARRES DE VIE ET L'HORLOGE. L'HORLOGE INDIQUE LE TEMPS RESTANT DU ROUND.",
     "ARRIBA ESTÁN LAS BARRAS DE VIDA Y EL RELOJ. EL RELOJ MUESTRA EL TIEMPO QUE QUEDA DEL ASALTO.",
     "EM CIMA ESTÃO AS BARRAS DE VIDA E O RELÓGIO. O RELÓGIO MOSTRA O TEMPO QUE FALTA NO ASSALTO.",
     "IN ALTO CI SONO LE BARRE DELLA VITA E L'OROLOGIO. L'OROLOGIO MOSTRA IL TEMPO RIMASTO DEL ROUND."),
    ([], 163,   # step 10: portraits and win counters blink
     "THE PORTRAITS SHOW THE FIGHTERS. THE COUNTERS BESIDE THEM SHOW THE ROUNDS WON.",
     "DIE PORTRÄTS ZEIGEN DIE KÄMPFER. DIE ZÄHLER DANEBEN ZEIGEN DIE GEWONNENEN RUNDEN.",
     "LES PORTRAITS MONTRENT LES COMBATTANTS. LES COMPTEURS À CÔTÉ INDIQUENT LES ROUNDS GAGNÉS.",
     "LOS RETRATOS MUESTRAN A LOS LUCHADORES. LOS CONTADORES DE AL LADO MUESTRAN LOS ASALTOS GANADOS.",
     "OS RETRATOS MOSTRAM OS LUTADORES. OS CONTADORES AO LADO MOSTRAM OS ASSALTOS GANHOS.",
     "I RITRATTI MOSTRANO I LOTTATORI. I CONTATORI ACCANTO MOSTRANO I ROUND VINTI."),
    ([], 164,   # step 11: super meters blink
     "BELOW THE HEALTH BARS ARE THE SUPER BARS. THEY FILL UP DURING THE FIGHT.",
     "UNTER DEN ENERGIEBALKEN SIND DIE SUPERBALKEN. SIE FÜLLEN SICH IM KAMPF.",
     "SOUS LES BARRES DE VIE SE TROUVENT LES SUPER BARRES. ELLES SE REMPLISSENT PENDANT LE COMBAT.",
     "BAJO LAS BARRAS DE VIDA ESTÁN LAS SUPERBARRAS. SE LLENAN DURANTE EL COMBATE.",
     "POR BAIXO DAS BARRAS DE VIDA ESTÃO AS SUPERBARRAS. ENCHEM-SE DURANTE O COMBATE.",
     "SOTTO LE BARRE DELLA VITA CI SONO LE SUPERBARRE. SI RIEMPIONO DURANTE L'INCONTRO."),
    (SPECIALS, 165,   # step 12: free play starts, the meter refills
     "SPECIAL MOVE: WHEN THE SUPER BAR IS FULL, TAP 4 OR 6 TWICE. TRY IT NOW!",
     "SPEZIALATTACKE: WENN DER SUPERBALKEN VOLL IST, TIPPE ZWEIMAL 4 ODER 6. PROBIER ES JETZT!",
     "COUP SPÉCIAL : QUAND LA SUPER BARRE EST PLEINE, APPUYEZ DEUX FOIS SUR 4 OU 6. ESSAYEZ !",
     "MOVIMIENTO ESPECIAL: CON LA SUPERBARRA LLENA, PULSA DOS VECES 4 O 6. ¡PRUÉBALO AHORA!",
     "GOLPE ESPECIAL: COM A SUPERBARRA CHEIA, CARREGA DUAS VEZES NO 4 OU NO 6. EXPERIMENTA!",
     "MOSSA SPECIALE: CON LA SUPERBARRA PIENA, PREMI DUE VOLTE 4 O 6. PROVALA ORA!"),
    ([], 166,   # last step: without moves, so it never completes again
     "FREE PRACTICE: HEALTH AND SUPER BAR REFILL BY THEMSELVES. PRESS THE RIGHT SOFT KEY TO LEAVE.",
     "FREIES TRAINING: ENERGIE UND SUPERBALKEN FÜLLEN SICH VON SELBST. MIT DER RECHTEN SOFTTASTE BEENDEST DU ES.",
     "ENTRAÎNEMENT LIBRE : LA VIE ET LA SUPER BARRE SE REMPLISSENT SEULES. LA TOUCHE DE DROITE PERMET DE QUITTER.",
     "PRÁCTICA LIBRE: LA VIDA Y LA SUPERBARRA SE RELLENAN SOLAS. PULSA LA TECLA DERECHA PARA SALIR.",
     "TREINO LIVRE: A VIDA E A SUPERBARRA ENCHEM-SE SOZINHAS. CARREGA NA TECLA DA DIREITA PARA SAIR.",
     "ALLENAMENTO LIBERO: VITA E SUPERBARRA SI RICARICANO DA SOLE. PREMI IL TASTO DESTRO PER USCIRE."),
]


def all_entries():
    """Every (key, flags, texts) of the text tables, training dialogs included."""
    entries = [(e[0], e[1], list(e[2:])) for e in TEXTS]
    entries += [(step[1], PAGED, list(step[2:])) for step in TUTORIAL]
    for _, _, texts in entries:
        assert len(texts) == 6
        texts[2] = french(texts[2])
    keys = [e[0] for e in entries]
    assert len(keys) == len(set(keys)), "a key is listed twice"
    return sorted(entries)


def make_texts():
    entries = all_entries()
    assert len(entries) <= 255
    for language in range(6):
        data = u8(len(entries))
        for key, (align, style, spacing), texts in entries:
            data += u8(style | align) + u8(key) + u8(spacing) + string(texts[language])
        write(TEXT_FILE[language] + ".dat", data)
    write("lang.dat", b"".join(string(french(s) if i == 2 else s)
                               for i, row in enumerate(LANG) for s in row))


# ---------------------------------------------------------------------------
# Fonts: font.dat / fontS.dat are (code, width) byte pairs ended by 0xFF.
# Glyph k of the strip is row k * pitch of each section (§2.3).
# ---------------------------------------------------------------------------

CODE_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ:{}-."   # drawn by the code itself

NARROW = set(".,:;!'¡")


def glyph_width(ch, small):
    base = ch
    for plain, accented in (("A", "ÀÁÂÃÄ"), ("E", "ÈÉÊË"), ("I", "ÌÍÎÏ"), ("O", "ÒÓÔÕÖ"),
                            ("U", "ÙÚÛÜ"), ("C", "Ç"), ("N", "Ñ")):
        if ch in accented:
            base = plain
    if base == NBSP:
        w = 3
    elif base in NARROW:
        w = 2
    elif base == "I":
        w = 2
    elif base in "MW#":
        w = 7
    elif base in "{}":
        w = 7
    elif base == "1":
        w = 3
    elif base in "()":
        w = 3
    elif base in "-/*?¿":
        w = 5
    elif base.isdigit():
        w = 5
    else:
        w = 6                      # other capitals
    if small and w > 2:
        w -= 1                     # fontS is one pixel narrower
    return w


def font_chars():
    """Every character the texts, the language names and the code draw."""
    chars = set(CODE_CHARS)
    for _, _, texts in all_entries():
        for text in texts:
            chars.update(text.replace("\\N", "").replace("<V>", ""))
    for row in LANG:
        for s in row:
            chars.update(french(s))
    chars.discard(" ")             # space has a fixed width in code
    return sorted(chars, key=ord)


FONT_PITCH_LARGE = 11              # lineHeight on screens >= 240 px
FONTS_PITCH_LARGE = 10             # hudOffset2 on screens >= 240 px


def make_fonts():
    chars = font_chars()
    assert len(chars) <= 76, "font section too small: %d glyphs" % len(chars)
    for name, small in (("font", False), ("fontS", True)):
        data = b"".join(u8(ord(ch)) + s8(glyph_width(ch, small)) for ch in chars)
        write(name + ".dat", data + b"\xff")
    # Blank, fully transparent strips, as tall as drawTextLine reaches on a
    # 240-px screen: font 2 sections x 76 rows, fontS 3 sections x 77 rows.
    write("font.png", png(8, 2 * 76 * FONT_PITCH_LARGE))
    write("fontS.png", png(8, 3 * 77 * FONTS_PITCH_LARGE))


# ---------------------------------------------------------------------------
# Banners (§2.6): s8 rect count, rects (left, top, right, bottom inclusive,
# filled red), s8 pixel count, pixels (x, y, white).  One plain block each,
# the size of the art the code lays out.
# ---------------------------------------------------------------------------

BANNERS = {
    "tRound":  (115, 29),
    "tFigth":  (115, 29),
    "tSuperb": (115, 27),
    "tTO":     (115, 20),
    "tYW":     (115, 26),
    "tYL":     (115, 26),
    "tPerf":   (169, 29),
}


def make_banners():
    for name, (w, h) in BANNERS.items():
        rects = [(0, 0, w - 1, h - 1)]
        pixels = []
        data = s8(len(rects)) + b"".join(u8(a) + u8(b) + u8(c) + u8(d) for a, b, c, d in rects)
        data += s8(len(pixels)) + b"".join(u8(x) + u8(y) for x, y in pixels)
        write(name + ".dat", data)


# ---------------------------------------------------------------------------
# tut.dat (§2.7): per step s8 len, len x s8 move id, int dialog key; 0xFF ends.
# ---------------------------------------------------------------------------

def make_tutorial():
    assert len(TUTORIAL) >= 13
    data = b""
    for moves, key, *_ in TUTORIAL:
        data += s8(len(moves)) + b"".join(s8(m) for m in moves) + i32(key)
    write("tut.dat", data + b"\xff")


# ---------------------------------------------------------------------------
# Frame sets (§2.8): klatki.dat and faces.dat.
# A frame is (duration, w, h, ox, oy, dx, dy, parts); a part is
# (sx, sy, pw, ph, px, py, group).  A frame shows duration + 1 ticks.
# ---------------------------------------------------------------------------

def frame(d=1, w=25, h=47, ox=0, oy=0, dx=0, dy=0, parts=None):
    if parts is None:
        parts = [(0, 0, w, h, 0, 0, -1)]
    return (d, w, h, ox, oy, dx, dy, parts)


def stand(d=1, dx=0):
    """Fighter frame: the 25x47 box, one part from (0,0) of the character set."""
    return frame(d=d, dx=dx)


def air(oy, d=1, dx=0):
    """Airborne fighter frame: drawn higher (negative oy); y stays on the ground."""
    return frame(d=d, oy=oy, dx=dx)


def lying(d=1):
    """Fighter lying on the floor: a low frame whose bottom is the box bottom."""
    return frame(d=d, h=17, oy=30)


def plain(n, d=1):
    return [stand(d) for _ in range(n)]


def moving(n, first, dx):
    """n frames; frames from `first` on move forward by dx when entered."""
    return [stand(dx=dx if i >= first and i > 0 else 0) for i in range(n)]


BACK = -3      # knock-back per frame entered (backward, in facing terms)
FWD = 4        # forward move per frame of a forward jump

FIGHTER_CLIPS = [
    # Idle: also S_MOSTER / S_DESTROYER; frames 0, 1, 3 need d >= 1.
    ("Idle",  plain(5)),
    # Walk: forward play = state 1 (backward walk), reverse = state 2.
    ("Walk",  [stand(dx=-3) for _ in range(4)]),
    # Dizzy: about 40 ticks in all; on frame 1 the facing swaps.
    ("Dizzy", [stand(d=1), stand(d=37)]),
    ("JUn",   [stand(d=2)]),
    ("JUp",   [air(o, d=2) for o in (-12, -24, -32, -38)]),
    ("JUpB",  [air(o) for o in (-40, -38, -34, -28, -20, -12, -4, 0)]),
    ("JF",    [air(o, d=2, dx=FWD if i else 0) for i, o in enumerate((-12, -24, -32, -38))]),
    ("JFB",   [air(o, dx=FWD if i else 0) for i, o in enumerate((-40, -34, -26, -18, -10, -4, 0))]),
    ("JUpBK", [air(o) for o in (-40, -40, -38, -34, -28, -22, -16, -10, -4, 0)]),
    ("JUpBP", [air(o) for o in (-40, -40, -38, -34, -28, -22, -16, -10, -4, 0)]),
    ("JFBK",  [air(o, dx=FWD if i else 0) for i, o in enumerate((-40, -38, -34, -28, -22, -16, -10, -4, 0))]),
    ("JFBP",  [air(o, dx=FWD if i else 0) for i, o in enumerate((-40, -38, -34, -28, -22, -16, -10, -4, 0))]),
    ("DB",    [stand(d=3)]),
    ("B",     [stand(d=3)]),
    ("DK1",   plain(4)),
    ("DK2",   plain(4)),
    ("K1",    plain(6)),
    ("K2",    plain(6)),
    ("K3",    plain(4)),
    ("K4",    plain(3)),
    ("DP",    plain(5)),
    ("P1",    plain(5)),
    ("P2",    plain(4)),
    ("P3",    plain(4)),
    ("H",     plain(3)),
    ("H1",    [stand(d=3), stand(d=3, dx=BACK)]),
    ("H2",    [stand()] + [stand(dx=-2) for _ in range(4)]),
    ("HU",    [stand(d=7)]),
    # FH: thrown back through the air on frames 0-7, lands on frame 8, KO holds frame 9.
    ("FH",    [air(o, dx=BACK if i else 0) for i, o in enumerate((0, -8, -14, -18, -18, -14, -8, -2))]
              + [lying(), lying(d=10)]),
    # F1: pushed back on frames 0-6, hits the floor on frame 7, KO holds frame 9.
    ("F1",    [stand(dx=BACK if i else 0) for i in range(7)] + [lying(), lying(), lying(d=10)]),
    # F2: lands on frame 3 (dust at screenY + 38), KO holds frame 4.
    ("F2",    plain(4) + [lying(d=10)]),
    ("D",     [stand(d=11)]),        # crouch: long enough to attack or block from it
    ("GD",    [stand()]),
    ("S1",    moving(10, 3, 2)),
    ("S2",    moving(8, 1, 2)),
    ("S3",    [air(o, dx=3 if i else 0) for i, o in enumerate((-40, -40, -38, -34, -28, -18, -8, 0))]),
    ("S4",    moving(8, 1, 2)),
    ("S5",    moving(25, 1, 2)),
    ("S6",    moving(8, 1, 2)),
    ("S7",    moving(8, 2, 2)),
    ("S8",    plain(12)),
    ("S9",    [air(o, dx=2 if i else 0) for i, o in enumerate(
                  (-40, -42, -44, -44, -42, -40, -36, -32, -28, -24, -20, -16, -12, -9, -6, -4, -2, -1))]
              + [stand()]),
    ("S11",   moving(6, 1, 2)),
]

# Flames and hazards: cut from the character set (parts inside 25x47).
SP_CLIP = ("Sp", [frame(w=10, h=10) for _ in range(4)])

# Level clips: one frame each from (0,0) of the level image (§4).
MAIN, FAR, BACKL, FRONT, OVER = (400, 100), (400, 240), (400, 80), (400, 30), (400, 20)
LEVEL_CLIPS = [
    ("l1u", MAIN), ("l1b", FAR), ("l1m", BACKL), ("l1m1", OVER), ("l1u1", OVER), ("l1a1", OVER), ("l1f", FRONT),
    ("l2u", MAIN), ("l2b", FAR), ("l2m", BACKL), ("l2r", OVER), ("l2p", OVER), ("l2l", OVER), ("l2f", FRONT),
    ("l3u", MAIN), ("l3b", FAR), ("l3m", BACKL), ("l3m1", OVER), ("l3u1", OVER), ("l3b1", OVER),
    ("l4u", MAIN), ("l4b", FAR), ("l4m", BACKL), ("l4p", OVER), ("l4f", OVER), ("l4r", FRONT),
]

# Splash and effects: one-shot clips, so they end and go inactive.
OTHER_CLIPS = [
    ("wicked",   [frame(d=60, w=100, h=40)]),       # 61 ticks, well under the 150 the splash waits
    ("starHit",  [frame(w=10, h=10) for _ in range(3)]),
    ("starHit2", [frame(w=10, h=10) for _ in range(3)]),
    ("dymek",    [frame(w=10, h=10) for _ in range(3)]),
    ("stars",    [frame(w=10, h=10) for _ in range(4)]),
]

FACES_CLIP = ("faces", [frame(w=24, h=24, parts=[(0, 24 * k, 24, 24, 0, 0, -1)]) for k in range(9)])


def klatki_clips():
    clips = FIGHTER_CLIPS + [SP_CLIP]
    clips += [(name, [frame(w=w, h=h)]) for name, (w, h) in LEVEL_CLIPS]
    clips += OTHER_CLIPS
    return clips


def frame_set(clips):
    data = i32(len(clips))
    for name, frames in clips:
        data += string(name) + i32(len(frames))
        for d, w, h, ox, oy, dx, dy, parts in frames:
            data += b"".join(i32(v) for v in (d, w, h, ox, oy, dx, dy, len(parts)))
            for part in parts:
                data += b"".join(i32(v) for v in part)
    return data


def make_frame_sets():
    clips = klatki_clips()
    assert len(clips) == 75 and len(FIGHTER_CLIPS) == 43 and len(LEVEL_CLIPS) == 26
    write("klatki.dat", frame_set(clips))
    write("faces.dat", frame_set([FACES_CLIP]))


# ---------------------------------------------------------------------------
# Images: one-colour placeholders (§3, §4)
# ---------------------------------------------------------------------------

IMAGES = [
    # name         width height colour
    ("klatki",       1,   1, 0x000000),   # never drawn
    ("logo",       160,  57, 0xC02020),
    ("logoB",      160,  57, 0x802020),
    ("logoS",      160,  40, 0xC02020),
    ("man",        146,  88, 0x808080),
    ("manB",       146,  88, 0x505050),
    ("note",        40,  40, 0xE0E0E0),
    ("flagi",       21,  20, 0xFFFFFF),
    ("energy",      72,   9, 0xC0C0C0),
    ("special",     31,   5, 0xC0C0C0),
    ("shadow",      45,   8, 0x202020),
    ("dymek",       10,  10, 0xFFFF80),
    ("dymekA",      10,  10, 0x80FFFF),
    ("wicked",     100,  40, 0xC00000),
    ("faces",       24, 216, 0xA0A0A0),
    ("facesR",      24, 216, 0xC04040),
    ("facesB",      24, 216, 0x404040),
    # characters 0..6, one colour each
    ("pKa",         25,  47, 0xE0E0E0),
    ("pPi",         25,  47, 0x40A040),
    ("pCz",         25,  47, 0xE060A0),
    ("pBo",         25,  47, 0xA06030),
    ("pNi",         25,  47, 0xE0C040),
    ("pAk",         25,  47, 0x802020),
    ("pPe",         25,  47, 0x4040C0),
    # levels: a = main and far layers, b = props and overlays, d = ground
    ("l1a", 400, 240, 0x6050A0), ("l1b", 400, 80, 0x403070), ("l1d", 400, 40, 0x403020),
    ("l2a", 400, 240, 0x4090B0), ("l2b", 400, 80, 0x306070), ("l2d", 400, 40, 0x605040),
    ("l3a", 400, 240, 0x309060), ("l3b", 400, 80, 0x206040), ("l3d", 400, 40, 0x405020),
    ("l4a", 400, 240, 0x707070), ("l4b", 400, 80, 0x505050), ("l4d", 400, 40, 0x606060),
]

SOUNDS = ["wMm", "wMs", "wP", "wU", "wW", "wF"]
MUSIC = ["mMenu", "mL1", "mL2", "mL3", "mL4"]


def make_art():
    for name, w, h, rgb in IMAGES:
        write(name + ".png", png(w, h, rgb))
    for name in SOUNDS:
        write(name + ".wav", wav_silence())
    for name in MUSIC:
        write(name + ".mid", midi_silence())


def main():
    os.makedirs(OUT, exist_ok=True)
    make_colors()
    make_texts()
    make_fonts()
    make_banners()
    make_tutorial()
    make_frame_sets()
    make_art()
    names = sorted(os.listdir(OUT))
    total = sum(os.path.getsize(os.path.join(OUT, n)) for n in names)
    print("%d files, %d bytes in %s" % (len(names), total, OUT))


if __name__ == "__main__":
    main()
