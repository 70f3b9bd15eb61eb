import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableReducer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Writable;

/**
 * Merges, for one (time step, mesh node) key, the 19 values that HBaseMapper wrote for every data
 * row mapped to it, and writes them as one Put into the data table under the mesh GUID and the
 * analysis name. Slots: 0 density, 1-3 momentum, 4-6 mean velocity, 7-12 kinetic stress and
 * 13-18 contact stress (xx, xy, xz, yy, yz, zz).
 */
public class HBaseReducer extends TableReducer<TimestepNode, DoubleArrayWritable, ImmutableBytesWritable> {

    final int number_of_result_values = 19;
    private byte[] static_mesh_id;
    private String analysis_name;
    private String temporal_averaging_option;
    private boolean temporal_averaging;
    private boolean process_contacts;
    private int number_of_timesteps;

    @Override
    public void setup(Context context){
//--------- Analysis name, temporal averaging option and static mesh id, as main stores them
        String[] strings_parameters = context.getConfiguration().getStrings("strings_parameters");
        analysis_name = strings_parameters[0];
        temporal_averaging_option = strings_parameters[3];
        static_mesh_id = D2C_mapreduce_main_3.fromHexStringToByteArray(strings_parameters[4]);
//--------- Averaging and contact settings
        temporal_averaging = context.getConfiguration().getBoolean("temporal_averaging", false);
        process_contacts = context.getConfiguration().getBoolean("process_particles", false);
        number_of_timesteps = context.getConfiguration().getInt("number_of_timesteps", 1);
    }

    @Override
    public void reduce(TimestepNode key, Iterable<DoubleArrayWritable> values, Context context) throws IOException, InterruptedException {
//--------- Sum every slot over the merged values
        double[] sum = new double[number_of_result_values];
        int number_of_values = 0;
        for (DoubleArrayWritable value : values) {
            Writable[] slots = value.get();
            for (int k = 0; k < number_of_result_values; k++) {
                sum[k] += ((DoubleWritable) slots[k]).get();
            }
            number_of_values++;
        }
//--------- Temporal averaging: over all time steps, or over the rows merged into this time window
        if (temporal_averaging) {
            double divisor = temporal_averaging_option.equals("ALL") ? number_of_timesteps : number_of_values;
            for (int k = 0; k < number_of_result_values; k++) {
                sum[k] = sum[k] / divisor;
            }
        }
//--------- Mean velocity from the merged momentum and density
        for (int i = 0; i < 3; i++) {
            sum[4 + i] = (sum[0] > 0) ? sum[1 + i] / sum[0] : 0;
        }
//--------- Row: mesh GUID | name length | analysis name | time step | 1
        byte[] row = D2C_mapreduce_main_3.create_rowkey(static_mesh_id, analysis_name, key.getTimestep(), 1).array();
        Put put = new Put(row);
        put.add(Bytes.toBytes("R"), qualifier("r000001vl_", key.getNodeId()), to_bytes(sum, 0, 1));
        put.add(Bytes.toBytes("R"), qualifier("r000002vl_", key.getNodeId()), to_bytes(sum, 1, 3));
        put.add(Bytes.toBytes("R"), qualifier("r000003vl_", key.getNodeId()), to_bytes(sum, 4, 3));
        put.add(Bytes.toBytes("R"), qualifier("r000004vl_", key.getNodeId()), to_bytes(sum, 7, 6));
        if (process_contacts) {
            put.add(Bytes.toBytes("R"), qualifier("r000005vl_", key.getNodeId()), to_bytes(sum, 13, 6));
        }
        context.write(new ImmutableBytesWritable(row), put);
    }

    // Field prefix followed by the 8-byte node id, as HBaseMapper reads the data layer's qualifiers
    static byte[] qualifier(String field, long node_id){
        return Bytes.add(Bytes.toBytes(field), Bytes.toBytes(node_id));
    }

    // count doubles from slot first, one after another as Bytes.toBytes(double) writes them
    static byte[] to_bytes(double[] slots, int first, int count){
        ByteBuffer buffer = ByteBuffer.allocate(8 * count);
        for (int k = first; k < first + count; k++) {
            buffer.putDouble(slots[k]);
        }
        return buffer.array();
    }
}
