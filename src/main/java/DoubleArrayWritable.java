import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.DoubleWritable;

/**
 * The map output value: the 19 result values of one mesh node and time step (see HBaseReducer for
 * the slots). Hadoop reads it back through the no-argument constructor.
 */
public class DoubleArrayWritable extends ArrayWritable {

    public DoubleArrayWritable(){
        super(DoubleWritable.class);
    }
}
