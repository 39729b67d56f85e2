/*
 * Feeds the game's binary resource loaders hand-built files and checks the structures they return.
 * Each test writes a resource through `out` into `bytes`. `load` then defines a fresh copy of the
 * loader class in a private class loader, which answers the one resource name with those bytes,
 * and calls the loader method by reflection. That stream serves at most one byte per bulk read, so
 * a loader that treats a short read as the end of its data fails these tests. JUnit makes a new
 * instance for each test, so the buffer starts empty every time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * Each loader reads its resource from a stream built here (served through a class loader in place of the class path), which
 * hands out one byte per bulk read, as a packed archive entry may.
 */
public class LoadersTest {
    /**
     * Collects the resource for one test; load takes a snapshot of it, so every write must come
     * before the call.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * The loader class itself is defined here rather than by the parent, so its resource lookups
     * reach this class loader. Every other class still comes from the parent, which keeps Cell,
     * MapData and the rest the same types the test casts to.
     */
    private Object load(final String cls, final String resource, String method, String arg) throws Exception {
        final byte[] data = bytes.toByteArray();
        ClassLoader loader = new ClassLoader(LoadersTest.class.getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(cls)) {
                    return super.loadClass(name, resolve);
                }
                // A second loadClass for the same name must return the class already defined,
                // because defining one name twice in a loader throws.
                Class c = findLoadedClass(name);
                if (c == null) {
                    try {
                        // The class bytes are found on the parent's class path by the bare class
                        // name, which works because the game's classes sit in the default package.
                        InputStream in = getParent().getResourceAsStream(name + ".class");
                        ByteArrayOutputStream code = new ByteArrayOutputStream();
                        for (int b = in.read(); b >= 0; b = in.read()) {
                            code.write(b);
                        }
                        c = defineClass(name, code.toByteArray(), 0, code.size());
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return c;
            }

            public InputStream getResourceAsStream(String name) {
                // Class.getResourceAsStream strips the leading slash of "/Anim.data" before asking
                // the class loader, which is why the name matched here has none; any other name
                // goes to the usual lookup.
                return name.equals(resource) ? new ByteArrayInputStream(data) {
                    public int read(byte[] b, int off, int len) {
                        // Caps each bulk read at one byte, so a loader filling a buffer must keep
                        // reading until it has all it asked for.
                        return super.read(b, off, Math.min(len, 1));
                    }
                } : super.getResourceAsStream(name);
            }
        };
        Class c = loader.loadClass(cls);
        Object o = c.newInstance();
        // A null argument picks the no-argument method, which the dialog and quest loaders use.
        return arg == null ? c.getMethod(method).invoke(o) : c.getMethod(method, String.class).invoke(o, arg);
    }

    @Test
    public void readsAnimationTable() throws Exception {
        // The count of animations, then two ints this layout leaves at zero before the first
        // animation's fields.
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(2); // frames
        out.writeByte(3); // image group
        out.writeByte(10);
        out.writeByte(1);
        // One element: the first byte 200 must come back as 200 while -1 stays -1, so the loader
        // reads the first byte unsigned and the third signed.
        out.write(new byte[] {(byte) 200, 115, -1, 4});
        // Second frame: duration 6 and an element count of 0, which must give an empty elements
        // array.
        out.writeByte(6);
        out.writeByte(0);
        Cell[] anims = (Cell[]) load("ResourceLoader", "Anim.data", "loadAnimations", "/Anim.data");
        assertEquals(1, anims.length);
        assertEquals(2, anims[0].frameCount);
        assertEquals(3, anims[0].imageGroup);
        assertEquals(10, anims[0].frames[0].duration);
        Spawn e = anims[0].frames[0].elements[0];
        assertEquals("200 115 -1 4", e.posX + " " + e.posY + " " + e.kind + " " + e.region);
        assertEquals(6, anims[0].frames[1].duration);
        assertEquals(0, anims[0].frames[1].elements.length);
    }

    @Test
    public void readsImageRegionGroups() throws Exception {
        out.writeInt(2);
        out.writeInt(0);
        out.writeInt(0);
        // Group 0: entry count 2, then four bytes per entry; the second entry's width byte 240
        // must read back unsigned.
        out.write(new byte[] {2, 1, 2, 24, 24, 0, 0, (byte) 240, 1});
        // Group 1 repeats the two leading ints and has an entry count of 0.
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(0);
        QuestTable[] groups = (QuestTable[]) load("ResourceLoader", "Animimage.data", "loadImageGroups", "/Animimage.data");
        assertEquals(2, groups.length);
        assertEquals(2, groups[0].count);
        Rect r = groups[0].entries[1];
        assertEquals("0 0 240 1", r.left + " " + r.top + " " + r.width + " " + r.height);
        assertEquals(0, groups[1].entries.length);
    }

    @Test
    public void readsMapsWithLayersAfterAllHeaders() throws Exception {
        out.writeInt(2);
        out.writeInt(7);
        out.writeInt(8);
        out.write(new byte[] {2, 2, 3}); // 2 layers of 2 rows x 3 cols
        // Second map header: zero position, zero layers and a zero size, so its layer array comes
        // back empty.
        out.writeInt(0);
        out.writeInt(0);
        out.write(new byte[] {0, 0, 0});
        // Layer data for map 0 comes only after both headers: each layer is a flag byte, then
        // rows*cols cells row by row, so table[1][2] is the sixth cell, 6.
        out.write(new byte[] {0, 1, 2, 3, 4, 5, 6});
        // Second layer: flag 1, then signed cells ending in 25 at row 1, column 2.
        out.write(new byte[] {1, -1, -1, -1, -1, -1, 25});
        MapData map = (MapData) load("ResourceLoader", "map.data", "loadMapData", "/map.data");
        assertEquals(2, map.count);
        Record r = map.entries[0];
        assertEquals("7 8 2 3", r.xPos + " " + r.yPos + " " + r.rows + " " + r.cols);
        assertEquals(2, r.target.sections.length);
        assertEquals(6, r.target.sections[0].table[1][2]);
        assertEquals(1, r.target.sections[1].flag);
        assertEquals(-1, r.target.sections[1].table[0][0]);
        assertEquals(25, r.target.sections[1].table[1][2]);
        assertEquals(0, map.entries[1].target.sections.length);
    }

    @Test
    public void readsDialogGroupsOfUtf8Lines() throws Exception {
        // Two groups, each a line count byte followed by writeUTF strings (a two-byte length, then
        // modified UTF-8). "a/nb" must come back unchanged.
        out.writeInt(2);
        out.writeByte(1);
        out.writeUTF("hello");
        out.writeByte(2);
        out.writeUTF("a/nb");
        // A non-ASCII line checks that multibyte characters decode.
        out.writeUTF("\u4f60\u597d");
        String[][] table = (String[][]) load("DialogLoader", "dialogs", "loadDialogs", null);
        assertEquals(2, table.length);
        assertEquals("hello", table[0][0]);
        assertEquals("a/nb", table[1][0]);
        assertEquals("\u4f60\u597d", table[1][1]);
    }

    @Test
    public void base64DecodesPaddedGroupsAndRejectsForeignCharacters() {
        assertEquals("hi", new String(Base64.decode("aGk=")));
        // é is outside the Base64 alphabet, and then the whole decode gives null rather than
        // partial bytes.
        assertNull(Base64.decode("aG\u00e9="));
    }

    @Test
    public void readsQuestTables() throws Exception {
        // Nine header ints: the first three are the row counts of the three tables (rows of 5, 5
        // and 6 bytes, one row each here); the other six land in the size fields asserted below.
        int[] header = {1, 1, 1, 9, 8, 7, 6, 5, 4};
        for (int i = 0; i < header.length; i++) {
            out.writeInt(header[i]);
        }
        // The same byte 200 ends the flag row and the definition row: flags keeps it as 200 and
        // definitions as the signed -56.
        out.write(new byte[] {1, 2, 3, 4, (byte) 200});
        out.write(new byte[] {5, 6, 7, 8, (byte) 200});
        out.write(new byte[] {9, 10, 11, 12, 13, 14});
        QuestContext q = (QuestContext) load("QuestReader", "quests", "loadQuests", null);
        assertEquals("9 8 7 6 5 4", q.flags.amount + " " + q.flags.cost + " " + q.definitions.height + " "
                + q.definitions.depth + " " + q.steps.height + " " + q.steps.count);
        assertEquals(200, q.flags.levels[4]);
        assertEquals(-56, q.definitions.pixels[4]);
        assertEquals(14, q.steps.data[5]);
    }

    @Test
    public void shortQuestFileLeavesMinusOnes() throws Exception {
        // A steps width of 2 asks for 12 bytes but only 7 follow; the loader must stop at the end
        // of the stream and leave data[7] to data[11] at -1 instead of throwing.
        int[] header = {0, 0, 2, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < header.length; i++) {
            out.writeInt(header[i]);
        }
        out.write(new byte[] {1, 2, 3, 4, 5, 6, 7});
        QuestContext q = (QuestContext) load("QuestReader", "quests", "loadQuests", null);
        assertEquals(7, q.steps.data[6]);
        assertEquals(-1, q.steps.data[7]);
        assertEquals(-1, q.steps.data[11]);
    }
}
