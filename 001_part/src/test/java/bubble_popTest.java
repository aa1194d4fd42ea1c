import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import processing.core.PApplet;

public class bubble_popTest {

	@Rule public Timeout timeout = Timeout.seconds(30);

	/** Starts the sketch as its main does, lets it draw ten frames, then stops the animation. */
	static bubble_pop start() throws InterruptedException {
		bubble_pop s = new bubble_pop();
		PApplet.runSketch(new String[] { "bubble_pop" }, s);
		while (s.frameCount < 10) Thread.sleep(10);
		s.noLoop();
		Thread.sleep(200);
		return s;
	}

	@Test
	public void startsAndDrawsInItsWindowWithItsFont() throws InterruptedException {
		bubble_pop s = start();
		assertEquals(1000, s.width);
		assertEquals(800, s.height);
		assertEquals("Bitstream Vera Sans Mono", ((PApplet) s).g.textFont.getName());
	}
}
