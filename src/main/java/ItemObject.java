/*
 * Represents one collectible on the map. createSprite builds its animation from the game screen's
 * shared animation data and must run before setItemId or setPosition, which both use the sprite.
 * setItemId picks a looping animation, and setPosition projects the sprite to screen coordinates
 * and 24-pixel tile coordinates. isAt compares those tiles with the player's, and applyItemEffect
 * changes the player according to the id.
 */
import javax.microedition.lcdui.Graphics;

public class ItemObject extends Widget {
    public GameCanvas m_App = null;
    public AnimPlayer m_Sprite = null;
    public Rect m_rectCurrentAnim = null;
    public int m_iItemScreenX = 0;
    public int m_iItemScreenY = 0;
    public int m_iItemY = 0;
    public int m_iItemX = 0;
    /**
     * These defaults differ from the values resetState sets, which take over once createSprite has
     * run.
     */
    public int miHitRectX = 12;
    public int miHitRectWidth = 12;
    public int miHitRectY = 12;
    public int miHitRectHeight = 12;
    public int m_iItemID = 0;
    public ItemObject( GameCanvas app)
    {
        m_App = app;
        GraphicsUtil.logMessage("*********M_Item**********");
    }
    public void createSprite()
    {
        GraphicsUtil.logMessage("*********M_Item Creat start**********");
        m_Sprite = new AnimPlayer(m_App.gameData.animData,
                m_App.gameData.animImageData,
                m_App.gameData.animFrames);
        m_rectCurrentAnim = new Rect();
        resetState();
        GraphicsUtil.logMessage("*********M_Item Creat finish**********");
    }
    /**
     * The hit box extends miHitRectX to the left and miHitRectY upward from the screen point; with
     * these values it spans 22 by 20 pixels.
     */
    public void resetState()
    {
        m_iItemScreenX = 0;
        m_iItemScreenY = 0;
        miHitRectX = 12;
        miHitRectWidth = 10;
        miHitRectY = 10;
        miHitRectHeight = 10;
    }
    
    /**
     * Ids 0..6 use animations 20..26 (id plus 20), 7 uses 45, 8..10 use 71..73 and 11..13 use
     * 68..70. Any other id is still stored but leaves the sprite's current animation in place.
     */
    public void setItemId(short iItemId)
    {
        GraphicsUtil.logMessage("*********setItemId start**********");
        m_iItemID = iItemId;
        switch(m_iItemID)
        {
        case 0:
        {
            m_Sprite.setAnimation((short) 20);
            m_Sprite.setLooping(true);
            break;
        }
        case 1:
        {
            m_Sprite.setAnimation((short) 21);
            m_Sprite.setLooping(true);
            break;
        }
        case 2:
        {
            m_Sprite.setAnimation((short) 22);
            m_Sprite.setLooping(true);
            break;
        }
        case 3:
        {
            m_Sprite.setAnimation((short) 23);
            m_Sprite.setLooping(true);
            break;
        }
        case 4:
        {
            m_Sprite.setAnimation((short) 24);
            m_Sprite.setLooping(true);
            break;
        }
        case 5:
        {
            m_Sprite.setAnimation((short) 25);
            m_Sprite.setLooping(true);
            break;
        }
        case 6:
        {
            m_Sprite.setAnimation((short) 26);
            m_Sprite.setLooping(true);
            break;
        }
        case 7:
        {
            m_Sprite.setAnimation((short) 45);
            m_Sprite.setLooping(true);
            break;
        }
        case 8:
        {
            m_Sprite.setAnimation((short) 71);
            m_Sprite.setLooping(true);
            break;
        }
        case 9:
        {
            m_Sprite.setAnimation((short) 72);
            m_Sprite.setLooping(true);
            break;
        }
        case 10:
        {
            m_Sprite.setAnimation((short) 73);
            m_Sprite.setLooping(true);
            break;
        }
        case 11:
            m_Sprite.setAnimation((short) 68);
            m_Sprite.setLooping(true);
            break;
        case 12:
            m_Sprite.setAnimation((short) 69);
            m_Sprite.setLooping(true);
            break;
        case 13:
            m_Sprite.setAnimation((short) 70);
            m_Sprite.setLooping(true);
            break;
        default:
            break;
        }
        GraphicsUtil.logMessage("*********setItemId finish**********");
    }
    /**
     * Ids 0..3 add a weapon built from row 0 of the weapon table, taking columns 2, 3, 0 and 1 in
     * that order. Id 4 heals by half of limits[2] with integer division, so 75 heals 37. Id 6
     * sets a new status with value 25. Ids 8..10 write their own id into event queue slots 0..2.
     * All other ids change nothing here.
     */
    public void applyItemEffect()
    {
        switch(m_iItemID)
        {
        case 0:
            m_App.gameData.player.addWeapon(new Weapon(m_App,m_App.gameData.gameText.weaponTable[0][2]));
            break;
        case 1:
            m_App.gameData.player.addWeapon(new Weapon(m_App,m_App.gameData.gameText.weaponTable[0][3]));
            break;
        case 2:
            m_App.gameData.player.addWeapon(new Weapon(m_App,m_App.gameData.gameText.weaponTable[0][0]));
            break;
        case 3:
            m_App.gameData.player.addWeapon(new Weapon(m_App,m_App.gameData.gameText.weaponTable[0][1]));
            break;
        case 4:
        {
            int iBoost = m_App.gameData.player.limits[2]/2;
            m_App.gameData.player.heal(iBoost);
            break;
        }
        case 6:
        {
            m_App.gameData.player.doubleDamage = true;
            m_App.gameData.player.doubleDamageTime = 25;            
        }

        break;

        case 8:
            m_App.gameData.player.pendingKeys[0] = 8;
            break;
        case 9:
            m_App.gameData.player.pendingKeys[1] = 9;
            break;
        case 10:
            m_App.gameData.player.pendingKeys[2] = 10;
            break;

        default:
            break;
        }
    }


    public void setPosition(int iX,int iY)
    {
        m_Sprite.setPosition(iX, iY);
        updatePosition();
    }
    /**
     * Keeps the screen position, the inherited originX and originY, and the tile coordinates in step with
     * the sprite's top-left corner. Tiles are 24 pixels, so a top-left x of 100 is tile column 4.
     * update is called only while the hit box is on screen.
     */
    public void updatePosition()
    {
        m_iItemScreenX = m_App.gameData.mapView.screenX(m_Sprite.getX());
        m_iItemScreenY = m_App.gameData.mapView.screenY(m_Sprite.getY());
        originX = m_Sprite.getX();
        originY = m_Sprite.getY();
        m_iItemY = m_Sprite.getY()/24;
        m_iItemX = m_Sprite.getX()/24;
        if (m_App.gameData.isOnScreen(m_iItemScreenX-miHitRectX,m_iItemScreenY-miHitRectY,miHitRectX+miHitRectWidth,miHitRectY+miHitRectHeight))
        {
            m_Sprite.update();
        }
    }
    /**
     * Uses the same on-screen test as updatePosition and draws at the screen point cached by the
     * last updatePosition call.
     */
    private void drawItem(Graphics g)
    {
        if (m_App.gameData.isOnScreen(m_iItemScreenX-miHitRectX,m_iItemScreenY-miHitRectY,miHitRectX+miHitRectWidth,miHitRectY+miHitRectHeight)) 
        {
            //显示在画面   
            m_Sprite.draw(g, m_iItemScreenX, m_iItemScreenY);
        }
    }
    public void paint(Graphics g)
    {
        drawItem(g);
    }
    /**
     * True only when the player's main tile equals the item's tile on both axes; pixel positions
     * inside the tile play no part.
     */
    public boolean isAt(PlayerCharacter player)
    {
        if((player.tileRow2==this.m_iItemY) &&
        (player.tileCol2==this.m_iItemX))
        {
            return true;
        }
        return false;
    }
}
