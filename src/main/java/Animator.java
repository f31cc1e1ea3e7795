/**
 * Animates a pair of values within min/max limits and records when
 * target values are crossed.
 */
public class Animator
{

  private AnimatorState state;

  /**
   * Prevent garbage collector kicking in from object creation.
   */
  private int[] outputs=new int[2], scratch=new int[2];

  /**
   * Set initial state properties.
   * @param state
   */
  public Animator(AnimatorState state)
  {
    // Use or create.
    if (state==null)
      this.state=new AnimatorState();
    else
      this.state=state;

    // A state that is already initialized, e.g. one restored by readState, is kept as it is rather
    // than zeroed.
    if (!this.state.initialized)
    {
      this.state.time=0;

      // Zero all member arrays.
      for (int i=0; i<2;i++)
      {
        this.state.older[i]=0;
        this.state.previous[i]=0;
        this.state.current[i]=0;
        this.state.rates[i]=0;
        this.state.targets[i]=0;
        this.state.modes[i]=0;
        this.state.mins[i]=0;
        this.state.maxs[i]=0;
        this.state.stopTimes[i]=0;
        for (int j=0; j<2;j++)
        {
          this.state.crossings[i][j]=0;
          this.state.snapshots[i][j]=0;
        }
      }

      this.state.initialized=true;
    }
  }

  /**
   * Move the animation along one timestep in milliseconds.
   * @param timeStep
   */
  public void advance(int timeStep)
  {
    int subTimeStep;
    // A zero or negative step does nothing.
    while (timeStep>0)
    {
      // Process at most 50ms at a time.
      subTimeStep=(timeStep<50?timeStep:50);

      // Take away the value from the step we have processed.
      timeStep-=subTimeStep;

      // Scaled step used by the fixed point multiply.
      int scaledStep=subTimeStep*66;

      // Recalculate current coords.
      for (int axis=0; axis<2;axis++)
      {
        // Apply the speed as a multiplier value.
        state.current[axis]+=FixedMath.mulFixed(state.rates[axis], scaledStep);

        // Limit within the min/max boundaries.
        state.current[axis]=(state.current[axis]<=state.mins[axis]?state.mins[axis]:
          state.current[axis]>=state.maxs[axis]?state.maxs[axis]:state.current[axis]);

        // New position from the previous position and the current value.
        outputs[axis]=state.previous[axis]+FixedMath.mulFixed(state.current[axis], scaledStep);
      }

      // Detect reaching or crossing of the target values.
      for (int axis=0; axis<2;axis++)
      {
        // Only axes that moved this step.
        if (outputs[axis]!=state.previous[axis])
        {
          // Distance between new value to target and previous to target.
          int targetDistance=state.targets[axis]-outputs[axis];
          int targetDistancePrevious=state.targets[axis]-state.previous[axis];

          // Target reached now, or the sign of the distance changed.
          if (targetDistancePrevious!=0&&(targetDistance==0||((targetDistance^targetDistancePrevious)&0x80000000)!=0))
          {
            // Estimate when the target was crossed and record a snapshot.
            int hitTime=((state.targets[axis]-state.previous[axis])*subTimeStep)/(outputs[axis]-state.previous[axis]);
            int scaledHitTime=hitTime*66;
            // Stored as absolute time, counted from the start of this step.
            state.stopTimes[axis]=state.time+hitTime;
            state.snapshots[axis][0]=state.current[0];
            state.snapshots[axis][1]=state.current[1];
            // Matrix row: the target on the crossed axis, an interpolated value on the other.
            state.crossings[axis][axis]=state.targets[axis];

            for (int i=0; i<2;i++)
            {
              if (axis!=i) state.crossings[axis][i]=state.previous[i]+
                FixedMath.mulFixed(state.current[i], scaledHitTime);
            }
          }

          // Mode 1: the value may not pass above the target.
          if (outputs[axis]>state.targets[axis]&&state.modes[axis]==1)
          {
            outputs[axis]=state.targets[axis];

            // Only speed toward the limit is cleared, so the value can still move back away.
            if (state.current[axis]>0)
              state.current[axis]=0;
          }
          // Mode 2: the value may not pass below the target.
          else if (outputs[axis]<state.targets[axis]&&state.modes[axis]==2)
          {
            outputs[axis]=state.targets[axis];

            if (state.current[axis]<0)
              state.current[axis]=0;
          }
        }
      }

      // Shift the new positions into the previous state arrays.
      for (int axis=0; axis<2;axis++)
      {
        state.older[axis]=state.previous[axis];
        state.previous[axis]=outputs[axis];
      }

      // Increment accumulated time based on the step just processed.
      state.time+=subTimeStep;
    }
  }

  /**
   * Add a delta to the current value of a specified axis.
   * @param axis
   * @param speedDelta
   */
  public void nudge(int axis, int speedDelta)
  {
    // Recalculate current speed.
    state.current[axis]+=speedDelta;

    // Set speed limit.
    state.current[axis]=(state.current[axis]<=state.mins[axis]?state.mins[axis]:
      state.current[axis]>=state.maxs[axis]?state.maxs[axis]:state.current[axis]);
  }

  /**
  * Get accumulated time in milliseconds.
  * @return
  */
  public final int getTime()
  {
    return state.time;
  }

  /**
   * Get previous coordinate value.
   * @param axis
   * @return
   */
  public final int getPreviousValue(int axis)
  {
    return state.previous[axis];
  }

  public final int getTarget(int axis)
  {
    return state.targets[axis];
  }

  public final int getValue(int axis)
  {
    return state.current[axis];
  }

  public final int getMin(int axis)
  {
    return state.mins[axis];
  }

  public final int getMax(int axis)
  {
    return state.maxs[axis];
  }

  public final int getSpeed(int axis)
  {
    return state.rates[axis];
  }

  public final int getStopTime(int axis)
  {
    return state.stopTimes[axis];
  }

  public final int[] getTransitions(int axis)
  {
    // Returns a new array on every call.
    int[] snapshot=new int[2];
    for (int i=0; i<2;i++)
    {
      snapshot[i]=state.crossings[axis][i];
    }

    return snapshot;
  }

  /**
   * Modify the animation's target value and movement mode.
   * @param axis
   * @param target
   * @param mode
   */
  public void setTargetAndMode(int axis, int target, int mode)
  {
    state.targets[axis]=target;
    state.modes[axis]=mode;
  }

  /**
   * Set movement limits.
   * @param axis
   * @param min
   * @param max
   */
  public void setRange(int axis, int min, int max)
  {
    state.mins[axis]=min;
    state.maxs[axis]=max;
  }

  /**
   * Set previous and older coordinate values.
   * @param x
   * @param y
   */
  public void setInitial(int x, int y)
  {
    state.previous[0]=x;
    state.previous[1]=y;
    state.older[0]=x;
    state.older[1]=y;
  }

  /**
   * Update current values.
   * @param x
   * @param y
   */
  public void setValue(int x, int y)
  {
    state.current[0]=x;
    state.current[1]=y;
  }

  /**
   * Update speed.
   * @param dx
   * @param dy
   */
  public void setSpeed(int dx, int dy)
  {
    state.rates[0]=dx;
    state.rates[1]=dy;
  }

  /**
   * Update the time value.
   * @param t
   */
  public void setTime(int t)
  {
    state.time=t;
  }

  /**
   * Cancel previous stop times.
   */
  public void clearStopTimes()
  {
    // -1 means no crossing; advance overwrites it when a target is crossed.
    state.stopTimes[0]=-1;
    state.stopTimes[1]=-1;
  }
}
