/*
 * Checks how subclasses of i order under compareTo and Collections.sort. A class annotated with
 * e_2 naming Core must sort after a plain Core. Two plain subclasses must compare equal.
 */
package d.a.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import d.a.a.a.n.c.e_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class KitOrderTest {

    static class Core extends i<Void> {
        public String w() {
            return "1.0";
        }

        protected Void m() {
            return null;
        }

        public String r() {
            return "core";
        }
    }

    static class Other extends Core {
    }

    @e_2(Core.class)
    static class Answers extends Core {
    }

    @Test
    public void kitSortsAfterTheKitItDependsOn() {
        Core core = new Core();
        Answers answers = new Answers();
        // Answers is listed first, so a passing sort has to move it behind core.
        List<i> kits = new ArrayList<>(Arrays.asList(answers, core));
        Collections.sort(kits);
        assertSame(core, kits.get(0));
        assertSame(answers, kits.get(1));
        assertEquals(1, answers.compareTo(core));
        assertEquals(-1, core.compareTo(answers));
    }

    @Test
    public void unrelatedPlainKitsCompareEqual() {
        // Other carries no e_2, so it compares as 0 against Core.
        assertEquals(0, new Core().compareTo(new Other()));
    }
}
