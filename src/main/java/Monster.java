/*
 * Runs one short animated map effect at a time. A numeric state picks the animation, how many
 * copies of the sprite are drawn around an anchor cell, and what changes on the map when the
 * animation ends. The sprite starts null, so initSprite has to run before setState, setPosition,
 * paint or updateState. setPosition places the sprite and runs updateState once to refresh the
 * screen coordinates. Each later updateState call advances the animation and reports whether the
 * effect is still active, and paint draws the current state's pattern. Some states write tiles
 * into mapView's layer1 or layer2 and add Decoration objects to gameData when their last frame is
 * reached.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds a single effect: its sprite, its map and screen positions, and a state number with
 * sub-fields (subState, phase, stage) that only some states read. Every offset and cell index here
 * uses a spacing of 24 pixels.
 */
public class Monster
{
    /**
     * Null until initSprite runs. setPosition, setState, paint and updateState all dereference it,
     * so calling any of them earlier throws a NullPointerException.
     */
    public AnimPlayer sprite = null;
    public final int baseSpeed = 60;
    /**
     * Screen position of the anchor. It is recomputed from posX and posY through mapView at the
     * start of every updateState, and paint draws relative to it, so a new sprite position is only
     * seen after updateState has run.
     */
    public int screenX = 0;
    public int screenY = 0;
    private byte lastStep = 0;
    private byte pendingTick = 0;
    /**
     * Map position, copied from the sprite's coordinates in updateState. Dividing it by 24 gives
     * the column and row used to index mapView's layers.
     */
    public int posX = 0;
    public int posY = 0;
    /**
     * Pixels advanced per step in state 1. Only setSpeedFactor writes it, and only while state is
     * 1.
     */
    public int speedFactor = 0;
    /**
     * Fixed point that state 1 travels towards. It is compared against screenX and screenY, so it
     * is in screen coordinates, not map coordinates.
     */
    public final int targetX = 205;
    public final int targetY = 302;
    /**
     * Steps taken so far in state 1. It is multiplied by speedFactor to get the horizontal offset,
     * and it is zeroed only in updateState, when the target is passed.
     */
    public int stepCount = 0;
    /**
     * Cleared when the current state's animation reaches its last frame. While it is false paint
     * draws nothing, and updateState returns it.
     */
    public boolean active = true;
    /**
     * Gives access to gameData, whose animation tables, mapView, player levels and stageId this
     * class reads and writes.
     */
    public GameCanvas game = null;
    public int pauseTicks = 0;
    public int hitCount = 0;
    /**
     * Selects the animation in setState, the drawing pattern in paint and the end action in
     * updateState. Only values 0 to 10 are handled; any other value does nothing in all three
     * methods.
     */
    public int state = 0;
    /**
     * Read only by state 1: 0 while the sprite is travelling, 1 once the target has been passed.
     */
    public int subState = 0;
    /**
     * Read by states 3 and 9 to choose a drawing pattern and an end rule.
     */
    public int phase = 0;
    /**
     * Read only by state 5: 0 during the first animation pass, 1 during the second.
     */
    public int stage = 0;
    /**
     * One animation id per state, indexed directly by state in setState. It must keep an entry for
     * every handled state from 0 to 10.
     */
    public byte[] animIds;
    /**
     * Two candidate tile values per row, indexed by gameData.stageId in state 2. stageId has to
     * stay below the 14 rows, or the lookup throws.
     */
    private int[][] spawnTable;
    
    public Monster(GameCanvas game)
    {
        this.animIds = new byte[] {
                      55, 66, 46, 75, 74, 75, 81, 76, 76, 92,
                      75
        };
        this.spawnTable = new int[][] {
                      {
                                  0, 0
                      },
                      {
                                  0, 0
                      },
                      {
                                  0, 8
                      },
                      {
                                  0, 5
                      },
                      {
                                  6, 7
                      },
                      {
                                  0, 7
                      },
                      {
                                  0, 6
                      },
                      {
                                  6, 7
                      },
                      {
                                  0, 7
                      },
                      {
                                  0, 7
                      },
                      {
                                  6, 7
                      },
                      {
                                  -1, -1
                      },
                      {
                                  -1, -1
                      },
                      {
                                  -1, -1
                      }
        };
        this.game = null;
        // Only the reference is kept here. The sprite can't be built yet, because initSprite reads
        // its tables from game.gameData.
        this.game = game;
        // reset leaves state, speedFactor and the sub-fields alone, so on a new instance they keep
        // their default of 0.
        this.reset();
    }
    
    /**
     * Marks the effect active and zeroes both coordinate pairs. It doesn't touch the sprite, the
     * state or the sub-fields, so a reused instance needs setState and setPosition again before it
     * is drawn.
     */
    public void reset()
    {
        this.active = true;
        this.screenX = 0;
        this.screenY = 0;
        this.posX = 0;
        this.posY = 0;
    }
    
    /**
     * Builds a new player over gameData's frame, sequence and image tables. Calling it again
     * replaces the player, which drops its position and current animation.
     */
    public void initSprite()
    {
        this.sprite =
                      new AnimPlayer(this.game.gameData.animData, this.game.gameData.animImageData, this.game.gameData.animFrames);
    }
    
    /**
     * Places the sprite at (x, y) and resets the sub-field the current state reads. It then runs
     * updateState once, so posX, posY, screenX and screenY match the new position before the next
     * paint. The resets depend on state, so setState has to be called first for the right
     * sub-field to be cleared.
     */
    public void setPosition(int x, int y)
    {
        switch (this.state) {
        default:
            break;
        case 1:
            this.sprite.setPosition(x, y);
            // Restarts the travel at subState 0. stepCount is not reset here; only updateState
            // zeroes it, when the target is passed.
            this.subState = 0;
            break;
        case 3:
            this.sprite.setPosition(x, y);
            this.phase = 0;
            break;
        case 5:
            this.sprite.setPosition(x, y);
            this.stage = 0;
            break;
        case 9:
            // Picks which of the state 9 patterns paint draws. In updateState every phase of state
            // 9 ends the same way.
            this.phase = GraphicsUtil.randomInRange(0, 3);
            this.sprite.setPosition(x, y);
            break;
        case 0:
        case 2:
        case 4:
        case 6:
        case 7:
        case 8:
        case 10:
            this.sprite.setPosition(x, y);
            break;
        }
        
        // In every handled state this also advances the animation by one update, so the first
        // painted frame is already one step in.
        this.updateState();
    }
    
    /**
     * Ignored unless state is 1, so it has to follow setState(1). A call made earlier leaves
     * speedFactor unchanged.
     */
    public void setSpeedFactor(int speedFactor)
    {
        switch (this.state) {
        case 1:
            this.speedFactor = speedFactor;
            break;
        default:
            break;
        }
        
    }
    
    /**
     * The new value is stored even when it is outside 0 to 10; in that case the sprite keeps its
     * previous animation. The byte from animIds is widened to short for setAnimation.
     */
    public void setState(short state)
    {
        this.state = state;
        // each state plays its own animation from animIds
        switch (this.state) {
        case 0:
            this.sprite.setAnimation((short)this.animIds[this.state]);
            this.sprite.setLooping(true);
            break;
        case 1:
            this.sprite.setAnimation((short)this.animIds[this.state]);
            this.sprite.setLooping(true);
            break;
        case 2:
            this.sprite.setAnimation((short)this.animIds[this.state]);
            this.sprite.setLooping(true);
            break;
        case 3:
            this.sprite.setAnimation((short)this.animIds[this.state]);
            this.sprite.setLooping(true);
            break;
        case 4:
            this.sprite.setAnimation((short)this.animIds[this.state]);
            this.sprite.setLooping(true);
            break;
        case 5:
            this.sprite.setAnimation((short)this.animIds[this.state]);
            this.sprite.setLooping(true);
            break;
        case 6:
            this.sprite.setAnimation((short)this.animIds[this.state]);
            this.sprite.setLooping(true);
            break;
        case 7:
            this.sprite.setAnimation((short)this.animIds[this.state]);
            this.sprite.setLooping(true);
            break;
        case 8:
            this.sprite.setAnimation((short)this.animIds[this.state]);
            this.sprite.setLooping(true);
            break;
        case 9:
            this.sprite.setAnimation((short)this.animIds[this.state]);
            this.sprite.setLooping(true);
            break;
        case 10:
            this.sprite.setAnimation((short)this.animIds[this.state]);
            this.sprite.setLooping(true);
            break;
        default:
            break;
        }
        
    }
    
    /**
     * Draws nothing once active is false. Each state draws the same sprite frame one or more
     * times, at offsets from screenX and screenY that are multiples of 24. The frame itself is
     * only advanced in updateState.
     */
    public void paint(Graphics g)
    {
        if (this.active) {
            switch (this.state) {
            case 0:
                this.sprite.draw(g, this.screenX, this.screenY);
                break;
            case 1:
                // Returning here keeps the slope division below from ever dividing by zero. On
                // such a call nothing is drawn.
                if (this.targetX - this.screenX == 0) {
                    return;
                }
                // moves along the straight line towards the target point, leftwards from its right
                final int offsetX = (this.targetX < this.screenX ? -1 : 1) * this.speedFactor * this.stepCount;
                // The slope dy/dx is scaled by 10000 to keep precision in integer math, multiplied
                // by offsetX, then scaled back. Example: anchor (105, 202),
                // speedFactor 3, stepCount 4. dx and dy are both 100, so 1000000/100 = 10000,
                // times 12 = 120000, divided by 10000 = 12, matching offsetX = 12.
                final int offsetY =
                              (this.targetY - this.screenY) * 10000 /
                                         (this.targetX - this.screenX) *
                                         offsetX /
                                         10000;
                switch (this.subState) {
                case 0:
                    this.sprite.draw(g, this.screenX + offsetX,
                              this.screenY + offsetY);
                    break;
                case 1:
                    // After the target is passed the sprite is drawn at a fixed screen point two
                    // pixels right of and two above the target, whatever screenX and screenY are.
                    this.sprite.draw(g, 207, 300);
                    break;
                default:
                    break;
                }
                
                break;
            case 2:
                this.sprite.draw(g, this.screenX, this.screenY);
                break;
            case 3:
                switch (this.phase) {
                case 0:
                    this.sprite.draw(g, this.screenX, this.screenY);
                    break;
                case 1:
                    // The pattern grows with player.upgradeLevels[7]. Up to 3 it is the 4 orthogonal
                    // neighbours, up to 6 all 8 neighbours, and above 6 sixteen copies, adding the
                    // cells two steps out along the axes and diagonals. The centre cell is never
                    // drawn in this phase.
                    if (this.game.gameData.player.upgradeLevels[7] <= 3) {
                        this.sprite.draw(g, this.screenX, this.screenY + 24);
                        this.sprite.draw(g, this.screenX, this.screenY - 24);
                        this.sprite.draw(g, this.screenX + 24, this.screenY);
                        this.sprite.draw(g, this.screenX - 24, this.screenY);
                    } else
                    if (this.game.gameData.player.upgradeLevels[7] <= 6) {
                        this.sprite.draw(g, this.screenX, this.screenY + 24);
                        this.sprite.draw(g, this.screenX, this.screenY - 24);
                        this.sprite.draw(g, this.screenX + 24, this.screenY);
                        this.sprite.draw(g, this.screenX - 24, this.screenY);
                        this.sprite.draw(g, this.screenX + 24, this.screenY +
                                  24);
                        this.sprite.draw(g, this.screenX - 24, this.screenY -
                                  24);
                        this.sprite.draw(g, this.screenX + 24, this.screenY -
                                  24);
                        this.sprite.draw(g, this.screenX - 24, this.screenY +
                                  24);
                    } else {
                        this.sprite.draw(g, this.screenX, this.screenY + 24);
                        this.sprite.draw(g, this.screenX, this.screenY - 24);
                        this.sprite.draw(g, this.screenX + 24, this.screenY);
                        this.sprite.draw(g, this.screenX - 24, this.screenY);
                        this.sprite.draw(g, this.screenX + 24, this.screenY +
                                  24);
                        this.sprite.draw(g, this.screenX - 24, this.screenY -
                                  24);
                        this.sprite.draw(g, this.screenX + 24, this.screenY -
                                  24);
                        this.sprite.draw(g, this.screenX - 24, this.screenY +
                                  24);
                        this.sprite.draw(g, this.screenX, this.screenY + 24 +
                                  24);
                        this.sprite.draw(g, this.screenX, this.screenY - 24 -
                                  24);
                        this.sprite.draw(g, this.screenX + 24 + 24,
                                  this.screenY);
                        this.sprite.draw(g, this.screenX - 24 - 24,
                                  this.screenY);
                        this.sprite.draw(g, this.screenX + 24 + 24,
                                  this.screenY + 24 + 24);
                        this.sprite.draw(g, this.screenX - 24 - 24,
                                  this.screenY - 24 - 24);
                        this.sprite.draw(g, this.screenX + 24 + 24,
                                  this.screenY - 24 - 24);
                        this.sprite.draw(g, this.screenX - 24 - 24,
                                  this.screenY + 24 + 24);
                    }
                    
                    break;
                case 2:
                    this.sprite.draw(g, this.screenX, this.screenY);
                    break;
                default:
                    break;
                }
                
                break;
            case 4:
                this.sprite.draw(g, this.screenX, this.screenY);
                break;
            case 5:
                // Each stage draws two bands of four columns. The rows drawn match the layer2 rows
                // that the same stage rewrites in updateState.
                switch (this.stage) {
                case 0:
                    // Stage 0 covers cell rows 2 and 3 below the anchor.
                    this.sprite.draw(g, this.screenX, this.screenY + 72);
                    this.sprite.draw(g, this.screenX, this.screenY + 48);
                    this.sprite.draw(g, this.screenX + 24, this.screenY + 72);
                    this.sprite.draw(g, this.screenX + 24, this.screenY + 48);
                    this.sprite.draw(g, this.screenX + 48, this.screenY + 72);
                    this.sprite.draw(g, this.screenX + 48, this.screenY + 48);
                    this.sprite.draw(g, this.screenX + 72, this.screenY + 72);
                    this.sprite.draw(g, this.screenX + 72, this.screenY + 48);
                    break;
                case 1:
                    // Stage 1 covers rows 0–1 and 4–5 and skips the middle rows that stage 0 drew.
                    this.sprite.draw(g, this.screenX, this.screenY + 24);
                    this.sprite.draw(g, this.screenX, this.screenY + 0);
                    this.sprite.draw(g, this.screenX + 24, this.screenY + 24);
                    this.sprite.draw(g, this.screenX + 24, this.screenY + 0);
                    this.sprite.draw(g, this.screenX + 48, this.screenY + 24);
                    this.sprite.draw(g, this.screenX + 48, this.screenY + 0);
                    this.sprite.draw(g, this.screenX + 72, this.screenY + 24);
                    this.sprite.draw(g, this.screenX + 72, this.screenY + 0);
                    this.sprite.draw(g, this.screenX, this.screenY + 120);
                    this.sprite.draw(g, this.screenX, this.screenY + 96);
                    this.sprite.draw(g, this.screenX + 24, this.screenY + 120);
                    this.sprite.draw(g, this.screenX + 24, this.screenY + 96);
                    this.sprite.draw(g, this.screenX + 48, this.screenY + 120);
                    this.sprite.draw(g, this.screenX + 48, this.screenY + 96);
                    this.sprite.draw(g, this.screenX + 72, this.screenY + 120);
                    this.sprite.draw(g, this.screenX + 72, this.screenY + 96);
                    break;
                default:
                    break;
                }
                
                break;
            case 6:
                this.sprite.draw(g, this.screenX, this.screenY);
                break;
            case 7:
                // Thirteen copies: the centre, two cells out along each axis, and the four
                // diagonal neighbours.
                this.sprite.draw(g, this.screenX, this.screenY - 24);
                this.sprite.draw(g, this.screenX, this.screenY - 48);
                this.sprite.draw(g, this.screenX, this.screenY + 24);
                this.sprite.draw(g, this.screenX, this.screenY + 48);
                this.sprite.draw(g, this.screenX - 24, this.screenY);
                this.sprite.draw(g, this.screenX - 48, this.screenY);
                this.sprite.draw(g, this.screenX + 24, this.screenY);
                this.sprite.draw(g, this.screenX + 48, this.screenY);
                this.sprite.draw(g, this.screenX, this.screenY);
                this.sprite.draw(g, this.screenX - 24, this.screenY - 24);
                this.sprite.draw(g, this.screenX - 24, this.screenY + 24);
                this.sprite.draw(g, this.screenX + 24, this.screenY - 24);
                this.sprite.draw(g, this.screenX + 24, this.screenY + 24);
                break;
            case 8:
                // A full 3 by 3 block of nine copies centred on the anchor.
                this.sprite.draw(g, this.screenX, this.screenY - 24);
                this.sprite.draw(g, this.screenX, this.screenY + 24);
                this.sprite.draw(g, this.screenX - 24, this.screenY);
                this.sprite.draw(g, this.screenX + 24, this.screenY);
                this.sprite.draw(g, this.screenX, this.screenY);
                this.sprite.draw(g, this.screenX - 24, this.screenY - 24);
                this.sprite.draw(g, this.screenX - 24, this.screenY + 24);
                this.sprite.draw(g, this.screenX + 24, this.screenY - 24);
                this.sprite.draw(g, this.screenX + 24, this.screenY + 24);
                break;
            case 9:
                switch (this.phase) {
                case 0:
                    // Thirteen copies in an X: the centre plus the four diagonals at one, two and
                    // three cells out.
                    this.sprite.draw(g, this.screenX, this.screenY);
                    this.sprite.draw(g, this.screenX - 24, this.screenY -
                              24);
                    this.sprite.draw(g, this.screenX - 24, this.screenY +
                              24);
                    this.sprite.draw(g, this.screenX + 24, this.screenY -
                              24);
                    this.sprite.draw(g, this.screenX + 24, this.screenY +
                              24);
                    this.sprite.draw(g, this.screenX - 48, this.screenY -
                              48);
                    this.sprite.draw(g, this.screenX - 48, this.screenY +
                              48);
                    this.sprite.draw(g, this.screenX + 48, this.screenY -
                              48);
                    this.sprite.draw(g, this.screenX + 48, this.screenY +
                              48);
                    this.sprite.draw(g, this.screenX - 72, this.screenY -
                              72);
                    this.sprite.draw(g, this.screenX - 72, this.screenY +
                              72);
                    this.sprite.draw(g, this.screenX + 72, this.screenY -
                              72);
                    this.sprite.draw(g, this.screenX + 72, this.screenY +
                              72);
                    break;
                case 1:
                    // Seventeen copies: the centre, four copies three cells out along the axes,
                    // and an L of three cells around each corner two cells out.
                    this.sprite.draw(g, this.screenX, this.screenY);
                    this.sprite.draw(g, this.screenX + 72, this.screenY);
                    this.sprite.draw(g, this.screenX - 72, this.screenY);
                    this.sprite.draw(g, this.screenX, this.screenY + 72);
                    this.sprite.draw(g, this.screenX, this.screenY - 72);
                    this.sprite.draw(g, this.screenX - 48, this.screenY -
                              48);
                    this.sprite.draw(g, this.screenX - 24, this.screenY -
                              48);
                    this.sprite.draw(g, this.screenX - 48, this.screenY -
                              24);
                    this.sprite.draw(g, this.screenX - 48, this.screenY +
                              48);
                    this.sprite.draw(g, this.screenX - 48, this.screenY +
                              24);
                    this.sprite.draw(g, this.screenX - 24, this.screenY +
                              48);
                    this.sprite.draw(g, this.screenX + 48, this.screenY -
                              48);
                    this.sprite.draw(g, this.screenX + 24, this.screenY -
                              48);
                    this.sprite.draw(g, this.screenX + 48, this.screenY -
                              24);
                    this.sprite.draw(g, this.screenX + 48, this.screenY +
                              48);
                    this.sprite.draw(g, this.screenX + 24, this.screenY +
                              48);
                    this.sprite.draw(g, this.screenX + 48, this.screenY +
                              24);
                    break;
                case 2:
                    // Nineteen copies: the centre, the two upper diagonal neighbours, all four
                    // diagonals two cells out, and a bar of three cells three cells out on each
                    // side.
                    this.sprite.draw(g, this.screenX, this.screenY);
                    this.sprite.draw(g, this.screenX - 24, this.screenY -
                              24);
                    this.sprite.draw(g, this.screenX + 24, this.screenY -
                              24);
                    this.sprite.draw(g, this.screenX - 48, this.screenY -
                              48);
                    this.sprite.draw(g, this.screenX - 48, this.screenY +
                              48);
                    this.sprite.draw(g, this.screenX + 48, this.screenY -
                              48);
                    this.sprite.draw(g, this.screenX + 48, this.screenY +
                              48);
                    this.sprite.draw(g, this.screenX - 24, this.screenY -
                              72);
                    this.sprite.draw(g, this.screenX, this.screenY - 72);
                    this.sprite.draw(g, this.screenX + 24, this.screenY -
                              72);
                    this.sprite.draw(g, this.screenX - 24, this.screenY +
                              72);
                    this.sprite.draw(g, this.screenX, this.screenY + 72);
                    this.sprite.draw(g, this.screenX + 24, this.screenY +
                              72);
                    this.sprite.draw(g, this.screenX - 72, this.screenY -
                              24);
                    this.sprite.draw(g, this.screenX - 72, this.screenY);
                    this.sprite.draw(g, this.screenX - 72, this.screenY +
                              24);
                    this.sprite.draw(g, this.screenX + 72, this.screenY -
                              24);
                    this.sprite.draw(g, this.screenX + 72, this.screenY);
                    this.sprite.draw(g, this.screenX + 72, this.screenY +
                              24);
                    break;
                case 3:
                    // Thirteen copies: the centre plus a twelve-cell outline two cells out, with
                    // no corners and with its top middle cell pushed up to three cells out.
                    this.sprite.draw(g, this.screenX, this.screenY);
                    this.sprite.draw(g, this.screenX, this.screenY - 72);
                    this.sprite.draw(g, this.screenX - 24, this.screenY -
                              48);
                    this.sprite.draw(g, this.screenX + 24, this.screenY -
                              48);
                    this.sprite.draw(g, this.screenX - 48, this.screenY -
                              24);
                    this.sprite.draw(g, this.screenX - 48, this.screenY);
                    this.sprite.draw(g, this.screenX - 48, this.screenY +
                              24);
                    this.sprite.draw(g, this.screenX + 48, this.screenY -
                              24);
                    this.sprite.draw(g, this.screenX + 48, this.screenY);
                    this.sprite.draw(g, this.screenX + 48, this.screenY +
                              24);
                    this.sprite.draw(g, this.screenX - 24, this.screenY +
                              48);
                    this.sprite.draw(g, this.screenX, this.screenY + 48);
                    this.sprite.draw(g, this.screenX + 24, this.screenY +
                              48);
                    break;
                default:
                    break;
                }
                
                break;
            case 10:
                // Two rows of four copies at cell rows 0 and 2, each shifted 12 pixels right and
                // down. They sit on the eight layer1 cells that updateState clears when this
                // animation ends.
                this.sprite.draw(g, this.screenX + 12, this.screenY + 12);
                this.sprite.draw(g, this.screenX + 24 + 12,
                          this.screenY + 12);
                this.sprite.draw(g, this.screenX + 48 + 12,
                          this.screenY + 12);
                this.sprite.draw(g, this.screenX + 72 + 12,
                          this.screenY + 12);
                this.sprite.draw(g, this.screenX + 12,
                          this.screenY + 48 + 12);
                this.sprite.draw(g, this.screenX + 24 + 12,
                          this.screenY + 48 + 12);
                this.sprite.draw(g, this.screenX + 48 + 12,
                          this.screenY + 48 + 12);
                this.sprite.draw(g, this.screenX + 72 + 12,
                          this.screenY + 48 + 12);
                break;
            default:
                break;
            }
            
        }
    }
    
    /**
     * Refreshes both positions from the sprite, then advances the current state's animation and
     * applies its end action. Most states finish when getFrame equals getFrameCount() - 1, that
     * is, on the update that lands on the last frame.
     */
    public boolean updateState()
    {
        this.posX = this.sprite.getX();
        this.posY = this.sprite.getY();
        // The map-to-screen conversion is redone on every call, so any change in mapView's mapping
        // is picked up without moving the sprite.
        this.screenX = this.game.gameData.mapView.screenX(this.posX);
        this.screenY = this.game.gameData.mapView.screenY(this.posY);
        switch (this.state) {
        case 0:
            this.sprite.update();
            if (this.sprite.getFrame() == this.sprite.getFrameCount()
                          - 1) {
                this.active = false;
                this.sprite.setAnimation((short)0);
            } else
                this.active = true;

            break;
        case 1:
            switch (this.subState) {
            case 0:
                // The sprite itself isn't moved, so the gap to targetX stays fixed while stepCount
                // grows. With speedFactor 3 and a gap of 100, this test first passes when
                // stepCount reaches 34 (3 × 34 = 102 > 100).
                if (this.speedFactor * this.stepCount >
                    Math.abs(this.targetX - this.screenX)) {
                    this.stepCount = 0;
                    this.subState = 1;
                    this.sprite.setAnimation((short)67);
                    this.sprite.setLooping(true);
                } else {
                    ++this.stepCount;
                }

                break;
            case 1:
                if (this.sprite.getFrame() == this.sprite.getFrameCount()
                              - 1) {
                    this.active = false;
                }
                break;
            }
            // In state 1 the update runs after the checks, so the last-frame test in subState 1
            // sees the frame reached on the previous call.
            this.sprite.update();
            break;
        case 2:
            this.sprite.update();
            if (this.sprite.getFrame() == this.sprite.getFrameCount()
                          - 1) {
                this.active = false;
                this.sprite.setAnimation((short)0);
                // Only when this roll is below 60, the cell under the anchor gets one of the
                // current stage's two spawnTable values. A type-4 Decoration is then added 12
                // pixels above the anchor, and mapView.needsRedraw is raised.
                if (GraphicsUtil.randomInRange(0, 100) < 60) {
                    // The remainder of a raw nextInt chooses the column: remainders above 50 take
                    // column 0, all others take column 1.
                    this.game.gameData.mapView.layer2[this.posY / 24][this.posX
                            / 24] =
                                  (byte)((GraphicsUtil.random.nextInt() % 100 >
                                              50) ?
                                             this.spawnTable[this.game.gameData.stageId][0] :
                                             this.spawnTable[this.game.gameData.stageId][1]);
                    final Decoration decoration = new Decoration(this.game);
                    decoration.init();
                    decoration.setType(4);
                    decoration.setPosition(this.posX, this.posY - 12);
                    this.game.gameData.addDecoration(decoration);
                    this.game.gameData.mapView.needsRedraw = true;
                }
            } else {
                this.active = true;
            }
            break;
        case 3:
            this.sprite.update();
            switch (this.phase) {
            case 0:
                // Phase 0 deactivates and rewinds to frame 0. Phases 1 and 3 only deactivate.
                if (this.sprite.getFrame() == this.sprite.getFrameCount()
                              - 1) {
                    this.active = false;
                    this.sprite.setFrame((byte)0);
                }
                break;
            case 1:
                if (this.sprite.getFrame() == this.sprite.getFrameCount()
                              - 1) {
                    this.active = false;
                }
                break;
            case 2:
                if (this.sprite.getFrame() == this.sprite.getFrameCount()
                              - 1) {
                    // At its last frame, phase 2 finishes if player.upgradeLevels[6] is at most 6.
                    // Otherwise it moves to phase 3 and replays from frame 0, so active stays true
                    // for a second pass.
                    if (this.game.gameData.player.upgradeLevels[6] <= 6) {
                        this.active = false;
                    } else {
                        this.phase = 3;
                        this.sprite.setFrame((byte)0);
                    }
                }
                break;
            case 3:
                if (this.sprite.getFrame() == this.sprite.getFrameCount()
                              - 1) {
                    this.active = false;
                }
                break;
            }
            break;
        case 4:
            this.sprite.update();
            if (this.sprite.getFrame() == this.sprite.getFrameCount()
                          - 1) {
                this.active = false;
            }
            break;
        case 5:
            this.sprite.update();
            switch (this.stage) {
            case 0:
                if (this.sprite.getFrame() == this.sprite.getFrameCount()
                              - 1) {
                    // Stage 0 ends by moving to stage 1 and restarting the animation, so active
                    // stays true. It edits three layer2 cells in rows 2 and 3 below the anchor.
                    // Each edited cell gets a type-4 Decoration placed 12 pixels above that cell's
                    // pixel position.
                    this.stage = 1;
                    this.sprite.setFrame((byte)0);
                    // Cell indices add whole-cell offsets to posX/24 and posY/24. The Decoration
                    // positions add the same offsets times 24 to posX and posY.
                    this.game.gameData.mapView.layer2[this.posY / 24 + 3][this.posX
                            / 24] = 0;

                    final Decoration decoration = new Decoration(this.game);
                    decoration.init();
                    decoration.setType(4);
                    decoration.setPosition(this.posX, this.posY + 72 - 12);
                    this.game.gameData.addDecoration(decoration);

                    this.game.gameData.mapView.layer2[this.posY / 24 + 2][this.posX
                            / 24 + 2] = 8;

                    final Decoration decoration2 = new Decoration(this.game);
                    decoration2.init();
                    decoration2.setType(4);
                    decoration2.setPosition(this.posX + 48, this.posY + 48 - 12);
                    this.game.gameData.addDecoration(decoration2);

                    this.game.gameData.mapView.layer2[this.posY / 24 + 3][this.posX
                            / 24 + 1] = 0;

                    final Decoration decoration3 = new Decoration(this.game);
                    decoration3.init();
                    decoration3.setType(4);
                    decoration3.setPosition(this.posX + 24, this.posY + 72 - 12);
                    this.game.gameData.addDecoration(decoration3);

                    this.game.gameData.mapView.needsRedraw = true;
                }
                break;
            case 1:
                if (this.sprite.getFrame() == this.sprite.getFrameCount()
                              - 1) {
                    // Stage 1 ends the effect and edits six layer2 cells, each with its own type-4
                    // Decoration. Relative to the anchor they are row 0 at columns 0 and 1, row 1
                    // column 2, row 4 at columns 1 and 3, and row 5 column 2.
                    this.active = false;
                    this.game.gameData.mapView.layer2[this.posY / 24 + 0][this.posX
                            / 24] = 8;
                    final Decoration decoration = new Decoration(this.game);
                    decoration.init();
                    decoration.setType(4);
                    decoration.setPosition(this.posX, this.posY - 12);
                    this.game.gameData.addDecoration(decoration);

                    this.game.gameData.mapView.layer2[this.posY / 24 + 1][this.posX
                            / 24 + 2] = 8;
                    final Decoration decoration2 = new Decoration(this.game);
                    decoration2.init();
                    decoration2.setType(4);
                    decoration2.setPosition(this.posX + 48, this.posY + 24 - 12);
                    this.game.gameData.addDecoration(decoration2);

                    this.game.gameData.mapView.layer2[this.posY / 24 + 0][this.posX
                            / 24 + 1] = 0;
                    final Decoration decoration3 = new Decoration(this.game);
                    decoration3.init();
                    decoration3.setType(4);
                    decoration3.setPosition(this.posX + 24, this.posY - 12);
                    this.game.gameData.addDecoration(decoration3);

                    this.game.gameData.mapView.layer2[this.posY / 24 + 4][this.posX
                            / 24 + 1] = 8;
                    final Decoration decoration4 = new Decoration(this.game);
                    decoration4.init();
                    decoration4.setType(4);
                    decoration4.setPosition(this.posX + 24, this.posY + 96 - 12);
                    this.game.gameData.addDecoration(decoration4);

                    this.game.gameData.mapView.layer2[this.posY / 24 + 5][this.posX
                            / 24 + 2] = 8;
                    final Decoration decoration5 = new Decoration(this.game);
                    decoration5.init();
                    decoration5.setType(4);
                    decoration5.setPosition(this.posX + 48, this.posY + 120 - 12);
                    this.game.gameData.addDecoration(decoration5);

                    this.game.gameData.mapView.layer2[this.posY / 24 + 4][this.posX
                            / 24 + 3] = 0;
                    final Decoration decoration6 = new Decoration(this.game);
                    decoration6.init();
                    decoration6.setType(4);
                    decoration6.setPosition(this.posX + 72, this.posY + 96 - 12);
                    this.game.gameData.addDecoration(decoration6);

                    this.game.gameData.mapView.needsRedraw = true;
                }
            }
            break;
        case 6:
            this.sprite.update();
            if (this.sprite.getFrame() == this.sprite.getFrameCount()
                          - 1) {
                this.active = false;
            }
            break;
        case 7:
            this.sprite.update();
            if (this.sprite.getFrame() == this.sprite.getFrameCount()
                          - 1) {
                this.active = false;
            }
            break;
        case 8:
            this.sprite.update();
            if (this.sprite.getFrame() == this.sprite.getFrameCount()
                          - 1) {
                this.active = false;
            }
            break;
        case 9:
            // Every phase ends the same way, rewinding to frame 0 and deactivating. Only paint
            // tells the phases apart.
            switch (this.phase) {
            case 0:
                this.sprite.update();
                if (this.sprite.getFrame() == this.sprite.getFrameCount()
                              - 1) {
                    this.sprite.setFrame((byte)0);
                    this.active = false;
                }
                break;
            case 1:
                this.sprite.update();
                if (this.sprite.getFrame() == this.sprite.getFrameCount()
                              - 1) {
                    this.sprite.setFrame((byte)0);
                    this.active = false;
                }
                break;
            case 2:
                this.sprite.update();
                if (this.sprite.getFrame() == this.sprite.getFrameCount()
                              - 1) {
                    this.sprite.setFrame((byte)0);
                    this.active = false;
                }
                break;
            case 3:
                this.sprite.update();
                if (this.sprite.getFrame() == this.sprite.getFrameCount()
                              - 1) {
                    this.sprite.setFrame((byte)0);
                    this.active = false;
                }
                break;
            }
            break;
        case 10:
            this.sprite.update();
            if (this.sprite.getFrame() == this.sprite.getFrameCount()
                          - 1) {
                this.active = false;
                this.sprite.setFrame((byte)0);
                // clear two rows of four tiles
                this.game.gameData.mapView.layer1[(this.posY + 48)
                      / 24][this.posX / 24] = -1;
                this.game.gameData.mapView.layer1[(this.posY + 48)
                      / 24][(this.posX + 24) / 24] = -1;
                this.game.gameData.mapView.layer1[(this.posY + 48)
                      / 24][(this.posX + 48) / 24] = -1;
                this.game.gameData.mapView.layer1[(this.posY + 48)
                      / 24][(this.posX + 72) / 24] = -1;
                this.game.gameData.mapView.layer1[this.posY / 24][this.posX
                        / 24] = -1;
                this.game.gameData.mapView.layer1[this.posY / 24][(this.posX + 24)
                        / 24] =
                              -1;
                this.game.gameData.mapView.layer1[this.posY / 24][(this.posX + 48)
                        / 24] =
                              -1;
                this.game.gameData.mapView.layer1[this.posY / 24][(this.posX + 72)
                        / 24] =
                              -1;
                this.game.gameData.mapView.needsRedraw = true;
            }
            break;
        default:
            break;
        }
        // Returns the flag as this call left it. For states outside 0 to 10 it is returned
        // unchanged.
        return this.active;
    }
}
