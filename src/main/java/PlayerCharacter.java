/*
 * Models the player character: it owns an AnimPlayer sprite and four Weapon slots, and it tracks
 * health, lives, reload and gold against per-level limits read from the game's stat tables. Each
 * frame, update() advances the animation, the timers, regeneration and reload. updateMovement()
 * probes the tile ahead through checkCollision(), cancels the move command when that tile is
 * blocked, and otherwise applies it through doCommand(). The sprite keeps world coordinates scaled
 * by 100, and updatePosition() turns them into screen pixels and 24-pixel tile indices that
 * collision, enemy blocking and auto-walking read. create() must run before reset(), because reset
 * uses the sprite and the weapon array.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Inherits originX and originY from Widget; resetPosition and updatePosition keep them equal to
 * the world position.
 */
public class PlayerCharacter extends Widget {
	 public GameCanvas game;
	 public AnimPlayer sprite = null;
	 /**
	  * Three key slots; clearTileState fills every slot with -1.
	  */
	 public byte[] pendingKeys = new byte[3];
	 /**
	  * While true, paintTimer draws doubleDamageTime, and update lowers it by one every 80 frames
	  * until it goes negative, which hides it again.
	  */
	 public boolean doubleDamage = false;
	 public int doubleDamageTime = 0;
	/**
	 * Set by applyDamage and cleared on the next frame whose counter is a multiple of 5; paint
	 * draws the warning border only while it is set and health is under 60 percent.
	 */
	public boolean hurt = false;
	 public int currentAction = 0;
	 /**
	  * Holds the most recent non-zero action, so setAction can tell when a different action
	  * begins.
	  */
	 public int lastAction = 0;
	 /**
	  * Command consumed by doCommand on each movement step; 0 means no movement.
	  */
	 public int moveCommand = 0;
	 /**
	  * 0 refills reload over time, 1 drains it and drops back to 0 when empty, and 2 skips both
	  * painting and movement.
	  */
	 public int state = 0;
	 	/**
	 	 * Offsets of the probed tile from the view's top-left tile; tileOffsetX holds the row
	 	 * offset and tileOffsetY the column offset.
	 	 */
	 	public int tileOffsetX;
		public int tileOffsetY;
		/**
		 * Screen tile indices, taken from pixelY and pixelX divided by 24.
		 */
		public int tileRow;
		public int tileCol;
		/**
		 * Tile last probed by checkCollision, which isBlockedByEnemy compares against enemy
		 * positions.
		 */
		public int checkRow;
		public int checkCol;
		/**
		 * World tile the character stands on, taken from getX and getY divided by 24.
		 */
		public int tileCol2;
		public int tileRow2;
	 /**
	  * Screen position from mapView, used for drawing and for the hit test in contains.
	  */
	 public int pixelX = 0;
	 public int pixelY = 0;
	 /**
	  * Hit box extents around pixelX and pixelY; setAction sets them per action.
	  */
	 public int hitLeft = 0;
	 public int hitTop = 0;
	 public int hitRight = 0;
	 public int hitBottom = 0;

	 /**
	  * Four slots created in create; a slot counts as owned only while weaponSlots holds something
	  * other than -1 at the same index.
	  */
	 public Weapon[] weapons = null;
	 /**
	  * Entry i is statValues[i][upgradeLevels[i]], one per stat row; index 2 caps health, 3 caps reload and 4
	  * becomes defence.
	  */
	 public int[] limits;
	 /**
	  * Nine level indexes into the stat tables: entry 0 picks the regeneration amount, entry 2 the
	  * stage 11 health, and entries 5 to 8 the weaponTable row for slots 0 to 3.
	  */
	 public int[] upgradeLevels;
	 public int health = 50;
	 public int reload ;
	 public int moveSpeed = 2;
	 public int altMoveSpeed = 2;
	 /**
	  * Index of the active weapon slot; it also indexes weaponSlots and weapons.
	  */
	 public int weaponType = 0;
	 /**
	  * -1 marks an unowned slot; addWeapon stores the weapon type at the index equal to that type.
	  */
	 public byte[] weaponSlots = null;

	 /**
	  * Set by addWeapon; after 30 update calls, update restores weaponType from
	  * slotOrder[slotIndex] and clears this flag.
	  */
	 public boolean switchingWeapon = false;
	 /**
	  * Cleared by update after 30 consecutive update calls.
	  */
	 public boolean invulnerable = false;
	 public int invulnerableTimer = 0;
	 public int switchTimer = 0;

	 public int startAmmo = 5;
	 public int startEnergy = 20;
	 public int lives = 3;

	 /**
	  * Attributes of the last tile probed by checkCollision; clearTileState zeroes them.
	  */
	 public byte tileType = 0;
	 public byte tileFlag = 0;
	 public byte tileHeight = 0;
	 public byte tileCode = 0;
	 public byte tileItem = 0;
	 public byte tileMark = 0;
	 public int prevAction = -1;
	 public final byte maxRange = 20;
	 public int gold = 0;
	 public int defence = 0;
	 public boolean alive = true;
	 public boolean questFailed = false;
	    int rangeRadius = 21;
		public byte bombCount = 0;
		int[] colorTable = new int[] { 16777215,16777167,16761443, 15555141, 8087355};
		/**
		 * Set by walkTo; stepAutoMove walks toward the tile at targetRow and targetCol, then
		 * clears the flag when both match.
		 */
		public boolean autoMoving = false;
		private int targetRow = 0;
		private int targetCol = 0;
		 int spawnCount = 0;
	 /**
	  * Only stores the canvas; call create() before any use of the sprite or weapons.
	  */
	 public PlayerCharacter(GameCanvas game) {
		 this.game = game;
	 }

	 /**
	  * Builds a fresh sprite from the shared animation data and one weapon per slot from row 0 of
	  * the weapon table, then marks every slot unowned.
	  */
	 public void create() {
		 GraphicsUtil.logMessage("******M_Character Create start*****");
		 sprite = null;
		 sprite = new AnimPlayer(this.game.gameData.animData, this.game.gameData.animImageData, this.game.gameData.animFrames);
		 this.weapons = null;
		 this.weapons = new Weapon[4];
		 for (int i = 0; i < this.weapons.length; i++) {
			 this.weapons[i] = new Weapon(this.game, this.game.gameData.gameText.weaponTable[0][i]);
		 }
		 weaponSlots = new byte[]{-1,-1,-1,-1};
		 GraphicsUtil.logMessage("******M_Character Create finish*****");
	 }

	 /**
	  * Drops only the sprite; the weapons stay, and create must run again before paint, update or
	  * reset.
	  */
	 public void release() {
		 GraphicsUtil.logMessage("******M_Character Release start*****");
		 this.sprite = null;
		 GraphicsUtil.logMessage("******M_Character Release finish*****");
	 }

	 /**
	  * Restores base stats and position, then applies per-stage loadouts. Stage 11 adds the slot 1
	  * weapon at level 9. Stage 0 clears ownership and adds the base weapon, plus the slot 1
	  * weapon if purchase 2 was made. Other stages keep the ownership they already had.
	  */
	 public void reset() {
		 // All levels start at 0, so the initCharacterValueLimit call below reads level 0 rows for
		 // every owned weapon.
		 this.upgradeLevels = new int[]{0,0,0,0,0,0,0,0,0};
		 this.state = 0;
		 this.initCharacterValue();
		 this.initCharacterValueLimit();
		 this.resetPosition();
		 this.setMoveCommand(0);
		 this.sprite.setAnimation((short)0);
		 this.setAction(4);
		 // The same pendingAction and pendingParam pair that endAction sets when the sprite
		 // returns to state 0.
		 this.game.gameData.pendingAction = 2;
		 this.game.gameData.pendingParam = 0;
		 this.bombCount=1;
		 int k;
		 if(this.game.gameData.stageId==11)
		 {
			 this.addWeapon(new Weapon(this.game, this.game.gameData.gameText.weaponTable[0][1]));
			 this.bombCount=10;
			 this.upgradeLevels[2]=9;
			 this.upgradeLevels[0]=9;
			 this.upgradeLevels[6]=9;
			 // Health starts at the level-9 cap instead of the base stat; reloading the limits
			 // makes the slot 1 weapon take weaponTable row 9, because upgradeLevels[6] is now 9.
			 this.health=this.game.gameData.gameText.statValues[2][this.upgradeLevels[2]];
			 initCharacterValueLimit();
		 }
		 else if(this.game.gameData.stageId==0)
		 {
			 // Ownership is wiped before re-adding, so this stage starts with only the base
			 // weapon, plus the purchased one.
			 for (k = 0; k < this.weaponSlots.length; k++)
				 this.weaponSlots[k] = -1;
			 this.addWeapon(new Weapon(this.game, this.game.gameData.gameText.weaponTable[0][0]));
			 if(M_Midlet.purchasedItems[2])
			 {
				 this.addWeapon(new Weapon(this.game, this.game.gameData.gameText.weaponTable[0][1]));
			 }
			 this.bombCount=1;
			 this.weapons[1].loadAttributes();
			 this.upgradeLevels[2]=0;
			 this.upgradeLevels[0]=0;
			 this.upgradeLevels[6]=0;
			 // slotOrder[0] = 0 makes update switch back to slot 0 when the switch timer set by
			 // addWeapon expires.
			 this.game.gameData.slotIndex=0;
			 this.game.gameData.slotOrder[this.game.gameData.slotIndex]=0;
			 // addWeapon changed weaponType, so the base stats are read again to restore the
			 // starting slot and values.
			 initCharacterValue();
			 initCharacterValueLimit();
		 }
		 // Runs on every reset while purchase 2 is recorded, whatever the stage.
		 if(M_Midlet.purchasedItems[2])
		 {
			 M_Midlet.instance.canvas.gameData.questManager.setQuestState(0, (byte)0);
			 M_Midlet.instance.canvas.gameData.questManager.clearQuestState(0, (byte)0);
			 M_Midlet.instance.canvas.gameData.questManager.setQuestState(1, (byte)0);
			 M_Midlet.instance.canvas.gameData.questManager.clearQuestState(1, (byte)0);
			 M_Midlet.instance.canvas.gameData.questManager.setQuestState(2, (byte)0);
			 M_Midlet.instance.canvas.gameData.questManager.clearQuestState(2, (byte)0);
			 M_Midlet.instance.canvas.gameData.questManager.setQuestState(3, (byte)0);
			 M_Midlet.instance.canvas.gameData.questManager.clearQuestState(3, (byte)0);
			 M_Midlet.instance.canvas.gameData.questManager.setQuestRange(3,2,(byte)0,(byte)6,(byte)8,(byte)0,false);
			 M_Midlet.instance.canvas.gameData.questManager.setQuestState(6, (byte)0);
             M_Midlet.instance.canvas.gameData.questManager.clearQuestState(6, (byte)0);
		 }
	 }

	 /**
	  * Moves the sprite onto the tile mapView reports for 25, then clears the per-move state.
	  * updatePosition runs last so that all derived tile and pixel fields come from the new sprite
	  * position.
	  */
	 public void resetPosition() {
		 this.pixelX = 0;
		 this.pixelY = 0;
		 this.originX = 0;
		 this.originY = 0;
		 this.tileRow2 = this.game.gameData.mapView.findRowOf(25);
		 this.tileCol2 = this.game.gameData.mapView.findColOf(25);
		 this.moveToTile(this.tileRow2, this.tileCol2);
		 this.setMoveCommand(0);
		 // Zeroed here and then rewritten by the updatePosition call at the end.
		 this.tileRow = 0;
		 this.tileCol = 0;
		 this.tileOffsetX = 0;
		 this.tileOffsetY = 0;
		 this.doubleDamage = false;
		 this.doubleDamageTime = 0;
		 this.switchingWeapon = false;
		 this.switchTimer = 0;
		 this.questFailed = false;
		 this.updatePosition();
	 }

	 /**
	  * Copies stats[0] to stats[6], in order, into health, reload, both move speeds, the active
	  * slot, gold and lives, and revives the character.
	  */
	 public void initCharacterValue() {
		 GraphicsUtil.logMessage("*******initCharacterValue********");
		 this.health = this.game.gameData.gameText.stats[0];
		 this.reload = this.game.gameData.gameText.stats[1];
		 this.moveSpeed = this.game.gameData.gameText.stats[2];
		 this.altMoveSpeed = this.game.gameData.gameText.stats[3];
		 this.weaponType = this.game.gameData.gameText.stats[4];
		 this.gold = this.game.gameData.gameText.stats[5];
		 this.lives = this.game.gameData.gameText.stats[6];
		 this.alive = true;
	 }

	 /**
	  * Rebuilds limits at the levels in upgradeLevels[i], then reapplies weapon attributes for owned slots only, using
	  * row upgradeLevels[i + 5]; for example, slot 1 with upgradeLevels[6] = 9 uses weaponTable[9][1].
	  * weaponSlots must already exist, so create has to have run.
	  */
	 public void initCharacterValueLimit() {
		 GraphicsUtil.logMessage("*******initcharacterValueLimit********");
		 this.limits = new int[9];
		 for (int i = 0; i < this.limits.length; i++) {
			 this.limits[i] = this.game.gameData.gameText.statValues[i][this.upgradeLevels[i]];
		 }

		 for (int i = 0; i < this.weaponSlots.length; i++) {
			 if (this.weaponSlots[i] != -1) {
				 this.weapons[i].setAttributes(this.game.gameData.gameText.weaponTable[this.upgradeLevels[i + 5]][i]);
			 }
		 }
	 }

	 /**
	  * Reads limits[4], so it needs initCharacterValueLimit first; takeHit subtracts the result
	  * from every hit.
	  */
	 public void updateDefence() {
		 this.defence = this.limits[4];
		 GraphicsUtil.logMessage((new StringBuffer()).append("defance= ").append(this.defence).toString());
	 }

	 /**
	  * At or above 999, gold is set to 999 and the amount is dropped; below that, the full amount
	  * is added.
	  */
	 public void addGold(int gold) {
		 if(this.gold>=999)
	         this.gold=999;
	        else
	         this.gold += gold;
	 }

	 /**
	  * Heals only on frames where frameCounter is a multiple of 100, and heal caps the result at
	  * limits[2].
	  */
	 public void regenerate(int health) {
		 if (this.game.frameCounter % 100 == 0) {
			 this.heal(health);
		 }
	 }

	/**
	 * Defence is subtracted first; a hit at or below defence does nothing. For example, 12 against
	 * defence 5 applies 7, while against defence 15 it applies nothing.
	 */
	void takeHit(int hurt) {
			int i = hurt-this.defence;
	        GraphicsUtil.logMessage((new StringBuffer()).append("hurt=").append(hurt).append("defance=").append(this.defence).toString());
	        if(i > 0)
	            applyDamage(i);
	}

	 /**
	  * Stage 11 loses no health but still sets hurt. At zero health, a spare life refills health
	  * to limits[2]. With no lives left, the character dies and a Monster is added at its position
	  * as an explosion: state 6 if questFailed, otherwise state 4 with sound 1.
	  */
	 private void applyDamage(int i) {
		this.hurt = true;
		if(M_Midlet.instance.canvas.gameData.stageId==11)
	    	this.health -= 0;
	    else
	    	health -= i;
	    // Checked after the subtraction, so every hit that leaves health under 10 percent of the
	    // cap vibrates.
	    if(getHealthPercent() < 10)
	      game.vibrate(100);
	    if(health <= 0)
	    {
	      if(lives > 0)
	      {
	        lives--;
	        health = limits[2];
	      } 
	      else 
	      if(questFailed)
	      {
	        alive = false;
	        Monster monster = new Monster(this.game);
	        monster.initSprite();
	        monster.setState((short)6);
	        monster.setPosition(getX(), getY());
	        game.gameData.addExplosion(monster);
	        game.vibrate(1000);
	      } else
	      {
	        alive = false;
	        Monster monster = new Monster(this.game);
	        monster.initSprite();
	        monster.setState((short)4);
	        game.gameData.sounds.play(1);
	        monster.setPosition(getX(), getY());
	        game.gameData.addExplosion(monster);
	        game.vibrate(1000);
	      }
	    }
	}

	 /**
	  * Returns true when health reached the cap and was clamped to it, and false otherwise.
	  */
	 public boolean heal(int amount) {
		 health += amount;
		 if (health >= limits[2]) {
			 health = limits[2];
			 return true;
		 } else {
			 return false;
		 }
	 }

	 /**
	  * Integer percent of limits[2]; for example, 45 of 50 gives 90. limits must be set and
	  * limits[2] must be non-zero, or the division throws.
	  */
	 public int getHealthPercent() {
		 return health * 100 / limits[2];
	 }

	 /**
	  * Converts world pixels to a 24-pixel tile index; for example, 130 gives 5.
	  */
	 public int rowOf(int i) {
		 return i / 24;
	 }

	 public int colOf(int i) {
		 return i / 24;
	 }

	 /**
	  * State 2 draws nothing at all, not even the weapon. In scene 13, or with slot 3 active, the
	  * character is stopped and set to action 0 before drawing.
	  */
	 public void paint(Graphics g) {
		 if (this.state == 2)
			 return;
		 if (((GameScreen)this.game.gameData).state == 13 || this.weaponType == 3) {
			 this.stopMove();
			 this.setAction(0);
		 }
		 if(alive)
		 {
			 this.sprite.draw(g, this.pixelX, this.pixelY);
			 // For an owned active weapon with no charges left, types 2 and 3 return early, which
			 // also skips the border and the weapon draw; other types show an ammo gauge 54 pixels
			 // above the sprite while ammo remains.
			 if (this.weaponSlots[this.weaponType] != -1) {
				 if(this.weapons[this.weaponType]==null){
					 return;
				 }
				 if (this.weapons[this.weaponType].magazine <= 0) {
					 if (this.weapons[this.weaponType].type == 2 || this.weapons[this.weaponType].type == 3) {
						 return;
					 }
					 if (this.weapons[this.weaponType].ammo > 0) {
						 this.weapons[this.weaponType].paintRange(g, this.pixelX, this.pixelY - 54, 10, this.weapons[this.weaponType].cooldown, 30);
					 }
				 }
			 }
			 // Four nested rectangles, each inset one more pixel, framing the area between the
			 // bottom of imgMap and the top of imgHudBar on a 320-pixel-tall screen.
			 if (this.getHealthPercent() < 60 && this.hurt) {
				 g.setColor(15075341);
				 g.drawRect(1, this.game.gameData.imgMap.getHeight() + 1, 238, 320 - this.game.gameData.imgHudBar.getHeight() - 2 - this.game.gameData.imgMap.getHeight());
				 g.setColor(14813197);
				 g.drawRect(2, this.game.gameData.imgMap.getHeight() + 2, 236, 320 - this.game.gameData.imgHudBar.getHeight() - 4 - this.game.gameData.imgMap.getHeight());
				 g.setColor(14419724);
				 g.drawRect(3, this.game.gameData.imgMap.getHeight() + 3, 234, 320 - this.game.gameData.imgHudBar.getHeight() - 6 - this.game.gameData.imgMap.getHeight());
				 g.setColor(13960458);
				 g.drawRect(4, this.game.gameData.imgMap.getHeight() + 4, 232, 320 - this.game.gameData.imgHudBar.getHeight() - 8 - this.game.gameData.imgMap.getHeight());
			 }
		 }
		 // Reached even when the character is dead, unless one of the returns above was taken.
		 this.weapons[this.weaponType].paint(g);
	 }

	 /**
	  * With 10 or fewer left, the icon and number blink, shown while frameCounter / 20 is even, so
	  * 20 frames on and 20 off; above 10 they stay steady. imgWarning is split into 10 equal-width
	  * digit cells.
	  */
	 public void paintTimer(Graphics g) {
		 if (this.doubleDamage) {
			 if (doubleDamageTime <= 10) {
				 if (this.game.frameCounter / 20 % 2 == 0) {
					 GraphicsUtil.drawImageClipped(g, 18, 0, 16, 16, 32, 0, this.game.gameData.imgGlow);
					 GraphicsUtil.drawNumberImages(g, this.doubleDamageTime, 2, 34, 5, this.game.gameData.imgWarning.getWidth() / 10, this.game.gameData.imgWarning.getHeight(), this.game.gameData.imgWarning);
				 }
			 } else {
				 GraphicsUtil.drawImageClipped(g, 18, 0, 16, 16, 32, 0, this.game.gameData.imgGlow);
				 GraphicsUtil.drawNumberImages(g, this.doubleDamageTime, 2, 34, 5, this.game.gameData.imgWarning.getWidth() / 10, this.game.gameData.imgWarning.getHeight(), this.game.gameData.imgWarning);
			
			 }
		 }
	 }

	 	/**
	 	 * A slot already holding the same type is refilled by its refill amount: charges for types
	 	 * 2 and 3, ammo for the others. The new type then becomes the active slot and starts the
	 	 * 30-frame switch. Only the passed weapon's type is used; the object itself is never
	 	 * stored, and the type must be 0 to 3 to index the slots.
	 	 */
	 	public void addWeapon(Weapon weapon) {
			GraphicsUtil.logMessage("*********addWeapon start*********");
			for (int i = 0; i < this.weapons.length; i++) {
				if (this.weapons[i] != null) {
					if (this.weaponSlots[i] != -1) {
						if (this.weapons[i].type == weapon.type) {
							if (this.weapons[i].type == 2  || this.weapons[i].type == 3)
								this.weapons[i].magazine += this.weapons[i].extra;
							else
								this.weapons[i].ammo += this.weapons[i].extra;
						}
					}
				}
			}	
			this.switchingWeapon = true;
			this.switchTimer = 0; 
			this.weaponType = weapon.type;
			this.weaponSlots[this.weaponType] = (byte)this.weaponType;
			System.out.println((new StringBuffer()).append("character_weapon_type= ").append(this.weaponType).toString());
			// Stage 11 gives the new slot 99 ammo and makes slot 1 the one restored after the
			// switch timer.
			if(this.game.gameData.stageId==11)
				{
				this.weapons[this.weaponType].ammo=99;
				this.game.gameData.slotIndex=1;
				this.game.gameData.slotOrder[this.game.gameData.slotIndex] = 1;
				}
			GraphicsUtil.logMessage("*********addWeapon finish*********");
	 	}

	 	/**
	 	 * Derives every position field from the sprite: screen pixels through mapView, world tiles
	 	 * from world pixels, and screen tiles from screen pixels. For example, world x 130 gives
	 	 * tileCol2 5.
	 	 */
	 	public void updatePosition() {
			this.pixelX=this.game.gameData.mapView.screenX(this.getX());
			this.pixelY=this.game.gameData.mapView.screenY(this.getY());
			this.originX = getX();
			this.originY = getY();
		 	this.tileRow2 = rowOf(this.getY());
		 	this.tileCol2 = colOf(this.getX());
		 	this.tileRow=this.pixelY/24;
		 	this.tileCol=this.pixelX/24;
		 }

		/**
		 * Per-frame order is animation, regeneration, damage countdown, hurt flag, auto-walk,
		 * invulnerability, weapon and switch timer, then reload according to state.
		 */
		public void update() {
			 this.sprite.update();
			 // The amount healed comes from statValues row 0 at the level in upgradeLevels[0].
			 this.regenerate(this.game.gameData.gameText.statValues[0][this.upgradeLevels[0]]);
			 if (this.doubleDamage) {
				 if (this.game.frameCounter % 80 == 0) {
					 this.doubleDamageTime--;
				 }
				 if (this.doubleDamageTime < 0) {
					 this.doubleDamage = false;
					 this.doubleDamageTime = 0;
				 }
			 }

			 if (this.hurt && this.game.frameCounter % 5 == 0) {
				 this.hurt = false;
			 }

			 if (this.autoMoving) {
				 this.stepAutoMove();
			 }

			 // The counter rises once per call, so invulnerability lasts exactly 30 updates.
			 if (this.invulnerable) {
				 invulnerableTimer++;
				 if (invulnerableTimer % 30 == 0) {
					 this.invulnerable = false;
					 invulnerableTimer = 0;
				 }
			 }

			 // Only an owned active slot updates its weapon and advances the switch timer.
			 if (this.weaponSlots[this.weaponType] != -1) {
				 this.weapons[this.weaponType].reload();
				 if (this.switchingWeapon) {
					 this.switchTimer++;
					 if(this.switchTimer % 30 == 0) {
						 this.switchingWeapon = false;
						 this.switchTimer = 0;
						 this.weaponType = this.game.gameData.slotOrder[this.game.gameData.slotIndex];
					 }
				 }
			 }

			 // State 0 adds 1 to reload every 80 frames, up to limits[3]. State 1 removes 1 every
			 // 40 frames and, at 0, returns to state 0 and ends the sprite action; for example,
			 // reload 3 lasts about 120 frames.
			 switch (this.state) {
			 case 0:
				 if (this.reload < this.limits[3]) {
						 if (this.game.frameCounter % 80 == 0) {
							 this.reload++;
						 }
				 } else {
					 this.reload = this.limits[3];
				 }
				 break;
			 case 1:
				 if (0 < this.reload) {
						 if (this.game.frameCounter % 40 == 0) {
							 this.reload--;
						 }
				 } else {
					 this.reload = 0;
				 }
				 if (this.reload <= 0) {
					 this.state = 0;
					 this.endAction();
				 }
				 break;
			 }
		 }

		/**
		 * Spends a bomb and spawns a projectile placed half a frame width left of the view and 400
		 * pixels plus half the animFrames[17] height below the view's top. With no bombs left, it
		 * requests purchase 2 instead.
		 */
		public void dropBomb() {
			GraphicsUtil.logMessage("****dropBomb****");
			if (this.bombCount > 0) {
				this.bombCount--;
				this.game.gameData.sounds.play(9);
				this.game.gameData.shotManager.addShot(this.game.gameData.mapView.getScrollX() - this.game.gameData.animFrames[17].getWidth() / 2, this.game.gameData.mapView.getScrollY() + 320 + this.game.gameData
						.animFrames[17].getHeight() / 2 + 80, 0, 12, 30, 450, 10, 1, 0, false);
			} else {
				M_Midlet.instance.buyItem(2);
			}
		}

		/**
		 * 1 to 4 move left, right, up and down by moveSpeed; 7 to 10 move in the same directions
		 * by altMoveSpeed; 5 fires the active weapon unless its slot is null; 6 and any other
		 * value do nothing.
		 */
		public void doCommand(int i) {
			switch (i) {
			case 1:
				this.moveBy(-this.moveSpeed, 0);
				break;
			case 2:
				this.moveBy(this.moveSpeed, 0);
				break;
			case 3:
				this.moveBy(0, -this.moveSpeed);
				break;
			case 4:
				this.moveBy(0, this.moveSpeed);
				break;
			case 5:
				if(this.weapons[this.weaponType]==null)
					return;
				this.weapons[this.weaponType].fire();
				break;
			case 6:
			default:
				break;
			case 7:
				this.moveBy(-this.altMoveSpeed, 0);
				break;
			case 8:
				this.moveBy(this.altMoveSpeed, 0);
				break;
			case 9:
				this.moveBy(0, -this.altMoveSpeed);
				break;
			case 10:
				this.moveBy(0, this.altMoveSpeed);
				break;
			}
		}

		public void moveBy(int i, int j) {
			sprite.move(i, j);
		}

		/**
		 * The sprite stores coordinates scaled by 100; for example, 1250 gives world pixel 12.
		 */
		public int getX() {
			return sprite.getX() / 100;
		}

		public int getY() {
			return sprite.getY() / 100;
		}

		/**
		 * Starts a walk to row i, column j and faces the sprite toward the first differing axis,
		 * checking rows before columns, with the same pendingAction and pendingParam pairs
		 * endAction uses. On the target tile already, only the flag and targets change, and the
		 * next stepAutoMove stops.
		 */
		public void walkTo(int i, int j) {
			autoMoving = true;
			targetRow = i;
			targetCol = j;
			if (i < this.tileRow2) {
				this.game.gameData.pendingAction = 7;
				this.game.gameData.pendingParam = 5;
				this.sprite.setAnimation((short) 6);
				this.sprite.setLooping(true);
			} else if (i > this.tileRow2) {
				this.game.gameData.pendingAction = 2;
				this.game.gameData.pendingParam = 0;
				this.sprite.setAnimation((short) 1);
				this.sprite.setLooping(true);
			} else if (j < this.tileCol2) {
				this.game.gameData.pendingAction = 12;
				this.game.gameData.pendingParam = 10;
				this.sprite.setAnimation((short) 11);
				this.sprite.setLooping(true);
			} else if (j > this.tileCol2) {
				this.game.gameData.pendingAction = 17;
				this.game.gameData.pendingParam = 15;
				this.sprite.setAnimation((short) 16);
				this.sprite.setLooping(true);
			}
		}

		/**
		 * Closes the row gap first, then the column gap, by one moveSpeed step per call. It
		 * refreshes the tile fields after each step so the next comparison sees the new tile, and
		 * stops once both match.
		 */
		public void stepAutoMove() {
			if (targetRow < this.tileRow2) {
				this.moveBy(0, -this.moveSpeed);
				this.updatePosition();
			} else if (targetRow > this.tileRow2) {
				this.moveBy(0, this.moveSpeed);
				this.updatePosition();
			} else if (targetCol < this.tileCol2) {
				this.moveBy(-this.moveSpeed, 0);
				this.updatePosition();
			} else if (targetCol > this.tileCol2) {
				this.moveBy(this.moveSpeed, 0);
				this.updatePosition();
			} else {
				autoMoving = false;
			}
		}
		
		/**
		 * Refreshes the map view when a non-zero action differs from the last one; action 0 keeps
		 * lastAction and the hit box as they were. For example, action 3 gives a box 20 pixels
		 * wide and 35 tall around pixelX and pixelY.
		 */
		public void setAction(int i) {
			if(this.lastAction != i && i != 0)
				this.game.gameData.mapView.resetAnimation();
			currentAction = i;
			if(currentAction != 0)
				lastAction = currentAction;
			switch(currentAction)
			{
			case 1:
			case 2:
				hitLeft = 9;
				hitTop = 30;
				hitRight = 8;
				hitBottom = 5;
				break;

			case 3:
			case 4:
				hitLeft = 10;
				hitRight = 10;
				hitTop = 30;
				hitBottom = 5;
				break;

			}

	    }
		
	  public void setMoveCommand(int i)
	    {
	        moveCommand = i;
	        switch(moveCommand)
	        {
	        case 1: 
	            break;

	        case 2: 
	            break;

	        case 3: 
	            break;

	        case 4: 
	            break;
	        }
	    }
		/**
		 * Skipped in state 2. The collision probe may clear moveCommand first; the move then runs
		 * only when BoundsUtil accepts the probed tile's view offsets within 24 by 24, and
		 * otherwise the command is cancelled.
		 */
		public void updateMovement() {
	    	if (state == 2)
	            return;
			checkCollision(currentAction);
	        int y=tileOffsetX;
	        int x=tileOffsetY;
	        if(!BoundsUtil.isInView(y, x, game.gameData.mapView.tileW, game.gameData.mapView.tileH))
	            setMoveCommand(0);
	        else
	            doCommand(moveCommand);
	        // Runs quest checks for the item on the current tile, the three target items and three
	        // groups of quest ids, where -1 stands in for an inactive quest. Any exception in this
	        // block is logged and the frame goes on.
	        try
	        {
	            if(game.gameData.mapView.getLayer4(tileRow2 * game.gameData.mapView.cols + tileCol2) >= 0 && game.gameData.questManager.checkQuest(game.gameData.stageId, game.gameData.mapView.getLayer4(tileRow2 * game.gameData.mapView.cols + tileCol2), 0, 0, 2));
	            if(game.gameData.questManager.checkQuest(game.gameData.stageId, pendingKeys[0], 0, 0, 1));
	            if(game.gameData.questManager.checkQuest(game.gameData.stageId, pendingKeys[1], 0, 0, 1));
	            if(game.gameData.questManager.checkQuest(game.gameData.stageId, pendingKeys[2], 0, 0, 1));
	            if(game.gameData.questManager.checkQuest(game.gameData.stageId, game.gameData.questManager.isActive(23) ? 23 : -1, game.gameData.questManager.isActive(25) ? 25 : -1, game.gameData.questManager.isActive(27) ? 27 : -1, 4));
	            if(game.gameData.questManager.checkQuest(game.gameData.stageId, game.gameData.questManager.isActive(48) ? 48 : -1, game.gameData.questManager.isActive(51) ? 51 : -1, game.gameData.questManager.isActive(54) ? 54 : -1, 4));
	            if(game.gameData.questManager.checkQuest(game.gameData.stageId, game.gameData.questManager.isActive(37) ? 37 : -1, game.gameData.questManager.isActive(38) ? 38 : -1, 0, 4));
	            // Standing on an unwalkable tile in state 0 marks the quest failed and deals 1000
	            // direct damage, bypassing defence. This costs a life if one remains; otherwise it
	            // ends in the state 6 explosion.
	            if(!isWalkable(game.gameData.mapView.getLayer0(tileRow2 * game.gameData.mapView.cols + tileCol2)) && state == 0)
	            {
	                questFailed = true;
	                applyDamage(1000);
	            }
	        }
	        catch(Exception ex)
	        {
	            GraphicsUtil.logMessage("********** quest error in charact*********");
	        }
	    }

  /**
   * Left probes the next column only in the left half of the tile (x mod 24 up to 12), and right
   * only from the middle on. For example, x 30 moving left probes column 0.
   */
  int colStep(int i)
    {
        if(i == 1 && getX() % 24 <= 12)
            return -1;
        if(i == 2 && getX() % 24 >= 12)
            return 1;
        else
            return 0;
    }

  /**
   * Up probes the row above only when y mod 24 is 8 or less, and down probes the row below only
   * from 16 on; in between, the current row is probed.
   */
  int rowStep(int i)
    {
        if(i == 3 && getY() % 24 <= 8)
            return -1;
        if(i == 4 && getY() % 24 >= 16)
            return 1;
        else
            return 0;
    }

  /**
   * Action 3 or 4 scans 13 x positions, 6 pixels either side, and other actions scan only the
   * character's own x; ry is always 0, so the inner loop runs once per x. Each probe inside the
   * map records the tile's attributes. It cancels the move for an unwalkable type outside state 1,
   * an impassable flag or a blocking enemy, and it checks quests for items unless the manager is
   * busy.
   */
  void checkCollision(int i)
    {
		int rx = 0;
		int ry = 0;
		switch(i)
		  {
		  case 1:
		  case 2:
		  	rx = 0;
		  	ry = 0;
		  	break;

		  case 3:
		  case 4:
		  	rx = 6;
		  	ry = 0;
		  	break;
		  }
		try
		{
			for(int cx = getX() - rx; cx < getX() + rx + 1; cx++)
			{
				for(int cy = getY() - ry; cy < getY() + ry + 1; cy++)
				{
					checkRow = rowOf(getY()) + rowStep(i);
				    checkCol = colOf(cx) + colStep(i);
				    // The view-relative offsets come only from the column under the character's
				    // own x.
				    if(cx == getX())
				    {
				        tileOffsetX = checkRow - game.gameData.mapView.getScrollY() / 24;
				        tileOffsetY = checkCol - game.gameData.mapView.getScrollX() / 24;
				    }
				    if(checkRow >= 0 && checkRow < game.gameData.mapView.rows && checkCol >= 0 && checkCol < game.gameData.mapView.cols)
				    {
				        tileType = game.gameData.mapView.getLayer0(checkRow * game.gameData.mapView.cols + checkCol);
				        tileFlag = game.gameData.mapView.getLayer1(checkRow * game.gameData.mapView.cols + checkCol);
				        tileHeight = game.gameData.mapView.getLayer2(checkRow * game.gameData.mapView.cols + checkCol);
				        tileItem = game.gameData.mapView.getLayer4(checkRow * game.gameData.mapView.cols + checkCol);
				        if(!isWalkable(tileType) && state != 1)
				            setMoveCommand(0);
				        if(!isFlagPassable(tileFlag))
				            setMoveCommand(0);
				        if(isBlockedByEnemy())
				            setMoveCommand(0);
				        if(game.gameData.mapView.getLayer4(checkRow * game.gameData.mapView.cols + checkCol) >= 0 && !game.gameData.questManager.busy)
				            game.gameData.questManager.checkQuest(game.gameData.stageId, tileItem, 0, 0, 0);
				    }
				}
		    }
		}
		catch(Exception ex)
		{
			GraphicsUtil.logMessage("********** character collide maptile error*********");
		}
	}

	/**
	 * Cancels movement and clears the probed-tile attributes and the pending key slots.
	 */
	public void clearTileState() {
		 this.setMoveCommand(0);
		 this.tileType = 0;
		 this.tileCode = 0;
		 this.tileItem = 0;
		 this.tileMark = 0;
		 this.tileHeight = 0;
		 for (int i = 0; i < this.pendingKeys.length; i++)
		     this.pendingKeys[i] = -1;
		
	}
	
	/**
	 * Sets the sprite state that endAction and walkTo pair with each direction: left 10, right 15,
	 * up 5, down 0. Command 5 restores the state held in pendingParam, and the alt-speed commands
	 * only stop.
	 */
	public void stopMove() {
		switch (this.moveCommand) {
			case 1:
		     this.sprite.setAnimation((short)10);
		     setMoveCommand(0);
		     break;
			case 2:
		     this.sprite.setAnimation((short)15);
		     setMoveCommand(0);
		     break;
			case 3:
		     this.sprite.setAnimation((short)5);
		     setMoveCommand(0);
		     break;
			case 4:
		     this.sprite.setAnimation((short)0);
		     setMoveCommand(0);
		     break;
			case 5: 
		     this.sprite.setAnimation(this.game.gameData.pendingParam);
		     setMoveCommand(0);
		     break;
			case 7: 
		     setMoveCommand(0);
		     break;
			case 8: 
		     setMoveCommand(0);
		     break;
			case 9: 
		     setMoveCommand(0);
		     break;
			case 10: 
		     setMoveCommand(0);
		     break;
		}
	}

	/**
	 * Moves each base state 0, 5, 10 or 15 to base + 4 and leaves other states alone. endAction
	 * reverses this, setting pendingParam to the base and pendingAction to base + 2.
	 */
	public void startAction() {
		 switch(this.sprite.getAnimation())
		    {
		    case 0:
		        setMoveCommand(0);
		        this.sprite.setAnimation((short)4);
		        break;

		    case 5:
		        setMoveCommand(0);
		        this.sprite.setAnimation((short)9);
		        break;

		    case 10:
		        setMoveCommand(0);
		        this.sprite.setAnimation((short)14);
		        break;

		    case 15:
		        setMoveCommand(0);
		        this.sprite.setAnimation((short)19);
		        break;
		    }
	}
	
	public void endAction() {
		 switch(this.sprite.getAnimation())
		    {
		    case 4:
		        setMoveCommand(0);
		        this.sprite.setAnimation((short)0);
		        this.game.gameData.pendingAction = 2;
				this.game.gameData.pendingParam = 0;
		        break;

		    case 9:
		        setMoveCommand(0);
		        this.sprite.setAnimation((short)5);
		        this.game.gameData.pendingAction = 7;
				this.game.gameData.pendingParam = 5;
		        break;

		    case 14:
		        setMoveCommand(0);
		        this.sprite.setAnimation((short)10);
		        this.game.gameData.pendingAction = 12;
				this.game.gameData.pendingParam = 10;
		        break;

		    case 19:
		        setMoveCommand(0);
		        this.sprite.setAnimation((short)15);
		        this.game.gameData.pendingAction = 17;
				this.game.gameData.pendingParam = 15;
		        break;
		    }
	}

	/**
	 * Converts the tile to world pixels through mapView and scales by 100 to the sprite's units.
	 */
	public void moveToTile(int row, int col) {
		sprite.setPosition(game.gameData.mapView.centerX(col)*100, game.gameData.mapView.centerY(row)*100);
	}
	
	/**
	 * Screen-space hit test, inclusive on every edge, against the box from setAction; a dead
	 * character is never hit. For example, action 1 at pixelX 100 accepts x from 91 to 108.
	 */
	public boolean contains(int x, int y) {
		if(!alive)
			   return false;
		return x >= pixelX - hitLeft && y >= pixelY - hitTop && x <= pixelX + hitRight && y <= pixelY + hitBottom;
		}

	    /**
	     * Decides on the first enemy found on the probed tile: it blocks unless that enemy also
	     * stands on the character's own tile.
	     */
	    public boolean isBlockedByEnemy() 
	    {
	        for(int i = 0; i < game.gameData.monsters.size(); i++)
	        {
	            if(checkRow!= ((Enemy)game.gameData.monsters.elementAt(i)).row || checkCol != ((Enemy)game.gameData.monsters.elementAt(i)).col)
					continue;
	            if(tileRow2 == ((Enemy)game.gameData.monsters.elementAt(i)).row && tileCol2 == ((Enemy)game.gameData.monsters.elementAt(i)).col)
	                return false;
	            else
	                return true;
	        }
	        return false;
	    }
	    
	    /**
	     * Per-stage lists of tile types that can't be entered. Stages 0 and 1 also reject type 0,
	     * stages 2, 4 and 10 reject only negative types, and stages 5 to 9 and 11 accept negative
	     * types. For example, type 17 blocks in stage 6 but not in stage 5; stages not listed
	     * accept every type.
	     */
	    public boolean isWalkable(int i)
	    {
	        switch(game.gameData.stageId)
	        {
	        case 0:
	        case 1:
	            if(i < 0 || i == 0 || i == 12 || i == 10 || i >= 20 && i <= 27)
	                return false;
	            break;

	        case 2:
	        case 4:
	            if(i < 0)
	                return false;
	            break;

	        case 3:
	            if(i < 0 || i == 11 || i >= 17 && i <= 21 || i >= 24 && i <= 29)
	                return false;
	            break;

	        case 5:
	            if(i >= 18 && i <= 22 || i >= 24 && i <= 28 || i == 12)
	                return false;
	            break;

	        case 6:
	            if(i >= 17 && i <= 22 || i >= 24 && i <= 28 || i == 12)
	                return false;
	            break;

	        case 7:
	            if(i >= 18 && i <= 22 || i >= 24 && i <= 28 || i == 12)
	                return false;
	            break;

	        case 8:
	            if(i >= 17 && i <= 22 || i >= 24 && i <= 28 || i == 12)
	                return false;
	            break;

	        case 9:
	        case 11:
	            if(i >= 18 && i <= 22 || i >= 24 && i <= 28 || i == 12)
	                return false;
	            break;

	        case 10:
	        	if(i < 0)
	                return false;
	        	break;
	        }
	        return true;
	    }
	    
	    /**
	     * In stages 0 to 11, only negative flags pass; a flag of 0 or more blocks, and in any
	     * other stage every flag blocks.
	     */
	    public boolean isFlagPassable(int i)
	    {
	        switch(game.gameData.stageId)
	        {
	        case 0:
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	        case 11:
	            if(i < 0)
	                return true;
	            break;
	        }
	        return false;
	    }

}
