/*
 * Holds the whole state of an Animator as two-element arrays indexed by axis 0 and 1, plus the
 * elapsed time and an initialized flag, and copies it to and from a data stream so it can be saved
 * and restored. The stream carries no field names, so readState and writeState must list the
 * fields in the same order, and a new field has to be added to both.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * State of an Animator, read from and written to data streams.
 */
public class AnimatorState
{

  public int time;
  public int[] previous=new int[2];
  public int[] older=new int[2];
  public int[] current=new int[2];
  public int[] rates=new int[2];
  public int[] targets=new int[2];
  public int[] modes=new int[2];
  public int[] mins=new int[2];
  public int[] maxs=new int[2];
  public int[] stopTimes=new int[2];
  public int[][] crossings=new int[2][2];
  public int[][] snapshots=new int[2][2];
  /**
   * False on a new object. Animator's constructor zeroes every array and sets this flag only when
   * it is false, so a state read back with true keeps its loaded values.
   */
  public boolean initialized;

  public AnimatorState()
  {
  }

  public void readState(DataInputStream ds)
    throws IOException
  {
    // Order must match writeState exactly: time, then per axis nine ints followed by interleaved
    // crossings and snapshot pairs, then the flag. That is 4 + 2*(36+16) + 1 = 109 bytes.
    time=ds.readInt();

    for (int i=0; i<2;i++)
    {
      previous[i]=ds.readInt();
      older[i]=ds.readInt();
      current[i]=ds.readInt();
      rates[i]=ds.readInt();
      targets[i]=ds.readInt();
      modes[i]=ds.readInt();
      mins[i]=ds.readInt();
      maxs[i]=ds.readInt();
      stopTimes[i]=ds.readInt();
      for (int j=0; j<2;j++)
      {
        crossings[i][j]=ds.readInt();
        snapshots[i][j]=ds.readInt();
      }
    }

    initialized=ds.readBoolean();
  }

  public void writeState(DataOutputStream ds)
    throws IOException
  {
    ds.writeInt(time);

    for (int i=0; i<2;i++)
    {
      ds.writeInt(previous[i]);
      ds.writeInt(older[i]);
      ds.writeInt(current[i]);
      ds.writeInt(rates[i]);
      ds.writeInt(targets[i]);
      ds.writeInt(modes[i]);
      ds.writeInt(mins[i]);
      ds.writeInt(maxs[i]);
      ds.writeInt(stopTimes[i]);
      for (int j=0; j<2;j++)
      {
        ds.writeInt(crossings[i][j]);
        ds.writeInt(snapshots[i][j]);
      }
    }

    ds.writeBoolean(initialized);
  }

}
