/*
 * Runs one short map effect at a time through a single AnimatedSprite, with curState choosing
 * among ten effect ids. loadSprite must run first, because every other method uses the sprite it
 * builds from world.hud's animation data. setAnim then stores the id and picks its looping
 * animation, and setPointers places the sprite in map coordinates, restarts that id's phase and
 * runs one update. Each frame, update advances the effect, converts its position to screen
 * coordinates through world.hud.mapView, and clears active when the effect ends, for some ids
 * after editing map tiles. draw renders only while active; cState, secondstate and thirdstate hold
 * the phases of the swipe, exit and fire ids.
 */
import javax.microedition.lcdui.Graphics;

public class Stage
{
    /** The effect's sprite. */
    public AnimatedSprite sprite = null;

    /** The screen x. */
    public int screenX = 0;

    /** The screen y. */
    public int screenY = 0;

    /* State machine parameters */
    /** Random x offset, chosen when the storm effect is placed. */
    private byte xOffset4 = 0;
    /** Random y offset, chosen when the storm effect is placed. */
    private byte yOffset4 = 0;
    /** The x. */
    public int x = 0;
    /** The y. */
    public int y = 0;
    /** The v. */
    public int v = 0;

    /** Screen point the swipe is measured against. */
    public final int sX = 88, sY = 130;

    /** The frame counter. */
    public int frameCounter = 0;

    /** The active. */
    public boolean active = true;

    /** The world. */
    public World world = null;

    /** The holdtime. */
    public int holdtime = 0;

    /** The firststate. */
    public int firststate = 0;

    /** The current effect. */
    public int curState = 0;

    /** Sub-state of the swipe effect. */
    public int cState = 0;

    /** Sub-state of the exit and storm effects. */
    public int secondstate = 0;

    /** Sub-state of the fire effect. */
    public int thirdstate = 0;

    /** Animation id for each effect. */
    public byte state[] = new byte[]{28, 27, 27, 27, 28, 27, 29, 27, 27, 27};

    /** Counts the frames of the flashing effects. */
    int flashCounter = 0;

    /**
     * Constructor.
     * 
     * @param _world
     *            The world.
     */
    public Stage(World _world)
    {
        // world is stored before init so later calls can reach world.hud. init does not create the
        // sprite, so loadSprite is still needed before setAnim, setPointers, update or draw.
        world = _world;
        init();
    }

    /**
     * Initialize the sprite.
     */
    public void init()
    {
        // Resets only visibility and positions. curState, the phase fields, frameCounter and
        // flashCounter keep their values until setAnim and setPointers run.
        active = true;
        screenX = 0;
        screenY = 0;
        x = 0;
        y = 0;
    }

    /**
     * Load the sprite stuff.
     */
    public void loadSprite()
    {
        // The old sprite reference is dropped and a collection requested before the new sprite is
        // built, so the previous sprite's memory can be reclaimed before the new allocation.
        sprite = null;
        System.gc();
        sprite = new AnimatedSprite(world.hud.animData, world.hud.animImageSets,
                world.hud.animFrames);
    }

    /**
     * Place the effect at a map position and update it.
     */
    public void setPointers(int x, int y)
    {
        // Switches on the id stored by setAnim, so setAnim must be called first. Every id places
        // the sprite at the given map point, and ids 1, 3, 5 and 9 also restart their own phase.
        // An id outside 0..9 leaves the sprite where it was.
        switch (curState)
        {
            case 0:
            case 2:
            {
                sprite.setPosition(x, y);
                break;
            }

            case 1: // Swipe
            {
                sprite.setPosition( x, y );
                cState = 0;
                break;
            }

            case 3: // Exit
            {
                sprite.setPosition( x, y );
                secondstate = 0;
                break;
            }

            case 4: // Doze
            {
                sprite.setPosition( x, y );
                break;
            }

            case 5: // Fire
            {
                sprite.setPosition( x, y );
                thirdstate = 0;
                break;
            }

            case 6: // Zombie
            {
                sprite.setPosition( x, y );
                break;
            }

            case 7: // Vampire
            {
                sprite.setPosition( x, y );
                break;
            }

            case 8: // Wolf
            {
                sprite.setPosition( x, y );
                break;
            }

            case 9: // Storm
            {
                // Storm restarts its count here. Because the update at the end of this method
                // already counts one, the storm ends after ten more updates, when the counter
                // reaches 11.
                secondstate = 0;
                flashCounter = 0;
                // Offsets are picked at random: 1..4 for x and 1..5 for y, with both ends included
                // by GameUtil.randomInt.
                xOffset4 = (byte) GameUtil.randomInt( 1, 4 );
                yOffset4 = (byte) GameUtil.randomInt( 1, 5 );
                sprite.setPosition( x, y );
                break;
            }
        }

        // Running one update straight away fills x, y, screenX and screenY from the new position,
        // so a draw before the next frame uses the right screen point. It also advances the effect
        // by one step.
        update();
    }

    /**
     * Set the swipe speed.
     */
    public void setSpeed(int _v)
    {
        // Only the swipe id takes a speed; for any other current id the call has no effect, so
        // setAnim(1) must come before setSpeed. v is in pixels per frame and feeds the travel test
        // in update (v times frameCounter).
        switch (curState)
        {
            case 1: // Swipe
            {
                v = _v;
                break;
            }
        }
    }

    /**
     * Start the effect with the given id.
     */
    public void setAnim(short anim)
    {
        // The id is stored even when it is outside 0..9, and then no animation is changed. Every
        // listed id does the same thing: it looks up its animation number in state and makes it
        // loop. So ids 0 and 4 play 28, id 6 plays 29 and all others play 27.
        curState = anim;

        switch (curState)
        {
            case 0: //Fireball
            {
                sprite.setAnimation( (short)state[curState] );
                sprite.setLoop( true );
                break;
            }
            
            case 1: //Swipe
            {
                sprite.setAnimation( (short)state[curState] );
                sprite.setLoop( true );
                break;
            }

            case 2: // Hole Black
            {
                sprite.setAnimation( (short)state[curState] );
                sprite.setLoop( true );
                break;
            }

            case 3: // Exit
            {
                sprite.setAnimation( (short)state[curState] );
                sprite.setLoop( true );

                break;
            }

            case 4: // Doze
            {
                sprite.setAnimation( (short)state[curState] );
                sprite.setLoop( true );
                break;
            }
            
            case 5: //Fire
            {
                sprite.setAnimation( (short)state[curState] );
                sprite.setLoop( true );
                break;
            }
            
            case 6: //Zombie
            {
                sprite.setAnimation( (short)state[curState] );
                sprite.setLoop( true );
                break;
            }
            
            case 7: //Vampire
            {
                sprite.setAnimation( (short)state[curState] );
                sprite.setLoop( true );
                break;
            }
            
            case 8: //Wolf
            {
                sprite.setAnimation( (short)state[curState] );
                sprite.setLoop( true );
                break;
            }
            
            case 9: //Storm
            {
                sprite.setAnimation( (short)state[curState] );
                sprite.setLoop( true );
                
                break;
            }
        }
    }

    /**
     * Draw the sprite.
     * 
     * @param g
     *            The Graphics object to draw to.
     */
    public void draw(Graphics g)
    {
        // Nothing is drawn once update has cleared active. All positions are the screen
        // coordinates computed by the latest update.
        if( active )
        {
            switch (curState)
            {
                case 0: // Draw the fireball
                {
                    sprite.draw( g, screenX, screenY );
                    break;
                }

                case 1: //Swipe
                {
                    // The swipe slope divides by the horizontal distance to the fixed point (sX,
                    // sY), so a sprite exactly at screen x 88 returns early to avoid dividing by
                    // zero.
                    if( sX - screenX == 0 )
                        return;
                    
                    int distance_covered = v * frameCounter;// distance covered
                    // The slope is kept as an integer scaled by 10000 before it is multiplied by
                    // the distance travelled. Example: screenX 48 and screenY 50 give 80 * 10000 /
                    // 40 = 20000; with v 2 and frameCounter 3 that becomes 20000 * 6 / 10000 = 12
                    // pixels.
                    int width_covered = ((sY - screenY) * 10000 / (sX - screenX)) * v * frameCounter / 10000;//distance X covered (relative width)
                    switch (cState)
                    {
                        case 0:
                        {
                            break;
                        }
                    }
                    
                    break;
                }

                case 2: // Hole Black
                {
                    sprite.draw( g, screenX, screenY );
                    break;
                }
                
                case 3: // Exit
                {
                    // Phases 0 and 2 draw one copy at the sprite's point; the explosion phase
                    // draws a pattern of copies around it.
                    switch (secondstate)
                    {
                        case 0:
                        {
                            sprite.draw( g, screenX, screenY );
                            break;
                        }
                        
                        case 1: //Explosion
                        {
                            // The explosion grows with hero.stats[7]. A value up to 3 gives four
                            // copies 16 pixels away on the axes, and up to 6 adds the four
                            // diagonals for eight. Anything higher adds a second ring 32 pixels
                            // out, for sixteen copies.
                            if( world.hud.hero.stats[7] <= 3 )
                            {
                                //1
                                sprite.draw( g, screenX, screenY + 16 );
                                sprite.draw( g, screenX, screenY - 16 );
                                sprite.draw( g, screenX + 16, screenY );
                                sprite.draw( g, screenX - 16, screenY );
                                
                            }else if( world.hud.hero.stats[7] <= 6 )
                            {
                                //2
                                sprite.draw( g, screenX, screenY + 16 );
                                sprite.draw( g, screenX, screenY - 16 );
                                sprite.draw( g, screenX + 16, screenY );
                                sprite.draw( g, screenX - 16, screenY );
                                
                                sprite.draw( g, screenX + 16, screenY + 16 );
                                sprite.draw( g, screenX - 16, screenY - 16 );
                                sprite.draw( g, screenX + 16, screenY - 16 );
                                sprite.draw( g, screenX - 16, screenY + 16 );
                                
                            }else
                            {
                                //3
                                sprite.draw( g, screenX, screenY + 16 );
                                sprite.draw( g, screenX, screenY - 16 );
                                sprite.draw( g, screenX + 16, screenY );
                                sprite.draw( g, screenX - 16, screenY );
                                
                                sprite.draw( g, screenX + 16, screenY + 16 );
                                sprite.draw( g, screenX - 16, screenY - 16 );
                                sprite.draw( g, screenX + 16, screenY - 16 );
                                sprite.draw( g, screenX - 16, screenY + 16 );

                                sprite.draw( g, screenX, (screenY + 16 + 16) );
                                sprite.draw( g, screenX, (screenY - 16 - 16) );
                                sprite.draw( g, screenX + 16 + 16, screenY);
                                sprite.draw( g, screenX - 16 - 16, screenY );
                                
                                sprite.draw( g, screenX + 16 + 16, (screenY + 16 + 16));
                                sprite.draw( g, screenX - 16 - 16, (screenY - 16 - 16));
                                sprite.draw( g, screenX + 16 + 16, (screenY - 16 - 16));
                                sprite.draw( g, screenX - 16 - 16, (screenY + 16 + 16));
                            }

                            break;
                        }
                        
                        case 2:
                        {
                            sprite.draw( g, screenX, screenY );
                            break;
                        }
                    }

                    break;
                }

                case 4: //Doze
                {
                    sprite.draw( g, screenX, screenY );

                    break;
                }

                case 5: // Fire Wall
                {
                    // flashCounter goes up once per update, so the white fill appears on counts 2,
                    // 5, 8 and so on. The clip is widened to 176 by 208 first, so a smaller clip
                    // left by an earlier clipped draw cannot limit the fill.
                    if(flashCounter % 3 == 2) // flash white every third frame
                    {
                        g.setClip( 0, 0, 176, 208 );
                        g.setColor( 0xffffff );
                        g.fillRect( 0, 0, 176, 208 );
                    }
                    break;
                }
                
                case 6: // Zombie
                {
                    sprite.draw( g, screenX, screenY );
                    break;
                }
                
                case 7: // Vampire
                {
                    // Draws thirteen copies: a plus sign reaching 48 pixels (two steps of 24) each
                    // way, the centre, and the four diagonal neighbours at 24 pixels.
                    sprite.draw( g, screenX, screenY - 24 * 1 );
                    sprite.draw( g, screenX, screenY - 24 * 2 );

                    sprite.draw( g, screenX, screenY + 24 * 1 );
                    sprite.draw( g, screenX, screenY + 24 * 2 );

                    sprite.draw( g, screenX - 24 * 1, screenY );
                    sprite.draw( g, screenX - 24 * 2, screenY );
                    sprite.draw( g, screenX + 24 * 1, screenY );
                    sprite.draw( g, screenX + 24 * 2, screenY );

                    sprite.draw( g, screenX, screenY );

                    sprite.draw( g, screenX - 24 * 1, screenY - 24 * 1 );
                    sprite.draw( g, screenX - 24 * 1, screenY + 24 * 1 );
                    sprite.draw( g, screenX + 24 * 1, screenY - 24 * 1 );
                    sprite.draw( g, screenX + 24 * 1, screenY + 24 * 1 );
                    break;
                }
                
                case 8: // Wolf
                {
                    // Draws nine copies on a 3 by 3 grid with 24 pixel spacing around the centre.
                    sprite.draw( g, screenX, screenY - 24 * 1 );
                    sprite.draw( g, screenX, screenY + 24 * 1 );

                    sprite.draw( g, screenX - 24 * 1, screenY );
                    sprite.draw( g, screenX + 24 * 1, screenY );

                    sprite.draw( g, screenX, screenY );

                    sprite.draw( g, screenX - 24 * 1, screenY - 24 * 1 );
                    sprite.draw( g, screenX - 24 * 1, screenY + 24 * 1 );
                    sprite.draw( g, screenX + 24 * 1, screenY - 24 * 1 );
                    sprite.draw( g, screenX + 24 * 1, screenY + 24 * 1 );
                    break;
                }
                
                case 9: // Storm
                {
                    // Same flash rule as the fire id. The storm's count runs from 1 to 11, so the
                    // screen flashes at counts 2, 5 and 8; at 11 update has already cleared
                    // active.
                    if(flashCounter % 3 == 2) // flash white every third frame
                    {
                        g.setClip( 0, 0, 176, 208 );
                        g.setColor( 0xffffff );
                        g.fillRect( 0, 0, 176, 208 );
                    }
                    break;
                }
            }
        }
    }

    /**
     * Advance the effect by one frame.
     * 
     * @return Whether the effect is still active.
     */
    public boolean update()
    {
        // Position is re-read from the sprite and converted each frame, so the effect stays on its
        // map cell while the view scrolls.
        x = sprite.getX(); // map coordinates
        y = sprite.getY();
        screenX = world.hud.mapView.getScreenX( x ); // screen coordinates
        screenY = world.hud.mapView.getScreenY( y );
        // Update the current state.
        switch (curState)
        {
            case 0:
            {
                // Ids 0 and 2 test the frame after advancing. On reaching the last frame they
                // clear active and reset to animation 0, so that last frame is never drawn.
                sprite.advance();
                if( sprite.getFrame() == sprite.getFrameCount() - 1 ) // last frame
                {
                    active = false;
                    sprite.setAnimation( (short)0 );
                } else
                {
                    active = true;
                }
                break;
            }

            case 1: // Swipe
            {
                switch (cState)
                {
                    case 0:
                    {
                        // Travel phase: frameCounter counts frames until v times it passes the
                        // horizontal distance to sX. Example: screenX 40 gives distance 48; with v
                        // 5 the counter runs 0..9, and at 10 (50 > 48) it resets and the end phase
                        // begins. With v 0 the test never passes.
                        if( (v * frameCounter) > Math.abs( sX - screenX ) )
                        {
                            frameCounter = 0;
                            cState = 1;
                            sprite.setLoop( true );
                        } else
                        {
                            frameCounter++;
                        }
                        break;
                    }

                    case 1:
                    {
                        // End phase: the effect stops when the looping animation reaches its last
                        // frame. Unlike ids 0 and 2, the swipe advances after its checks, so the
                        // test sees the frame that was shown last.
                        if( sprite.getFrame() == (sprite.getFrameCount() - 1) )
                        {
                            active = false;
                        }
                        break;
                    }
                }

                sprite.advance();
                break;
            }

            case 2:
            {
                sprite.advance();
                if( sprite.getFrame() == sprite.getFrameCount() - 1 ) // last frame
                {
                    active = false;
                    sprite.setAnimation( (short)0 );
                } else
                {
                    active = true;
                }
                break;
            }

            case 3: // Exit 
            {
                sprite.advance();

                switch (secondstate)
                {
                    case 0:
                    {
                        // When the opening animation finishes, the exit rewinds to frame 0 for the
                        // explosion phase and rewrites the mid-layer tile under the sprite.
                        // midLayer is indexed row then column with 16 pixel tiles, so map point
                        // (40, 70) edits midLayer[4][2].
                        if( sprite.getFrame() == (sprite.getFrameCount() - 1) )
                        {
                            secondstate = 1;
                            sprite.setFrame( (byte)0 );
                            // Stages 0 and 1 clear the tile to 0, and stages 2 to 4 choose between
                            // two tile values. Any other stage id leaves the tile unchanged but
                            // still sets isDirty.
                            switch (world.hud.stageId)
                            {
                                case 0:
                                case 1:
                                {
                                    world.hud.mapView.midLayer[y / 16][x / 16] = 0;
                                    break;
                                }

                                case 2:
                                {
                                    // nextInt() may be negative, so the remainder lies in -99..99
                                    // and only 51..99 selects the first value. The second value
                                    // therefore comes up about three times in four.
                                    world.hud.mapView.midLayer[y / 16][x / 16] = (byte)((GameUtil.random.nextInt() % 100) > 50 ? 0
                                            : 8);
                                    break;
                                }

                                case 3:
                                {
                                    world.hud.mapView.midLayer[y / 16][x / 16] = (byte)((GameUtil.random.nextInt() % 100) > 50 ? 0
                                            : 5);
                                    break;
                                }

                                case 4:
                                {
                                    world.hud.mapView.midLayer[y / 16][x / 16] = (byte)((GameUtil.random.nextInt() % 100) > 50 ? 6
                                            : 7);
                                    break;
                                }
                            }
                            world.hud.mapView.isDirty = true;
                        }
                        break;
                    }

                    case 1: // Exit explosive
                    {
                        if( sprite.getFrame() == (sprite.getFrameCount() - 1) )
                        {
                            active = false;
                        }
                        break;
                    }

                    case 2: // Exit teleport 
                    {
                        if( sprite.getFrame() == (sprite.getFrameCount() - 1) )
                        {
                            // After the teleport animation, a hero.stats[6] of 6 or less ends the
                            // effect. A higher value rewinds into the grow phase, which ends on
                            // its own last frame.
                            if( world.hud.hero.stats[6] <= 6 )
                            {
                                active = false;
                            } else
                            {
                                secondstate = 3;
                                sprite.setFrame( (byte)0 );
                            }
                        }
                        break;
                    }

                    case 3: // Exit grow
                    {
                        if( sprite.getFrame() == (sprite.getFrameCount() - 1) )
                        {
                            active = false;
                        }
                        break;
                    }
                }
                break;
            }
            case 4:
            {
                // Ids 4, 6, 7 and 8 each end as soon as the animation reaches its last frame, with
                // no map edits.
                sprite.advance(); // ends when last frame
                if( sprite.getFrame() == sprite.getFrameCount() - 1 ) // last frame
                {
                    active = false;
                }

                break;
            }

            case 5:
            {
                // Fire plays its animation twice. The first pass ends by editing three tiles below
                // and to the right of the sprite's cell; the second ends the effect and edits six
                // more. These cells reach 5 rows down and 3 columns right, so the sprite must sit
                // far enough from the map's lower and right edges for those indexes to exist.
                sprite.advance(); // ends when last frame
                flashCounter++; // drives the white flash in draw
                
                switch (thirdstate)
                {
                    case 0:
                    {
                        if( sprite.getFrame() == (sprite.getFrameCount() - 1) )
                        {
                            thirdstate = 1;
                            sprite.setFrame( (byte)0 );
                            world.hud.mapView.midLayer[y / 16 + 3][x / 16] = 0;
                            world.hud.mapView.midLayer[y / 16 + 2][x / 16 + 2] = 8;
                            world.hud.mapView.midLayer[y / 16 + 3][x / 16 + 1] = 0;
                            world.hud.mapView.isDirty = true;
                        }
                        break;
                    }

                    case 1:
                    {
                        if( sprite.getFrame() == sprite.getFrameCount() - 1 )
                        {
                            active = false;
                            world.hud.mapView.midLayer[y / 16 + 0][x / 16] = 8;
                            world.hud.mapView.midLayer[y / 16 + 1][x / 16 + 2] = 8;
                            world.hud.mapView.midLayer[y / 16 + 0][x / 16 + 1] = 0;
                            world.hud.mapView.midLayer[y / 16 + 4][x / 16 + 1] = 8;
                            world.hud.mapView.midLayer[y / 16 + 5][x / 16 + 2] = 8;
                            world.hud.mapView.midLayer[y / 16 + 4][x / 16 + 3] = 0;
                            world.hud.mapView.isDirty = true;
                        }
                        break;
                    }
                }
                
                break;
            }

            case 6: //Zombie
            {
                sprite.advance(); // ends when last frame
                
                if( sprite.getFrame() == sprite.getFrameCount() - 1 )
                {
                    active = false;
                }
                
                break;
            }

            case 7: //Vampire
            {
                sprite.advance(); // ends when last frame
                
                if( sprite.getFrame() == sprite.getFrameCount() - 1 )
                {
                    active = false;
                }
                
                break;
            }

            case 8: //Wolf
            {
                sprite.advance(); // ends when last frame
                
                if( sprite.getFrame() == sprite.getFrameCount() - 1 )
                {
                    active = false;
                }
                
                break;
            }

            case 9: //Storm
            {
                // Storm never advances its sprite and runs on flashCounter alone, so its length is
                // fixed whatever the animation's length.
                flashCounter++; // ends after a fixed number of frames
                
                if( flashCounter > 10 )
                {
                    active = false;
                }
                
                break;
            }

        }

        // The return value mirrors active, so a caller can drop the effect once this returns
        // false.
        return active;
    }
}
