import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;

/**
 * The map output key: a time step (or the centre of its averaging bin) and a mesh node id. Keys
 * sort by time step, then node id, and equal keys meet in one reduce call.
 */
public class TimestepNode implements WritableComparable<TimestepNode> {

    private double timestep;
    private long node_id;

    public void setTimestep(double timestep){
        this.timestep = timestep;
    }

    public double getTimestep(){
        return timestep;
    }

    public void setNodeId(long node_id){
        this.node_id = node_id;
    }

    public long getNodeId(){
        return node_id;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(timestep);
        out.writeLong(node_id);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        timestep = in.readDouble();
        node_id = in.readLong();
    }

    @Override
    public int compareTo(TimestepNode other){
        int by_timestep = Double.compare(timestep, other.timestep);
        return (by_timestep != 0) ? by_timestep : Long.compare(node_id, other.node_id);
    }

    @Override
    public boolean equals(Object other){
        return other instanceof TimestepNode && compareTo((TimestepNode) other) == 0;
    }

    @Override
    public int hashCode(){
        return 31 * Double.hashCode(timestep) + Long.hashCode(node_id);
    }
}
