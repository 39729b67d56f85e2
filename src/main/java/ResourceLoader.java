/*
 * Reads three packed binary resources from the class path into object trees using DataInputStream,
 * so ints and shorts are big-endian. Counts read with readByte are signed, while fields read with
 * read() come out as 0..255. Any IOException is printed and whatever was built so far is returned,
 * which may be null or partly filled. Other exceptions are not caught, such as the one thrown when
 * a missing resource leaves a null stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ResourceLoader {

    /**
     * Layout: an int animation count, then per animation two ints that are read and skipped, a
     * byte frame count and a byte image group. Each frame has a duration byte and an element count
     * byte followed by that many element records of four bytes each: x, y, kind and region. The
     * duration is stored, and the element array is sized by the element count.
     */
    public Cell[] loadAnimations(String archive) {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(archive));
        Cell[] anims = null;
        try {
            int count = 0;

            //读入动画个数
            count = dis.readInt();
            //new一个数组
            anims = new Cell[count];
            for (int loop_count = 0; loop_count < anims.length; loop_count++) {
                //new
                anims[loop_count] = new Cell();
                //读取数据  File size
                int fileLen = dis.readInt();
                //读取数据  Offset
                int offset = dis.readInt();
                {
                    anims[loop_count].frameCount = dis.readByte();
                    // Reusing count does not affect the outer loop, whose bound is the
                    // array length fixed above.
                    count = anims[loop_count].frameCount;
                    anims[loop_count].imageGroup = dis.readByte();
                    anims[loop_count].frames = new Grid[count];
                    for (int i = 0; i < anims[loop_count].frames.length; i++) {
                        anims[loop_count].frames[i] = new Grid();
                    
                        anims[loop_count].frames[i].duration = dis.readByte();
                        anims[loop_count].frames[i].elementCount = dis.readByte();
                        anims[loop_count].frames[i].elements = new Spawn[anims[loop_count].frames[i].elementCount];
                        for(int e=0;e<anims[loop_count].frames[i].elements.length;e++){
                            anims[loop_count].frames[i].elements[e] =new Spawn();
                            // read() returns 0..255, so coordinates up to 255 survive the cast,
                            // while kind uses readByte and stays signed.
                            anims[loop_count].frames[i].elements[e].posX=(short)dis.read();
                            anims[loop_count].frames[i].elements[e].posY=(short)dis.read();
                            anims[loop_count].frames[i].elements[e].kind=dis.readByte();
                            anims[loop_count].frames[i].elements[e].region=dis.read();
                        }

                    }
                }
            }
        } catch (IOException e) {
            System.out.println("readAnimData    " + e);
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
        return anims;
    }
     /**
      * Layout: an int group count, then per group two skipped ints, an unsigned byte rectangle
      * count, and four unsigned bytes per rectangle in left, top, width, height order. A group
      * with two rectangles therefore occupies 8 + 1 + 8 = 17 bytes.
      */
     public QuestTable[] loadImageGroups(String archive) {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(archive));

        QuestTable[] groups = null;
        
        try {
            int fileLen = 0;
            int offset = 0;

            //读入png个数
            int count = dis.readInt();
            
                            GraphicsUtil.logMessage(" num="+count);
            //new一个数组
            groups = new QuestTable[count];
            for (int loop_count = 0; loop_count < groups.length; loop_count++) {
                //new
                groups[loop_count] = new QuestTable();
                //读取数据  File size
                fileLen = dis.readInt();
                //读取数据  Offset
                offset = dis.readInt();
                {
                    //读取矩形个数
                    groups[loop_count].count = (short)dis.read();
                    groups[loop_count].entries  = new Rect[groups[loop_count].count];
                            
                    for (int i = 0; i < groups[loop_count].count; i++) {
                        groups[loop_count].entries[i]= new Rect();
                        groups[loop_count].entries[i].left = (short)dis.read();
                        groups[loop_count].entries[i].top = (short)dis.read();
                        groups[loop_count].entries[i].width = (short)dis.read();
                        groups[loop_count].entries[i].height = (short)dis.read();
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("readImageData    " + e);
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }

        return groups;
    }
    /**
     * Reads in two passes. All entry headers come first (int x, int y, then layer count, rows and
     * cols bytes, 11 bytes each), and only then the section data, because section counts and
     * table sizes come from the headers. Each of an entry's layer sections is a flag byte
     * plus a rows-by-cols table read row by row, so rows 3 and cols 4 give 13 bytes per
     * section.
     */
    public MapData loadMapData(String archive) {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(archive));
        MapData mapData = new MapData();
        try {
            //读入map个数
            mapData.count = dis.readInt();
            mapData.entries = new Record[mapData.count];
            for (int i = 0; i < mapData.count; i++) {
                mapData.entries[i] = new Record();
                mapData.entries[i].xPos = dis.readInt();
                mapData.entries[i].yPos = dis.readInt();
                mapData.entries[i].target = new Level();
                mapData.entries[i].target.layerCount = dis.readByte();
                mapData.entries[i].rows = dis.readByte();
                mapData.entries[i].cols = dis.readByte();
            }
            for (int i = 0; i < mapData.count; i++) {
                mapData.entries[i].target.sections = new SaveData[mapData.entries[i].target.layerCount];
                for (int j = 0; j < mapData.entries[i].target.sections.length; j++) {
                    mapData.entries[i].target.sections[j] = new SaveData();
                    mapData.entries[i].target.sections[j].flag = dis.readByte();
                    mapData.entries[i].target.sections[j].table = new byte[mapData.entries[i].rows][mapData.entries[i].cols];
                    for (int k = 0; k < mapData.entries[i].rows; k++) {
                        for (int l = 0; l < mapData.entries[i].cols; l++) {
                            mapData.entries[i].target.sections[j].table[k][l] = dis.readByte();
                        }
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("readMapData    error" + e);
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
        return mapData;
    }
}
