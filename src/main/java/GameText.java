/*
 * Fixed texts and tuning tables of the game; a plain data holder that MenuScreen and GameScreen
 * queue as a resource and read field by field. Levels run 0 to 9: costs[i].length - 1 is the top
 * level of upgrade row i, statValues and weaponTable give the value reached at each level.
 */
public class GameText {

    public String[] titles = {
        "序章：夜袭",
        "敌军的基地在爆炸中化为火海。真正的战斗现在才开始。",
        "一个月后，你独自踏上了新的征程。"
    };

    public String[] weaponMessages = {
        "",
        "这个武器栏是空的",
        "没有其他武器",
        "弹药用完了",
        "弹匣已空，正在装填"
    };

    public String[] tips = {
        "按0键打开升级面板，用勋章强化能力。",
        "右软键切换武器。",
        "按7键投掷炸弹，可清除画面内的敌人。",
        "锁定火箭会自动瞄准范围内最近的敌人。"
    };

    public String[] menuLabels = {
        "开始", "继续", "设置", "帮助", "关于", "确定", "返回", "退出",
        "继续游戏", "商店", "两枚炸弹", "双倍勋章", "机枪无限弹药"
    };

    public String[] optionNames = { "声音" };

    public String[] onOffLabels = { "开", "关" };

    public String[] helpTexts = {
        "方向键或2/4/6/8移动，5键开火。",
        "方向键或2/4/6/8移动，5键或确认键开火，7键投掷炸弹，0键打开升级面板，右软键切换武器，左软键打开菜单。"
    };

    public String endingText = "敌军首领倒下了。城市重获和平，但你知道，这只是暂时的。感谢游玩！";

    public String gameOverText = "全部任务完成。你的名字将被铭记。";

    /** health, reload, moveSpeed, altMoveSpeed (1/100 px per tick), weaponType, gold, lives */
    public int[] stats = { 100, 3, 300, 200, 0, 0, 2 };

    /**
     * Player limits by level: 0 regeneration, 1 unused, 2 max health, 3 max reload, 4 defence,
     * 5 to 8 the weapon level shown for slots 0 to 3.
     */
    public int[][] statValues = {
        { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 100, 120, 140, 160, 180, 200, 230, 260, 300, 999 },
        { 3, 3, 4, 4, 5, 5, 6, 6, 7, 8 },
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }
    };

    /** Price of the next level for each upgrade row; the last entry belongs to the top level. */
    public int[][] costs = {
        { 10, 20, 30, 40, 60, 80, 100, 130, 160, 0 },
        { 0 },
        { 10, 20, 30, 40, 60, 80, 100, 130, 160, 0 },
        { 0 },
        { 0 },
        { 10, 20, 30, 40, 60, 80, 100, 130, 160, 0 },
        { 15, 25, 35, 50, 70, 90, 110, 140, 170, 0 },
        { 15, 25, 35, 50, 70, 90, 110, 140, 170, 0 },
        { 20, 30, 40, 60, 80, 100, 120, 150, 180, 0 }
    };

    /**
     * Weapon attributes [level][slot]: type, ammo (magazine refills), magazine, cooldown,
     * range (shot life in px; lock-on radius for the rocket), shot speed, frames between shots,
     * damage, refill. Slots: 0 rifle, 1 machine gun, 2 mines, 3 lock-on rocket.
     */
    public int[][][] weaponTable = {
        { { 0, 99, 8, 30, 120, 6, 8, 10, 0 }, { 1, 5, 30, 40, 110, 6, 3, 6, 0 }, { 2, 3, 3, 60, 40, 1, 10, 40, 0 }, { 3, 3, 2, 60, 100, 4, 20, 50, 0 } },
        { { 0, 99, 8, 30, 125, 6, 8, 12, 0 }, { 1, 5, 30, 40, 115, 6, 3, 7, 0 }, { 2, 3, 3, 60, 42, 1, 10, 45, 0 }, { 3, 3, 2, 60, 105, 4, 20, 55, 0 } },
        { { 0, 99, 9, 28, 130, 6, 8, 14, 0 }, { 1, 6, 32, 38, 120, 6, 3, 8, 0 }, { 2, 4, 3, 55, 44, 1, 10, 50, 0 }, { 3, 4, 2, 55, 110, 4, 20, 60, 0 } },
        { { 0, 99, 9, 28, 135, 7, 7, 16, 0 }, { 1, 6, 34, 36, 125, 7, 3, 9, 0 }, { 2, 4, 4, 55, 46, 1, 9, 55, 0 }, { 3, 4, 3, 55, 115, 5, 18, 65, 0 } },
        { { 0, 99, 10, 26, 140, 7, 7, 18, 0 }, { 1, 7, 36, 34, 130, 7, 3, 10, 0 }, { 2, 5, 4, 50, 48, 1, 9, 60, 0 }, { 3, 5, 3, 50, 120, 5, 18, 70, 0 } },
        { { 0, 99, 10, 26, 145, 7, 7, 20, 0 }, { 1, 7, 38, 32, 135, 7, 2, 11, 0 }, { 2, 5, 4, 50, 50, 1, 9, 65, 0 }, { 3, 5, 3, 50, 125, 5, 16, 75, 0 } },
        { { 0, 99, 11, 24, 150, 8, 6, 22, 0 }, { 1, 8, 40, 30, 140, 8, 2, 12, 0 }, { 2, 6, 5, 45, 52, 1, 8, 70, 0 }, { 3, 6, 4, 45, 130, 6, 16, 80, 0 } },
        { { 0, 99, 11, 24, 155, 8, 6, 24, 0 }, { 1, 8, 42, 28, 145, 8, 2, 13, 0 }, { 2, 6, 5, 45, 54, 1, 8, 75, 0 }, { 3, 6, 4, 45, 135, 6, 14, 85, 0 } },
        { { 0, 99, 12, 22, 160, 8, 5, 26, 0 }, { 1, 9, 44, 26, 150, 8, 2, 14, 0 }, { 2, 7, 6, 40, 56, 1, 7, 80, 0 }, { 3, 7, 5, 40, 140, 6, 14, 90, 0 } },
        { { 0, 99, 12, 20, 170, 9, 5, 30, 0 }, { 1, 99, 50, 20, 160, 9, 2, 16, 0 }, { 2, 9, 6, 35, 60, 1, 6, 90, 0 }, { 3, 9, 6, 35, 150, 7, 12, 100, 0 } }
    };

    /*
     * Monster rows (Enemy.setStats): 0 type (10 = boss), 1 health, 2 reward, 3 animation,
     * 4 move speed (px per tick, 0 stands), 5 shot type (-1 melee, 0 to 2 straight, 4, 5, 10, 11
     * lobbed), 6 damage, 7 attack range (px), 8 frames between attacks, 9 hit width, 10 hit height,
     * 11 moveState (7 flies), 12 trapType (7 with moveState 7: mines ignore it).
     */
    int[] grunt = { 0, 30, 5, 27, 1, -1, 6, 30, 30, 20, 30, 0, 0 };
    int[] rifleman = { 1, 40, 8, 28, 1, 0, 8, 110, 50, 20, 30, 0, 0 };
    int[] gunner = { 2, 60, 10, 29, 1, 1, 6, 100, 25, 22, 32, 0, 0 };
    int[] mortar = { 3, 50, 12, 30, 0, 5, 15, 140, 80, 24, 30, 0, 0 };
    int[] drone = { 4, 35, 12, 31, 2, 0, 6, 100, 40, 20, 20, 7, 7 };
    int[] heavy = { 5, 120, 20, 32, 1, 2, 12, 110, 40, 26, 36, 0, 0 };
    int[] sniper = { 6, 45, 15, 33, 0, 0, 20, 160, 70, 20, 30, 0, 0 };
    int[] brute = { 7, 150, 25, 34, 2, -1, 20, 30, 40, 28, 38, 0, 0 };
    int[] grenadier = { 8, 70, 18, 35, 1, 10, 18, 130, 70, 22, 32, 0, 0 };
    int[] rocketeer = { 9, 90, 22, 36, 1, 11, 22, 150, 90, 22, 32, 0, 0 };
    int[] boss = { 10, 200, 300, 37, 1, 0, 8, 150, 30, 48, 56, 0, 0 };
    int[] recruit = { 0, 20, 5, 38, 1, 0, 4, 100, 60, 20, 30, 0, 0 };

    /** [stageId][map code - 12]; column 0 (code 12) of stages 9 and 10 is the boss. */
    public int[][][] monsterStats = {
        { grunt, rifleman, gunner, mortar, drone, heavy, sniper, brute, grenadier, rocketeer, rifleman },
        { grunt, rifleman, gunner, mortar, drone, heavy, sniper, brute, grenadier, rocketeer, gunner },
        { grunt, rifleman, gunner, mortar, drone, heavy, sniper, brute, grenadier, rocketeer, mortar },
        { grunt, rifleman, gunner, mortar, drone, heavy, sniper, brute, grenadier, rocketeer, drone },
        { grunt, rifleman, gunner, mortar, drone, heavy, sniper, brute, grenadier, rocketeer, heavy },
        { grunt, rifleman, gunner, mortar, drone, heavy, sniper, brute, grenadier, rocketeer, sniper },
        { grunt, rifleman, gunner, mortar, drone, heavy, sniper, brute, grenadier, rocketeer, brute },
        { grunt, rifleman, gunner, mortar, drone, heavy, sniper, brute, grenadier, rocketeer, grenadier },
        { grunt, rifleman, gunner, mortar, drone, heavy, sniper, brute, grenadier, rocketeer, rocketeer },
        { boss, rifleman, gunner, mortar, drone, heavy, sniper, brute, grenadier, rocketeer, heavy },
        { boss, rifleman, gunner, mortar, drone, heavy, sniper, brute, grenadier, rocketeer, heavy },
        { recruit, recruit, rifleman, gunner, drone, grunt, grunt, grunt, grunt, grunt, grunt }
    };

    public String[] menuNames = { "开始游戏", "继续游戏", "声音与震动", "帮助", "关于", "退出游戏" };

    public String[] settingNames = { "声音", "震动" };

    public String[] infoTexts = {
        "关于/n版本 1.0",
        "方向键或2/4/6/8移动，5键或确认键开火，7键投掷炸弹，0键升级，右软键切换武器，左软键菜单。"
    };

    public String[] missionNames = {
        "序章", "第一关", "第二关", "第三关", "第四关", "第五关",
        "第六关", "第七关", "第八关", "第九关", "第十关"
    };

    public String[] missionDescriptions = {
        "从头开始：夜袭敌营。",
        "突破城郊的防线。",
        "潜入废弃的工厂。",
        "拆除仓库里的炸弹。",
        "穿越敌军的雷区。",
        "夺回港口。",
        "清扫地下通道。",
        "攻占雷达站。",
        "摧毁弹药库。",
        "与敌军首领决战。",
        "最后的战斗。"
    };

    public String[] storyTexts = {
        "战争已经持续了三年。",
        "敌军在城市四周建起了要塞。",
        "你是特种部队最后的士兵。",
        "今夜，反击开始。"
    };
}
