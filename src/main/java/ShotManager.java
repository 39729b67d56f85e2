/*
 * Keeps the list of live shot Actors and resolves them each frame: addShot builds and configures
 * an Actor, updateShots advances each one and applies hits against the player, enemies and map
 * tiles, and triggerMine detonates a type-7 shot on demand. Every resolution spawns a Monster in a
 * given state through gameData.addExplosion, deals the shot's damage and removes
 * the shot. Everything else is reached through game.gameData, and create() must run before any
 * other call, while release() drops the list.
 */
import java.util.Vector;

public class ShotManager {

  int maxShots = 50; 
  public int shotsPerTurn = 3;
  int shotIndex = 0;
  public GameCanvas game = null;
  /**
   * Holds Actor objects; it is null until create() and again after release(), so every other
   * method needs create() first.
   */
  public Vector shots = null;
  /**
   * Set true by create() and after a type-13 shot expires; nothing in this class sets it false.
   */
  public boolean ready = true;

  public ShotManager(GameCanvas game){
    this.game = game;
  }

  public void create(){
    GraphicsUtil.logMessage("******ShotManager Creat start*****");
    ready = true;
    shots = new Vector();
    GraphicsUtil.logMessage("******ShotManager Creat finish*****");
  }
  
  public void release(){
    GraphicsUtil.logMessage("******ShotManager Release start*****");
    shots.removeAllElements();
    shots = null;
    // Only a hint to the VM; after release the manager needs create() again before shots can be
    // added.
    System.gc();
    GraphicsUtil.logMessage("******ShotManager Release finish*****");
  }

  /**
   * The ten-argument form, ending in a boolean, builds a timed shot through setupTimed; the type
   * is the fourth argument here but the third in the nine-argument overload.
   */
  public void addShot(int x, int y, int dir, int type, int damage, int life, int speed, int scale, int angle, boolean mirror){
    Actor shot = new Actor(game, type);
    shot.createSprite();
    shot.setupTimed(x,y,dir,damage,life,speed,scale,angle,mirror);
    shots.addElement(shot);
  }

  /**
   * Builds a shot through setupTarget; the Actor is constructed with the type and its sprite is
   * created before it is configured.
   */
  public void addShot(int x, int y, int type, int damage, int speed, int destX, int destY, int life, int accel ){
    Actor shot = new Actor(game, type);
    shot.createSprite();
    shot.setupTarget(x,y,damage,speed,destX,destY,life,accel);
    shots.addElement(shot);
  }

  /**
   * Looks only at the first type-7 shot in the list: returns 0 and removes it without effect if it
   * sits on tile (row, col), otherwise detonates it and returns 1; -1 means there is no type-7
   * shot. Tiles are 24-pixel cells, e.g. worldX 50 and worldY 75 give col 2, row 3.
   */
  public int triggerMine(int row, int col){
      for (int x = 0; x < shots.size(); x++){
          if (((Actor)shots.elementAt(x)).type == 7){
              if ((row == ((Actor)shots.elementAt(x)).worldY / 24) && (col == ((Actor)shots.elementAt(x)).worldX / 24)) {
                  shots.removeElementAt(x);
                  return 0;
              }
              // Detonation spawns a state-3 Monster at the shot's world position, plays sound 1
              // and calls vibrate(500).
              Monster newsprite = new Monster(game);
              newsprite.initSprite();
              newsprite.setState((short)3);
              newsprite.setPosition(((Actor)shots.elementAt(x)).worldX, ((Actor)shots.elementAt(x)).worldY);
              game.gameData.addExplosion(newsprite);
              game.gameData.sounds.play(1);
              game.vibrate(500);

              // The blast area is a square: an enemy is hit when both axis distances from the
              // shot's screen position are below lifetime. The bound is monsters.size(), so the
              // enemies array must hold at least that many entries.
              for (int i = 0; i < game.gameData.monsters.size(); i++){
                  if (Math.abs(game.gameData.monsterArray[i].centerX - ((Actor)shots.elementAt(x)).screenX) < ((Actor)shots.elementAt(x)).lifetime &&
                          Math.abs(game.gameData.monsterArray[i].centerY - ((Actor)shots.elementAt(x)).screenY) < ((Actor)shots.elementAt(x)).lifetime){
                      game.gameData.monsterArray[i].takeDamage(((Actor)shots.elementAt(x)).damage);
                  }
              }
              // Removing and then returning at once keeps x from being used on the shifted list.
              shots.removeElementAt(x);
              return 1;
          }
      }
      return -1;
  }

  /**
   * Advances every shot once; the first shot that expires, hits something or reaches a blocking
   * tile is handled and removed, and the method returns at once, so shots after it are not updated
   * in that call.
   */
  public void updateShots(){
      for (int i = 0; i < shots.size(); i++){
          // update(this) returning false marks the shot as expired; the branches below choose its
          // expiry effect by type.
          if (((Actor)shots.elementAt(i)).update(this) == false){
              // expired shot explodes and damages the player when in range
              if (((Actor)shots.elementAt(i)).type == 5 ||
                      ((Actor)shots.elementAt(i)).type == 10 ||
                      ((Actor)shots.elementAt(i)).type == 11){
                  Monster newsprite = new Monster(game);
                  newsprite.initSprite();
                  newsprite.setState((short)3);
                  newsprite.setPosition(((Actor)shots.elementAt(i)).worldX, ((Actor)shots.elementAt(i)).worldY);
                  game.gameData.addExplosion(newsprite);
                  game.gameData.sounds.play(1);
                  game.vibrate(500);
                  // Same square range test as in triggerMine, but measured from the player's pixel
                  // position.
                  if (Math.abs(game.gameData.player.pixelX - ((Actor)shots.elementAt(i)).screenX) < ((Actor)shots.elementAt(i)).lifetime &&
                          Math.abs(game.gameData.player.pixelY - ((Actor)shots.elementAt(i)).screenY) < ((Actor)shots.elementAt(i)).lifetime){
                      game.gameData.player.takeHit(((Actor)shots.elementAt(i)).damage);
                  }
                  shots.removeElementAt(i);
                  return;
              }
              // Type 12 shows a state-9 Monster at the scroll position offset by 120 and 160,
              // damages every enemy whose box isOnScreen accepts, then clears all shots, not
              // only this one.
              if (((Actor)shots.elementAt(i)).type == 12){
                  Monster newsprite = new Monster(game);
                  newsprite.initSprite();
                  newsprite.setState((short)9);
                  newsprite.setPosition(game.gameData.mapView.getScrollX() + 120, game.gameData.mapView.getScrollY() + 160);
                  game.gameData.addExplosion(newsprite);
                  game.gameData.sounds.play(1);
                  game.vibrate(500);
                  for (int x = 0; x < game.gameData.monsters.size(); x++){
                      if (game.gameData.isOnScreen(game.gameData.monsterArray[x].centerX - game.gameData.monsterArray[x].offsetX,
                              game.gameData.monsterArray[x].centerY - game.gameData.monsterArray[x].offsetY,
                              game.gameData.monsterArray[x].offsetX + game.gameData.monsterArray[x].width,
                              game.gameData.monsterArray[x].offsetY + game.gameData.monsterArray[x].height)){
                          game.gameData.monsterArray[x].takeDamage(((Actor)shots.elementAt(i)).damage);
                      }
                  }
                  shots.removeAllElements();
                  return;
              }
              // Type 13 explodes at the selected enemy's origin, so targetIndex must be a valid
              // index when such a shot expires.
              if (((Actor)shots.elementAt(i)).type == 13){
                  Monster newsprite = new Monster(game);
                  newsprite.initSprite();
                  newsprite.setState((short)3);
                  newsprite.setPosition(game.gameData.monsterArray[game.gameData.targetIndex].originX, game.gameData.monsterArray[game.gameData.targetIndex].originY);
                  game.gameData.addExplosion(newsprite);
                  game.gameData.sounds.play(1);
                  for (int x = 0; x < game.gameData.monsters.size(); x++){
                      // Circle test on squared distances against range squared over 4, a radius of
                      // range/2: with range 40 the limit is 400, so an enemy 12 and 16 away (144 +
                      // 256) is just inside.
                      if ((game.gameData.monsterArray[x].centerX - game.gameData.monsterArray[game.gameData.targetIndex].centerX) *
                              (game.gameData.monsterArray[x].centerX - game.gameData.monsterArray[game.gameData.targetIndex].centerX) +
                              (game.gameData.monsterArray[x].centerY - game.gameData.monsterArray[game.gameData.targetIndex].centerY) *
                                      (game.gameData.monsterArray[x].centerY - game.gameData.monsterArray[game.gameData.targetIndex].centerY) <=
                              game.gameData.player.weapons[game.gameData.player.weaponType].range *
                                      game.gameData.player.weapons[game.gameData.player.weaponType].range / 4){

                          // The selected target takes full damage and others in the
                          // radius take a quarter, by integer division, so 7 becomes 1.
                          if (x == game.gameData.targetIndex){
                              game.gameData.monsterArray[x].takeDamage(((Actor)shots.elementAt(i)).damage);
                          }
                          else{
                              game.gameData.monsterArray[x].takeDamage(((Actor)shots.elementAt(i)).damage / 4);
                          }
                          // Only this branch also marks enemies dead, when health falls to 0 or
                          // below.
                          if (game.gameData.monsterArray[x].health <= 0){
                              game.gameData.monsterArray[x].alive = false;
                          }
                      }
                  }
                  // No enemy stays selected afterwards; a later type-13 expiry with targetIndex
                  // still -1 would index the array out of range.
                  game.gameData.targetIndex = -1;
                  shots.removeElementAt(i);
                  ready = true;
                  return;
              }
              // Any other expired type disappears without an effect.
              shots.removeElementAt(i);
              return;
          }
          // Live shots of these types do no per-frame collision and act only when they expire.
          if (((Actor)shots.elementAt(i)).type == 5 ||
                  ((Actor)shots.elementAt(i)).type == 10 ||
                  ((Actor)shots.elementAt(i)).type == 11 ||
                  ((Actor)shots.elementAt(i)).type == 12 ||
                  ((Actor)shots.elementAt(i)).type == 13) {
              continue;
          }
          // Types 6, 9 and 7 never test against the player; every other live type does, and on a
          // hit leaves a state-0 Monster, deals its damage and is removed.
          if (((Actor)shots.elementAt(i)).type != 6) {
              if (((Actor)shots.elementAt(i)).type != 9) {
                  if (((Actor)shots.elementAt(i)).type != 7) {
                      if (game.gameData.player.contains(((Actor) shots.elementAt(i)).screenX, ((Actor) shots.elementAt(i)).screenY)) {
                          Monster newsprite = new Monster(game);
                          newsprite.initSprite();
                          newsprite.setState((short) 0);
                          newsprite.setPosition(((Actor) shots.elementAt(i)).worldX, ((Actor) shots.elementAt(i)).worldY);
                          game.gameData.addExplosion(newsprite);
                          game.gameData.player.takeHit(((Actor) shots.elementAt(i)).damage);
                          shots.removeElementAt(i);
                          return;
                      }
                  }
              }
          }
          for (int r = 0; r < game.gameData.monsters.size(); r++){
              // Types 6 and 9 damage only the one enemy they overlap. Type 7 is skipped only for
              // an enemy whose moveState and trapType are both 7; on touch it blasts every enemy
              // in the lifetime square, as triggerMine does.
              switch (((Actor)shots.elementAt(i)).type){
                  case 6:
                  case 9:
                      if (((Actor)shots.elementAt(i)).overlaps(game.gameData.monsterArray[r].centerX - game.gameData.monsterArray[r].offsetX,
                              game.gameData.monsterArray[r].centerY - game.gameData.monsterArray[r].offsetY,
                              game.gameData.monsterArray[r].offsetX + game.gameData.monsterArray[r].width,
                              game.gameData.monsterArray[r].offsetY + game.gameData.monsterArray[r].height)){
                          Monster newsprite = new Monster(game);
                          newsprite.initSprite();
                          newsprite.setState((short)0);
                          newsprite.setPosition(((Actor)shots.elementAt(i)).worldX, ((Actor)shots.elementAt(i)).worldY);
                          game.gameData.addExplosion(newsprite);
                          game.gameData.monsterArray[r].takeDamage(((Actor)shots.elementAt(i)).damage);
                          shots.removeElementAt(i);
                          return;
                      }
                      break;
                  case 7:
                      if (game.gameData.monsterArray[r].moveState != 7 ||
                              game.gameData.monsterArray[r].trapType != 7){
                          if (((Actor)shots.elementAt(i)).touches(game.gameData.monsterArray[r].centerX - game.gameData.monsterArray[r].offsetX,
                                  game.gameData.monsterArray[r].centerY - game.gameData.monsterArray[r].offsetY,
                                  game.gameData.monsterArray[r].offsetX + game.gameData.monsterArray[r].width,
                                  game.gameData.monsterArray[r].offsetY + game.gameData.monsterArray[r].height)){
                              Monster newsprite = new Monster(game);
                              newsprite.initSprite();
                              newsprite.setState((short)3);
                              newsprite.setPosition(((Actor)shots.elementAt(i)).worldX, ((Actor)shots.elementAt(i)).worldY);
                              game.gameData.addExplosion(newsprite);
                              game.gameData.sounds.play(1);
                              game.vibrate(500);

                              for (int j = 0; j < game.gameData.monsters.size(); j++){
                                  if (Math.abs(game.gameData.monsterArray[j].centerX - ((Actor)shots.elementAt(i)).screenX) < ((Actor)shots.elementAt(i)).lifetime &&
                                          Math.abs(game.gameData.monsterArray[j].centerY - ((Actor)shots.elementAt(i)).screenY) < ((Actor)shots.elementAt(i)).lifetime){
                                      game.gameData.monsterArray[j].takeDamage(((Actor)shots.elementAt(i)).damage);
                                  }
                              }
                              shots.removeElementAt(i);
                              return;
                          }
                      }
                  // Case 7 falls through to here when nothing is touched, which just leaves the
                  // switch.
                  default:
                      break;
              }
          }

          // shot stops at a map tile
          if (game.gameData.mapView.getLayer1At(((Actor)shots.elementAt(i)).anchorY / 24, ((Actor)shots.elementAt(i)).anchorX / 24) >= 0){
              // Any layer-1 value of 0 or more at the anchor's 24-pixel cell counts as blocking;
              // type 7 shots stay in place on such tiles.
              if (((Actor)shots.elementAt(i)).type != 7 &&
                      ((Actor)shots.elementAt(i)).type != 12){
                  Monster newsprite = new Monster(game);
                  newsprite.initSprite();
                  newsprite.setState((short)0);
                  newsprite.setPosition(((Actor)shots.elementAt(i)).worldX, ((Actor)shots.elementAt(i)).worldY);
                  game.gameData.addExplosion(newsprite);
                  shots.removeElementAt(i);
                  return;
              }
          }
      }
  }
}
