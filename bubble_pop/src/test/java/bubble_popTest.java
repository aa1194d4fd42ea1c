/*
 * Tests for the bubble_pop sketch that open it in a real window, stop its draw loop after ten
 * frames, and then drive its objects by hand. Key presses go through keyPressed and keyReleased,
 * with tank.update called directly between them. Dots, turrets and bullets are built as
 * inner-class instances of the running sketch. Each test launches its own sketch instance through
 * start().
 */
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import processing.core.PApplet;

public class bubble_popTest {

	/**
	 * Bounds the polling loops in start and the update loops that wait on ammo or bullet flight.
	 */
	@Rule public Timeout timeout = Timeout.seconds(30);

	/** Starts the sketch as its main does, lets it draw ten frames, then stops the animation. */
	static bubble_pop start() throws InterruptedException {
		bubble_pop s = new bubble_pop();
		PApplet.runSketch(new String[] { "bubble_pop" }, s);
		while (s.frameCount < 10) Thread.sleep(10);
		s.noLoop();
		// Gives any frame already under way time to finish before the test starts changing the
		// sketch's fields.
		Thread.sleep(200);
		return s;
	}

	@Test
	public void startsAndDrawsInItsWindowWithItsFont() throws InterruptedException {
		bubble_pop s = start();
		assertEquals(1000, s.width);
		assertEquals(800, s.height);
		assertEquals("Bitstream Vera Sans Mono", s.g.textFont.getName());
	}

	/** Presses the key, updates the tank once, releases the key and updates it once more. */
	static void hold(bubble_pop s, char k) {
		s.key = k;
		s.keyPressed();
		s.tank.update(0, 0);
		s.keyReleased();
		// The second update runs with the key released, so the movement assertions also check that
		// releasing stops the tank.
		s.tank.update(0, 0);
	}

	@Test
	public void tankMovesByItsSpeedWithItsKeysAndStopsAtTheEdges() throws InterruptedException {
		bubble_pop s = start();
		String keys = "wasd5123";
		// Key i uses moves[i % 4], so each key in "5123" must move the tank the same way as the
		// letter at its position. For example, 's' at index 2 adds 4 to y.
		float[][] moves = { { 0, -4 }, { -4, 0 }, { 0, 4 }, { 4, 0 } };
		for (int i = 0; i < keys.length(); i++) {
			float x = s.tank.x, y = s.tank.y;
			hold(s, keys.charAt(i));
			assertEquals(x + moves[i % 4][0], s.tank.x, 0);
			assertEquals(y + moves[i % 4][1], s.tank.y, 0);
		}
		s.tank.x = 2; s.tank.y = 2;
		// Starting 2 pixels from the corner, a 4-pixel step clamps to 0 rather than reaching -2.
		hold(s, 'a'); hold(s, 'w');
		assertEquals(0, s.tank.x, 0);
		assertEquals(0, s.tank.y, 0);
		s.tank.x = s.width - 2; s.tank.y = s.height - 2;
		hold(s, 'd'); hold(s, 's');
		assertEquals(s.width, s.tank.x, 0);
		assertEquals(s.height, s.tank.y, 0);
		// Char 256 is none of the movement keys, so the tank stays on the bottom edge.
		hold(s, (char) 256);
		assertEquals(s.height, s.tank.y, 0);
	}

	@Test
	public void dotsChaseTheTankAndATouchResetsTheScore() throws InterruptedException {
		bubble_pop s = start();
		bubble_pop.Dot d = s.new Dot(s.tank.x + 60, s.tank.y + 80, s.STARTRAD, 1, 1);
		d.update();
		// A dot offset by (60, 80) keeps (1 - speed/100) of that offset after one update, closing
		// the gap by speed percent.
		assertEquals(s.tank.x + 60 * (1 - d.speed / 100), d.x, 1e-3);
		assertEquals(s.tank.y + 80 * (1 - d.speed / 100), d.y, 1e-3);
		s.SCORE = 7;
		bubble_pop.Dot touching = s.new Dot(s.tank.x + 5, s.tank.y, s.STARTRAD, 1, 1);
		// A dot 5 pixels from the tank counts as touching: update returns false and SCORE drops
		// from 7 to 0.
		assertFalse(touching.update());
		assertEquals(0, s.SCORE);
	}

	@Test
	public void enterDropsTurretsThatFireReloadAndDieOnContact() throws InterruptedException {
		bubble_pop s = start();
		// Fills every turret slot. Clearing drawable on slot 5 frees only that slot, so '\r' must
		// place its turret there, at the tank's position.
		for (int i = 0; i < s.MAXTURRETS; i++) hold(s, '\n');
		s.turrets[5].drawable = false;
		s.tank.x = 300; s.tank.y = 200;
		hold(s, '\r');
		bubble_pop.Turret t = s.turrets[5];
		assertEquals(300, t.x, 0);
		assertEquals(200, t.y, 0);
		hold(s, '\n');
		// With every slot taken again, the extra Enter puts no second turret at the tank's x.
		for (bubble_pop.Turret other : s.turrets) assertFalse(other.x == 300 && other != t);

		bubble_pop.Dot[] outOfRange = { s.new Dot(t.x + 310, t.y, s.STARTRAD, 1, 1) };
		// A dot 310 pixels away is out of range, so ten updates fire nothing.
		for (int i = 0; i < 10; i++) t.update(outOfRange);
		assertEquals(50, t.ammo);
		bubble_pop.Dot[] inRange = { s.new Dot(t.x + 100, t.y, s.STARTRAD, 1, 1) };
		int next = s.CURRENTBULLET;
		t.update(inRange);
		assertEquals(49, t.ammo);
		// The shot goes into the slot CURRENTBULLET held beforehand. For a target straight to the
		// right, its x velocity is t.rad + 2.
		assertEquals(t.rad + 2, s.bullets[next].vx, 1e-3);
		// Shots come 5 updates apart. Four more updates fire nothing, the fifth spends a round,
		// and 48 * 5 updates empty the magazine.
		for (int i = 0; i < 4; i++) t.update(inRange);
		assertEquals(49, t.ammo);
		t.update(inRange);
		assertEquals(48, t.ammo);
		for (int i = 0; i < 48 * 5; i++) t.update(inRange);
		assertEquals(0, t.ammo);
		int frames = 0;
		// Counts the updates spent at zero ammo. The reload takes about 201 of them and refills to
		// 50.
		for (; t.ammo == 0; frames++) t.update(inRange);
		assertEquals(50, t.ammo);
		assertEquals(201, frames, 1);

		// A dot 8 pixels away touches the turret and makes it undrawable.
		t.update(new bubble_pop.Dot[] { s.new Dot(t.x + 8, t.y, s.STARTRAD, 1, 1) });
		assertFalse(t.drawable);
	}

	/** Fires a bullet from (x, y) with velocity (vx, vy) and updates it until it hits or leaves. */
	static void shoot(bubble_pop s, float x, float y, float vx, float vy) {
		// The previous position is set one velocity step behind (x, y). The loop runs until update
		// returns false.
		bubble_pop.Bullet b = s.new Bullet(3, null, x, y, x - vx, y - vy);
		while (b.update());
	}

	@Test
	public void bulletsFindDotsThroughTheQuadtreeGrowThemAndPopThem() throws InterruptedException {
		bubble_pop s = start();
		s.screen = s.new QuadTree(0, 0, s.height, s.width, 0);
		bubble_pop.Dot inQuadrant = s.new Dot(200, 200, s.STARTRAD, 1, 1);
		bubble_pop.Dot straddling = s.new Dot(s.width / 2 - 5, 600, s.STARTRAD, 1, 1);
		s.screen.insert(inQuadrant);
		s.screen.insert(straddling);
		// The dot at (200, 200) fits inside the north-west quadrant. The dot 5 pixels left of the
		// vertical midline crosses it, so it stays in the root node.
		assertSame(s.screen.nw, inQuadrant.region);
		assertSame(s.screen, straddling.region);
		s.SCORE = 0;
		for (bubble_pop.Dot d : new bubble_pop.Dot[] { inQuadrant, straddling }) {
			// Fired from 5 left of and 30 below the dot, moving up 7 per step. The first hit grows
			// rad by BULLETPOWER and keeps diam at twice rad. The second hit pops the dot and adds
			// one to SCORE.
			shoot(s, d.x - 5, d.y + 30, 0, -7);
			assertEquals(s.STARTRAD + s.BULLETPOWER, d.rad, 0);
			assertEquals(2 * d.rad, d.diam, 0);
			assertTrue(d.drawable);
			shoot(s, d.x - 5, d.y + 30, 0, -7);
			assertFalse(d.drawable);
		}
		assertEquals(2, s.SCORE);
	}
}
