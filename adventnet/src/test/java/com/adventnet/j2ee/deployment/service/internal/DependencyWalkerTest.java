/*
 * Checks DependencyWalker on small graphs built by node, where each extra name becomes a Dependent
 * of the Dependable. The asserted counts fit each node's number being the sum, over its entries,
 * of that entry's number plus one: B = 0+1 = 1, A = 1+1 = 2, and D = (2+1)+(0+1) = 4. C is
 * therefore counted twice for D, once directly and once through A. walk must throw for a name with
 * no Dependable and for a cycle; the exception is matched on its message text.
 */
package com.adventnet.j2ee.deployment.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DependencyWalkerTest {

    private static Dependable node(String name, String... dependsOn) {
        Dependable d = new Dependable(name);
        for (String dep : dependsOn) {
            d.addDependent(new Dependent(dep));
        }
        return d;
    }

    @Test
    public void countsDirectAndIndirectDependencies() throws Exception {
        Dependable a = node("A", "B"), b = node("B", "C"), c = node("C"), d = node("D", "A", "C");
        new DependencyWalker(Arrays.asList(a, b, c, d)).walk();
        assertEquals(0, c.numberOfDependents);
        assertEquals(1, b.numberOfDependents);
        assertEquals(2, a.numberOfDependents);
        assertEquals(4, d.numberOfDependents);
    }

    private static void assertRefused(List dependables, String message) {
        try {
            new DependencyWalker(dependables).walk();
            fail("walk accepted " + dependables);
        } catch (Exception ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
        }
    }

    @Test
    public void unknownDependencyAndCycleAreRefused() {
        assertRefused(Arrays.asList(node("A", "X")), "The dependent {X} specified for {A} is not present");
        assertRefused(Arrays.asList(node("A", "B"), node("B", "C"), node("C", "A")), "Circular Dependency");
    }
}
