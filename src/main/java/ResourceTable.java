/**
 * Holds two public arrays filled once in the constructor and never changed by the code here.
 * offsets is a list of integers rising from 0, and imageFileNames lists PNG image names.
 * GraphicsUtil keeps a single instance in a static field, and nothing shown reads either array or
 * links an offset to a name, so any pairing between them has to come from the code that uses the
 * table.
 */
public class ResourceTable
{
  public int[] offsets;
  public String[] imageFileNames;

  public ResourceTable()
  {
    this.offsets = new int[] { 0, 880, 1163, 1603, 8733, 16448, 25400, 32069, 33008, 33430, 41905, 44789, 50024, 52938, 61572, 64462, 70469, 73721, 80442, 82114, 88671, 90745, 97520, 102342, 105711, 112598, 118069, 119266, 125616, 127308, 134421, 139246, 142616, 153649, 161801, 163024, 163257, 163411, 165087, 165363, 165581, 165776, 166578, 167518, 168104, 168739, 170232, 171543, 172725, 173741, 174734, 175676, 177469, 180250, 191875, 194946, 199028, 208162, 209922, 211021, 212183, 213395, 214397, 216749, 217771, 221576, 227719, 231861, 234459, 235482, 236618, 271391, 271677, 272233, 272435, 272608, 272796, 272992, 274061, 277753, 280802, 285535, 285836, 290815, 292508, 295788, 296408, 296620, 297496, 300856, 301889, 302248, 303223, 304024, 305607, 307949, 308912, 311136, 311844, 312605, 316016 };

    this.imageFileNames = new String[] { "stunt.png", "smoke.png", "scren_line.png", "scren_3.png", "scren_2.png", "scren_1.png", "scren_0.png", "sanjiao.png", "menu_back.png", "map9.png", "map8.png", "map7.png", "map6.png", "map5.png", "map4.png", "map3.png", "map21.png", "map20.png", "map2.png", "map19.png", "map18.png", "map17.png", "map16.png", "map15.png", "map14.png", "map13.png", "map12.png", "map11.png", "map10.png", "map1.png", "map0.png", "logo0.png", "JJ3_wall_2.png", "JJ3_wall_1.png", "JJ3_tank_A1_shell.png", "JJ3_superFire.png", "JJ3_statusBar_J.png", "JJ3_statusBar_I.png", "JJ3_statusBar_H.png", "JJ3_statusBar_G.png", "JJ3_statusBar_F.png", "JJ3_statusBar_E.png", "JJ3_statusBar_D.png", "JJ3_statusBar_C.png", "JJ3_statusBar_B.png", "JJ3_statusBar_A.png", "JJ3_statusBar.png", "JJ3_playFire.png", "JJ3_mun_2.png", "JJ3_mun_1.png", "JJ3_modeUI_C.png", "JJ3_modeUI_B.png", "JJ3_modeUI_A.png", "JJ3_missionUI.png", "JJ3_menu_caption_E.png", "JJ3_menu_caption_A00.png", "JJ3_menu_caption_A.png", "JJ3_menu_black_2.png", "JJ3_menu_black_1.png", "JJ3_menu_black.png", "JJ3_loding_small.png", "JJ3_loding_2.png", "JJ3_loding_1.png", "JJ3_icon52.png", "JJ3_floor2.png", "JJ3_floor1.png", "JJ3_deco_2.png", "JJ3_deco_1.png", "JJ3_arrows03.png", "JJ3_arrows01.png", "JJ3FP.png", "green_number_m.png", "gameover.png", "font_3.png", "font_2.png", "font_1.png", "font_0.png", "face.png", "Anim9.png", "Anim8.png", "Anim7.png", "Anim6.png", "Anim5.png", "Anim4.png", "Anim3.png", "Anim22.png", "Anim21.png", "Anim20.png", "Anim2.png", "Anim19.png", "Anim18.png", "Anim17.png", "Anim16.png", "Anim15.png", "Anim14.png", "Anim13.png", "Anim12.png", "Anim11.png", "Anim10.png", "Anim1.png", "Anim0.png" };
  }
}
