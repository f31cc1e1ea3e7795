import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One athlete's run at the current event (gameData.event): 0 speed skating over 500 m, 1 ski
 * jumping, 2 bobsleigh, 3 Super-G. The run's motion is an Animator on gameData.players[0]. What
 * else a run needs to go on after a pause or a restart is kept in gameData too: mode holds the
 * run's phase, timeLeft the count-down, lastKey the last stroke (skating) or the steering key held
 * (downhill), checkpoint the next gate and gatesMissed the gates missed (Super-G).
 *
 * Positions are 16.16 fixed-point metres, speeds metres per second and rates metres per second
 * squared, as Animator takes them.
 */
public class GameplayScene extends Panel
{

  /**
   * Phases of a run, kept in gameData.mode.
   */
  private static final int READY=0, RUNNING=1, FLYING=2, OVER=3;
  /**
   * Action bits from GameCanvas.keyToAction.
   */
  private static final int LEFT=0x1000, RIGHT=0x2000, UP=0x4000, DOWN=0x8000, FIRE=0x10000, BACK=0x400000;
  /**
   * One metre, or one metre per second, in 16.16.
   */
  private static final int M=0x10000;
  /**
   * Race milliseconds to one real millisecond, per event: the race clock shown is the Animator's.
   */
  private static final int[] CLOCK={3, 1, 4, 4};
  /**
   * Track played while running, per event; track 5 plays once at the finish.
   */
  private static final int[] TRACK={2, 2, 3, 3};
  private static final int READY_TIME=1500, GO_TIME=800, STEP=50;

  /**
   * Skating: the glide never drops under SKATE_MIN, a stroke on the other foot adds STROKE, the
   * ice takes SKATE_DRAG of the speed over the glide each second, and SKATE_MAX is the top.
   */
  private static final int SKATE_LENGTH=500*M, SKATE_MIN=8*M, SKATE_MAX=148*M/10, STROKE=3*M/2, SKATE_DRAG=M/2;

  /**
   * Jumping: 60 m of in-run at 5 m/s2 down to the take-off at 0. FIRE in its last 10 m lifts by
   * LIFT_MIN to LIFT_MAX, the nearer the edge the more; with no press the jumper drops off the edge
   * with LIFT_MIN. He leaves it 4 m above the landing slope, which gravity pulls him back to.
   */
  private static final int INRUN=60*M, INRUN_ACCEL=5*M, TAKEOFF_WINDOW=10*M, TAKEOFF_HEIGHT=4*M;
  private static final int LIFT_MIN=2*M, LIFT_MAX=11*M/2, GRAVITY=5*M/2, AIR_DRAG=3*M/10;
  /**
   * UP lifts and costs speed, DOWN dives and gains a little.
   */
  private static final int TRIM_LIFT=M/2, TRIM_SPEED=3*M/2;

  /**
   * Downhill, per course (events 2 and 3): length, top speed, half width between the walls,
   * top lateral speed, steering (a kick at the press, then a rate while held) and the brake of a
   * wall. The slope pulls towards the top speed by PULL of the difference each second; lateral
   * speed fades by LATERAL_DAMP each second.
   */
  private static final int[] COURSE_LENGTH={1150*M, 1600*M}, TOP_SPEED={20*M, 25*M}, HALF_WIDTH={2*M, 14*M},
    LATERAL={3*M, 8*M}, STEER_KICK={M/2, M}, STEER={2*M, 4*M}, WALL_BRAKE={2*M, 2*M};
  private static final int PULL=3*M/25, LATERAL_DAMP=M;
  /**
   * The bends: key points along each course and the sideways push there at top speed, read with
   * FixedMath.splineInterpolate (no curvature terms: straight between the key points).
   */
  private static final int[][] BEND_AT={
    {0, 100*M, 200*M, 300*M, 400*M, 500*M, 600*M, 700*M, 800*M, 900*M, 1000*M, 1150*M},
    {0, 150*M, 300*M, 450*M, 600*M, 750*M, 900*M, 1050*M, 1200*M, 1350*M, 1600*M}};
  private static final int[][] BEND_PUSH={
    {0, 8*M/5, -8*M/5, 0, 2*M, 2*M, -6*M/5, -2*M, 6*M/5, -8*M/5, 6*M/5, 0},
    {0, 3*M/2, -M, -3*M/2, M, 3*M/2, 0, -3*M/2, M, -M, 0}};
  private static final int[] NO_CURVE=new int[12];
  /**
   * Super-G gates: twelve, from 150 m every 120 m, their middles 6 m left and right in turn, 3 m
   * each side of it between the poles. A missed gate costs GATE_PENALTY ms.
   */
  private static final int GATES=12, GATE_FIRST=150*M, GATE_SPACING=120*M, GATE_OFFSET=6*M, GATE_HALF=3*M,
    GATE_PENALTY=3000;

  private final GameState data;
  private final Animator animator;

  private Image backdrop;
  private Sprite athlete;
  private final TextLabel clockLabel, nameLabel, attemptLabel, messageLabel, hintLabel;

  /**
   * Real-time bookkeeping of this scene only: the last frame, when keys may hand the result on,
   * when a gate was missed, and whether the run's track was started.
   */
  private int lastFrame=-1, keysFrom, missedAt;
  private boolean musicStarted;
  /**
   * Set by pauseGame on the thread that hides the canvas, acted on by the game thread.
   */
  private volatile boolean pausePending;

  public GameplayScene(GameCanvas screen)
    throws IOException
  {
    super(screen);

    setSize(GameCanvas.screenWidth, screen.getScreenHeight());
    data=screen.gameData;

    // A new run zeroes the motion; a run in progress (runInProgress set) goes on with it.
    if (!data.runInProgress)
    {
      data.players[0].initialized=false;
    }
    animator=new Animator(data.players[0]);
    if (!data.runInProgress)
    {
      startRun();
    }
    keysFrom=GameCanvas.timeMillis();

    addLabel(5, 0).setTextIdAndLayout(26+data.event);
    clockLabel=addLabel(7, 0);
    nameLabel=addLabel(0, 13);
    nameLabel.setTextAndLayout(data.slotNames[data.currentSlot]);
    attemptLabel=addLabel(3, 13);
    messageLabel=addLabel(2, 34);
    hintLabel=addLabel(2, 48);

    screen.setSoftKeys(-1, 108);
    screen.startLoading(new Runnable()
    {
      public void run()
      {
        loadArt();
      }
    });
  }

  private TextLabel addLabel(int alignment, int y)
  {
    TextLabel label=new TextLabel(screen.smallFont, 0, y, 0, 0xFFFFFF, 0x203050, 2);
    addFirst(label);
    label.setAlignment(alignment);
    return label;
  }

  /**
   * Loads the art and the music on the loading thread, moving the loading bar on.
   */
  private void loadArt()
  {
    try
    {
      screen.loadMidiTrack(TRACK[data.event]);
      screen.loadMidiTrack(5);
      screen.setLoadProgress(30);
      backdrop=GameCanvas.loadImage(114+data.event, 0);
      screen.setLoadProgress(60);

      // The athlete's frames: 0 skater, 1 jumper on the in-run, 2 in flight, 3 bobsleigh, 4 skier.
      athlete=new Sprite(GameCanvas.loadIndexedFrames(112, 0, 112, 1), GameCanvas.readSubEntry(112, 2));
      athlete.setFrame(data.event<2 ? data.event : data.event+1);
      addLast(athlete);

      short[] flags=GameCanvas.loadIndexedFrames(111, 13, 111, 14);
      Sprite flag=new Sprite(flags, flags[0], 9);
      flag.setFrame(data.slotCountries[data.currentSlot]);
      flag.setPosition(1, 16);
      addFirst(flag);
      nameLabel.setPosition(flag.width+2, nameLabel.y);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    screen.setLoadProgress(100);
  }

  /**
   * Sets the Animator up for a new run of the current event.
   */
  private void startRun()
  {
    data.mode=READY;
    data.timeLeft=READY_TIME;
    data.lastKey=0;
    data.checkpoint=0;
    data.gatesMissed=0;
    animator.clearStopTimes();

    switch (data.event)
    {
      case 0:
        animator.setRange(0, SKATE_MIN, SKATE_MAX);
        animator.setTargetAndMode(0, SKATE_LENGTH, 0);
        break;

      case 1:
        animator.setInitial(-INRUN, 0);
        animator.setSpeed(INRUN_ACCEL, 0);
        animator.setRange(0, 0, 30*M);
        animator.setTargetAndMode(0, 0, 0);
        break;

      default:
        animator.setRange(0, 0, TOP_SPEED[data.event-2]);
        animator.setRange(1, -LATERAL[data.event-2], LATERAL[data.event-2]);
        animator.setTargetAndMode(0, COURSE_LENGTH[data.event-2], 0);
        break;
    }
    data.runInProgress=true;
  }

  public void pauseGame()
  {
    pausePending=true;
  }

  /**
   * Opens the pause menu, whose first item comes back into this run.
   */
  private void pause()
    throws IOException
  {
    screen.returnState=-1;
    screen.setSubState(12);
  }

  public void onShow()
    throws IOException
  {
    if (pausePending)
    {
      pausePending=false;
      pause();
      return;
    }
    if (screen.loadProgress<100) return;

    // The time the game was hidden or loading does not count: at most 100 ms a frame.
    int now=GameCanvas.timeMillis();
    int elapsed=lastFrame==-1 ? 0 : Math.min(now-lastFrame, 100);
    lastFrame=now;

    if (data.mode==READY)
    {
      data.timeLeft-=elapsed;
      if (data.timeLeft<=0) data.mode=RUNNING;
    }
    if ((data.mode==RUNNING||data.mode==FLYING)&&!musicStarted)
    {
      screen.playMidiTrack(TRACK[data.event], -1);
      musicStarted=true;
    }

    // The race clock runs in steps of at most 50 ms, each with the rates of its start.
    for (int left=elapsed*CLOCK[data.event]; left>0&&(data.mode==RUNNING||data.mode==FLYING); left-=STEP)
    {
      step(Math.min(left, STEP));
    }

    updateLabels(now);
    screen.repaintNeeded=true;
  }

  /**
   * Moves the run on by ms of race time.
   */
  private void step(int ms)
  {
    int seconds=ms*M/1000;

    switch (data.event)
    {
      case 0:
        // The ice takes a share of the speed over the glide.
        animator.setSpeed(-FixedMath.mulFixed(animator.getValue(0)-SKATE_MIN, SKATE_DRAG), 0);
        animator.advance(ms);
        if (animator.getStopTime(0)>=0) finish();
        break;

      case 1:
        animator.advance(ms);
        if (data.mode==RUNNING&&animator.getStopTime(0)>=0)
        {
          // Over the edge with no jump.
          takeOff(LIFT_MIN);
        }
        else if (data.mode==FLYING&&animator.getStopTime(1)>=0)
        {
          finish();
        }
        break;

      default:
        int course=data.event-2;
        int along=animator.getPreviousValue(0), across=animator.getPreviousValue(1);
        // The speed over the snow, from both axes.
        int speed=FixedMath.lengthFixed(animator.getValue(0), animator.getValue(1));
        int edge=HALF_WIDTH[course];
        boolean wall=across>=edge||across<=-edge;

        // The slope pulls towards top speed and a wall brakes; the bend pushes sideways, the more
        // the faster, and sideways speed fades.
        int share=FixedMath.divFixed(speed, TOP_SPEED[course]);
        animator.setSpeed(FixedMath.mulFixed(TOP_SPEED[course]-speed, PULL)-(wall ? WALL_BRAKE[course] : 0),
          FixedMath.mulFixed(bend(course, along), FixedMath.mulFixed(share, share))
          -FixedMath.mulFixed(animator.getValue(1), LATERAL_DAMP));
        if (data.lastKey!=0)
        {
          animator.nudge(1, FixedMath.mulFixed(data.lastKey==LEFT ? -STEER[course] : STEER[course], seconds));
        }
        // A wall stops the way further out.
        animator.setRange(1, across<=-edge ? 0 : -LATERAL[course], across>=edge ? 0 : LATERAL[course]);
        animator.advance(ms);

        // Super-G: each gate passed is checked between its poles.
        int gate=GATE_FIRST+data.checkpoint*GATE_SPACING;
        if (course==1&&data.checkpoint<GATES&&animator.getPreviousValue(0)>=gate)
        {
          if (Math.abs(animator.getPreviousValue(1)-gateMiddle(data.checkpoint))>GATE_HALF)
          {
            data.gatesMissed++;
            missedAt=GameCanvas.timeMillis();
          }
          data.checkpoint++;
        }
        if (animator.getStopTime(0)>=0) finish();
        break;
    }
  }

  private static int gateMiddle(int gate)
  {
    return (gate&1)==0 ? -GATE_OFFSET : GATE_OFFSET;
  }

  private static int bend(int course, int along)
  {
    int[] at=BEND_AT[course];
    return FixedMath.splineInterpolate(at, BEND_PUSH[course], NO_CURVE, at.length, Math.min(along, at[at.length-1]));
  }

  /**
   * Leaves the edge: the height above the landing slope rises with the lift, then falls to the
   * slope, where the landing is the crossing of 0.
   */
  private void takeOff(int lift)
  {
    animator.setInitial(animator.getPreviousValue(0), TAKEOFF_HEIGHT);
    animator.setValue(animator.getValue(0), lift);
    animator.setSpeed(-AIR_DRAG, -GRAVITY);
    animator.setRange(1, -40*M, 40*M);
    animator.setTargetAndMode(1, 0, 2);
    animator.clearStopTimes();
    data.mode=FLYING;
  }

  private void finish()
  {
    data.mode=OVER;
    keysFrom=GameCanvas.timeMillis()+1000;
    screen.playMidiTrack(5, 0);
  }

  /**
   * The run's result in the units of formatValue: ms for the races, 16.16 metres for the jump.
   */
  private int result()
  {
    switch (data.event)
    {
      case 1:
        return animator.getTransitions(1)[0];
      default:
        return animator.getStopTime(0)+data.gatesMissed*GATE_PENALTY;
    }
  }

  /**
   * Hands the result on: practice goes back to the event menu; championship and challenge record
   * it and move to the next run, or to the results once everyone has had his turns.
   */
  private void handOn()
    throws IOException
  {
    int result=result();
    data.runInProgress=false;
    if (data.gameMode==1)
    {
      screen.setSubState(12);
    }
    else
    {
      screen.setResult(data.currentSlot, data.event, result);
      if (screen.advanceTurn())
      {
        screen.finishTurn();
      }
      else
      {
        screen.setScene(2);
      }
    }
  }

  public void onPress(int key, int action)
    throws IOException
  {
    if (screen.loadProgress<100) return;

    if (action==BACK)
    {
      pause();
      return;
    }

    switch (data.mode)
    {
      case RUNNING:
        if (data.event==0&&(action==LEFT||action==RIGHT)&&action!=data.lastKey)
        {
          // A stroke on the other foot.
          animator.nudge(0, STROKE);
          data.lastKey=action;
        }
        else if (data.event==1&&action==FIRE&&-animator.getPreviousValue(0)<TAKEOFF_WINDOW)
        {
          int nearness=FixedMath.divFixed(TAKEOFF_WINDOW+animator.getPreviousValue(0), TAKEOFF_WINDOW);
          takeOff(LIFT_MIN+FixedMath.mulFixed(LIFT_MAX-LIFT_MIN, nearness));
        }
        else if (data.event>=2&&(action==LEFT||action==RIGHT))
        {
          animator.nudge(1, action==LEFT ? -STEER_KICK[data.event-2] : STEER_KICK[data.event-2]);
          data.lastKey=action;
        }
        break;

      case FLYING:
        if (action==UP||action==DOWN)
        {
          animator.nudge(1, action==UP ? TRIM_LIFT : -TRIM_LIFT);
          animator.nudge(0, action==UP ? -TRIM_SPEED : TRIM_SPEED/2);
        }
        break;

      case OVER:
        if ((key!=0||action!=0)&&GameCanvas.timeMillis()-keysFrom>=0) handOn();
        break;
    }
  }

  public void onRelease(int key, int action)
    throws IOException
  {
    if (data.event>=2&&action==data.lastKey) data.lastKey=0;
  }

  private void updateLabels(int now)
  {
    int message=-1;
    if (data.mode==READY) message=1;
    else if (data.mode==RUNNING&&animator.getTime()<GO_TIME*CLOCK[data.event]) message=8;
    else if (data.event==3&&data.gatesMissed>0&&now-missedAt<1000) message=41;

    // The race clock, or in ski jumping the distance flown.
    int shown=data.mode==OVER ? result() : data.event==1 ? animator.getPreviousValue(0) : animator.getTime();
    setText(clockLabel, GameCanvas.formatValue(data.event, Math.max(shown, data.event==1 ? 0 : 1)));
    if (data.mode==OVER)
    {
      setText(messageLabel, GameCanvas.getString(9)+" "+GameCanvas.formatValue(data.event, result()));
      setText(hintLabel, GameCanvas.getString(2));
    }
    else
    {
      setText(messageLabel, message==-1 ? null : GameCanvas.getString(message));
    }
    // Jumps are counted in a championship or a challenge.
    if (data.event==1&&data.gameMode!=1)
    {
      setText(attemptLabel, GameCanvas.getString(18)+" "+(data.slotAttempts[data.currentSlot]+1)+"/3");
    }
  }

  private static void setText(TextLabel label, String text)
  {
    if (text==null ? label.text!=null : !text.equals(label.text)) label.setTextAndLayout(text);
  }

  public void paint(Graphics g)
  {
    g.setClip(0, 0, width, height);
    g.setColor(0xE8F0F8);
    g.fillRect(0, 0, width, height);
    if (backdrop!=null)
    {
      // The skating backdrop runs past with the skater.
      int shift=data.event==0 ? FixedMath.integerPart(animator.getPreviousValue(0))%width : 0;
      g.drawImage(backdrop, -shift, 0, Graphics.LEFT|Graphics.TOP);
      g.drawImage(backdrop, width-shift, 0, Graphics.LEFT|Graphics.TOP);
    }

    int along=animator.getPreviousValue(0), across=animator.getPreviousValue(1);
    switch (data.event)
    {
      case 0:
        paintRink(g, along);
        break;
      case 1:
        paintHill(g, along, across);
        break;
      default:
        paintCourse(g, along, across);
        break;
    }
    drawChildren(g);
  }

  /**
   * Side view of the rink: the skater at x 40 on the ice, a mark every 25 m, the finish line in
   * red.
   */
  private void paintRink(Graphics g, int along)
  {
    g.setColor(0xC8E0F0);
    g.fillRect(0, 100, width, 50);
    for (int mark=0; mark<=500; mark+=25)
    {
      int x=40+FixedMath.integerPart((mark*M-along)*4);
      if (x<-4||x>width) continue;
      g.setColor(mark==500 ? 0xE00000 : 0x90A8C0);
      g.fillRect(x, 100, mark==500 ? 4 : 1, 50);
    }
    placeAthlete(40, 140);

    // How far along the 500 m.
    g.setColor(0x405070);
    g.drawRect(16, 160, 144, 4);
    g.fillRect(16, 160, FixedMath.integerPart(Math.min(along, SKATE_LENGTH))*144/500, 4);
  }

  /**
   * Side view of the hill, 2 px a metre, following the jumper: the in-run falls to the edge at 0
   * and the landing slope starts 4 m under it; marks every 10 m, numbered every 20 m.
   */
  private void paintHill(Graphics g, int along, int across)
  {
    int camX=FixedMath.integerPart(along), camY=hillY(along)-FixedMath.integerPart(across);
    int lastX=0, lastY=0;
    g.setColor(0x6080A0);
    for (int x=-70; x<=170; x+=5)
    {
      int sx=70+(x-camX)*2, sy=110+(hillY(x*M)-camY)*2;
      if (x>-70) g.drawLine(lastX, lastY, sx, sy);
      if (x>0&&x%10==0)
      {
        g.drawLine(sx, sy, sx, sy+4);
        if (x%20==0) g.drawString(Integer.toString(x), sx, sy+4, Graphics.HCENTER|Graphics.TOP);
      }
      lastX=sx;
      lastY=sy;
    }
    placeAthlete(70, 110);
    if (athlete!=null) athlete.setFrame(data.mode==RUNNING||data.mode==READY ? 1 : 2);
  }

  /**
   * Height of the hill's surface in whole metres, downwards, at a 16.16 position.
   */
  private static int hillY(int along)
  {
    int x=FixedMath.integerPart(along);
    if (x<=0) return x/2;
    return 4+Math.min(x, 140)*3/5;
  }

  /**
   * Top view of the course, 0.4 px a metre along and the walls at their width: the athlete at y 76,
   * the course ahead below him, the bends drawn as its sway; in the Super-G the gates' poles.
   */
  private void paintCourse(Graphics g, int along, int across)
  {
    int course=data.event-2;
    int edge=HALF_WIDTH[course];
    int scale=70*M/FixedMath.integerPart(edge);
    int lastMiddle=0;
    g.setColor(0x5070A0);
    for (int y=64; y<=height; y+=8)
    {
      int middle=sway(course, along+(y-76)*5*M/2);
      if (y>64)
      {
        g.drawLine(lastMiddle-70, y-8, middle-70, y);
        g.drawLine(lastMiddle+70, y-8, middle+70, y);
      }
      lastMiddle=middle;
    }
    if (course==1)
    {
      for (int gate=data.checkpoint; gate<GATES; gate++)
      {
        int y=76+FixedMath.integerPart((GATE_FIRST+gate*GATE_SPACING-along)*2/5);
        if (y>height) break;
        int middle=sway(course, GATE_FIRST+gate*GATE_SPACING)+FixedMath.integerPart(FixedMath.mulFixed(gateMiddle(gate), scale));
        int half=FixedMath.integerPart(FixedMath.mulFixed(GATE_HALF, scale));
        g.setColor((gate&1)==0 ? 0xE00000 : 0x0030E0);
        g.fillRect(middle-half-1, y-6, 3, 7);
        g.fillRect(middle+half-1, y-6, 3, 7);
      }
    }
    placeAthlete(sway(course, along)+FixedMath.integerPart(FixedMath.mulFixed(across, scale)), 88);
  }

  /**
   * Where the middle of the course is drawn at a point along it: the bends sway it.
   */
  private int sway(int course, int along)
  {
    return width/2+FixedMath.integerPart(bend(course, along)*8);
  }

  private void placeAthlete(int x, int y)
  {
    if (athlete!=null) athlete.setPosition(x, y);
  }

  public void onHide()
  {
    screen.releaseMidiTracks();
    backdrop=null;
    athlete=null;
    clearChildren();
  }

}
