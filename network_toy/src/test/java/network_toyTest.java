/*
 * Tests for the network_toy sketch that launch it, stop its draw loop, and then call its mouse and
 * key handlers and draw by hand. Mouse input is faked by setting mouseX, mouseY and mousePressed
 * before each handler, as the running sketch would. place swaps in a small known network, and
 * linked and assertLinkedByRange check the connection lists that initConnections builds.
 */
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import processing.core.PApplet;

public class network_toyTest {

    /**
     * Bounds the frame wait in start and the infection loop, which ends only once infect_level
     * reaches 100.
     */
    @Rule public Timeout timeout = Timeout.seconds(30);

    /** Starts the sketch as its main does, lets it draw ten frames, then stops the animation. */
    static network_toy start() throws InterruptedException {
        network_toy s = new network_toy();
        PApplet.runSketch(new String[] { "network_toy" }, s);
        while (s.frameCount < 10) Thread.sleep(10);
        s.noLoop();
        Thread.sleep(200);
        return s;
    }

    /** Replaces the network with nodes at the given corners, linked as the sketch links them. */
    static network_toy.Node[] place(network_toy s, float... xy) {
        // Nodes sit at (xy[2i], xy[2i+1]), so a trailing odd coordinate is dropped by the integer
        // division. initConnections runs once, after every node has been added.
        s.net.init();
        network_toy.Node[] nodes = new network_toy.Node[xy.length / 2];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = s.new Node(xy[2 * i], xy[2 * i + 1], s.NODESIZE);
            s.net.add(nodes[i]);
        }
        s.net.initConnections();
        return nodes;
    }

    static boolean linked(network_toy.Node a, network_toy.Node b) {
        // Looks at a's list only, so a link in one direction says nothing about the other.
        for (network_toy.NearNode c : a.cons) if (c != null && c.n == b) return true;
        return false;
    }

    static void assertLinkedByRange(network_toy.Network net) {
        // Checks every ordered pair, with each node also paired with itself: a link must exist
        // exactly when the distance is below the first node's range.
        for (Object a : net.nodes)
            for (Object b : net.nodes) {
                network_toy.Node n = (network_toy.Node) a, m = (network_toy.Node) b;
                assertEquals(n.getDist(m) < n.range, linked(n, m));
            }
    }

    static void press(network_toy s, int x, int y) {
        s.mouseX = x;
        s.mouseY = y;
        // The flag is set before the handler and a frame is drawn, so draw sees the button held,
        // as it would in a live press.
        s.mousePressed = true;
        s.mousePressed();
        s.draw();
    }

    static void drag(network_toy s, int x, int y) {
        s.mouseX = x;
        s.mouseY = y;
        s.mouseDragged();
        s.draw();
    }

    static void click(network_toy s, int x, int y) {
        press(s, x, y);
        // Clears the flag before mouseReleased, matching the order of a real release.
        s.mousePressed = false;
        s.mouseReleased();
    }

    @Test
    public void startsInItsWindowWithItsFontAndLinksTheNodesInRange() throws InterruptedException {
        network_toy s = start();
        assertEquals(700, s.width);
        assertEquals(700, s.height);
        assertEquals("Bitstream Vera Serif", s.g.textFont.getName());
        assertEquals(30, s.net.nodes.size());
        assertLinkedByRange(s.net);
    }

    @Test
    public void draggingMovesANodeAndRebuildsItsLinks() throws InterruptedException {
        network_toy s = start();
        network_toy.Node[] n = place(s, 100, 100, 200, 100, 600, 300);
        assertTrue(linked(n[1], n[0]));
        // The press lands 5 and 8 pixels inside n[0]. Dragging to (505, 108) keeps that offset,
        // leaving the node at (500, 100).
        press(s, 105, 108);
        assertSame(n[0], s.GRABBEDNODE);
        drag(s, 505, 108);
        assertEquals(500, n[0].x, 0);
        assertEquals(100, n[0].y, 0);
        // After the move n[0] is out of range of n[1], so the link, its reverse and n[1]'s edge to
        // it are all gone, while n[2] at (600, 300) is now linked.
        assertFalse(linked(n[0], n[1]));
        assertFalse(linked(n[1], n[0]));
        for (network_toy.Edge e : n[1].edges) assertTrue(e == null || e.end != n[0]);
        assertTrue(linked(n[0], n[2]));
        s.mousePressed = false;
        s.mouseReleased();
        assertNull(s.GRABBEDNODE);
        assertFalse(n[0].clicked);

        // An immobile node ignores the drag and stays at (600, 300).
        n[2].is_mobile = false;
        press(s, 605, 305);
        drag(s, 300, 400);
        assertEquals(600, n[2].x, 0);
        assertEquals(300, n[2].y, 0);
    }

    @Test
    public void aClickInsideTheButtonTogglesIt() throws InterruptedException {
        network_toy s = start();
        click(s, 17, 687);
        assertTrue(s.infectbutton.state);
        // Each of these clicks misses the button, so its state stays on. Only the click at (17,
        // 687) toggles it.
        click(s, 10, 687);
        click(s, 17, 695);
        click(s, 50, 50);
        assertTrue(s.infectbutton.state);
        click(s, 17, 687);
        assertFalse(s.infectbutton.state);
    }

    @Test
    public void anInfectedNodesFrontsAdvanceAlongItsLinksToTheNeighbours() throws InterruptedException {
        network_toy s = start();
        network_toy.Node[] n = place(s, 100, 100, 300, 200);
        click(s, 105, 105);
        // Clicking a node infects it only while the infect button is on.
        assertFalse(n[0].is_infected);
        click(s, 17, 687);
        click(s, 105, 105);
        assertTrue(n[0].is_infected);
        network_toy.Edge e = null;
        for (network_toy.Edge each : n[0].edges) if (each != null && each.end == n[1]) e = each;
        assertTrue(e.is_infected);
        // Each draw adds INFECTRATE to infect_level. The front (midx, midy) sits level/100 of the
        // way from n[0]'s centre to n[1]'s, using the level before that draw. At level 50 it lies
        // halfway.
        for (int frame = 0; e.infect_level < 100; frame++) {
            float level = e.infect_level;
            s.draw();
            assertEquals(level + s.INFECTRATE, e.infect_level, 1e-3);
            assertEquals(n[0].cx + (n[1].cx - n[0].cx) * level / 100, e.midx, 1e-3);
            assertEquals(n[0].cy + (n[1].cy - n[0].cy) * level / 100, e.midy, 1e-3);
        }
        float level = e.infect_level;
        s.draw();
        // At 100 the level stops growing and the front rests on n[1]'s centre.
        assertEquals(level, e.infect_level, 0);
        assertEquals(n[1].cx, e.midx, 0);
        assertEquals(n[1].cy, e.midy, 0);
    }

    @Test
    public void spaceBuildsALevelFromHeadToTarget() throws InterruptedException {
        network_toy s = start();
        s.key = ' ';
        s.keyPressed();
        // Space builds a seven-node level. The head is fixed at (15, 15), the node at index 6 is
        // fixed at (670, 670), and the five between them are mobile with hw 15.
        assertEquals(7, s.net.nodes.size());
        network_toy.Node head = s.net.head(), target = (network_toy.Node) s.net.nodes.get(6);
        assertFalse(head.is_mobile);
        assertEquals(15, head.x, 0);
        assertEquals(15, head.y, 0);
        assertFalse(target.is_mobile);
        assertEquals(670, target.x, 0);
        assertEquals(670, target.y, 0);
        for (int i = 1; i < 6; i++) {
            network_toy.Node node = (network_toy.Node) s.net.nodes.get(i);
            assertTrue(node.is_mobile);
            assertEquals(15, node.hw, 0);
        }
        assertLinkedByRange(s.net);
    }
}
