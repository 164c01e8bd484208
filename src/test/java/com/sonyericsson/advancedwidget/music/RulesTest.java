/*
 * Unit checks, under Robolectric, for the clamp in Fixer, the minute-and-second format in
 * TimeFormat, how Component positions follow layout and mirroring inside a Container, and how a
 * Container routes touches to its children. Each test builds its objects fresh and compares them
 * against hand-worked numbers.
 */
package com.sonyericsson.advancedwidget.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.quadania.advancedwidget.Fixer;
import com.sonyericsson.advancedwidget.music.uicomponent.Component;
import com.sonyericsson.advancedwidget.music.uicomponent.Container;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void fixerClampsIntoZeroToThousand() {
        // Anything below 0 becomes 0 and anything above 1000 becomes 1000; values in range pass
        // unchanged.
        assertEquals(0, Fixer.updateDimension(-5));
        assertEquals(1000, Fixer.updateDimension(1500));
        assertEquals(640, Fixer.updateDimension(640));
    }

    @Test
    public void timeFormatPadsSecondsAndAddsHoursFromAnHour() {
        // 185999 ms is 185 whole seconds with the last 999 ms dropped, so 3 minutes and 5 seconds,
        // padded to two digits; 3600000 is the first value that gains an hour field.
        assertEquals("3:05", TimeFormat.getFormattedTime(185999, false));
        assertEquals("59:59", TimeFormat.getFormattedTime(3599999, false));
        assertEquals("1:00:00", TimeFormat.getFormattedTime(3600000, false));
    }

    @Test
    public void positionsAreTheirPivotsFromTheParentsCentre() {
        // The margin of 10 on each side leaves an inner area of 80 by 20, whose edges lie at ±40
        // and ±10 from the parent's centre.
        Container parent = new Container(100, 40);
        parent.setPosition(50, 20);
        parent.setMargin(10);
        Component centred = new Component();
        centred.setSize(20, 10);
        parent.addChild(centred);
        // A child that has not been laid out sits at the parent's centre, so pivot 0 gives -20/2 =
        // -10 and pivot 1 gives 10/2 = 5.
        assertEquals(-10, centred.getX(0), 0);
        assertEquals(5, centred.getY(1), 0);

        Component inside = new Component();
        inside.setSize(6, 4);
        parent.addChild(inside);
        inside.layout(parent, 0, 1, 0, 1); // the inner area's bottom-left corner
        assertEquals(-40, inside.getX(0), 0);
        assertEquals(10, inside.getY(1), 0);

        Component next = new Component();
        next.setSize(8, 4);
        parent.addChild(next);
        // Pivot 0 of next lands on pivot 1 of inside, so next starts where inside ends, at -40 + 6
        // = -34.
        next.layout(inside, 1, 0.5f, 0, 0.5f);
        assertEquals(inside.getX(1), next.getX(0), 0);

        Component kept = new Component();
        kept.setSize(8, 4);
        kept.setPosition(30, 0);
        kept.setPreventLayoutMirroring(true);
        parent.addChild(kept);
        // Mirroring negates x: inside's span -40..-34 becomes 34..40 and next's span -34..-26
        // becomes 26..34, while kept opts out and stays at 30.
        parent.mirrorLayout();
        assertEquals(40, inside.getX(1), 0);
        assertEquals(34, next.getX(1), 0);
        assertEquals(30, kept.getX(0.5f), 0);
    }

    @Test
    public void touchesGoToTheLastAddedAndClickOnlyWhenReleasedInside() {
        final List<String> events = new ArrayList<String>();
        Container root = new Container(100, 100);
        root.setPosition(50, 50);
        // Both buttons default to the root's centre and cover 40..60 on each axis, so they overlap
        // and only the later-added one, "over", gets the touches.
        for (final String name : new String[] {"under", "over"}) {
            Component button = new Component() {
                @Override
                public void onPress(float x, float y) {
                    events.add(name + " press");
                }

                @Override
                public void onClick(float x, float y) {
                    events.add(name + " click");
                }
            };
            button.setSize(20, 20);
            root.addChild(button);
        }
        assertTrue(root.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 45, 45)));
        // The release at 90,90 falls outside the pressed button, so no click is recorded, yet the
        // event still counts as handled.
        assertTrue(root.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 90, 90)));
        assertTrue(root.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 55, 55)));
        assertTrue(root.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 55, 55)));
        // A press at 10,10 misses every child, so the dispatch returns false.
        assertFalse(root.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
        assertEquals(List.of("over press", "over press", "over click"), events);
    }

    /**
     * Down time and event time are both 0 and no meta keys are set; only the action and the
     * position matter to these tests.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }
}
