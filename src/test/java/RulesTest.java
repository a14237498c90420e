/*
 * Calls single BattleCanvas methods with fixed inputs on one canvas booted for the whole class, so
 * all tests share its fields: distance and facing cones, the sine table, loading the cup record,
 * and the text panel's wrapping and paging.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: facing cones and distance, the sine table, the save's checks, the text panel. */
public class RulesTest extends GameDriver {
    @BeforeClass
    public static void start() throws Exception {
        cleanStore();
        boot();
    }

    @AfterClass
    public static void leave() throws Exception {
        shutdown();
    }

    @Test
    public void facingConesAndDistance() {
        BattleCanvas c = canvas;
        // The exact length of (10, 5) is about 11.18; 12 for it and for (-5, -10) shows signs and
        // axis order do not change the result.
        assertEquals(12, c.distance(10, 5));
        assertEquals(12, c.distance(-5, -10));
        ints("playerXFine")[0] = 50 << 7;
        ints("playerYFine")[0] = 100 << 7;
        int x = c.getCenterX(0), y = c.getCenterY(0);
        // Negative y is up, as dirYOffset(0) < -1000 shows; (5, -10) is about 27° off up, inside
        // the wedge, while (10, -5) is about 63° off up but 27° off direction 2, to the right.
        assertTrue(c.inCone(0, 0, x + 5, y - 10));
        assertFalse("a wedge of 90 degrees", c.inCone(0, 0, x + 10, y - 5));
        assertTrue(c.inCone(0, 2, x + 10, y - 5));
        assertTrue("diagonals cover a quadrant", c.inCone(0, 3, x + 1, y + 30));
        assertFalse(c.inCone(0, 4, x, y - 1));
        assertTrue(c.inCone(0, 6, x - 10, y));
        assertFalse("no such direction", c.inCone(0, 8, x + 5, y - 10));
        // 20 right and 1 up lies outside direction 0's own wedge yet is accepted as its neighbour;
        // 1 down is refused.
        assertTrue(c.inAdjacentCone(0, 0, x + 20, y - 1));
        assertFalse(c.inAdjacentCone(0, 0, x + 20, y + 1));
    }

    @Test
    public void sineTable() {
        BattleCanvas c = canvas;
        // Angles are in degrees and values scaled by 256: sin 90 gives 256 and sin 30 gives 128,
        // each within 1.
        assertEquals(0, c.sinLookup(0));
        assertTrue(Math.abs(c.sinLookup(90) - 256) <= 1);
        assertTrue(Math.abs(c.sinLookup(30) - 128) <= 1);
        // The table must keep sin(180 - a) = sin a, sin(180 + a) = -sin a and sin(-a) = -sin a.
        assertEquals(c.sinLookup(30), c.sinLookup(150));
        assertEquals(-c.sinLookup(20), c.sinLookup(200));
        assertEquals(-c.sinLookup(90), c.sinLookup(-90));
        assertEquals("direction 0 is up", 0, c.dirXOffset(0));
        assertTrue(c.dirYOffset(0) < -1000);
        assertTrue(c.dirXOffset(2) > 1000);
        assertEquals(c.dirXOffset(1), c.dirYOffset(3));
    }

    private static void storeRecord(byte[] data) throws Exception {
        try {
            // Deleting first leaves a fresh store whose only record is id 1; the error when no
            // store exists is ignored.
            RecordStore.deleteRecordStore("CupSave");
        } catch (Exception e) {
        }
        RecordStore rs = RecordStore.openRecordStore("CupSave", true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    /**
     * Four big-endian ints make a 16-byte record: round, team, score, tips.
     */
    private static byte[] record(int round, int team, int score, int tips) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(round);
        out.writeInt(team);
        out.writeInt(score);
        out.writeInt(tips);
        return bytes.toByteArray();
    }

    @Test
    public void saveGameKeepsOnlyReadableRoundsZeroToFive() throws Exception {
        storeRecord(record(5, 4, 2500, 3));
        canvas.loadCup("CupSave");
        assertTrue((Boolean) get("cupLoaded"));
        assertEquals(5, geti("cupRound"));
        assertEquals(4, geti("ownTeam"));
        assertEquals(2500, geti("score"));

        // Round 6 is refused: the store is wiped and the fields fall back to cupRound -1 and
        // ownTeam 0.
        storeRecord(record(6, 4, 2500, 3));
        canvas.loadCup("CupSave");
        assertFalse("round 6 wipes the store", (Boolean) get("cupLoaded"));
        assertEquals(-1, geti("cupRound"));
        assertEquals(0, geti("ownTeam"));

        // Six bytes cannot hold the four ints, so this record must be refused too.
        storeRecord(new byte[] {0, 0, 0, 1, 0, 0});
        set("tipIndex", Integer.valueOf(4));
        canvas.loadCup("CupSave");
        assertFalse("a short record wipes the store", (Boolean) get("cupLoaded"));
        assertEquals(0, geti("tipIndex"));
        RecordStore rs = RecordStore.openRecordStore("CupSave", false);
        assertEquals("a fresh record replaces it", 16, rs.getRecord(1).length);
        rs.closeRecordStore();
    }

    @Test
    public void textPanelWrapsAndScrollsByPages() {
        BattleCanvas c = canvas;
        c.setArea(Image.createImage(128, 128).getGraphics(), 0, 25, 128, 100, false);
        c.setText("one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen twenty twenty-one twenty-two twenty-three twenty-four twenty-five\n\nSupercalifragilisticexpialidociousness", 0);
        String[] lines = (String[]) get("wrappedLines");
        int count = geti("lineCount");
        javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) get("font");
        assertTrue(count > geti("linesPerPage"));
        // The last three lines skip the width check; they include the blank line and the word too
        // wide for the panel.
        for (int i = 0; i < count - 3; i++)
            assertTrue(font.stringWidth(lines[i]) <= geti("maxLineWidth"));
        assertTrue(lines[0].startsWith("one two"));
        assertEquals("a blank line stays", "", lines[count - 2]);
        assertEquals("a word wider than the panel has a line of its own", "Supercalifragilisticexpialidociousness", lines[count - 1]);
        int page = geti("linesPerPage");
        // Each +1 step moves topLine down a whole page; with 6 lines a page and 14 lines, topLine
        // goes 0, 6, 12.
        for (int top = 0; top + page < count; top += page) {
            set("scrollStep", Integer.valueOf(1));
            c.scrollLines();
            assertEquals("a page down", top + page, geti("topLine"));
        }
        set("scrollStep", Integer.valueOf(1));
        c.scrollLines();
        assertTrue("no page past the last", geti("topLine") < count);
        // Each -1 step goes back a page, clamped at 0.
        while (geti("topLine") > 0) {
            int top = geti("topLine");
            set("scrollStep", Integer.valueOf(-1));
            c.scrollLines();
            assertEquals("a page up", Math.max(0, top - page), geti("topLine"));
        }
        assertEquals(0, geti("topLine"));
    }
}
