/*
 * Checks that a drawing's points survive being turned into strings, written through Java object
 * streams as a String[] and parsed back into a fresh PointsArray. The first test compares every
 * field point by point. The second passes the same points through the three server-side
 * SerializableDrawing wrappers. The third pins the text layout of a single point so it cannot be
 * read as a room command.
 */
package com.alrera.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import jboss.UniversialServerObject;
import jboss.UniversialServerObject2;
import jboss.UniversialServerObject3;

/**
 * The point text (issue 3) as a saved drawing uses it: PointsArray writes each point with
 * CustomPoint.toString (Tools.convertToDataPoint) into a String[], and reads it back with
 * Tools.convertDataToPoint.
 */
@RunWith(RobolectricTestRunner.class)
public class PointTextTest {

    @Test
    public void savedDrawingComesBackPointForPoint() throws Exception {
        PointsArray drawing = new PointsArray();
        // Two points share one lineID, so they form one stroke; the second carries the cut flag
        // and the eraser colour, so the cut prefix and a colour other than the first are both
        // exercised.
        drawing.add(new CustomPoint(10, 20, Color.RED, 5, "42-999"));
        CustomPoint end = new CustomPoint(30, 40, MainActivity.ERASER_COLOR, 12, "42-999");
        end.setCut(true);
        drawing.add(end);
        CustomPoint text = new CustomPoint(-3, 699, 0x80123456, 50, "YOU");
        // The text holds commas, quotes, brackets, braces, a newline, a word that starts like a
        // room command and non-ASCII letters, all of which must come back unchanged.
        text.text = "clear: a, b,\"c\" [d]\n{e} ü ✓";
        text.bold = true;
        // Font, boldness and a negative fractional rotation are set only on this point, so a loss
        // of the extra text fields shows up here and not on the plain points.
        text.font = 7;
        text.rotation = -12.5f;
        drawing.add(text);

        String[] saved = drawing.getConvertedStringArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Writing and reading through object streams goes through the same String[] a saved
        // drawing holds, so the arrays must be serializable as they are.
        try (ObjectOutputStream out = new ObjectOutputStream(file)) {
            out.writeObject(saved);
        }
        String[] read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(file.toByteArray()))) {
            read = (String[]) in.readObject();
        }
        PointsArray opened = new PointsArray();
        // A placeholder point sits in the array before loading; the size check below expects
        // exactly three, so setStringPointData has to replace existing points rather than append
        // to them.
        opened.add(new CustomPoint());
        opened.setStringPointData(read);

        assertEquals(3, opened.size());
        for (int i = 0; i < 3; i++) {
            CustomPoint before = drawing.get(i);
            CustomPoint after = opened.get(i);
            assertEquals(before.lineID, after.lineID);
            assertEquals(before.x, after.x);
            assertEquals(before.y, after.y);
            assertEquals(before.color, after.color);
            assertEquals(before.strokeWidth, after.strokeWidth);
            assertEquals(before.cut, after.cut);
            assertEquals(before.text, after.text);
            assertEquals(before.bold, after.bold);
            assertEquals(before.font, after.font);
            // Rotation is a float compared with zero delta, so the parse must give back the exact
            // same value, here -12.5.
            assertEquals(before.rotation, after.rotation, 0);
            // Every loaded point must come back with drawn false, whatever state the source points
            // were in.
            assertFalse(after.drawn);
        }
        // An empty drawing converts to an empty array rather than to null.
        assertEquals(0, new PointsArray().getConvertedStringArray().length);
    }

    @Test
    public void postedDrawingGivesItsPointsBack() throws Exception {
        PointsArray points = new PointsArray();
        // The second string has the cut: prefix, so both the plain and the cut forms go through
        // every wrapper.
        points.setStringPointData(new String[]{"42-999,10,20,-16777216,5", "cut:42-999,30,40,-16777216,5"});
        // Each UniversialServerObject variant builds its own inner SerializableDrawing, which
        // needs an outer instance, hence the outer.new form; the list comparison then demands the
        // same strings in the same order from all three.
        PointsArray[] back = {new UniversialServerObject(1).new SerializableDrawing(null, points, "42").getPoints(),
                new UniversialServerObject2(1).new SerializableDrawing(null, points, "42").getPoints(),
                new UniversialServerObject3(1).new SerializableDrawing(null, points, "42").getPoints()};
        for (PointsArray read : back) {
            assertEquals(Arrays.asList(points.getConvertedStringArray()), Arrays.asList(read.getConvertedStringArray()));
        }
    }

    @Test
    public void pointTextIsOneCommaListTheRoomCannotMistake() {
        CustomPoint text = new CustomPoint(1, 2, Color.BLUE, 30, "42");
        text.text = "typing: M:, {\"what\":1}";
        text.setCut(true);
        CustomPoint plain = new CustomPoint(5, 6, Color.BLACK, 3, "77");
        // The text point is cut and carries command-like text, while the plain point has none, so
        // the two extremes of the format are checked.
        String[] saved = {text.toString(), plain.toString()};

        // The cut prefix comes before the lineID, then x and y, so a cut text point still begins
        // with cut:42,1,2.
        assertTrue(saved[0].startsWith("cut:42,1,2,"));
        // A point without text is exactly five comma-separated fields, lineID, x, y, colour and
        // stroke width, with nothing after the width.
        assertEquals("77,5,6," + Color.BLACK + ",3", saved[1]);
        for (String point : saved) {
            assertTrue(point.contains(","));
            // A comma followed by a space, quotes, square brackets or braces would make the point
            // look like a list or JSON rather than the bare comma list the room reads.
            assertFalse(point.contains(", "));
            assertFalse(point.matches(".*[\"'\\[\\]{}].*"));
            // A point may not begin with any room message prefix, even when its text begins with
            // one, as typing: and M: do here.
            for (String command : new String[]{"{", "typing:", "M:", "reqclear:", "clear:", "clearconfirm:", "cancelclear:"}) {
                assertFalse(point.startsWith(command));
            }
        }
    }
}
