/*
 * Runs a Processing game in which circular dots spawn at the window edges and steer toward a
 * keyboard-driven tank, while turrets dropped at the tank's position shoot the nearest dot in
 * range. Each frame, draw rebuilds a two-level quadtree and inserts every dot. It then advances
 * bullets, which query that tree for hits, and then moves the tank and updates turrets, which
 * write new bullets into a shared ring buffer. A bullet grows a dot until it pops and raises
 * SCORE, and a dot touching the tank resets SCORE to zero.
 */
import processing.core.PApplet;

public class bubble_pop extends PApplet{

	//CONSTANTS
	boolean TURRETMODE      = true;

	/**
	 * Every spawn slot in dots is retried each frame, so this caps how many dots exist at once.
	 */
	int MAXDOTS    			= 1800;
	/**
	 * Size of the bullet ring buffer; once 6000 shots have been fired, new bullets overwrite the
	 * oldest slots.
	 */
	int MAXBULLETS			= 6000;
	int MAXTURRETS			= 36;

	int CG                  = 0;
	int STARTRAD            = 10;
	int MAXRAD              = 15;
	int BULLETPOWER         = 6;

	/**
	 * Slots are reused: a null or non-drawable entry is a free slot for draw's spawner.
	 */
	Dot[] dots    = new Dot[MAXDOTS];
	Bullet[] bullets  = new Bullet[MAXBULLETS];

	//UNITS
	Tank tank;
	QuadTree screen;
	Turret[] turrets = new Turret[MAXTURRETS];

	public void setup(){

		// Bullets and dots compare against width and height, so the play area is exactly this
		// window.
		size(1000, 800);
		background(255);
		frameRate(30);
		textFont(loadFont("BitstreamVeraSansMono-Roman-20.vlw"), 10);

		//Construct Objects
		tank        = new Tank();

		//Clear key states
		for(int i=0;i<keysPressed.length;i++) keysPressed[i]=false;

	}

	//VARS

	int SCORE        = 0;
	/**
	 * Index of the next slot in bullets to write; Turret.update advances it and wraps it to 0
	 * after MAXBULLETS-1.
	 */
	int CURRENTBULLET  = 0;
	int COUNT = 0;
	/**
	 * A free slot spawns when random(1) exceeds this, about a 1% chance per slot per frame, so
	 * with 1800 empty slots roughly 18 dots appear each frame.
	 */
	float DEPFREQ = .99f;

	public void draw(){


		background(255);
		// Rebuilt every frame so the tree holds each dot's current box; the arguments are x, y,
		// height, width in that order.
		screen = new QuadTree(0,0,height,width,0);

		// The bar grows with SCORE: at 40 pops it is 20 px wide and 40 px tall.
		noStroke();fill(200);rect(10,10,SCORE/2,SCORE);
		stroke(0);noFill();

		Bullet bullet;


		//dot SPAWN
		for (int i = 0; i < dots.length; i++) {
			float newx=0, newy=0;
			//If there's no active dot at this array index, spawn one
			if ((dots[i] == null || !dots[i].drawable) && random(1) > DEPFREQ) {
				// Chooses a horizontal edge (top or bottom at a random x) or a vertical edge (left
				// or right at a random y) with equal odds.
				if (random(1) > .5f) {
					newx = random(width);
					newy = random(1) > .5 ? 0 : height;
				} else {
					newx = random(1) > .5f ? 0 : width;
					newy = random(height);
				}
				// The product is compared with .5 before the conditional applies, so each initial
				// velocity component is either -1 or 1.
				dots[i] = new Dot(newx, newy, STARTRAD, random(.5f, 2) * random(1) > .5f ? -1 : 1, random(.5f, 2) * random(1) > .5f ? -1 : 1);
			}
			if (dots[i] != null) {
				dots[i].update();
				dots[i].drawme();
				// Dots that are no longer drawable are still inserted; QuadTree.isHitting checks
				// drawable before reporting a hit.
				screen.insert(dots[i]);
			}
		}
		noStroke();fill(0);
		// Bullets run after the tree is filled, because Bullet.update looks up hits through
		// screen.
		for(int i = 0; i < MAXBULLETS; i++) {
			bullet = bullets[i];
			if ( bullet != null && bullet.drawable) {
				if(bullet.update())bullet.drawme();
			}
		}

		stroke(0);noFill();strokeWeight(4);
		tank.update(mouseX,mouseY);
		tank.drawme();

		// Turrets scan the dots array directly rather than the quadtree, and the bullets they fire
		// first move on the next frame.
		for(int i=0; i < turrets.length; i++){
			if(turrets[i] != null){
				turrets[i].update(dots);
				turrets[i].drawme();
			}
		}
		strokeWeight(1);


	}

	/**
	 * Draws a 30 px line from (sx, sy) toward (x, y), whatever the distance between the two
	 * points.
	 */
	public void pointer(float x, float y, float sx, float sy){
		float diffx = x - sx;
		float diffy = y - sy;
		float len   = 30;
		float angle = atan2(diffy, diffx);
		line(sx, sy, sx + len * cos(angle), sy + len * sin(angle));
	}

	/**
	 * Indexed by the key character; keys with codes of 256 or more are not recorded.
	 */
	boolean[] keysPressed = new boolean[256];

	public void keyPressed() {
		if(key < keysPressed.length) keysPressed[key] = true;
		// Enter or Return places a turret at the tank in the first empty or destroyed slot; when
		// all 36 are active, nothing happens.
		if((key == '\n' || key == '\r') && TURRETMODE){
			for (int i = 0; i < turrets.length; i++) {
				if(turrets[i] == null || !turrets[i].drawable){
					println("activate turret. "+i);
					turrets[i] = new Turret(tank.x,tank.y);
					break;
				}
			}
		}
	}
	public void keyReleased() {
		if(key < keysPressed.length) keysPressed[key] = false;
	}

	class Bullet {

		float ox,oy,x,y,dir,rad,speed;
		float vx,vy;
		boolean drawable;
		Bullet prev;

		Bullet(float power, Bullet prev, float startx, float starty, float turret_x, float turret_y) {
			x = startx;
			y = starty;

			// The velocity is the offset from the turret's centre. Turrets spawn bullets rad+2 = 7
			// px out, so bullets move 7 px per frame.
			vx = x-turret_x;
			vy = y-turret_y;

			// The bullet is tested as a point, so its radius plays no part in hits.
			rad = 0;

			drawable    = true;
			this.prev   = prev;

		}
		//return true if updated - false if no longer alive
		public boolean update(){
			Unit hitting;
			//if still within the screen, update and return true
			x += vx; y += vy;

			// A bullet that leaves the window is retired and stops being drawn.
			if(x < 0 || x > width || y < 0 || y > height){
				drawable = false;
				return false;
			}

			//find any dots hit by this bullet, from the root, which holds the dots across a centre line
			hitting = screen.isHitting(this);
			// A dot starts at radius 10; the first hit makes it 16, and since 16 exceeds MAXRAD
			// the second hit pops it.
			if(hitting != null){
				// CONTACT
				if(hitting.rad > MAXRAD){
					// SCORE counts pops and draws as the grey bar, width SCORE/2 and height SCORE.
					// Tank contact resets it.
					SCORE++;
					hitting.drawable = false;
				}else{
					hitting.rad += BULLETPOWER;
					hitting.diam = hitting.rad * 2;
					// moveTo recomputes the box for the new radius, so the dot is placed by its full size.
					hitting.moveTo(hitting.x, hitting.y);
				}
				// The bullet is used up whether the dot grew or popped.
				drawable = false;
				return false;
			}

			return true;
		}
		public void drawme(){
			rect(x,y,3,3);
		}
	}
	class Dot extends Unit{

		Dot(float ix, float iy, float irad, float i_vx, float i_vy){
			super(ix, iy, irad);
			setVelocity(i_vx, i_vy);
			setSpeed(random(.7f, 2));
			setStroke(true, color(0, 0, 0));
			setFill(false, color(0));
		}

		/**
		 * While overlapping the tank, the dot does not move, stays drawable, and resets SCORE
		 * again every frame.
		 */
		public boolean update(){
			if(!drawable) return false;
			if(isHitting(tank.x,tank.y,tank.rad)){
				SCORE = 0;
				background(255,0,0);
				return false;
			}
			// The heading is recomputed toward the tank every frame, so the stored velocity lasts
			// only one step.
			dir = atan2(tank.y-y,tank.x-x);
			vx  = speed * cos(dir);
			vy  = speed * sin(dir);

			// The box edges move with the centre so the quadtree sees the current bounds.
			x+=vx;l+=vx;r+=vx;
			y+=vy;t+=vy;b+=vy;
			if(y<0||y>height) vy=-vy;
			else if(x<0||x>width) vx=-vx;
			return true;
		}

	}



	//RECURSIVE QUADTREE
	int QUADDEPTH = 2;
	//x, y is top-left corner
	class QuadTree{
		/**
		 * (x, y) is the top-left corner, (bx, by) the bottom-right and (cw, ch) the centre; a 1000
		 * by 800 root has its centre at (500, 400).
		 */
		float x,y,bx,by,cw,ch,h,w;
		QuadTree nw,ne,se,sw;
		int level;
		boolean isBottom = false;
		/**
		 * Each node can hold every dot, and the search loops stop at the first null, so entries
		 * must stay packed from index 0.
		 */
		Unit[] leaves;
		int nextLeaf = 0;

		public QuadTree(float inx, float iny, float inh, float inw, int level){
			x=inx;y=iny;h=inh;w=inw;

			bx = x+w;
			by = y+h;
			cw = (x+bx)/2;
			ch = (y+by)/2;

			leaves = new Unit[MAXDOTS];

			this.level = level;
			if(this.level==QUADDEPTH-1){
				isBottom=true;
			}else{
				nw = new QuadTree(x,y,h/2,w/2,this.level+1);
				ne = new QuadTree(cw,y,h/2,w/2,this.level+1);
				sw = new QuadTree(x,ch,h/2,w/2,this.level+1);
				se = new QuadTree(cw,ch,h/2,w/2,this.level+1);
			}
		}

		/**
		 * A unit descends only when its box lies strictly inside one quadrant; one crossing or
		 * touching a centre line stays here. For example, a dot at (500, 100) with radius 10 spans
		 * l=490 to r=510 around cw=500 and is kept at the root.
		 */
		public void insert(Unit target){
			if(isBottom){
				add(target);
				return;
			}
			if(target.b<ch){//TOP
				if(target.r<cw){//LEFT
					if(nw==null)nw = new QuadTree(x,y,h/2,w/2,level+1);
					nw.insert(target);
				}else if(target.l>cw){//RIGHT
					if(ne==null)ne = new QuadTree(cw,y,h/2,w/2,level+1);
					ne.insert(target);
				}else{//BETWEEN
					add(target);
				}
			}else if(target.t>ch){//BOTTOM
				if(target.r<cw){//LEFT
					if(sw==null)sw = new QuadTree(x,ch,h/2,w/2,level+1);
					sw.insert(target);
				}else if(target.l>cw){//RIGHT
					if(se==null)se = new QuadTree(cw,ch,h/2,w/2,level+1);
					se.insert(target);
				}else{//BETWEEN
					add(target);
				}
			}else{//BETWEEN
				add(target);
			}
		}

		public void getRegion(Unit target){
			if(isBottom){
				target.region = this;
				return;
			}
			if((target.b>ch&&target.t<ch)||(target.l<cw&&target.r>cw)){
				target.region = this;
				return;
			}
			if(target.b<ch){
				if(target.r<cw)nw.getRegion(target);
				else ne.getRegion(target);
			}else{
				if(target.r<cw)sw.getRegion(target);
				else se.getRegion(target);
			}
		}
		/**
		 * nextLeaf starts at 0 for each new tree, so entries fill the array in order.
		 */
		public void add(Unit target){
			leaves[nextLeaf++] = target;
			target.region = this;
		}
		public void Debug(Unit target){
			stroke(0);
			fill(0);
			text("unit.t = " + target.t + "; unit.b = " + target.b + "; unit.l = " + target.l + "; unit.r = " + target.r, width/2, 20);
			text("x = " + x + "; y = " + y + "; cw = " + cw + "; ch = " + ch + "; h = " + h + "; w = " + w, width/2, 30);
		}
		public void Debug2(String msg){
			text(msg, width/2, 40);
		}

		public Unit getClosest(float rx, float ry){
			return getClosest(rx,ry,10000);
		}
		/**
		 * Distance is measured to the dot's edge (centre distance minus radius). Each child is
		 * searched with the current best as its limit, so a child's result replaces the current
		 * one only when it is nearer.
		 */
		public Unit getClosest(float rx, float ry, float test){
			Unit result = null;
			Unit nwr = null;
			for(int i = 0; i < leaves.length && leaves[i] != null; i++){
				float currentdist = dist(leaves[i].x,leaves[i].y,rx,ry) - leaves[i].rad;
				if(currentdist < test){
					test = currentdist;
					result = leaves[i];
				}
			}
			if(isBottom)return result;

			nwr = nw.getClosest(rx, ry, test); if(nwr!=null){result=nwr;test=dist(nwr.x,nwr.y,rx,ry)-nwr.rad;}
			nwr = ne.getClosest(rx, ry, test); if(nwr!=null){result=nwr;test=dist(nwr.x,nwr.y,rx,ry)-nwr.rad;}
			nwr = sw.getClosest(rx, ry, test); if(nwr!=null){result=nwr;test=dist(nwr.x,nwr.y,rx,ry)-nwr.rad;}
			nwr = se.getClosest(rx, ry, test); if(nwr!=null){result=nwr;test=dist(nwr.x,nwr.y,rx,ry)-nwr.rad;}

			Debug2("RETURNING "+result+" from level "+level);

			return result;

		}

		/**
		 * Returns the first drawable unit at this node whose circle contains the bullet point,
		 * then descends only into the quadrant holding the point. A unit stored in another
		 * quadrant lies wholly inside that quadrant's box, so its circle cannot contain the point.
		 */
		public Unit isHitting(Bullet target){
			for(int i = 0; i < leaves.length && leaves[i] != null; i++){
				if(leaves[i].isHitting(target.x,target.y)
						&& leaves[i].drawable)return leaves[i];
			}

			if(isBottom)return null;
			if(target.y<ch){
				if(target.x<cw)return nw == null?null:nw.isHitting(target);
				else return ne == null?null:ne.isHitting(target);
			}else{
				if(target.x<cw)return sw == null?null:sw.isHitting(target);
				else return se == null?null:se.isHitting(target);
			}
		}

		public void drawme(){
			noStroke();fill(0,66,99,50);rect(x,y,w,h);
			fill(0); ellipse(cw,ch,3,3);
		}
	}


	///// UNITS
	class Tank extends Unit{

		/**
		 * Starts at the window centre with radius 5 and moves 4 px per frame for each held
		 * direction key.
		 */
		Tank(){
			super(width/2, height/2, 5);

			setSpeed(4);
		}

		public void update(float tx, float ty){

			//process_controls
			if(keysPressed['w'] || keysPressed['5'])y-=speed;
			if(keysPressed['s'] || keysPressed['2'])y+=speed;
			if(keysPressed['a'] || keysPressed['1'])x-=speed;
			if(keysPressed['d'] || keysPressed['3'])x+=speed;

			// Clamping keeps the centre inside the window, and the box is then rebuilt from the
			// clamped position.
			if(x < 0) x = 0; else if(x > width) x = width;
			if(y < 0) y = 0; else if(y > height) y = height;

			t = y - rad;
			b = y + rad;
			l = x - rad;
			r = x + rad;

		}



	}


	class Turret extends Unit{

		/**
		 * Fifty rounds per magazine; the magazine refills only after the reload value climbs to 1.
		 */
		int ammo = 50;
		int maxammo = ammo;
		int step = 0;
		int freq = 4;
		float reload = 0;
		float reloadrate = .005f;

		float aimx,aimy,maxrange;

		Turret(float ix, float iy){
			super(ix,iy,5);

			setStroke(false, color(0));
			setFill(true, color(0));

			// The range is measured centre to centre, and drawme draws it as a circle 600 px
			// across.
			maxrange = 300;

			aimx = x;
			aimy=y-10;
		}

		/**
		 * Finds the nearest drawable dot within maxrange. If that candidate overlaps the turret,
		 * the turret is destroyed and stops updating.
		 */
		public void update(Dot[] dots){
			if(!drawable)return;

			float currentdist = 10000;
			Unit closest = null;

			for(int i = 0; i < dots.length;i++){
				if(dots[i]!=null && dots[i].drawable){
					float dist = dist(x,y,dots[i].x,dots[i].y);
					if(dist<currentdist && dist < maxrange){
						if(dist<rad+dots[i].rad){
							drawable = false;
							return;
						}
						currentdist = dist;
						closest = dots[i];
					}
				}
			}
			// step counts up from 0 and the turret fires once it has reached freq with a dot in range,
			// so with freq 4 a turret fires every 5th frame. 50 rounds last 250 frames, then the
			// reload takes 1/.005 = 200 frames.
			if(ammo>0 && closest!=null && step>=freq){
				setDirection(closest.x,closest.y);
				aimx = x + cos(dir) * (rad+2);
				aimy = y + sin(dir) * (rad+2);
				// The new bullet links to the slot written before it, wrapping so that slot 0
				// refers to slot MAXBULLETS-1.
				bullets[CURRENTBULLET] = new Bullet(3, bullets[CURRENTBULLET == 0 ? MAXBULLETS-1 : CURRENTBULLET - 1], aimx, aimy, x, y);
				CURRENTBULLET = CURRENTBULLET == MAXBULLETS-1 ? 0 : CURRENTBULLET + 1;
				ammo--;
				reload = 0;
				step = 0;
			}else if (ammo > 0){
				step++;
			}else if(reload < 1.0f){
				reload += reloadrate;
			}else{
				ammo         = maxammo;
				reload = 0;
			}
		}

		@Override
		public void drawme(){
			if(!drawable)return;
			super.drawme();
			stroke(1);
			line(x,y,aimx,aimy);

			//draw range
			noFill();
			ellipse(x,y,maxrange*2,maxrange*2);

			//draw reload bar
			if(ammo == 0)line(x-20,y+10,x-20+40*reload,y+10);
			else line(x-20,y+10,x-20+40*((float)ammo/maxammo),y+10);
		}


	}


	/**
	 * Holds a circle's centre, radius and its axis-aligned box t, b, l, r; the constructor and
	 * moveTo keep the box in step with the position.
	 */
	class Unit{

		float x,y,rad,diam,vx,vy,dir,speed,t,b,l,r;
		int cstroke,cfill;
		boolean drawable,isstroked,isfilled;

		/**
		 * Set by QuadTree.add to the node that stores this unit.
		 */
		QuadTree region = null;

		Unit(float nx, float ny, float nrad){
			x = nx; y = ny;
			rad = nrad;
			diam = rad * 2;
			t = y - rad;
			b = y + rad;
			r = x + rad;
			l = x - rad;
			drawable = true;
			isstroked = true;
			isfilled = false;
		}

		/* EFFECT | Set Stroke Properties | boolean | int */
		public void setStroke(boolean nb, int col){
			isstroked = nb;
			cstroke = col;
		}

		/* EFFECT | Set Fill Properties | boolean | int */
		public void setFill(boolean nb, int col){
			isfilled = nb;
			cfill = col;
		}
		/* EFFECT | Set Move Speed | Float */
		public void setSpeed(float nf){
			speed = nf;
		}

		public void setVelocity(float nvx, float nvy){
			vx = nvx; vy = nvy;
		}

		public void setDirection(float face){
			dir = face;
		}

		/**
		 * Points dir from this unit toward (nx, ny), in radians as returned by atan2.
		 */
		public void setDirection(float nx, float ny){
			dir = atan2(ny-y, nx-x);
		}

		public void moveTo(float nx, float ny){
			x = nx; y = ny;
			t = y - rad;
			b = y + rad;
			r = x + rad;
			l = x - rad;
		}

		/**
		 * Two circles count as touching only when their centres are closer than the sum of the
		 * radii; exact contact is not a hit.
		 */
		public boolean isHitting(float ox, float oy, float orad){
			if(dist(ox,oy,x,y) < rad+orad)return true;
			return false;
		}

		public boolean isHitting(float ox, float oy){
			if(dist(ox,oy,x,y) < rad)return true;
			return false;
		}
		/* EFFECT | Draw Self Based on Properties */
		public void drawme(){
			if(!drawable)return;

			if(isstroked) stroke(cstroke);
			else noStroke();
			if(isfilled) fill(cfill);
			else noFill();

			// Drawn from diam, so any code that changes rad must also update diam, as
			// Bullet.update does.
			ellipse(x,y,diam,diam);
		}

	}
	/**
	 * Starts the sketch by passing its class name to PApplet.main.
	 */
	public static void main(String args[]) { PApplet.main(new String[] { "bubble_pop" }); }
}
