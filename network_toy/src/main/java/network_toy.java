/*
 * Interactive Processing sketch that scatters square nodes on a 700 by 700 canvas, links each node
 * to the nodes within a fixed radius, and lets the user drag nodes and toggle an infect mode. Each
 * frame, draw() grabs the node under the mouse, lets Network.update() rebuild the links of clicked
 * nodes only, then draws walls, links, infection fronts, nodes and the button. Nodes keep neighbor
 * records and link objects in parallel arrays whose slots match, filled by Node.update() through
 * addNeighbor() and Network.addEdge(). The clicked flags decide which nodes recompute, and
 * mouseReleased() clears them, so links stay frozen while nothing is held.
 */
import java.util.ArrayList;

import processing.core.PApplet;

public class network_toy extends PApplet {

    /**
     * Built with 30 random nodes in setup(); init_level() empties and refills this same object
     * when space is pressed.
     */
    Network net;
    
    /**
     * Side length in pixels of nodes from generate(); it also shrinks the random range so each
     * square fits, giving corners in [0, 680).
     */
    int NODESIZE = 20;
    int NODES = 50;


    /**
     * Percent of a link's length the infection front advances per Edge.update() call; at 1.5,
     * reaching 100 takes 67 calls, about 2.8 seconds at 24 frames per second.
     */
    float INFECTRATE = 1.5f;
   
    Button infectbutton; 
    
    Wall w;
    Wall[] obstacles;

    Edge testedge;
    /**
     * Node under the mouse since the press began; kept until release so a fast drag that leaves
     * the square still moves it.
     */
    Node GRABBEDNODE;


   
    public void setup() {
        size(700, 700);
        background(255);

        textFont(loadFont("BitstreamVeraSerif-Roman-28.vlw"), 28);
        smooth();

        // Puts the 15-pixel toggle square at (10, 680), in the lower-left corner.
        infectbutton = new Button(10, height-20);
        net =  new Network();               
        net.generate(30);                      
        //random walls----------
        obstacles = new Wall[4];
        for(int i=0; i<obstacles.length; i++){
            // Wall takes height before width; centers land in [0, 650) on each axis, so a 100 by
            // 100 wall can overhang the top or left edge by up to 50 pixels.
            obstacles[i] = new Wall(
                            random(50,width)-50, 
                            random(50,height)-50, 
                            100, 100);
        }


        frameRate(24); 
        
    }

   
    public void draw(){
        background(255);
        
        // Grabbing here as well as in mouseDragged() means a press without movement still selects
        // a node, so its links update and it can be infected.
        if (mousePressed){
            if(GRABBEDNODE == null){
                GRABBEDNODE = net.getClicked(mouseX, mouseY);
            }
        }
        for(int i=0; i<obstacles.length; i++){
            obstacles[i].drawme();
        }
        // Update runs before drawing so the held node's links match its latest position in this
        // frame.
        net.update();
        net.drawme();
        infectbutton.drawme();
    }
    


    /**
     * Draws a fixed 30-pixel line from (mx, my) toward (lx, ly), whatever their distance; for
     * example l = (100, 0) and m = (0, 0) give angle 0 and a line to (30, 0).
     */
    public void pointer(float lx, float ly, float mx, float my){
        float dx = lx - mx;
        float dy = ly - my;
        float angle = atan2(dy, dx); 
        float mag = 30;

        float endx = mx + (cos(angle)*mag);
        float endy = my + (sin(angle)*mag);
        line(mx,my,endx,endy); // pointer
        
    }

    public void keyPressed(){
        if(key == ' '){ 
            // init_level() returns the object it was given, so net still refers to the same
            // Network.
            net = init_level(net);  
        }
    }


    public void mousePressed(){
        // Toggles infect mode only when the press lands inside the button square.
        infectbutton.update(mouseX, mouseY);
        
    }

    public void mouseDragged(){
        if(GRABBEDNODE == null){
            GRABBEDNODE = net.getClicked(mouseX, mouseY);
        }
        if(GRABBEDNODE != null){
            GRABBEDNODE.move(mouseX, mouseY);
        }
    }

    public void mouseReleased(){
        // Clearing every clicked flag stops Network.update() from rebuilding any node's links
        // until the next grab.
        net.clearClicks();
        if(GRABBEDNODE != null){
            GRABBEDNODE.clicked = false;
            GRABBEDNODE = null;
        }
    }



    /**
     * The fixed head sits near the top-left and the fixed target fills the bottom-right corner
     * (670 to 700 on each axis), with five mobile half-size nodes added between them; the head is
     * added first, so Network.head() returns it.
     */
    public Network init_level(Network n){
        n.init();

        float head_size = 30.0f;
        float node_size = (head_size/2.0f);
        Node head = new Node(head_size/2.0f, head_size/2.0f, head_size);
        head.is_mobile = false;
        n.nodes.add( head );

        for(int i=0; i<5; i++){
            // random(15, 700) - 15 puts each corner in [0, 685), so the 15-pixel squares stay on
            // the canvas.
            Node c = new Node(
                            random(node_size, width)-node_size,
                            random(node_size, height)-node_size, 
                            node_size);
            n.nodes.add( c );
            
        }

        Node target = new Node(width-30, height-30, 30);
        target.is_mobile = false;
        n.nodes.add( target );

        // Links are built only after every node is in the list, since each node looks only at the
        // list as it is at that moment.
        n.initConnections();
        return n;

    }

    
    /**
     * Square toggle of side hw with its top-left at (x, y); r and b are the precomputed right and
     * bottom edges that update() tests against.
     */
    class Button{
        int x, y, r, b, hw;
        boolean state;
        
        Button(int mx, int my){
            x = mx;
            y = my;
            hw = 15;
            r = x + hw;
            b = y + hw;
            state = false;
        }

        public void drawme(){
            stroke(0);
            if(state){
                fill(0);
            }else{
                noFill();
            }
            rect(x,y,hw,hw);
        }

        /**
         * Strict comparisons make a press on the border itself miss; on a hit it flips state and
         * returns true.
         */
        public boolean update(float mouse_x, float mouse_y){
            if(
                mouse_x > x &&
                mouse_x < r &&
                mouse_y > y &&
                mouse_y < b ){
                
                state = !state;
                return true;
            }
            return false;

        }
       

    }


    /**
     * Rectangle centered on (x, y), with its left, right, top and bottom edges stored in l, r, t
     * and b.
     */
    class Wall{
        float l, r, t, b, h, w, x, y, rad;
        
        Wall(float mx, float my, float mh, float mw ){
            x   = mx;
            y   = my;
            h = mh;
            w = mw;
            l = x - w/2.0f;
            r = x + w/2.0f;
            t = y - h/2.0f;
            b = y + h/2.0f;
            // rad is the full diagonal, passed to ellipse() as the diameter, so the outline passes
            // through the rectangle's corners; for 100 by 100 it is 2*sqrt(2500+2500), about
            // 141.4.
            rad = 2*sqrt( (w/2.0f) * (w/2.0f)  +  (h/2.0f) *  (h/2.0f) ); 
        }

        public void drawme(){
            fill(86, 93, 131);
            noStroke();
            rect(l, t, w, h);
            stroke(86, 93, 131);
            noFill();
            ellipse(x, y, rad, rad);
        }

    }

    
    /**
     * Link from start to end whose infection front grows from start toward end; infect_level is a
     * percentage of the link's current length and starts at 0.
     */
    class Edge{
        Node start, end;
        float len, range, infect_level, midx, midy;
        boolean is_infected;
        
        Edge(Node n0, Node n1, float mag){
            start = n0;
            end = n1;
            len = mag;
            // Integer arithmetic: (700 + 350) / 4 = 262 before conversion to float.
            range = (height+width/2)/4;
            is_infected = false;
        }

        public void drawedge(){
            noFill();
            stroke(0);
            // Weight is (range + 5 - len) / 20, so shorter links draw thicker: with range 262,
            // length 0 gives 13.35 and length 262 gives 0.25.
            strokeWeight( (len-(range+5.0f))/-20.0f );
            line(start.cx, start.cy, end.cx, end.cy);
            
        }


        public void update(){
            // Length is recomputed from the endpoints on each call, so the front follows nodes
            // that have moved.
            len = dist(start.cx, start.cy, end.cx, end.cy);

            if(is_infected){
                if(infect_level < 100){
                    // The front sits infect_level percent along the line; a 200-pixel link at
                    // level 30 puts it 60 pixels from start.
                    float dist = (len/100.0f)*infect_level;
                    float angle = atan2(end.cy - start.cy, end.cx - start.cx); 
                    midx = start.cx + (dist)*cos(angle);
                    midy = start.cy + (dist)*sin(angle);
                    infect_level += INFECTRATE;
                }else{
                    // Once the level reaches 100, the front is pinned to the end node and stops
                    // advancing.
                    midx = end.cx; 
                    midy = end.cy;

                }
            }
        }

        public void drawinfection(){
            if(is_infected){
                strokeWeight(3);
                stroke(INFECTION);
                line(start.cx, start.cy, midx, midy);
            }
        }
        


        public void drawme(){
            drawedge();
            drawinfection();
        }


    }


    
    /**
     * Owns the node list; the ArrayList is untyped, so every read casts to Node.
     */
    class Network{
        ArrayList nodes;
        boolean moving;
    
        Network(){
            init();
        }

        public void init(){
            nodes = new ArrayList();
        }

        /**
         * update() only processes clicked nodes, so every node is flagged first to build all link
         * lists once, and the flags are cleared afterwards so later frames leave the nodes alone.
         */
        public void initConnections(){
            for(int i=0; i < nodes.size(); i++){
                ((Node)nodes.get(i)).clicked = true;
            }
            update();
            clearClicks();
        }


        public void add(Node n){
            nodes.add(n);
        }

        /**
         * ArrayList.get(0) throws IndexOutOfBoundsException when the list is empty.
         */
        public Node head(){
            return (Node)nodes.get(0);
        }


        public void generate(int num_nodes){
            nodes = new ArrayList();

            for(int i=0; i<num_nodes; i++){
                Node n = new Node(
                    random(width-NODESIZE),
                    random(height-NODESIZE),
                    NODESIZE);
                this.add(n);
           
            }
            initConnections();

        }


        /**
         * Returns the first node in list order whose square contains the point; later nodes are
         * drawn on top, so when squares overlap the lower one is picked. In infect mode the hit
         * node is also marked infected.
         */
        public Node getClicked(float x, float y){
            for(int i=0; i<nodes.size(); i++){
                Node t = ((Node)nodes.get(i));
                if( t.isHitting(x,y) ){
                    t.clicked = true;
                    if(infectbutton.state){
                        text("infecting "+t,height-10,width-100);
                        t.is_infected = true;
                    }
                    return t;
                }
            }
            return null;
        }

        public void clearClicks(){
            for(int i=0; i<nodes.size(); i++){
                ((Node)nodes.get(i)).clicked = false;
            }
        }
      
        /**
         * Copies the start node's infected flag when the link is created, so a node infected later
         * shows a front only once its links are rebuilt; when all slots are full, no link is
         * stored.
         */
        public void addEdge(Node n0, Node n1){
            // Kept in the same slot as the link, the first free one, so evaluate() drops both.
            for(int i=0; i<n0.edges.length; i++){
                if(n0.edges[i] == null){
                    n0.edges[i] = new Edge(n0, n1, n0.getDist(n1));
                    n0.edges[i].is_infected = n0.is_infected;
                    return;
                }
            }
        }

        /**
         * Only clicked nodes rebuild; in normal use that is the one held node, once per frame.
         */
        public void update(){

            for(int i=0; i<nodes.size(); i++){
                Node t = ((Node)nodes.get(i));
                if(t.clicked){
                    text("updating...",15.0f,15.0f);
                    t.update(this);
                }
            }
            
        }

        public void update(Node n){
            if(moving){
                for(int i=0; i<nodes.size(); i++){
                }
            }
        }


        /**
         * All links are drawn before any node so the squares sit on top of the lines; the
         * infection fronts come after all links, which would otherwise paint over them.
         */
        public void drawme(){
             stroke(0);
             for(int i=0; i<nodes.size(); i++){
                ((Node)nodes.get(i)).drawconnections();
             }
            for(int i=0; i<nodes.size(); i++){
                ((Node)nodes.get(i)).drawinfection();
            }
            for(int i=0; i<nodes.size(); i++){
                ((Node)nodes.get(i)).drawnode();
            }
            noFill(); // reset for system
        }



    }

   /**
    * Neighbor record pairing a node with its last measured distance d, which drawconnections()
    * turns into line weight.
    */
   class NearNode{
    Node n;
    float d, i;
    NearNode(Node nn, float mag){
        n = nn;
        d = mag;
        i = 0.0f;

    }

   }

    int INFECTION = color(79,180,29);
    /**
     * Fixed slot count for cons and edges; in-range nodes beyond 30 are not recorded.
     */
    int MAXNEIGHBORS = 30;
    /**
     * Square of side hw with its top-left at (x, y) and its center at (cx, cy); cons[i] and
     * edges[i] describe the same neighbor.
     */
    class Node{
        float x, y, hw, cx, cy, hitx, hity, range, infect_stren;
        boolean is_infected, is_mobile, clicked;
        int id, fil;
        NearNode[] cons;
        Edge[] edges;

        Node(float mx, float my, float mhw){
            x = mx;
            y = my;
            hw = mhw;
            cx = x + hw/2.0f;
            cy = y + hw/2.0f;
            clicked = false;
            // The same 262-pixel radius, from integer arithmetic, as in Edge.
            range = (height+width/2)/4;
            is_infected = false;
            is_mobile = true;
            id = this.hashCode();
            cons = new NearNode[MAXNEIGHBORS];
            edges = new Edge[MAXNEIGHBORS];
            
        }

        /**
         * Bounds are inclusive; on a hit, the offset from the top-left is saved so move() keeps
         * the square under the cursor at the same spot.
         */
        public boolean isHitting(float mx, float my){
             if(
                mx <= x+hw &&
                mx >= x && 
                my >= y && 
                my <= y+hw  ){
                
                hitx = mx - x;
                hity = my - y;
                
                return true;
            }
            return false;
        }

        public float getDist(float nx, float ny){
            return dist(cx, cy, nx, ny);
        }
        public float getDist(Node n){
            return dist(cx, cy, n.cx, n.cy );
        }

        /**
         * Runs on a neighbor of a node being updated: this node refreshes its distance to newnode
         * and drops the pair if it is now beyond range. It never gains a new entry here, so links
         * added by the moved node are one-sided. Stops at the first match.
         */
        public void evaluate(Node newnode){
            //evaluate whether node is still close enough
            for(int i=0; i<cons.length; i++){
                if(cons[i] != null){
                    if(cons[i].n == newnode){
                        cons[i].d = getDist(newnode);
                        if(cons[i].d > range){ //edge is outside range
                            cons[i] = null;
                            edges[i] = null;
                        }
                        return;
                    }
                }
            }
        }

        /**
         * Unlike evaluate(), clears every matching neighbor entry and leaves edges as they are.
         */
        public void disconnect(Node disconnect_node){
            for(int i=0; i<cons.length; i++){
                if(cons[i] != null){
                    if(cons[i].n == disconnect_node){
                        cons[i] = null;
                    }
                }
            }
        }

        /**
         * Neighbors are told first, while the old list still names them; the reset then discards
         * every old link, so an infected link's front restarts from 0 each time this runs.
         */
        public void update(Network network){
            // evaluate neighbors
            for(int i=0; i<cons.length; i++){
                if(cons[i] != null){
                    cons[i].n.evaluate(this);    
                }
            }
            //reset the connections then add
            cons = new NearNode[MAXNEIGHBORS];
            edges = new Edge[MAXNEIGHBORS];
            for(int i=0; i < network.nodes.size(); i++){
                Node other = ((Node)network.nodes.get(i));
                float d = other.getDist(cx, cy);
                if( d < range ){ // node is in range - use it as a neighbor
                    // addNeighbor() and addEdge() both take the first free slot of arrays that
                    // were reset together, so their indices stay paired.
                    addNeighbor(other, d);
                    network.addEdge(this, other);
                }
            }

        }

        public void addNeighbor(Node new_node, float mag){
            for(int i=0; i<cons.length; i++){
                if(cons[i] == null){
                    cons[i] = new NearNode(new_node, mag);
                    return;
                }
            }
        }


        
        /**
         * A square at (100, 100) hit at (105, 108) stores offset (5, 8); dragging to (200, 200)
         * puts the corner at (195, 192). Fixed nodes ignore the move.
         */
        public void move(float mx, float my){
            if(is_mobile){
                x = mx - hitx;
                y = my - hity;
                cx = x + hw/2.0f;
                cy = y + hw/2.0f;
            }
        }


        public void drawnode(){
            strokeWeight(3);
            stroke(0);
            // Clicked nodes show red and the others gray.
            if(clicked){ 
                fill(255,100,100);
            }else{
                fill(100);
            }
            rect(
                    x, 
                    y,
                    hw,
                    hw );
        }

        public void drawconnections(){
            strokeWeight(1);

                noFill();
                stroke(0);

                for(int i=0; i<cons.length; i++){
                    if(cons[i] != null){
                        // Same weight formula as Edge.drawedge(), using the distance stored in the
                        // neighbor record, which may lag the current positions until the next
                        // rebuild or evaluate().
                        strokeWeight( (cons[i].d-(range+5.0f))/-20.0f ); 
                        line(cx, cy, cons[i].n.cx, cons[i].n.cy);
                    }

                }
        }

        /**
         * Advances the infection front of each link and draws it.
         */
        public void drawinfection(){
            for(int i=0; i<edges.length; i++){
                if(edges[i] != null){
                    edges[i].update();
                    edges[i].drawinfection();
                }
            }
        }

        public void drawme(){
            drawconnections();
            drawnode();
        }

    }



    /**
     * Launches the sketch by class name through Processing's runner.
     */
    public static void main(String[] args) {
        PApplet.main(new String[] { "network_toy" });
    }
}
