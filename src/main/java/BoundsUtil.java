/**
* 判断坐标是否在地图和画面内
 */
public class BoundsUtil {
    /**
     * Note the y-then-x parameter order. x is valid for 0..240/with-1 and y for 1..284/hight, so
     * with 24-pixel cells x runs 0..9 and y runs 1..11.
     */
    public static boolean isInView(int iY, int iX,int with,int hight) {
        boolean bX = false;
        boolean bY = false;
        if (iX < 0 || iX >= 240 / with) {
            bX = false;
        } else
            bX = true;

        if (iY <= 0 || iY >= 284 / hight + 1) {
            bY = false;
        } else
            bY = true;

        return bX && bY;    
    }
    /**
     * Keeps edge margins: x must lie in 1..width-3 and y in 0..height-3, so a 20x15 map allows x
     * 1..17 and y 0..12.
     */
    public static boolean isInMap(int iX,int iY,int with,int hight,int iMapWidth,int iMapHight){
        boolean bX = false;
        boolean bY=false;
        if (iY >= iMapHight-2 || iY < 0) 
           bY = false;
        else
           bY = true;
        
        if (iX >= iMapWidth - 2 ||  iX < 1)
            bX = false;
        else
            bX = true;
        return bX && bY;
    }
}
