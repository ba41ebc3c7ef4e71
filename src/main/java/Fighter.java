/**
 * Runs one fighter of a two-fighter match: its animation state machine, its hit detection against
 * the linked opponent, and either player-input handling (level 0) or a randomized AI (level above
 * 0). setup must run first. It builds the sprite, fills slotBusy and derives the AI thresholds
 * from level and character type, and resetPosition then readies a round. Each frame updateAi
 * applies knockback, advances the sprite clip and picks the next state through setState. In attack
 * states it calls checkHit, which writes the opponent's health, knockback, inactive flag and
 * state, and this fighter's score, combo and super meter. The opponent field must be set before
 * updateAi runs.
 */
public final class Fighter {
    /**
     * Zero makes updateAi read the button arguments. Any positive value runs the AI instead; setup
     * shifts it per character with a floor of 1 and scales every AI threshold from it.
     */
    public int level;
    /**
     * Per-256 threshold on roll1: when the opponent is in an attack state within
     * inStrikeRange(-level, true), a roll below it sends the AI into GUARD_LOW. Starts at 3 per
     * level and is shifted per character in setup.
     */
    private int dodgeGate;
    /**
     * Per-256 threshold on roll1 for the AI's crouch choices. At the end of an idle clip, a roll
     * below it (after closeRange has not picked TAUNT) requests GUARD_LAND, and in COVER_LOW it
     * keeps the fighter crouched.
     */
    private int approachGate;
    /**
     * Per-256 threshold on roll0 for GUARD_HIGH whenever the opponent is within
     * inStrikeRange(-level, false), whatever it is doing. Each check adds 30 to it while the
     * opponent is in KNEEL_KICK.
     */
    private int guardGate;
    /**
     * Pixel distances derived from arenaWidth in setup. At or below nearDist the AI backs off, at
     * or above farDist it closes in, and between them swayPhase decides.
     */
    private int nearDist;
    private int farDist;
    /**
     * Per-256 threshold on roll0 for the AI to commit from idle to walking, jumping or crouching.
     * The same roll0 is tested against the guard threshold first.
     */
    private int attackGate;
    /**
     * After each idle commit the AI sets moveTimer to thinkBase + world.random(thinkRange). BEND
     * and GROUND_PUNCH walks return to idle once moveTimer drops below zero.
     */
    private int thinkBase;
    private int thinkRange;
    /**
     * Decremented on every AI tick in any state, so it can sit far below zero while the fighter is
     * busy; only the AI walk states read it.
     */
    private int moveTimer;
    /**
     * Counts down one per AI tick while retreating is false, and sets retreating at zero or below.
     * It is reloaded to thinkMin + world.random(thinkSpan) once the chase brings the fighter
     * within 20 px of the opponent.
     */
    private int nextThinkTimer;
    private int thinkMin;
    private int thinkSpan;
    /**
     * Per-256 threshold for the AI to roll a non-zero low button (aiLow) on a tick when the
     * opponent is nearer than guardRange.
     */
    private int guardChance;
    /**
     * Distances under which the AI may roll a high button (dodgeRange) or a low one (guardRange);
     * setup fixes them at 50 and 45 px.
     */
    private int dodgeRange;
    private int guardRange;
    /**
     * When the same tick rolls both a high and a low button, a world.random(256) below this keeps
     * the high one and drops the low. Bolomar's 0 makes that test fail for any non-negative roll,
     * so the high button is the one dropped.
     */
    private int blockSplit;
    /**
     * Per-256 threshold the AI's special-move roll must beat. It is tested only with a full
     * superMeter, within 60 px and with an opponent that canTurn. It grows 15 per level; Akuma
     * loses 20, and Petar's is set to POWER_VALUE.
     */
    private int specialChance;
    /**
     * Player double-tap counters. Entering BEND, GROUND_PUNCH or GUARD_LAND from idle adds 15 to
     * kickCooldown, punchCooldown or guardCooldown, and each level-0 updateAi subtracts 1. A walk
     * state seeing its counter above 16 with a full meter fires a special, so the second press
     * must follow within 12 ticks: a press at tick t gives 15, a press at t+5 gives 10 + 15 = 25,
     * and the next tick sees 24.
     */
    private int kickCooldown;
    private int punchCooldown;
    private int guardCooldown;
    /**
     * Copied from world.width in setup. The wall limits, the edge pushes and the nearDist/farDist
     * split are all computed from it.
     */
    private int arenaWidth;
    private int swayPhase;      // range [32, 224]
    /**
     * Direction swayPhase moves on each AI tick: up until it passes 224, then down until it drops
     * under 32.
     */
    private boolean swayUp;
    /**
     * Set by the nextThinkTimer timeout or by landing a MAX_COMBO hit. While it is set, the AI's
     * intent is forced to closeIn until the opponent is nearer than 20 px.
     */
    private boolean retreating;
    /**
     * Per-256 threshold for the AI to roll a non-zero high button (aiHigh) when the opponent is
     * nearer than dodgeRange.
     */
    private int dodgeChance;
    /**
     * Per-256 threshold on roll2. When closing in, a roll below it jumps forward rather than
     * walking, and at an idle clip's end it picks TAUNT, which leads into a jump state.
     */
    private int closeRange;
    private int moveRange;
    /**
     * Set only by setup for AI fighters; the AI special-move branch requires it.
     */
    private boolean aiReady;
    /**
     * Latched in GROUND_KICK or JUMP_FWD when a high or low button is pressed, so a press at any
     * tick of that clip picks the aerial attack at its end. Every applied setState and every
     * rollover clears both.
     */
    private boolean highHitSeen;
    private boolean lowHitSeen;
    /**
     * Set when a special is chosen ahead of TAUNT, so the TAUNT clip's end turns into D_SPECIAL or
     * S_ROLL instead of a jump. setState clears it.
     */
    private boolean usingSpecial;

    public static final int INITIAL_HEALTH = 256;   // 100%
    public static final int POWER_VALUE = 256;  // 100%
    /**
     * Number of quick hits, each within 60 ticks of the previous one, at which checkHit makes the
     * opponent dizzy and adds 1000 points. comboCount starts counting at the second quick hit, so
     * this is reached on the fourth.
     */
    public static final int MAX_COMBO = 3;

    /**
     * Character ids compared against characterType by setup and by both the player and AI
     * special-move branches.
     */
    public static final int CT_KAZUYA = 0;
    public static final int CT_PICOLO = 1;
    public static final int CT_CLAIREEN = 2;
    public static final int CT_BOLOMAR = 3;
    public static final int CT_NIKUMAN = 4;
    public static final int CT_AKUMA = 5;
    public static final int CT_PETAR = 6;

    /**
     * Length of slotBusy. State ids run from 0 to 55, and warmUp walks every index whether or not
     * a constant names it.
     */
    public static final int MAX_STATE = 56;
    /**
     * State ids index slotBusy and choose the clip in setState. inStrikeRange and checkHit test
     * ranges of them: 25..41 as attacks, 42..52 as specials.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_BEND = 1;
    public static final int STATE_GROUND_PUNCH = 2;
    public static final int STATE_GROUND_KICK = 3;
    public static final int STATE_MID_KICK = 4;
    public static final int STATE_JUMP_FWD = 7;
    public static final int STATE_FALL_KICK = 8;
    public static final int STATE_FALL_PUNCH = 9;
    public static final int STATE_FORWARD = 11;
    public static final int STATE_STEP = 12;
    public static final int STATE_UPPERCUT = 13;
    public static final int STATE_BACKFLIP = 14;
    public static final int STATE_BACKSTEP = 15;
    public static final int STATE_GUARD_LAND = 16;
    public static final int STATE_DUCK_UP = 17;
    public static final int STATE_COVER_LOW = 18;
    public static final int STATE_GETTING_UP = 19;
    public static final int STATE_GUARD_HIGH = 20;
    public static final int STATE_GUARD_LOW = 21;
    public static final int STATE_BOUNCE = 22;
    public static final int STATE_TAUNT = 23;
    public static final int STATE_FALL_MID_KICK = 25;
    public static final int STATE_FALL_MID_PUNCH = 26;
    public static final int STATE_LOW_PUNCH = 31;
    public static final int STATE_KNEEL_PUNCH = 35;
    public static final int STATE_MID_PUNCH2 = 36;
    public static final int STATE_MID_PUNCH3 = 37;
    public static final int STATE_KNEEL_KICK = 39;
    public static final int STATE_KNEEL_FKICK = 40;
    public static final int STATE_KNEEL_HOOK = 38;
    public static final int STATE_LOW_KICK = 32;
    public static final int STATE_KICK = 33;
    public static final int STATE_KNEEL_FPUNCH = 41;
    public static final int STATE_CRITICAL_PUNCH = 34;
    public static final int STATE_P_SPECIAL = 42;
    public static final int STATE_LASER = 43;
    public static final int STATE_D_SPECIAL = 44;
    public static final int STATE_K_SPECIAL = 45;
    public static final int STATE_S_ORAKEN = 46;   // 0x2E
    public static final int STATE_S_DOJAO = 47;   // 0x2F
    public static final int STATE_S_BLISTER = 48;   // 0x30
    public static final int STATE_S_ELECTRIFY = 49; // 0x31
    public static final int STATE_S_ROLL = 50;   // 0x32
    public static final int STATE_JUMP_FWD_PUNCH = 29;
    public static final int STATE_JUMP_FWD_PUNCH2 = 30;
    public static final int STATE_S_EVILION = 52;   // 0x34
    public static final int STATE_S_MOSTER = 54;   // 0x36
    public static final int STATE_S_DESTROYER = 55;   // 0x37

    /**
     * Per-256 idle playback speeds loaded into idleSpeed; setup adds world.random(128) to
     * Nikuman's value.
     */
    public static final int SPEED_KAZUYA = 256;
    public static final int SPEED_PICOLO = 192;
    public static final int SPEED_CLAIREEN = 352;
    public static final int SPEED_BOLOMAR = 320;
    public static final int SPEED_NIKUMAN = 196;
    public static final int SPEED_AKUMA = 256;
    public static final int SPEED_PETAR = 192;

    /**
     * Damage against a 256-point health bar. Punches are the default and take 30, so nine
     * unblocked hits empty a full bar. KNEEL_KICK alone uses 15, and states 42 to 52 use 60, which
     * takes five hits.
     */
    public static final int DMG_KICK = 15;
    public static final int DMG_PUNCH = 30;
    public static final int DMG_SPECIAL = 60;


    /**
     * Pixels moved per updateAi tick while knockback is non-zero. A knockback of 12 pushes 2 px
     * for 12 ticks, 24 px in all.
     */
    public static final int KNOCK_X = 2;

    /**
     * Separation in pixels, after inStrikeRange adds its offset, below which the opponent counts
     * as in range for guarding.
     */
    public static final int MIN_START_DIST = 35;

    /**
     * Shared game screen: the source of randomness, sprites, effects, sounds, timers and round
     * flags.
     */
    private GameScreen world;
    public Sprite sprite;
    public int characterType;
    /**
     * Raised only by checkHit in this class: five times the damage, plus the combo, special and
     * first-hit bonuses.
     */
    public int score;
    /**
     * Current state id. setState is the normal writer, but resetPosition and the inactive branches
     * of updateAi assign it directly.
     */
    public int state;
    /**
     * Counts updateAi ticks while grounded is false. setState(STATE_S_MOSTER) zeroes it, and the
     * player idle handler requests S_DESTROYER once it passes 100.
     */
    private int idleFrames;
    /**
     * Ranges from 0 to INITIAL_HEALTH, with checkHit clamping at 0. resetPosition leaves it at 0,
     * and setState refuses requests while it is at or below 0 and inactive is set.
     */
    public int health;
    /**
     * Value of tick when this fighter last landed an unblocked hit. The next hit counts toward the
     * combo only if it lands less than 60 ticks later.
     */
    public int lastHitTick;
    /**
     * Quick hits after the first in the current chain; see MAX_COMBO.
     */
    public int comboCount;
    public int damageTrail;
    public int knockback;   // [-12, 12]
    /**
     * Gains 32 per unblocked hit landed and is capped at POWER_VALUE, so eight hits fill it from
     * empty. Entering any special state empties it.
     */
    public int superMeter;
    /**
     * Fraction accumulator for idle playback, kept below 256 after each step; see idleSpeed.
     */
    private int idleStepAcc;
    public int roundWins;
    /**
     * Linked fighter. updateAi, inStrikeRange and checkHit dereference it, and checkHit writes its
     * health, knockback, state and inactive flag.
     */
    public Fighter opponent;
    /**
     * Advanced by both tick() and updateAi; resetPosition zeroes it after its warm-up ticks. The
     * combo window, the every-other-tick moves of some specials and the dizzy flipping read it.
     */
    public int tick; 
    private int idleSpeed;
    /**
     * Set fresh on each updateAi in COVER_LOW, GETTING_UP, GUARD_HIGH and the kneeling kick and
     * punch states. The opponent's LOW_PUNCH, KICK, KNEEL_PUNCH, MID_PUNCH3 and KNEEL_HOOK skip
     * checkHit while it is true.
     */
    public boolean blocking;
    /**
     * Per-tick movement outputs. updateAi clears both and then sets one from moveDir and the
     * sprite's facing, and spawnEffects sets one for its slide.
     */
    public boolean facingLeft;
    public boolean facingRight;
    /**
     * Cleared on each updateAi and set again in jump, landing and several special states. A hit on
     * an attacking fighter switches its reaction to BACKSTEP or FALL_PUNCH, and many attacks skip
     * checkHit against it.
     */
    public boolean attacking;
    /**
     * While true, no special starts from player input; setup clears it.
     */
    public boolean exhausted;
    /**
     * Forces setState to play clips unmirrored, whichever side the opponent is on.
     */
    public boolean fixedFacing;
    /**
     * Doubles clip advance outside states 9..15 and widens every checkHit window by one frame.
     * setup and resetPosition set it for Petar.
     */
    public boolean berserk;
    /**
     * False in the hit-reaction states. checkHit lands nothing on an opponent whose canTurn is
     * false, so a hit fighter cannot be hit again until a later setState or clip end sets it back.
     */
    public boolean canTurn;
    /**
     * Set on the victim by a MAX_COMBO hit. Its next setState(STATE_IDLE) consumes it and enters
     * BOUNCE instead.
     */
    public boolean wantsJump;
    /**
     * True while the current state was entered as a special. checkHit then uses the special effect
     * variant, the special bonus and the FALL_PUNCH counter reaction.
     */
    public boolean specialMove;

    /**
     * Cleared at the end of Nikuman's S_MOSTER and restored by S_DESTROYER or resetSpecialFlags.
     * Nikuman's player ground-punch special needs it.
     */
    public boolean grounded;
    /**
     * Freezes input and AI, so updateAi only plays out dizzy or knockdown clips. setState refuses
     * requests if health is also at or below 0.
     */
    public boolean inactive;

    /**
     * One-shot latch for the swing or hit sound inside checkHit; setState clears it for each new
     * state.
     */
    private boolean eventFired;
    /**
     * Sprite x and frame captured at the start of each updateAi, before knockback, clip advance
     * and pushes change them.
     */
    public int lastX;
    public int lastFrameIndex;

    /**
     * Builds the sprite and resets match stats. For level above 0 it also derives every AI
     * threshold, then lets the character switch override some. It ends with idle applied and 15
     * ticks of playback.
     */
    public final void setup(int characterType, GameScreen world,
        int spawnX, int spawnY, boolean flip, int level) {
        // Releases the old sprite's link back to this fighter before a new sprite replaces it.
        if (sprite != null) sprite.owner = null;
        sprite = null;
        slotBusy = null;
        this.characterType = characterType;
        this.world = world;
        this.level = level;
        arenaWidth = this.world.width;
        exhausted = false;
        fixedFacing = false;
        score = 0;
        roundWins = 0;
        sprite = this.world.createSprite("Idle", spawnX, spawnY, 25, 47, 2);
        // Sprite flags 1..9 are cleared, then 0, 5, 8 and 10 are set. The character switch adds
        // one or two more, and Nikuman's specials later toggle 0, 2 and 10.
        for (int i = 1; i < 10; i++) sprite.setFlag(i, false);
        sprite.setFlag(0, true);
        sprite.setFlag(5, true);
        sprite.setFlag(8, true);
        sprite.setFlag(10, true);

        if (this.level > 0) {
            // Per-character level shift with a floor of 1. Akuma asked for level 2 drops to 0 and
            // is raised to 1, and Petar at 1 becomes 5. The shift runs only inside this branch, so
            // a player fighter keeps level 0.
            if (this.characterType == CT_NIKUMAN) this.level += 3;
            if (this.characterType == CT_AKUMA) this.level -= 2;
            if (this.characterType == CT_PETAR) this.level += 4;
            if (this.level < 1) this.level = 1;
            // The sway phase starts in [64, 191] and later moves between 32 and 224. It is the
            // per-256 chance, inside the mid band, that the AI picks closeIn over backOff.
            swayPhase = 64 + this.world.random(128);
            if (this.world.random(256) < 128) swayUp = true;
            else swayUp = false;

            blockGate = 256 - (this.level * 3);
            if (blockGate < 50) blockGate = 50;

            // nearDist/farDist: 40/256 and (60-2*level)/256 of arena width
            nearDist = (40 * arenaWidth) >> 8;
            // Example with arenaWidth 256: nearDist is 40. At level 5 farDist is 50; at level 10
            // it would be 40, so the next line raises it to 41 and the mid band stays non-empty.
            farDist = ((60 - (this.level * 2)) * arenaWidth) >> 8;
            if (farDist <= nearDist + 1) farDist = nearDist + 1;

            // Level 3 gives 17, and from level 10 the cap of 50 holds.
            attackGate = 2 + (this.level * 5);
            if (attackGate > 50) attackGate = 50;
            thinkBase = 5;
            // Level 1 gives 25, and level 4 already reaches the floor of 10.
            thinkRange = 30 - (this.level * 5);
            if (thinkRange < 10) thinkRange = 10;
            moveTimer = 0;
            // Both scale with level and are shifted below for Bolomar, Akuma and Petar. Akuma at
            // level 1 ends at 3 - 16 = -13 and 8 - 16 = -8, so a test against them cannot pass for
            // a non-negative roll.
            dodgeGate = this.level * 3;
            guardGate = this.level * 8;
            blockSplit = 128;
            dodgeChance = this.level * 3;
            dodgeRange = 50;
            guardChance = this.level * 3;
            guardRange = 45;
            // Level 5 gives 51; Claireen adds 20 below.
            closeRange = 36 + (this.level * 3);
            if (closeRange > 110) closeRange = 110;
            moveRange = 1 + (this.level * 1);
            if (moveRange > 10) moveRange = 10;
            // The raw value stays under 100 for every level below 32, so for those levels the
            // result is 100.
            approachGate = 4 + (this.level * 3);
            if (approachGate < 100) approachGate = 100;
            retreating = false;
            // Level 5 gives thinkMin 170 and thinkSpan 300, so if world.random(300) returns 100
            // the first timeout comes after 270 AI ticks.
            thinkMin = 200 - (this.level * 6);
            if (thinkMin < 80) thinkMin = 80;
            thinkSpan = 400 - (this.level * 20);
            if (thinkSpan < 100) thinkSpan = 100;
            nextThinkTimer = thinkMin + this.world.random(thinkSpan);
            aiReady = true;
            // Level 1 gives 20, and from level 17 it reaches 260, above POWER_VALUE.
            specialChance = 5 + (this.level * 15);
        }
        // Cleared for every character; only Petar's case turns it back on.
        berserk = false;

        String anim = "";
        switch (this.characterType) {
            // idleSpeed is added to idleStepAcc each idle tick, and the idle clip moves one frame
            // for every 256 gathered. So 256 means one frame per tick, and 352 sometimes means
            // two.
            case CT_KAZUYA:     anim = "pKa"; idleSpeed = SPEED_KAZUYA; sprite.setFlag(1, true); break;
            // Picolo's approach slope is steeper but still floored at 100, so the value stays 100
            // up to level 12 and is 105 at level 13.
            case CT_PICOLO:     anim = "pPi"; idleSpeed = SPEED_PICOLO; approachGate = 14 + (this.level * 7); if (approachGate < 100) approachGate = 100; sprite.setFlag(3, true); break;
            // Claireen decides faster. attackGate rises 10 per level to a cap of 30, her walks
            // last 3 + world.random(thinkRange) ticks with thinkRange floored at 6, and closeRange
            // gets +20 toward forward jumps.
            case CT_CLAIREEN:   anim = "pCz"; idleSpeed = SPEED_CLAIREEN;  sprite.setFlag(2, true); attackGate = 2 + (this.level * 10);
                if (attackGate > 30) attackGate = 30;
                thinkBase = 3;
                thinkRange = 20 - (this.level * 10);
                if (thinkRange < 6) thinkRange = 6;
                moveTimer = 0;
                closeRange += 20;
                break;
            // Bolomar's guard thresholds are raised. blockGate falls 15 per level to 50, dodgeGate
            // and guardGate gain 20 and 50, and guardChance grows 25 per level. blockSplit 0 keeps
            // the low button whenever both roll.
            case CT_BOLOMAR:    anim = "pBo"; idleSpeed = SPEED_BOLOMAR;  sprite.setFlag(1, true); sprite.setFlag(6, true); blockGate = 256 - (this.level * 15); if (blockGate < 50) blockGate = 50; dodgeGate += 20; guardGate += 50;
                blockSplit = 0;
                dodgeChance = 1 + (this.level * 5);
                guardChance = 1 + (this.level * 25);
                break;
            // Nikuman's idle speed gets world.random(128) added on top of 196.
            case CT_NIKUMAN:    anim = "pNi"; idleSpeed = SPEED_NIKUMAN + this.world.random(128); sprite.setFlag(2, true); break;
            // Akuma asked for any level up to 3 ends at level 1, where 20 - 20 leaves
            // specialChance at 0.
            case CT_AKUMA:      anim = "pAk"; idleSpeed = SPEED_AKUMA;  sprite.setFlag(1, true); specialChance -= 20; dodgeGate -= 16; guardGate -= 16; break;
            // Petar gets berserk, specialChance equal to POWER_VALUE, and +26 on both dodgeGate
            // and guardGate.
            case CT_PETAR:      anim = "pPe"; idleSpeed = SPEED_PETAR;  sprite.setFlag(1, true); sprite.setFlag(7, true); berserk = true; specialChance = POWER_VALUE; dodgeGate += 26; guardGate += 26; break;
            default: break;
        }
        // Frames are loaded from world.baseFrames with the clip prefix picked in the switch above.
        sprite.frames = this.world.loadCourse(this.world.baseFrames, anim);
        sprite.course = this.world.renderSheet;
        // slotBusy starts all true, so every setState request is applied. warmUp clears it
        // for a while to try the rollover path.
        slotBusy = new boolean[MAX_STATE];
        for (int i = 0; i < MAX_STATE; i++) slotBusy[i] = true;

        sprite.limitX = 5;
        sprite.edgeOffset = 5;
        sprite.mirrored = flip;
        sprite.setLoop(true);

        // Every slot is true here, so this call applies STATE_IDLE. opponent may still be null,
        // and setState handles that by keeping the current mirroring. The 15 ticks then advance
        // the idle clip.
        setState(STATE_IDLE);
        for (int i = 0; i < 15; i++) tick();
    }

    /**
     * Needs opponent set, since updateAi and checkHit read it. Afterwards health is left at 0xff
     * and inactive false; warmUpFull resets both.
     */
    public final void warmUp() {
        inactive = false;
        // warmUp drives every state through setState and updateAi, with inputs combined, so
        // all clips and code paths get run. It ends with slotBusy all true again.
        health = INITIAL_HEALTH;

        // With every slot false, each setState(i) below takes the rollover path instead of
        // entering i. The current state ends into its follow-up or idle, so this pass runs the
        // rollover branches.
        for (int i = 0; i < MAX_STATE; i++)
            slotBusy[i] = false;
        for (int i = 0; i < MAX_STATE; i++)
            setState(i);
        // The slots are back on, so the requests below really enter each state.
        for (int i = 0; i < MAX_STATE; i++)
            slotBusy[i] = true;
        // Covers states i and 55 - i for i from 0 to 17, that is 0..17 and 38..55; warmUpFull
        // carries on from 19.
        for (int i = 0; i < 18; i++) {
            // Health goes back to 255 on each pass, so setState's refusal for a fighter that is
            // inactive at zero health cannot stop the drill.
            health = 0xff;
            for (int j = 0; j < 3; j++) {
                setState(i);
                for (int k = 0; k < 5; k++) {
                    // The first argument steps through 0, 1 and 2 as a high button; inputs matter
                    // only for a player-level fighter.
                    updateAi(j, 0, false, false, false, false);
                    world.resolveCollision(this);
                }
            }
            for (int j = 0; j < 3; j++) {
                setState((MAX_STATE - i) - 1);
                for (int k = 0; k < 5; k++) {
                    updateAi(j, 0, false, false, false, false);
                    world.resolveCollision(this);
                }
            }
            // Random states, with low buttons 0..2.
            for (int j = 0; j < 3; j++) {
                setState(world.random(MAX_STATE));
                for (int k = 0; k < 5; k++) {
                    updateAi(0, j, false, false, false, false);
                    world.resolveCollision(this);
                }
            }
            // Then each single direction input in turn: left, right, jump, guard.
            setState(i);
            for (int j = 0; j < 5; j++) {
                updateAi(0, 0, true, false, false, false);
                world.resolveCollision(this);
            }
            setState((MAX_STATE - i) - 1);
            for (int j = 0; j < 5; j++) {
                updateAi(0, 0, false, true, false, false);
                world.resolveCollision(this);
            }
            setState(i);
            for (int j = 0; j < 5; j++) {
                updateAi(0, 0, false, false, true, false);
                world.resolveCollision(this);
            }
            setState((MAX_STATE - i) - 1);
            for (int j = 0; j < 5; j++) {
                updateAi(0, 0, false, false, false, true);
                world.resolveCollision(this);
            }
        }
    }

    /**
     * Runs warmUp, then states 19..55 with ten updates per step. It finally leaves the fighter
     * inactive at zero health with all slots on, so setState refuses requests until health is
     * raised.
     */
    public final void warmUpFull() {
        warmUp();
        // This continues the drill started by warmUp, from state 19 up, with ten updates per
        // step.
        for (int i = 19; i < MAX_STATE; i++) {
            health = 0xff;
            for (int j = 0; j < 3; j++) {
                setState(i);
                for (int k = 0; k < 10; k++) {
                    updateAi(j, 0, false, false, false, false);
                    world.resolveCollision(this);
                }
            }
            for (int j = 0; j < 3; j++) {
                setState((MAX_STATE - i) - 1);
                for (int k = 0; k < 10; k++) {
                    updateAi(j, 0, false, false, false, false);
                    world.resolveCollision(this);
                }
            }
            for (int j = 0; j < 3; j++) {
                setState(world.random(MAX_STATE));
                for (int k = 0; k < 10; k++) {
                    updateAi(0, j, false, false, false, false);
                    world.resolveCollision(this);
                }
            }
            setState(i);
            for (int j = 0; j < 10; j++) {
                updateAi(0, 0, true, false, false, false);
                world.resolveCollision(this);
            }
            setState(i);
            for (int j = 0; j < 10; j++) {
                updateAi(0, 0, false, true, false, false);
                world.resolveCollision(this);
            }
            setState(i);
            for (int j = 0; j < 10; j++) {
                updateAi(0, 0, false, false, true, false);
                world.resolveCollision(this);
            }
            setState(i);
            for (int j = 0; j < 10; j++) {
                updateAi(0, 0, false, false, false, true);
                world.resolveCollision(this);
            }
        }
        inactive = true;
        health = 0;
        for (int i = 0; i < MAX_STATE; i++)
            slotBusy[i] = true;
    }

    /**
     * Prepares a fresh round at the given spot. It clears health, meters, combo and cooldowns,
     * replays idle for 15 ticks and leaves the fighter inactive.
     */
    public final void resetPosition(int x, int y, boolean flip) {
        sprite.x = x;
        sprite.screenX = x;
        sprite.y = y;
        sprite.screenY = y;
        sprite.mirrored = flip;
        highHitSeen = false;
        lowHitSeen = false;
        usingSpecial = false;
        tick = 0;

        lastHitTick = 0;
        comboCount = 0;
        // Health is zeroed here. Together with inactive set at the end, this makes setState refuse
        // every request until health becomes positive.
        health = 0;
        damageTrail = 0;
        superMeter = 0;
        wantsJump = false;
        idleStepAcc = 0;
        knockback = 0;

        // Petar regains berserk each round.
        if (characterType == CT_PETAR) berserk = true;

        kickCooldown = 0;
        punchCooldown = 0;
        guardCooldown = 0;

        grounded = true;
        canTurn = true;

        // State and clip are set directly rather than through setState, which would refuse while
        // health is 0 and inactive is still set from the previous round.
        sprite.playAnimation("Idle");
        sprite.setLoop(true);
        state = STATE_IDLE;

        // The idle clip warms up for 15 ticks, then the clock is zeroed so combo timing, the
        // every-other-tick moves and dizzy flipping start from 0.
        for (int i = 0; i < 15; i++) tick();
        tick = 0;

        // The fighter stays frozen until this is cleared; checkHit clears it on a fighter it hits,
        // and warmUp clears it too.
        inactive = true;
    }

    /**
     * Computed in setup as 256 minus 3 per level (15 per level for Bolomar), floored at 50.
     */
    private int blockGate;
    /**
     * One entry per state id. True lets setState enter that state, and false turns the request
     * into a rollover. setup fills it with true.
     */
    public boolean[] slotBusy;

    /**
     * Nikuman only: undoes what S_MOSTER does to grounded and to sprite flags 0, 2 and 10.
     * checkHit calls it on both fighters for each unblocked hit, so a landed hit ends the airborne
     * phase and stops idleFrames counting toward S_DESTROYER.
     */
    public final void resetSpecialFlags() {
        if (characterType != CT_NIKUMAN) return;
        grounded = true;
        sprite.setFlag(0, true);
        sprite.setFlag(2, true);
        sprite.setFlag(10, true);
    }

    /**
     * State-transition core. When slotBusy[state] is false the request is not
     * applied; instead the current state is ended once it is no longer a
     * running idle clip: crouch, jump and forward jump roll into their
     * follow-up clips, everything else returns to idle.
     *
     * @param state requested state slot; picks the animation bundle by name.
     */
    public final void setState(int state) {
        // A knocked-out, frozen fighter ignores all requests and keeps its final pose.
        if (inactive && health <= 0) return;
        // Each new request re-arms the one-shot sound in checkHit.
        eventFired = false;
        if (slotBusy[state] == false) {
            // Rollover timing: a non-idle state ends at once, but an idle one ends only after its
            // clip sits on the last frame with no pause left. An idle clip still mid-play is left
            // alone.
            boolean busy = true;
            if (this.state != STATE_IDLE) busy = false;
            else if ((sprite.frame >= sprite.span - 1) && sprite.pause <= 0) busy = false;
            if (busy == false) {
                // A crouch stands up through DUCK_UP on clip GD, a vertical jump lands through
                // MID_KICK on JUpB, and a forward jump falls through FALL_KICK on JFB, each
                // keeping the current mirroring.
                if (this.state == STATE_COVER_LOW) {
                    this.state = STATE_DUCK_UP;
                    sprite.play("GD", true, sprite.mirrored, false, true, false);
                } else if (this.state == STATE_GROUND_KICK) {
                    this.state = STATE_MID_KICK;
                    sprite.play("JUpB", true, sprite.mirrored, false, true, false);
                } else if (this.state == STATE_JUMP_FWD) {
                    this.state = STATE_FALL_KICK;
                    sprite.play("JFB", true, sprite.mirrored, false, true, false);
                } else {
                    this.state = STATE_IDLE;
                    sprite.play("Idle", true, sprite.mirrored, false, true, false);
                }
                highHitSeen = false;
                lowHitSeen = false;
                usingSpecial = false;
            }
            return;
        }
        // Applied path. loop and faceOpponent default to true, canTurn is reset to true and
        // specialMove to false before the state-specific choices below.
        String anim = "";
        boolean loop = true;
        boolean faceOpponent = true;
        this.state = state;
        canTurn = true;
        specialMove = false;
        if (this.state == STATE_BOUNCE) anim = "Dizzy"; else if (this.state == STATE_IDLE) {
            // wantsJump is cleared before recursing, so the nested call takes the BOUNCE branch
            // once and cannot loop back here.
            if (wantsJump) {
                wantsJump = false;
                setState(STATE_BOUNCE);
                return;
            }
            anim = "Idle";
        } else if (this.state == STATE_S_MOSTER) {
            specialMove = true;
            idleFrames = 0;
            anim = "Idle";
        } else if (this.state == STATE_S_DESTROYER) anim = "Idle"; else if (this.state == STATE_BEND) anim = "Walk"; else if (this.state == STATE_GROUND_PUNCH) {
            // GROUND_PUNCH is the only state that passes loop as false; it shares the Walk clip
            // with BEND.
            loop = false;
            anim = "Walk";
        } else if (this.state == STATE_TAUNT) anim = "JUn"; else if (this.state == STATE_GROUND_KICK) anim = "JUp"; else if (this.state == STATE_MID_KICK) anim = "JUpB"; else if (this.state == STATE_P_SPECIAL) {
            specialMove = true;
            anim = "S1";
        } else if (this.state == STATE_LASER) {
            specialMove = true;
            anim = "S2";
        } else if (this.state == STATE_D_SPECIAL) {
            specialMove = true;
            anim = "S3";
        } else if (this.state == STATE_K_SPECIAL) {
            specialMove = true;
            anim = "S4";
        } else if (this.state == STATE_S_ORAKEN) {
            specialMove = true;
            anim = "S5";
        } else if (this.state == STATE_S_DOJAO) {
            specialMove = true;
            anim = "S6";
        } else if (this.state == STATE_S_BLISTER) {
            specialMove = true;
            anim = "S7";
        } else if (this.state == STATE_S_ELECTRIFY) {
            specialMove = true;
            anim = "S8";
        } else if (this.state == STATE_S_ROLL) {
            specialMove = true;
            anim = "S9";
        } else if (this.state == STATE_S_EVILION) {
            specialMove = true;
            anim = "S11";
        } else if (this.state == STATE_JUMP_FWD) anim = "JF"; else if (this.state == STATE_FALL_KICK) {
            // Forward-jump attacks and the forward fall keep their current mirroring instead of
            // turning toward the opponent.
            faceOpponent = false;
            anim = "JFB";
        } else if (this.state == STATE_GUARD_HIGH) anim = "DB"; else if (this.state == STATE_GUARD_LOW) anim = "B"; else if (this.state == STATE_KNEEL_KICK) anim = "DK1"; else if (this.state == STATE_KNEEL_FKICK) anim = "DK2"; else if (this.state == STATE_LOW_PUNCH) anim = "K1"; else if (this.state == STATE_LOW_KICK) anim = "K2"; else if (this.state == STATE_KICK) anim = "K3"; else if (this.state == STATE_CRITICAL_PUNCH) anim = "K4"; else if (this.state == STATE_FALL_MID_KICK) anim = "JUpBK"; else if (this.state == STATE_JUMP_FWD_PUNCH) {
            faceOpponent = false;
            anim = "JFBK";
        } else if (this.state == STATE_KNEEL_FPUNCH) anim = "DP"; else if (this.state == STATE_KNEEL_PUNCH) anim = "P1"; else if (this.state == STATE_MID_PUNCH2) anim = "P2"; else if (this.state == STATE_MID_PUNCH3) anim = "P3"; else if (this.state == STATE_KNEEL_HOOK) anim = "H"; else if (this.state == STATE_FALL_MID_PUNCH) anim = "JUpBP"; else if (this.state == STATE_JUMP_FWD_PUNCH2) {
            faceOpponent = false;
            anim = "JFBP";
        } else if (this.state == STATE_UPPERCUT) {
            // UPPERCUT, BACKFLIP, BACKSTEP, FALL_PUNCH, FORWARD and STEP are the victim states
            // that checkHit sends. Setting canTurn false makes the victim unhittable for the whole
            // reaction.
            anim = "H1";
            canTurn = false;
        } else if (this.state == STATE_BACKFLIP) {
            anim = "H2";
            canTurn = false;
        } else if (this.state == STATE_BACKSTEP) {
            anim = "HU";
            canTurn = false;
        } else if (this.state == STATE_FALL_PUNCH) {
            anim = "FH";
            canTurn = false;
        } else if (this.state == STATE_FORWARD) {
            anim = "F1";
            canTurn = false;
        } else if (this.state == STATE_STEP) {
            anim = "F2";
            canTurn = false;
        } else if (this.state == STATE_COVER_LOW || this.state == STATE_GETTING_UP) anim = "D"; else if (this.state == STATE_GUARD_LAND || this.state == STATE_DUCK_UP) anim = "GD";
        boolean flip = sprite.mirrored;
        // The fighter faces right when the opponent is strictly to its right and left otherwise,
        // equal x included; checkHit's connect test relies on this facing.
        if (opponent != null && faceOpponent) if (opponent.sprite.screenX - sprite.screenX > 0) flip = false; else flip = true;
        if (fixedFacing) flip = false;
        sprite.play(anim, loop, flip, false, true, false);
        if (this.state == STATE_GETTING_UP) sprite.pause = 3;
        // Starting any special empties the meter and reports event 2 with this fighter, so eight
        // more landed hits are needed before the next one.
        if (specialMove) {
            superMeter = 0;
            world.onGameEvent(2, this, 0, 0);
        }
        // The button latches and the special latch never carry over into a new state.
        highHitSeen = false;
        lowHitSeen = false;
        usingSpecial = false;
    }

    /**
     * Distance gate used before blocking.
     *
     * @param offset extra horizontal slop added to the measured distance.
     * @return true when in range and, if strike is set, the opponent is in
     *     one of the attack states 25..41.
     */
    public final boolean inStrikeRange(int offset, boolean strike) {
        int dist = sprite.screenX - opponent.sprite.screenX;
        if (dist < 0) dist = -dist;
        // The AI passes -level, which shrinks the measured gap so stronger fighters react from
        // farther away. At level 5 a raw gap of 39 becomes 34, under MIN_START_DIST.
        dist += offset;
        if (dist >= MIN_START_DIST) return false;
        // With strike set, the two ranges together accept opponent states 25..41; specials from 42
        // up and anything below 25 do not count.
        int oppState = opponent.state;
        if (strike) {
            if (oppState >= STATE_FALL_MID_KICK && oppState <= STATE_KNEEL_HOOK) return true;
            if (oppState >= STATE_LOW_PUNCH && oppState <= STATE_KNEEL_FPUNCH) return true;
        }
        // Within range and without strike this is true whatever the opponent does; with strike and
        // a non-attack state it is false.
        return !strike;
    }

    /**
     * Melee hit detector. While the clip is between the given frames and the
     * opponent stands within reach in front, the opponent either blocks or
     * takes damage, and the matching effects are spawned.
     *
     * @param start first frame the attack lands on
     * @param end last frame the attack lands on
     * @param reach max horizontal separation that still counts as a connect
     * @param state state the victim is put into when hit
     * @param vfxX x offset from the opponent at which the hit effect spawns
     * @param vfxY screen y the hit effect spawns at
     */
    private void checkHit(int start, int end, int reach, int state, int vfxX, int vfxY) {
        // The end-of-clip sound in soundMode 2 plays once per clip, because eventFired latches it.
        if ((world.screen == 10) && (sprite.frame >= end) &&
            (world.soundMode == 2) && (eventFired == false)) {
            eventFired = true;
            world.soundSwing.play();
        }

        // Hits land only while the opponent can turn, is alive, and the round is not over (roundOver).
        // States that set canTurn false, such as the knockdowns, cannot be hit again.
        if ((opponent.canTurn != false) && (opponent.health > 0) &&
            (world.roundOver != true)) {
            // Damage is picked by this fighter's state: 15 for KNEEL_KICK, 60 for states 42..52,
            // and 30 for everything else. S_MOSTER and S_DESTROYER (54, 55) fall outside the
            // special range.
            int dmg = DMG_PUNCH;
            if (this.state == STATE_KNEEL_KICK) dmg = DMG_KICK;
            if (this.state >= STATE_P_SPECIAL && this.state <= STATE_S_EVILION) dmg = DMG_SPECIAL;
            // Berserk widens the window by one frame at the end, so KICK's 3..3 becomes 3..4.
            if (berserk) {
                end++;
            }
            if ((sprite.frame >= start) && (sprite.frame <= end)) {
                boolean connect = true;
                // A connect needs a distance below reach and the opponent on the side the sprite
                // faces; unmirrored faces right, so dx must be negative. Example: this at 100,
                // opponent at 130, reach 40 gives dx -30, which connects only when not mirrored.
                int dx = ((sprite.screenX - opponent.sprite.screenX));
                int dist = 0;
                if (dx < 0) {
                    dist = -dx;
                } else {
                    dist = dx;
                }
                if (dist < reach) {
                    if (dx < 0) {

                        if (!sprite.mirrored) {
                            connect = true;
                        } else {
                            connect = false;
                        }
                    } else {
                        if (sprite.mirrored) {
                            connect = true;
                        } else {
                            connect = false;
                        }
                    }
                } else {
                    connect = false;
                }
                // S_ROLL connects whenever its frame window matches, ignoring reach and facing.
                if (this.state == STATE_S_ROLL) connect = true;
                if (connect != false) {
                    int px = opponent.sprite.screenX;
                    int py = opponent.sprite.screenY;
                    // Wall rebound for the attacker. Within 42 px of the left edge with the
                    // opponent further left, knockback -12 pushes this fighter 24 px right over 12
                    // ticks, and the mirror case at the right edge pushes it left. Blocked and
                    // unblocked hits both trigger it.
                    if (sprite.screenX < (25 + 17)) {
                        if (sprite.screenX > px) {
                            knockback = -12;
                        }
                    } else if (sprite.screenX > ((arenaWidth - 25) - 42)) {
                        if (sprite.screenX < px) {
                            knockback = 12;
                        }
                    }
                    // A counter hit on an attacking opponent overrides the requested reaction with
                    // BACKSTEP, or FALL_PUNCH for a special. The parameter state is reused as the
                    // reaction to apply.
                    if (opponent.attacking != false) {
                        state = STATE_BACKSTEP;
                        if (specialMove != false) {
                            state = STATE_FALL_PUNCH;
                        }
                    }


                    // In sound mode 2 the hit sound uses the same one-shot latch as the swing, so
                    // a state plays at most one of them.
                    if (world.soundMode == 2) if (eventFired == false) {
                        eventFired = true;
                        world.soundHit.play();
                    }

                    // Only GUARD_LOW and GUARD_HIGH block here; the blocking flag is checked by
                    // the callers, not in this method.
                    if ((opponent.state == STATE_GUARD_LOW) ||
                        (opponent.state == STATE_GUARD_HIGH)) {
                        // opponent is blocking
                        int effY = py;
                        if (opponent.state == STATE_GUARD_LOW) {
                            effY = py + 40;
                        } else if (opponent.state == STATE_GUARD_HIGH) {
                            effY = py + 22;
                        }

                        // The blocker is pushed 24 px away from the attacker over 12 ticks. A
                        // blocked hit gives no damage, score, meter or combo.
                        if (sprite.screenX > px) {
                            opponent.knockback = 12;
                            world.startEffect(0, 2, px + 3, effY);
                        } else {
                            opponent.knockback = -12;
                            world.startEffect(0, 0, px + 6, effY);
                        }

                        if (specialMove != false) {
                            world.startEffect(3, 1, px + vfxX, vfxY);
                        } else {
                            world.startEffect(3, 0, px + vfxX, vfxY);
                        }
                    } else {
                        // damageTrail rises by the same amount that health falls, so it measures the
                        // damage taken.
                        opponent.damageTrail += dmg;
                        opponent.health -= dmg;
                        // Score gains five times the damage: 150 for a punch, 75 for KNEEL_KICK
                        // and 300 for a special.
                        score += (dmg * 5);
                        // Both fighters leave Nikuman's airborne phase on any unblocked hit.
                        resetSpecialFlags();

                        opponent.resetSpecialFlags();
                        // The victim is unfrozen before its setState below, so the reaction still
                        // applies when this hit drops it to zero health.
                        opponent.inactive = false;
                        // KO reaction: FALL_PUNCH on a counter hit, otherwise FORWARD unless the
                        // move asked for STEP, and event 1 reports the KO. A KO skips the special
                        // bonus and the combo count.
                        if (opponent.health <= 0) {
                            opponent.health = 0;

                            if (opponent.attacking != false) {
                                state = STATE_FALL_PUNCH;
                            } else {
                                if (state != STATE_STEP) {
                                    state = STATE_FORWARD;
                                }
                            }

                            world.onGameEvent(1, null, 0, 0);
                        } else if (specialMove != false) {
                            world.firstHitTimer = -1;
                            int bonus = 500 +
                                (world.random(4) * 100);
                            score += bonus;
                            world.onGameEvent(3, this, bonus,
                                18);
                            world.flashTimer = 2;
                        } else if ((tick - lastHitTick) < 60) {
                            comboCount += 1;
                            if (comboCount == 1) {
                                int bonus = 200 +
                                    (world.random(4) * 100);
                                score += bonus;
                                world.onGameEvent(3, this, bonus, 0);
                            }
                            if (comboCount == MAX_COMBO) {
                                if (opponent.attacking != false) {
                                    state = STATE_FALL_PUNCH;
                                }
                                opponent.wantsJump = true;
                                score += 1000;
                                world.onGameEvent(0, this, 0, 0);
                                retreating = true;
                            }
                        } else {
                            // A hit after a gap of 60 ticks or more restarts the count.
                            comboCount = 0;

                            if (comboCount < 0) {
                                comboCount = 0	;
                            }
                        }
                        // Every unblocked hit, KO and special included, restarts the 60-tick
                        // window.
                        lastHitTick = tick;

                        // This goes through the victim's slotBusy, so with that slot false the
                        // victim rolls over instead of entering the reaction.
                        opponent.setState(state);
                        // On a KO both fighters are frozen.
                        if (opponent.health <= 0) {
                            inactive = true;
                            opponent.inactive = true;
                        }


                        // The meter rises 32 per unblocked hit: from 0, eight hits reach 256, and
                        // the cap holds it there.
                        if (superMeter < POWER_VALUE) {
                            superMeter += 32;
                            if (superMeter >= POWER_VALUE) {
                                superMeter = POWER_VALUE;
                            }
                        }
                        // Event 4 and 500 points are given only while world.firstHitTimer is 0. A special
                        // hit sets world.firstHitTimer to -1.
                        if ((world.firstHitTimer == 0) && (specialMove == false)) {
                            world.onGameEvent(4, this, 0, 0);
                            score += 500;
                        }

                        // Effect variant 1 is used for specials and 0 otherwise, placed at the
                        // victim's x plus vfxX and at vfxY.
                        if (specialMove != false) {
                            world.startEffect(4, 1, px + vfxX, vfxY);
                        } else {
                            world.startEffect(4, 0, px + vfxX, vfxY);
                        }
                    }
                }
            }
            // If nothing has played yet, the swing sound fires once the clip reaches the last hit
            // frame, as on a miss.
            if ((sprite.frame >= end) && (world.soundMode == 2)) {
                if (eventFired == false) {
                    eventFired = true;
                    world.soundSwing.play();
                }
            }
            return;
        }
    }

    /**
     * Akuma only: on frames 2 and 3 of an attack, spawns the trail effect and
     * slides the sprite 3 pixels.
     */
    private void spawnEffects(int dx, int frameOffset, int trailKind) {
        // Any other character returns at once, so the attack handlers can call this for every
        // fighter.
        if (characterType != CT_AKUMA) return;

        int frame = sprite.frame;
        int trailFrame;
        // Only kind 0 shifts the frame by frameOffset. MID_PUNCH3 passes 1, so its clip frames 1
        // and 2 count as 2 and 3, and its trail spawns on clip frame 1.
        if (trailKind == 0) {
            trailFrame = frameOffset + frame;
        } else {
            trailFrame = frame;
        }
        int px = sprite.screenX;
        int py = sprite.screenY;
        boolean trailSpawned = false;
        boolean flip = sprite.mirrored;
        // Frames 2 and 3 (after the shift) both slide the sprite, but the trail itself spawns on
        // only one of them.
        if ((trailFrame == 2) || (trailFrame == 3)) {
            trailSpawned = true;
            if (trailKind == 0) {
                // Kind 0 anchors the trail at y + 38 and x - 6 or x + 12, and dx nudges it along
                // the facing direction.
                if (trailFrame == 2) {
                    if (flip == false) {
                        world.startEffect(1, 0,
                            (px + -6) + dx,
                            (py + 38));
                    } else {
                        world.startEffect(1, 2,
                            (px + 12) - dx,
                            py + 38);
                    }
                }
            } else if (trailKind == 1) {
                if (frame == 2) {
                    if (flip == false) {
                        world.startEffect(1, 0,
                            (px + 11) + dx,
                            py + 34);
                    } else {
                        world.startEffect(1, 2,
                            (px - 2) - dx,
                            py + 34);
                    }
                }
            } else {
                // Kind 2 lifts the trail to y + 16 + trailFrame, which is y + 18 on the spawning
                // frame; its frameOffset is not applied.
                if (frame == 2) {
                    if (flip == false) {
                        world.startEffect(1, 0,
                            (px + 11) + dx,
                            py + 16 + trailFrame);
                    } else {
                        world.startEffect(1, 2,
                            (px - 2) - dx,
                            py + 16 + trailFrame);
                    }
                }
            }
        }
        // The slide moves 3 px per call toward the facing side and raises the matching facing flag
        // after updateAi has cleared both. A frame held over several ticks slides on each of them.
        if (trailSpawned) {
            if (flip == false) {
                sprite.x = sprite.x + 3;
                sprite.screenX = sprite.screenX + 3;
                facingRight = true;
            } else {
                sprite.x = sprite.x - 3;
                sprite.screenX = sprite.screenX - 3;
                facingLeft = true;
            }
        }
    }

    /**
     * Advance one game-logic tick. Only the clock and the sprite playback
     * step here; combat and AI live in updateAi.
     */
    public final void tick() {
        // setup and resetPosition use this to play clips before a round. It never changes state;
        // at a clip's end it only restarts the Idle clip.
        tick++;
        boolean pending = true;

        // Idle playback is throttled by idleSpeed. With Claireen's 352 the accumulator goes 352 →
        // 96 (one frame), 448 → 192 (one), then 544 → 32 (two). At most two frames advance per
        // tick, only the last advance sets pending, and a tick with no advance leaves pending
        // true.
        if (state == STATE_IDLE) {
            idleStepAcc = idleStepAcc + idleSpeed;
            if (idleStepAcc > 255) {
                idleStepAcc -= 256;
                if (idleStepAcc > 255) {
                    idleStepAcc -= 256;
                    sprite.advance();
                }
                pending = sprite.advance();
            }
        } else {
            pending = sprite.advance();
        }
        // A finished clip restarts Idle with the same mirroring but leaves state untouched.
        if (!pending) {
            sprite.play("Idle", true, sprite.mirrored, false, true, false);
        }
    }

    /**
     * Turns a pressed high or low button (1..3, already remapped for facing) into an attack
     * request, with high taking priority. High gives LOW_PUNCH against an attacking opponent,
     * CRITICAL_PUNCH inside 22 px, or else 31 + high - 1 (LOW_PUNCH, LOW_KICK, KICK). Low gives
     * KNEEL_HOOK inside 22 px, or else 35 + low - 1 (KNEEL_PUNCH, MID_PUNCH2, MID_PUNCH3). Returns
     * true whenever a request was made, even if slotBusy turns it into a rollover.
     */
    private boolean tryCounter(int high, int low, int dist) {
        if (high > 0) {
            if (opponent.attacking) {
                setState(STATE_LOW_PUNCH);
            } else if (dist < 22) {
                setState(STATE_CRITICAL_PUNCH);
            } else {
                setState((STATE_LOW_PUNCH + high) - 1);
            }
            return true;
        }
        if (low > 0) {
            if (dist < 22) {
                setState(STATE_KNEEL_HOOK);
            } else {
                setState((STATE_KNEEL_PUNCH + low) - 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Per-frame driver. high and low are button codes (0 for none), and left, right, jump and
     * guard are held inputs. A player-level fighter reads them, while the AI ignores them and
     * rolls its own. The order is: knockback, clip advance, input or AI decision, shared state
     * handlers, movement flags, then edge and overlap pushes.
     */
    public final void updateAi(int high, int low, boolean left, boolean right, boolean jump, boolean guard) {
        int aiLow = 0;
        int aiHigh = 0;
        // This advances the same clock as tick(); updateAi does its own clip stepping instead of
        // calling it.
        tick++;
        lastX = sprite.screenX;
        lastFrameIndex = sprite.frame;
        boolean pending = true;
        // While knocked back the fighter drifts 2 px a tick, left for positive and right for
        // negative, with knockback stepping one toward zero each tick. Held directions are dropped
        // meanwhile.
        if (knockback != 0) {
            if (knockback > 0) {
                sprite.x = sprite.x - KNOCK_X;
                sprite.screenX = sprite.screenX - KNOCK_X;
                knockback--;
            } else {
                sprite.x = sprite.x + KNOCK_X;
                sprite.screenX = sprite.screenX + KNOCK_X;
                knockback++;
            }
            left = false;
            right = false;
        }

        // Same throttled idle playback as tick().
        if (state == STATE_IDLE) {
            idleStepAcc = idleStepAcc + idleSpeed;
            if (idleStepAcc > 255) {
                idleStepAcc -= 256;
                if (idleStepAcc > 255) {
                    idleStepAcc -= 256;
                    sprite.advance();
                }
                pending = sprite.advance();
            }
        } else {
            pending = sprite.advance();
            // Berserk plays clips at double speed outside states 9..15, the knockdowns and hit
            // reactions; the second advance decides pending.
            if ((berserk) && ((state < STATE_FALL_PUNCH) ||
                (state > STATE_BACKSTEP))) {
                pending = sprite.advance();
            }
        }
        if (!grounded) {
            idleFrames++;
        }

        boolean handled = false;
        // Remembered so the overlap push at the end runs only on a tick where attacking flips.
        boolean preAttacking = attacking;

        // These outputs are rebuilt every tick by the handlers below.
        facingRight = false;
        facingLeft = false;
        attacking = false;
        blocking = false;
        // After this block left means away from where the sprite faces and right means toward it;
        // when mirrored (facing left) the two inputs are swapped. Unmirrored, the buttons are
        // remapped instead: 1 and 3 swap and 2 stays.
        if (sprite.mirrored) {
            boolean tmp = left;
            left = right;
            right = tmp;
        } else {
            if (high > 0) {
                high = 4 - high;
            }
            if (low > 0) {
                low = 4 - low;
            }
        }

        // Frozen fighters skip to the inactive branches further down.
        if (!inactive) {
            // 1 = step back, 2 = step forward
            int moveDir = 0;
            int dx = sprite.screenX - opponent.sprite.screenX;
            if (dx < 0) dx = -dx;
            if (level == 0) {
                // player input
                if (kickCooldown > 0) {
                    kickCooldown--;
                }
                if (punchCooldown > 0) {
                    punchCooldown--;
                }
                if (guardCooldown > 0) {
                    guardCooldown--;
                }
                switch (state) {
                    case STATE_IDLE:
                        // Airborne for more than 100 ticks after S_MOSTER, the player is brought
                        // down by S_DESTROYER before any other input is read.
                        if (!grounded && idleFrames > 100) {
                            setState(STATE_S_DESTROYER);
                        } else if (!tryCounter(high, low, dx)) {
                            if (jump) {
                                setState(STATE_TAUNT);
                            } else if (guard) {
                                guardCooldown += 15;
                                setState(STATE_GUARD_LAND);
                            } else if (left) {
                                if (inStrikeRange(0, true)) {
                                    setState(STATE_GUARD_LOW);
                                } else {
                                    kickCooldown += 15;
                                    setState(STATE_BEND);
                                }
                            } else if (right) {
                                punchCooldown += 15;
                                setState(STATE_GROUND_PUNCH);
                            } else if (!pending) {
                                setState(STATE_IDLE);
                            }
                        }
                        handled = true;
                        break;
                    // Double tap back with a full meter and not exhausted: Claireen and Petar fire
                    // LASER, Nikuman S_ELECTRIFY and Bolomar S_ORAKEN, while the others keep
                    // walking.
                    case STATE_BEND: {
                        moveDir = 1;
                        boolean special = kickCooldown > 16 && !exhausted && superMeter >= POWER_VALUE;
                        if (special && (characterType == CT_CLAIREEN || characterType == CT_PETAR)) {
                            setState(STATE_LASER);
                            kickCooldown = 0;
                        } else if (special && characterType == CT_NIKUMAN) {
                            setState(STATE_S_ELECTRIFY);
                            kickCooldown = 0;
                        } else if (special && characterType == CT_BOLOMAR) {
                            setState(STATE_S_ORAKEN);
                            kickCooldown = 0;
                        } else if (!tryCounter(high, low, dx)) {
                            // Holding back keeps walking and restarts the clip at its end. An
                            // attack coming in range turns the walk into a guard, and releasing
                            // back returns to idle.
                            if (left && inStrikeRange(0, true)) {
                                setState(STATE_GUARD_LOW);
                            } else if (!left) {
                                setState(STATE_IDLE);
                            } else if (!pending) {
                                setState(STATE_BEND);
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Double tap forward: Bolomar and Petar fire P_SPECIAL, Kazuya S_BLISTER,
                    // Picolo S_EVILION, Nikuman S_MOSTER (only while grounded) and Akuma S_DOJAO.
                    case STATE_GROUND_PUNCH: {
                        moveDir = 2;
                        boolean special = punchCooldown > 16 && !exhausted && superMeter >= POWER_VALUE;
                        if (special && (characterType == CT_BOLOMAR || characterType == CT_PETAR)) {
                            setState(STATE_P_SPECIAL);
                            punchCooldown = 0;
                        } else if (special && characterType == CT_KAZUYA) {
                            setState(STATE_S_BLISTER);
                            punchCooldown = 0;
                        } else if (special && characterType == CT_PICOLO) {
                            setState(STATE_S_EVILION);
                            punchCooldown = 0;
                        } else if (special && characterType == CT_NIKUMAN && grounded) {
                            setState(STATE_S_MOSTER);
                            // The opponent stays frozen until S_DESTROYER or an unblocked hit on
                            // it clears inactive.
                            opponent.inactive = true;
                            punchCooldown = 0;
                        } else if (special && characterType == CT_AKUMA) {
                            setState(STATE_S_DOJAO);
                            punchCooldown = 0;
                        } else if (!tryCounter(high, low, dx)) {
                            if (!right) {
                                setState(STATE_IDLE);
                            } else if (!pending) {
                                setState(STATE_GROUND_PUNCH);
                            }
                        }
                        handled = true;
                        break;
                    }
                    // Vertical jump: any button during the clip is latched. At the clip's end high
                    // wins (FALL_MID_KICK), then low (FALL_MID_PUNCH), and otherwise the fighter
                    // makes a plain landing in MID_KICK.
                    case STATE_GROUND_KICK:
                        this.attacking = true;
                        if (high > 0) {
                            highHitSeen = true;
                        }
                        if (low > 0) {
                            lowHitSeen = true;
                        }
                        if (!pending) {
                            if (highHitSeen) {
                                setState(STATE_FALL_MID_KICK);
                            } else if (lowHitSeen) {
                                setState(STATE_FALL_MID_PUNCH);
                            } else {
                                setState(STATE_MID_KICK);
                            }
                        }
                        handled = true;
                        break;
                    // The forward jump works the same way, choosing JUMP_FWD_PUNCH,
                    // JUMP_FWD_PUNCH2 or FALL_KICK, and drifts forward meanwhile.
                    case STATE_JUMP_FWD:
                        handled = true;
                        moveDir = 2;
                        this.attacking = true;
                        if (high > 0) {
                            highHitSeen = true;
                        }
                        if (low > 0) {
                            lowHitSeen = true;
                        }
                        if (!pending) {
                            if (highHitSeen) {
                                setState(STATE_JUMP_FWD_PUNCH);
                            } else if (lowHitSeen) {
                                setState(STATE_JUMP_FWD_PUNCH2);
                            } else {
                                setState(STATE_FALL_KICK);
                            }
                        }
                        break;
                    // Crouched: guard held with a full meter gives Picolo and Petar K_SPECIAL.
                    // Otherwise the checks run in order: a low button, back with any opponent in
                    // range (GUARD_HIGH), high 3 or back (KNEEL_KICK), high 1 or forward
                    // (KNEEL_FKICK), held guard to stay down, and jump or clip end to stand.
                    case STATE_COVER_LOW: {
                        blocking = true;
                        boolean special = guard && !exhausted && superMeter >= POWER_VALUE;
                        if (special && (characterType == CT_PICOLO || characterType == CT_PETAR)) {
                            guardCooldown = 0;
                            setState(STATE_K_SPECIAL);
                        } else if (low > 0) {
                            setState(STATE_KNEEL_FPUNCH);
                        } else if (left && inStrikeRange(0, false)) {
                            setState(STATE_GUARD_HIGH);
                        } else if (high == 3 || left) {
                            setState(STATE_KNEEL_KICK);
                        } else if (high == 1 || right) {
                            setState(STATE_KNEEL_FKICK);
                        } else if (guard) {
                            setState(STATE_COVER_LOW);
                        } else if (jump || !pending) {
                            setState(STATE_DUCK_UP);
                        }
                        handled = true;
                        break;
                    }
                    case STATE_GETTING_UP:
                        blocking = true;
                        if (!pending) {
                            setState(STATE_DUCK_UP);
                        }
                        handled = true;
                        break;
                    // Guards repeat while back is held and end when the clip finishes without it:
                    // GUARD_HIGH stands via DUCK_UP, and GUARD_LOW returns to idle.
                    case STATE_GUARD_HIGH:
                        blocking = true;
                        if (!pending) {
                            if (left) {
                                setState(STATE_GUARD_HIGH);
                            } else {
                                setState(STATE_DUCK_UP);
                            }
                        }
                        handled = true;
                        break;
                    case STATE_GUARD_LOW:
                        if (!pending) {
                            if (left) {
                                setState(STATE_GUARD_LOW);
                            } else {
                                setState(STATE_IDLE);
                            }
                        }
                        handled = true;
                        break;
                    // Jump pressed at any tick of TAUNT with a full meter latches the special for
                    // Kazuya, Petar and Claireen. At the clip end Claireen rolls (S_ROLL) and the
                    // others use D_SPECIAL. Without the latch the jump goes forward when the
                    // opponent is over 30 px away, and straight up when not.
                    case STATE_TAUNT:
                        if (!exhausted && superMeter >= POWER_VALUE && jump &&
                            (characterType == CT_KAZUYA || characterType == CT_PETAR || characterType == CT_CLAIREEN)) {
                            usingSpecial = true;
                        }
                        if (!pending) {
                            if (usingSpecial) {
                                if (characterType == CT_CLAIREEN) {
                                    setState(STATE_S_ROLL);
                                } else {
                                    setState(STATE_D_SPECIAL);
                                }
                            } else if (dx > 30) {
                                setState(STATE_JUMP_FWD);
                            } else {
                                setState(STATE_GROUND_KICK);
                            }
                        }
                        handled = true;
                        break;
                    default:
                        break;
                }
            } else {
                // computer-controlled
                if (swayUp) {
                    // swayPhase moves one step per AI tick. Starting at 128 going up, it passes
                    // 224 after 97 ticks and then takes 194 ticks to fall below 32.
                    swayPhase++;
                    if (swayPhase > 224) {
                        swayUp = false;
                    }
                } else {
                    swayPhase--;
                    if (swayPhase < 32) {
                        swayUp = true;
                    }
                }
                // Three rolls are drawn once per tick and shared by the checks below, so tests on
                // the same roll are not independent.
                int roll0 = world.random(256);
                int roll1 = world.random(256);
                int roll2 = world.random(256);
                boolean backOff = false;
                boolean closeIn = false;
                // The distance picks the intent: back off (backOff) when closer than
                // nearDist, approach (closeIn) when beyond farDist, and in between a roll weighted by
                // swayPhase.
                if (dx <= nearDist) backOff = true;
                else if (dx >= farDist) closeIn = true;
                else if (world.random(256) < swayPhase) closeIn = true;
                else backOff = true;
                // Knockback clears both intents for this tick.
                if (knockback != 0) {
                    backOff = false;
                    closeIn = false;
                }
                // Wall limits: within 2 px of the left edge, backing off flips to closing in;
                // beyond arenaWidth - 27, closing in flips to backing off.
                if (backOff && (sprite.screenX < 2)) {
                    backOff = false;
                    closeIn = true;
                }
                if (closeIn && (sprite.screenX >
                    ((arenaWidth - 2) - 25))) {
                    backOff = true;
                    closeIn = false;
                }
                // Timeout chase: once retreating is set, the AI closes in whatever the distance
                // until the gap is under 20 px. The timer then restarts from thinkMin +
                // world.random(thinkSpan).
                if (retreating) {
                    if (dx < 20) {
                        retreating = false;
                        nextThinkTimer = thinkMin + world.random(thinkSpan);
                    } else {
                        backOff = false;
                        closeIn = true;
                    }
                } else {
                    nextThinkTimer--;
                    if (nextThinkTimer <= 0) {
                        retreating = true;
                    }
                }
                aiHigh = 0;
                // Level 4 example: dodgeChance is 12, so within 50 px a roll under 12 presses a
                // high button this tick.
                if ((dx < dodgeRange) && (world.random(256) < dodgeChance)) {
                    aiHigh = 1 + world.random(3);
                }
                aiLow = 0;
                if ((dx < guardRange) && (world.random(256) < guardChance)) {
                    aiLow = 1 + world.random(3);
                }
                // At most one rolled button survives, and blockSplit decides which.
                if ((aiHigh > 0) && (aiLow > 0)) {
                    if (world.random(256) < blockSplit) {
                        aiLow = 0;
                    } else {
                        aiHigh = 0;
                    }
                }
                moveTimer--;
                switch (state) {
                    case STATE_IDLE: {
                        int guardLimit = this.guardGate;
                        if (opponent.state == STATE_KNEEL_KICK) {
                            guardLimit += 30;
                        }
                        // Defence comes first. An attack coming in range (35 + level px) with
                        // roll1 under dodgeGate gives GUARD_LOW. Any opponent in that range with
                        // roll0 under guardLimit gives GUARD_HIGH. Then rolled buttons counter
                        // through tryCounter.
                        if (inStrikeRange(-level, true) && (roll1 < dodgeGate)) {
                            setState(STATE_GUARD_LOW);
                        } else if (inStrikeRange(-level, false) && (roll0 < guardLimit)) {
                            setState(STATE_GUARD_HIGH);
                        } else if (!tryCounter(aiHigh, aiLow, dx)) {
                            // roll0 is the same value just tested against guardLimit. For Kazuya
                            // at level 3, guardGate is 24 and attackGate 17, so within 38 px every
                            // roll0 low enough to attack guards instead, and only rolled buttons
                            // attack.
                            if (roll0 < attackGate) {
                                if (backOff) {
                                    setState(STATE_BEND);
                                } else if (closeIn) {
                                    // Closing in, a roll2 below closeRange jumps forward and
                                    // anything else walks forward; backing off walks back.
                                    if (roll2 < closeRange) {
                                        setState(STATE_JUMP_FWD);
                                    } else {
                                        setState(STATE_GROUND_PUNCH);
                                    }
                                } else if (!pending) {
                                    if (roll2 < closeRange) {
                                        setState(STATE_TAUNT);
                                    } else if (roll1 < approachGate) {
                                        setState(STATE_GUARD_LAND);
                                    } else {
                                        setState(STATE_IDLE);
                                    }
                                }
                                // Every commit sets the walk length, even one that changes
                                // nothing; level 2 gives 5 + world.random(20) ticks.
                                moveTimer = thinkBase +
                                    world.random(thinkRange);
                            } else if (opponent.canTurn && (dx < 60) && (superMeter >= POWER_VALUE) && aiReady &&
                                (world.random(256) < specialChance)) {
                                switch (characterType) {
                                    case CT_KAZUYA:
                                        if (roll2 < 128) {
                                            setState(STATE_TAUNT);
                                        } else {
                                            setState(STATE_S_BLISTER);
                                        }
                                        break;
                                    case CT_PICOLO:
                                        if (roll2 < 128) {
                                            setState(STATE_K_SPECIAL);
                                        } else {
                                            setState(STATE_S_EVILION);
                                        }
                                        break;
                                    case CT_CLAIREEN:
                                        if (roll2 < 128) {
                                            setState(STATE_LASER);
                                        } else {
                                            setState(STATE_S_ROLL);
                                        }
                                        break;
                                    case CT_BOLOMAR:
                                        if (dx < 30) {
                                            setState(STATE_P_SPECIAL);
                                        } else {
                                            setState(STATE_S_ORAKEN);
                                        }
                                        break;
                                    case CT_NIKUMAN:
                                        if ((roll2 < 192) && grounded) {
                                            setState(STATE_S_MOSTER);
                                        } else {
                                            setState(STATE_S_ELECTRIFY);
                                        }
                                        break;
                                    case CT_AKUMA:
                                        setState(STATE_S_DOJAO);
                                        break;
                                    case CT_PETAR:
                                        // The low two bits of roll2 pick one of Petar's four
                                        // options.
                                        switch (roll2 & 3) {
                                            case 0:
                                                setState(STATE_P_SPECIAL);
                                                break;
                                            case 1:
                                                setState(STATE_LASER);
                                                break;
                                            case 2:
                                                setState(STATE_TAUNT);
                                                break;
                                            case 3:
                                                setState(STATE_K_SPECIAL);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Marks the special, so a TAUNT chosen above ends in D_SPECIAL for
                                // Kazuya and Petar.
                                usingSpecial = true;
                            } else if (!pending) {
                                if (roll2 < closeRange) {
                                    setState(STATE_TAUNT);
                                } else if (roll1 < approachGate) {
                                    setState(STATE_GUARD_LAND);
                                } else {
                                    setState(STATE_IDLE);
                                }
                            }
                        }
                        handled = true;
                        break;
                    }
                    // AI walks keep the same defence checks and end once moveTimer drops below
                    // zero; otherwise the walk clip restarts at its end.
                    case STATE_BEND: {
                        moveDir = 1;
                        int guardLimit = guardGate;
                        if (opponent.state == STATE_KNEEL_KICK) {
                            guardLimit += 30;
                        }
                        if (inStrikeRange(-level, true) && (roll1 < dodgeGate)) {
                            setState(STATE_GUARD_LOW);
                        } else if (inStrikeRange(-level, false) && (roll0 < guardLimit)) {
                            setState(STATE_GUARD_HIGH);
                        } else if (moveTimer < 0) {
                            setState(STATE_IDLE);
                        } else if (!pending) {
                            setState(STATE_BEND);
                        }
                        handled = true;
                        break;
                    }
                    case STATE_GROUND_PUNCH: {
                        moveDir = 2;
                        int guardLimit = guardGate;
                        if (opponent.state == STATE_KNEEL_KICK) {
                            guardLimit += 30;
                        }
                        if (inStrikeRange(-level, true) && (roll1 < dodgeGate)) {
                            setState(STATE_GUARD_LOW);
                        } else if (inStrikeRange(-level, false) && (roll0 < guardLimit)) {
                            setState(STATE_GUARD_HIGH);
                        } else if (moveTimer < 0) {
                            setState(STATE_IDLE);
                        } else if (!pending) {
                            setState(STATE_GROUND_PUNCH);
                        }
                        handled = true;
                        break;
                    }
                    // If no button was rolled during the jump, a world.random(256) against 128
                    // chooses the aerial attack.
                    case STATE_GROUND_KICK:
                        this.attacking = true;
                        if (aiHigh > 0) {
                            highHitSeen = true;
                        }
                        if (aiLow > 0) {
                            lowHitSeen = true;
                        }
                        if (!pending) {
                            if (highHitSeen) {
                                setState(STATE_FALL_MID_KICK);
                            } else if (lowHitSeen){
                                setState(STATE_FALL_MID_PUNCH);
                            } else if (world.random(256) < 128) {
                                setState(STATE_FALL_MID_PUNCH);
                            } else {
                                setState(STATE_FALL_MID_KICK);
                            }
                        }
                        handled = true;
                        break;
                    case STATE_JUMP_FWD:
                        handled = true;
                        moveDir = 2;
                        this.attacking = true;
                        if (aiHigh > 0) {
                            highHitSeen = true;
                        }
                        if (aiLow > 0) {
                            lowHitSeen = true;
                        }
                        if (!pending) {
                            if (highHitSeen) {
                                setState(STATE_JUMP_FWD_PUNCH);
                            } else if (lowHitSeen) {
                                setState(STATE_JUMP_FWD_PUNCH2);
                            } else {
                                setState(STATE_FALL_KICK);
                            }
                        }
                        break;
                    // Crouched AI: the same defences run first, then rolled buttons (high 3
                    // KNEEL_KICK, high 1 KNEEL_FKICK, any low KNEEL_FPUNCH). At the clip end a
                    // roll1 under approachGate stays down, and otherwise the fighter stands.
                    case STATE_COVER_LOW: {
                        blocking = true;
                        int guardLimit = guardGate;
                        if (opponent.state == STATE_KNEEL_KICK) {
                            guardLimit += 30;
                        }
                        if (inStrikeRange(-level, true) && (roll1 < dodgeGate)) {
                            setState(STATE_GUARD_LOW);
                        } else if (inStrikeRange(-level, false) && (roll0 < guardLimit)) {
                            setState(STATE_GUARD_HIGH);
                        } else if (aiHigh == 3) {
                            setState(STATE_KNEEL_KICK);
                        } else if (aiHigh == 1) {
                            setState(STATE_KNEEL_FKICK);
                        } else if (aiLow > 0) {
                            setState(STATE_KNEEL_FPUNCH);
                        } else if (!pending) {
                            if (roll1 < approachGate) {
                                setState(STATE_COVER_LOW);
                            } else {
                                setState(STATE_DUCK_UP);
                            }
                        }
                        handled = true;
                        break;
                    }
                    // AI guards are held only by re-rolling at each clip end. A failed roll stands
                    // up from the high guard, or returns to idle from the low one.
                    case STATE_GUARD_HIGH:
                        blocking = true;
                        if (!pending) {
                            int guardLimit = guardGate;
                            if (opponent.state == STATE_KNEEL_KICK) {
                                guardLimit += 30;
                            }
                            if (inStrikeRange(-level, false) && (roll0 < guardLimit)) {
                                setState(STATE_GUARD_HIGH);
                            } else {
                                setState(STATE_DUCK_UP);
                            }
                        }
                        handled = true;
                        break;
                    case STATE_GUARD_LOW:
                        if (!pending) {
                            if (inStrikeRange(-level, true) && (roll1 < dodgeGate)) {
                                setState(STATE_GUARD_LOW);
                            } else {
                                setState(STATE_IDLE);
                            }
                        }
                        handled = true;
                        break;
                    // Kazuya and Petar with usingSpecial go to D_SPECIAL. Others follow this
                    // tick's intent: a forward jump when closing in, a straight jump otherwise.
                    case STATE_TAUNT:
                        if (!pending) {
                            if (usingSpecial && (characterType == CT_KAZUYA || characterType == CT_PETAR)) {
                                setState(STATE_D_SPECIAL);
                            } else if (closeIn) {
                                setState(STATE_JUMP_FWD);
                            } else {
                                setState(STATE_GROUND_KICK);
                            }
                        }
                        handled = true;
                        break;
                    default:
                        break;
                }
            }
            // States not handled by input or AI above play out here for both kinds of fighter:
            // landings, hit reactions, attacks and specials. Attacks call checkHit with their
            // frame window, reach, victim reaction and effect offset.
            if (!handled) {
                switch (state) {
                    // Landing from a vertical jump still counts as attacking for its first 8
                    // frames, so opponent attacks gated on attacking skip it and hits on it count
                    // as counter hits.
                    case STATE_MID_KICK:
                        if (sprite.frame < 8) {
                            this.attacking = true;
                        }
                        if (!pending) {
                            setState(STATE_GETTING_UP);
                        }
                        break;
                    case STATE_FALL_KICK:
                        moveDir = 2;
                        if (sprite.frame <= 6) {
                            this.attacking = true;
                        }
                        if (!pending) {
                            setState(STATE_GETTING_UP);
                        }
                        break;
                    // Backward knockdown: the fighter slides back until frame 8, and the dust,
                    // shake and sound fire on frame 8 when pause is 1. At zero health the clip is
                    // parked on frame 9 by resetting pause to 40 every tick.
                    case STATE_FALL_PUNCH:
                        if (sprite.frame < 8) {
                            moveDir = 1;
                        }
                        if (sprite.frame == 8 && sprite.pause == 1) {
                            world.startEffect(0, 1, sprite.screenX + 4, sprite.screenY + 5);
                            world.shakeTimer = 4;
                            if (world.soundMode == 2) {
                                world.soundFall.play();
                            }
                        }
                        if (health == 0 && sprite.frame == 5 && sprite.pause == 1) {
                            world.shakeTimer = 4;
                        }
                        if (health == 0 && sprite.frame >= 9) {
                            sprite.frame = 9;
                            sprite.pause = 40;
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    // Forward knockdown: same pattern with the landing on frame 7. At zero health
                    // pending is forced true so the DUCK_UP stand never starts, and canTurn is
                    // held false on every tick.
                    case STATE_FORWARD:
                        if (sprite.frame < 7) {
                            moveDir = 1;
                        }
                        if (sprite.frame == 7 && sprite.pause == 1) {
                            world.shakeTimer = 4;
                            if (world.soundMode == 2) {
                                world.soundFall.play();
                            }
                        }
                        if (health == 0 && sprite.frame == 8 && sprite.pause == 1) {
                            world.shakeTimer = 4;
                        }
                        if (sprite.frame == 7) {
                            world.startEffect(0, 1, sprite.screenX + 4, sprite.screenY + 5);
                        }
                        if (health == 0 && sprite.frame >= 9) {
                            sprite.frame = 9;
                            sprite.pause = 40;
                            pending = true;
                        }
                        if (!pending) {
                            setState(STATE_DUCK_UP);
                        }
                        canTurn = false;
                        break;
                    // STEP lands on frame 3 with dust on the side it faces, and parks on frame 4
                    // at zero health.
                    case STATE_STEP:
                        if (sprite.frame == 3 && sprite.pause == 1) {
                            world.shakeTimer = 4;
                            if (world.soundMode == 2) {
                                world.soundFall.play();
                            }
                            if (sprite.mirrored == false) {
                                world.startEffect(0, 1, sprite.screenX + 14, sprite.screenY + 38);
                            } else {
                                world.startEffect(0, 1, sprite.screenX - 5, sprite.screenY + 38);
                            }
                        }
                        if (health == 0 && sprite.frame >= 4) {
                            sprite.frame = 4;
                            sprite.pause = 40;
                            pending = true;
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    // UPPERCUT and BACKFLIP slide back for the whole clip and spawn their effect
                    // while on frames 1 and 4.
                    case STATE_UPPERCUT:
                        moveDir = 1;
                        if (sprite.frame == 1) {
                            if (sprite.mirrored == false) {
                                world.startEffect(0, 2, sprite.screenX + 3, sprite.screenY + 40);
                            } else {
                                world.startEffect(0, 0, sprite.screenX + 6, sprite.screenY + 40);
                            }
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_BACKFLIP:
                        moveDir = 1;
                        if (sprite.frame == 4) {
                            if (sprite.mirrored == false) {
                                world.startEffect(0, 1, sprite.screenX + 1, sprite.screenY + 34);
                            } else {
                                world.startEffect(0, 1, sprite.screenX + 7, sprite.screenY + 34);
                            }
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    // Crouch entry runs into COVER_LOW, and standing up returns to idle.
                    case STATE_GUARD_LAND:
                        if (!pending) {
                            setState(STATE_COVER_LOW);
                        }
                        break;
                    case STATE_DUCK_UP:
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    // While the dizzy clip is on frame 1 the facing flips every 8 ticks; tick & 15
                    // up to 7 faces right. The stars sprite follows 10 px above the fighter, and
                    // the clip end switches it off.
                    case STATE_BOUNCE:
                        if (sprite.frame == 1) {
                            if ((tick & 0xf) <= 7) {
                                sprite.mirrored = false;
                            } else {
                                sprite.mirrored = true;
                            }
                        }
                        world.dizzyStars.x = sprite.screenX;
                        world.dizzyStars.y = sprite.screenY - 10;
                        world.dizzyStars.screenX = sprite.screenX;
                        world.dizzyStars.screenY = sprite.screenY - 10;
                        if (!pending) {
                            setState(STATE_IDLE);
                            world.dizzyOn = false;
                        }
                        break;
                    // Jump follow-up attacks hit on frames 7..9 (vertical) or 4..8 (forward), with
                    // reach 40 for the high version and 33 for the low, and an UPPERCUT reaction.
                    case STATE_FALL_MID_KICK:
                        checkHit(7, 9, 40, STATE_UPPERCUT, 4, -12);
                        if (sprite.frame < 10) {
                            this.attacking = true;
                        }
                        if (!pending) {
                            setState(STATE_GETTING_UP);
                        }
                        break;
                    case STATE_FALL_MID_PUNCH:
                        checkHit(7, 9, 33, STATE_UPPERCUT, 0, -12);
                        if (sprite.frame < 10) {
                            this.attacking = true;
                        }
                        if (!pending) {
                            setState(STATE_GETTING_UP);
                        }
                        break;
                    case STATE_JUMP_FWD_PUNCH:
                        moveDir = 2;
                        checkHit(4, 8, 40, STATE_UPPERCUT, 4, -12);
                        if (sprite.frame < 8) {
                            this.attacking = true;
                        }
                        if (!pending) {
                            setState(STATE_GETTING_UP);
                        }
                        break;
                    case STATE_JUMP_FWD_PUNCH2:
                        moveDir = 2;
                        checkHit(4, 8, 33, STATE_UPPERCUT, 0, -12);
                        if (sprite.frame < 8) {
                            this.attacking = true;
                        }
                        if (!pending) {
                            setState(STATE_GETTING_UP);
                        }
                        break;
                    // Standing and kneeling attacks skip checkHit against a blocking or attacking
                    // opponent as listed per move, and call spawnEffects for Akuma's trail and
                    // slide.
                    case STATE_LOW_PUNCH:
                        spawnEffects(0, 0, 1);
                        if (!opponent.blocking) {
                            checkHit(3, 5, 38, STATE_UPPERCUT, -3, -10);
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_LOW_KICK:
                        spawnEffects(-7, 0, 1);
                        if (!opponent.attacking) {
                            checkHit(3, 5, 39, STATE_BACKFLIP, 3, -5);
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_KICK:
                        spawnEffects(-7, 0, 1);
                        if (!opponent.blocking) {
                            checkHit(3, 3, 32, STATE_FORWARD, -3, -10);
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_CRITICAL_PUNCH:
                        if (!opponent.attacking) {
                            checkHit(2, 2, 26, STATE_BACKFLIP, -2, -7);
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_KNEEL_PUNCH:
                        spawnEffects(0, 0, 0);
                        if (!opponent.blocking && !opponent.attacking) {
                            checkHit(4, 4, 36, STATE_FORWARD, -2, -7);
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_MID_PUNCH2:
                        spawnEffects(3, 0, 0);
                        if (!opponent.attacking) {
                            checkHit(3, 3, 30, STATE_FORWARD, 0, -8);
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_MID_PUNCH3:
                        spawnEffects(0, 1, 0);
                        if (!opponent.blocking && !opponent.attacking) {
                            checkHit(1, 3, 32, STATE_UPPERCUT, 0, -3);
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_KNEEL_HOOK:
                        if (!opponent.blocking && !opponent.attacking) {
                            checkHit(2, 2, 23, STATE_FORWARD, -3, -11);
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_KNEEL_KICK:
                        // Kneeling kicks and the kneeling punch keep blocking set while they run,
                        // so opponent moves that check blocking skip them.
                        blocking = true;
                        if (!opponent.attacking) {
                            checkHit(3, 3, 37, STATE_STEP, -2, 32);
                        }
                        if (!pending) {
                            setState(STATE_DUCK_UP);
                        }
                        break;
                    case STATE_KNEEL_FKICK:
                        spawnEffects(-11, 0, 2);
                        blocking = true;
                        if (!opponent.attacking) {
                            checkHit(2, 3, 42, STATE_UPPERCUT, -4, 32);
                        }
                        if (!pending) {
                            setState(STATE_DUCK_UP);
                        }
                        break;
                    case STATE_KNEEL_FPUNCH:
                        spawnEffects(-11, 5, 2);
                        blocking = true;
                        if (!opponent.attacking) {
                            checkHit(3, 4, 32, STATE_BACKFLIP, 2, 7);
                        }
                        if (!pending) {
                            setState(STATE_DUCK_UP);
                        }
                        break;
                    case STATE_P_SPECIAL:
                        // P_SPECIAL, S_BLISTER and S_EVILION move forward only on even ticks, half
                        // as often as the other advancing specials.
                        if (sprite.frame >= 3 && (tick & 1) == 0) {
                            moveDir = 2;
                        }
                        checkHit(3, 5, 36, STATE_FORWARD, 4, -12);
                        if (sprite.frame >= 3 && sprite.frame <= 9) {
                            this.attacking = true;
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_LASER:
                        if (sprite.frame >= 1) {
                            moveDir = 2;
                        }
                        if (!opponent.attacking) {
                            checkHit(4, 7, 40, STATE_FORWARD, 4, -12);
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_D_SPECIAL:
                        moveDir = 2;
                        checkHit(2, 7, 45, STATE_FORWARD, 4, -12);
                        if (sprite.frame <= 7) {
                            this.attacking = true;
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_K_SPECIAL:
                        moveDir = 2;
                        if (!opponent.attacking) {
                            checkHit(1, 7, 30, STATE_FORWARD, 4, 21);
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_S_ORAKEN:
                        moveDir = 2;
                        // S_ORAKEN keeps hitting across frames 2..24.
                        checkHit(2, 24, 36, STATE_FORWARD, 5, -12);
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_S_DOJAO:
                        moveDir = 2;
                        if (!opponent.attacking) {
                            checkHit(2, 7, 34, STATE_FORWARD, 0, 22);
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_S_BLISTER:
                        if (sprite.frame >= 2 && (tick & 1) == 0) {
                            moveDir = 2;
                        }
                        checkHit(2, 5, 36, STATE_FORWARD, 4, -12);
                        if (sprite.frame >= 3 && sprite.frame <= 7) {
                            this.attacking = true;
                        }
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    case STATE_S_ELECTRIFY:
                        if (sprite.frame > 1 && sprite.frame < 12) {
                            this.attacking = true;
                        }
                        checkHit(3, 11, 32, STATE_FORWARD, 5, -12);
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    // S_ROLL counts as an attack until frame 18. On that frame it shakes the
                    // screen and checks a window of 0..50 with reach 2232 under its own connect
                    // rule, so it hits wherever the opponent stands, unless the opponent is
                    // attacking or guarding, cannot turn, is at zero health, or the round is over.
                    case STATE_S_ROLL:
                        if (sprite.frame < 18) {
                            this.attacking = true;
                        }
                        if (sprite.frame == 18) {
                            world.shakeTimer = 4;
                            if (!opponent.attacking) {
                                checkHit(0, 50, 2232, STATE_STEP, 0, 22);
                            }
                        }
                        if (!pending) {
                            setState(STATE_DUCK_UP);
                        }
                        break;
                    case STATE_S_EVILION:
                        if (sprite.frame >= 1 && (tick & 1) == 0) {
                            moveDir = 2;
                        }
                        checkHit(3, 5, 39, STATE_FORWARD, 4, -12);
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                    // S_MOSTER starts effects 2/0 and 2/1 on frames 0 and 1 (pause 1) and clears
                    // flag 2 on frame 2. On frame 3 flag 0 acts as a once-only latch: the first
                    // pass extends the pause by 3 and starts effect 2/2, then clears it.
                    // moveEffect keeps the active effects on the sprite every tick.
                    case STATE_S_MOSTER:
                        if (sprite.frame == 0 && sprite.pause == 1) {
                            world.startEffect(2, 0, sprite.screenX + 2, sprite.screenY);
                        }
                        if (sprite.frame == 1 && sprite.pause == 1) {
                            world.startEffect(2, 1, sprite.screenX + 2, sprite.screenY + 18);
                        }
                        if (sprite.frame == 2) {
                            sprite.setFlag(2, false);
                        }
                        if (sprite.frame == 3 && sprite.pause == 1) {
                            if (sprite.hasFlag(0)) {
                                sprite.pause += 3;
                                world.startEffect(2, 2, sprite.screenX + 6, sprite.screenY + 28);
                            }
                            sprite.setFlag(0, false);
                        }
                        world.moveEffect(1, sprite.screenX + 2, sprite.screenY + 18);
                        if (sprite.hasFlag(0)) {
                            world.moveEffect(0, sprite.screenX + 2, sprite.screenY);
                        } else {
                            world.moveEffect(2, sprite.screenX + 6, sprite.screenY + 28);
                        }
                        // At the end the fighter is left airborne in idle, with grounded false and
                        // flag 10 off, and idleFrames then counts toward S_DESTROYER.
                        if (!pending) {
                            sprite.setFlag(10, false);
                            grounded = false;
                            setState(STATE_IDLE);
                        }
                        break;
                    // S_DESTROYER lands the fighter and releases the opponent on every tick. It
                    // restores flags 10 and 0 along the way and flag 2 at the end, with the
                    // effects in reverse order.
                    case STATE_S_DESTROYER:
                        grounded = true;
                        opponent.inactive = false;
                        if (sprite.frame == 0 && sprite.pause == 1) {
                            world.startEffect(2, 2, sprite.screenX + 6, sprite.screenY + 28);
                        }
                        if (sprite.frame == 2) {
                            sprite.setFlag(10, true);
                        }
                        if (sprite.frame == 1 && sprite.pause == 1) {
                            world.startEffect(2, 1, sprite.screenX + 2, sprite.screenY + 17);
                        }
                        if (sprite.frame == 4) {
                            sprite.setFlag(0, true);
                        }
                        if (sprite.frame == 3) {
                            world.startEffect(2, 0, sprite.screenX + 2, sprite.screenY);
                        }
                        world.moveEffect(1, sprite.screenX + 2, sprite.screenY + 17);
                        if (sprite.frame < 3) {
                            world.moveEffect(2, sprite.screenX + 6, sprite.screenY + 28);
                        } else {
                            world.moveEffect(0, sprite.screenX + 2, sprite.screenY);
                        }
                        if (!pending) {
                            sprite.setFlag(2, true);
                            setState(STATE_IDLE);
                        }
                        break;
                    default:
                        if (!pending) {
                            setState(STATE_IDLE);
                        }
                        break;
                }
            }
            // moveDir 1 moves away from the facing side and 2 toward it; the result is only the
            // facing flags, with no position change here.
            if (moveDir > 0) {
                if (moveDir == 1) {
                    if (sprite.mirrored == false) {
                        facingLeft = true;
                    } else {
                        facingRight = true;
                    }
                } else if (sprite.mirrored != false) {
                    facingLeft = true;
                } else {
                    facingRight = true;
                }
            }
        } else if (state == STATE_BOUNCE) {
            if (sprite.frame == 1) {
                if ((tick & 0xf) <= 7) {
                    sprite.mirrored = false;
                } else {
                    sprite.mirrored = true;
                }
            }
            world.dizzyStars.x = sprite.screenX;
            world.dizzyStars.y = sprite.screenY - 10;
            world.dizzyStars.screenX = sprite.screenX;
            world.dizzyStars.screenY = sprite.screenY - 10;
            if (!pending) {
                canTurn = true;
                state = STATE_IDLE;
                sprite.play("Idle", true, sprite.mirrored, false, true, false);
                world.dizzyOn = false;
            }
        } else if ((state != STATE_FALL_PUNCH && state != STATE_FORWARD) || health != 0) {
            if (state == STATE_STEP && health == 0) {
                if (sprite.frame == 3 && sprite.pause == 1) {
                    if (world.soundMode == 2) {
                        world.soundFall.play();
                    }
                    if (sprite.mirrored == false) {
                        world.startEffect(0, 1, sprite.screenX + 14,
                            sprite.screenY + 38);
                    } else {
                        world.startEffect(0, 1, sprite.screenX - 5,
                            sprite.screenY + 38);
                    }
                    world.shakeTimer = 4;
                }
                if (sprite.frame >= 4) {
                    sprite.frame = 4;
                    sprite.pause = 40;
                }
            } else if (pending == false) {
                canTurn = true;
                if (state != STATE_GROUND_KICK &&
                    state != STATE_JUMP_FWD) {
                    sprite.play("Idle", true, sprite.mirrored, false, true, false);
                } else {
                    state = STATE_MID_KICK;
                    sprite.play("JUpB", true, sprite.mirrored, false, true, false);
                }
            }
        } else {
            if (state == STATE_FORWARD) {
                if (sprite.frame == 7 && sprite.pause == 1) {
                    if (world.soundMode == 2) {
                        world.soundFall.play();
                    }
                    world.startEffect(0, 1, sprite.screenX + 4, sprite.screenY + 5);
                    world.shakeTimer = 4;
                }
            } else if (sprite.frame == 8 && sprite.pause == 0) {
                if (world.soundMode == 2) {
                    world.soundFall.play();
                }
                world.startEffect(0, 1, sprite.screenX + 4, sprite.screenY + 5);
                world.shakeTimer = 4;
            }
            if (sprite.frame >= 9) {
                sprite.frame = 9;
                sprite.pause = 40;
            }
        }

        // keep both fighters off the arena edges when they overlap there
        if (this.attacking == opponent.attacking) {
            // This runs only when both fighters share the same attacking value. With arenaWidth
            // 256, maxX is 213 and edgeX 221. When both crowd the left edge, the right-hand
            // fighter of the pair is moved to 18; when both crowd the right edge, the fighter
            // further right is held at maxX.
            if (sprite.screenX < opponent.sprite.screenX) {
                if (opponent.sprite.screenX < 18 && sprite.screenX < 10) {
                    opponent.sprite.screenX = 18;
                    opponent.sprite.x = 18;
                }
                int maxX = arenaWidth - 18 - 25;
                int edgeX = arenaWidth - 10 - 25;
                if (opponent.sprite.screenX > maxX && opponent.canTurn && sprite.screenX > edgeX) {
                    opponent.sprite.screenX = maxX;
                    opponent.sprite.x = maxX;
                    opponent.sprite.mirrored = true;
                }
            } else {
                if (opponent.sprite.screenX < 10 && sprite.screenX < 18) {
                    sprite.screenX = 18;
                    sprite.x = 18;
                }
                int maxX = arenaWidth - 18 - 25;
                int edgeX = arenaWidth - 10 - 25;
                if (opponent.sprite.screenX > edgeX && canTurn && sprite.screenX > maxX) {
                    sprite.screenX = maxX;
                    sprite.x = maxX;
                    sprite.mirrored = false;
                }
            }
        }
        // When attacking flips this tick and the two are under 26 px apart, this fighter alone
        // steps away to a 26 px gap. If that would pass -14 on the left or arenaWidth - 12 on the
        // right, it jumps 26 px the other way instead. Example: at 100 with the opponent at 110,
        // the gap of 10 means a 16 px step to 84; at -5 with the opponent at 5, -21 is past -14,
        // so it moves to 21.
        if (this.attacking != preAttacking) {
            int delta = ((sprite.screenX - opponent.sprite.screenX));
            if (delta < 0) {
                delta = -delta;
            }

            if (delta < 26) {
                delta = 26 - delta;

                if (sprite.screenX < opponent.sprite.screenX) {
                    if ((sprite.screenX - delta) > (0 - 14)) {
                        sprite.screenX = sprite.screenX - delta;
                        sprite.x = sprite.x - delta;
                        return;
                    } else {
                        sprite.screenX = sprite.screenX + 26;
                        sprite.x = sprite.x + 26;
                        return;
                    }
                } else {
                    if ((sprite.screenX + delta) <
                        ((arenaWidth - 25) +
                            13)) {
                        sprite.screenX = sprite.screenX + delta;
                        sprite.x = sprite.x + delta;
                        return;
                    } else {
                        sprite.screenX = sprite.screenX - 26;
                        sprite.x = sprite.x - 26;
                        return;
                    }
                }
            }

        }
    }
}
