import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import processing.core.PApplet;

public class network_toyTest {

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

    @Test
    public void startsAndDrawsInItsWindowWithItsFont() throws InterruptedException {
        network_toy s = start();
        assertEquals(700, s.width);
        assertEquals(700, s.height);
        assertEquals("Bitstream Vera Serif", s.g.textFont.getName());
    }
}
