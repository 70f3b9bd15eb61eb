/*
 * Turns one HBase row of particle data, and optionally contact data, for a single time step into
 * coarse-grained continuum fields on a fixed mesh, running as a Hadoop TableMapper. setup reads
 * parameters from the job configuration, computes the kernel normalization factor, opens a shared
 * HBase table and loads the mesh points from one row of that table. map decodes the row's cells
 * into particle and contact lists that are indexed by id. For each mesh point it selects nearby
 * items with a box search and accumulates mass density, momentum, mean velocity, velocity
 * covariance and contact stress into a reused array of 19 writables, then emits that array under a
 * (time step, node id) key. cleanup closes the table and the connection.
 */
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.filter.ColumnRangeFilter;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * The output key pairs a time step, which may be a bin centre, with a mesh node id; the value
 * carries 19 doubles per node.
 */
public class HBaseMapper extends TableMapper<TimestepNode, DoubleArrayWritable> {

    /**
     * Raw bytes of the mesh id, decoded from hex in setup; they form the leading part of the mesh
     * row key.
     */
    private byte[] static_mesh_id;
    /**
     * Expected to be "Heaviside" or "Gaussian"; every weighting formula below picks its branch by
     * comparing against these two strings.
     */
    private String coarse_graining_method;
    /**
     * "ALL" maps every row to one midpoint time; any other value selects time bins of width
     * delta_t.
     */
    private String temporal_averaging_option;
    /**
     * Kernel width: the sphere radius for Heaviside, and the standard deviation of exp(-d²/(2w²))
     * for Gaussian.
     */
    double width;
    /**
     * Multiple of width at which the Gaussian is cut off; the Heaviside formulas do not use it.
     */
    double cutoff_factor;
    boolean process_contacts;
    private boolean temporal_averaging;
    private double delta_t;
    private double first_time_step;
    private double last_time_step;
    /**
     * Divisor applied to every weighted sum. For Heaviside it is the sphere volume 4π/3·w³, for
     * example 0.024 gives about 5.79e-5. For Gaussian it is the product of three 1D Gaussian
     * integrals over [-cutoff·w, cutoff·w]; with w 0.024 and cutoff 3, erf(2.121) is about 0.9973,
     * giving (2.5066·0.024·0.9973)³, about 2.16e-4. If the method is neither string, both terms
     * are zero and the factor is 0.
     */
    private double normalization_factor;
    /**
     * Mesh points with a null placeholder at index 0, so list positions match the mesh ids read
     * from HBase; loaded once per setup.
     */
    private List<MeshPoint> static_mesh = null;
    /**
     * Rebuilt by every map call from the current row; index 0 is null and particle ids are used
     * directly as list positions.
     */
    private List<Particle> particles_in_this_partition = null;
    /**
     * Particle-to-particle contacts of the current row, built only when process_contacts is true.
     */
    private List<Contact> p2p_contacts_in_this_partition = null;
    /**
     * Particle-to-wall contacts, with the same layout and the same condition as the p2p list.
     */
    private List<Contact> p2w_contacts_in_this_partition = null;
    /**
     * Static, so one connection and table exist per JVM; the static mesh loader reads through
     * table.
     */
    private static HConnection connection;
    private static HTableInterface table;
    /**
     * 13 kinetic values in slots 0–12 plus 6 symmetric contact stress components in slots 13–18.
     */
    final int number_of_result_values = 19;
    /**
     * Each element is created once in setup and overwritten for each mesh point.
     */
    private DoubleWritable [] double_values = new DoubleWritable[number_of_result_values];
    /**
     * The key and value objects are mutated and written again for every mesh point, which relies
     * on the framework serializing them inside context.write.
     */
    private DoubleArrayWritable array_writable = new DoubleArrayWritable();
    private TimestepNode timestep_node = new TimestepNode();
    String prefix_simulation_data_table;


    /**
     * Must run before map, because map depends on the mesh, the normalization factor and the
     * writables created here. Positions 2 to 5 of strings_parameters hold the method, the temporal
     * option, the hex mesh id and the table name.
     */
    public void setup(Mapper.Context context) throws IOException {
//--------- Static Mesh ID
       static_mesh_id = fromHexStringToByteArray(context.getConfiguration().getStrings("strings_parameters")[4]);
//--------- Coarse Graining Method
        coarse_graining_method = context.getConfiguration().getStrings("strings_parameters")[2];
//--------- Cutoff factor and coarse graining width
        width = context.getConfiguration().getDouble("width",0.024);
        // Defaults apply when the keys are absent: width 0.024 and cutoff 3.0.
        cutoff_factor = context.getConfiguration().getDouble("cutoff",3.0);
//--------- Whether to process contact data or not
        process_contacts = context.getConfiguration().getBoolean("process_particles",false);
//--------- Setup Temporal Averaging
        temporal_averaging = context.getConfiguration().getBoolean("temporal_averaging",false);
        // All three time settings default to 0; binned averaging divides by delta_t, so delta_t
        // must be set whenever bins are used.
        first_time_step = context.getConfiguration().getDouble("first_time_step",0.);
        last_time_step = context.getConfiguration().getDouble("last_time_step",0.);
        delta_t = context.getConfiguration().getDouble("delta_t",0.);
//--------- Calculation of the normalization factor
        normalization_factor = 4.*Math.PI/3.*Math.pow(width,3)* ((coarse_graining_method.equals("Heaviside")) ? 1 : 0) +
                Math.pow(Math.sqrt(2*Math.PI)*width*erf(cutoff_factor/Math.sqrt(2)),3)*((coarse_graining_method.equals("Gaussian")) ? 1 : 0);
//------- Temporal averaging method (ALL, otherwise time bins of width delta_t)
        temporal_averaging_option = context.getConfiguration().getStrings("strings_parameters")[3];
//------ Set the connection and the Table
        try {
            // connection and table are static, so they are shared by every mapper instance in the
            // JVM and replaced each time setup runs; cleanup closes them. An IOException is
            // printed and fails the task.
            connection = HConnectionManager.createConnection(context.getConfiguration());
            // The table name comes from strings_parameters[5]; in the shown code only the mesh
            // loader reads this table.
            table = connection.getTable(context.getConfiguration().getStrings("strings_parameters")[5]);
            System.out.println("Creating static mesh from "+context.getConfiguration().getStrings("strings_parameters")[5]);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

//------ Create Static Mesh
        try {
            // If loading fails, the task fails with the cause.
            static_mesh = createStaticMeshFromHBase(static_mesh_id);
        } catch (IOException e) {
            System.out.println("Problem in Static Mesh loading....");
            e.printStackTrace();
            throw e;
        }
//-----Initialise Writables for output
        for (int k=0;k<number_of_result_values;k++){
            // Each slot gets its own writable so the compute methods can set values in place by
            // index.
            double_values[k] = new DoubleWritable();
        }
    }

    @Override
    protected void cleanup(Mapper.Context context) throws IOException {
//------ Close the table and the connection opened in setup
        table.close();
        // Closes in the reverse order of setup: the table first, then the connection that produced
        // it.
        connection.close();
    }

    /**
     * Called once per input row, that is one time step and partition of particle data; it emits
     * one record for each mesh point from index 1 upward.
     */
    @Override
    public void map(ImmutableBytesWritable row, Result values, Mapper.Context context) throws InterruptedException, IOException {

//----- get timestep index and read timestep
        int timestep_index = ByteBuffer.wrap(row.get(),12+4, 4).getInt();
        // The 4-byte int read at offset 16 is added to offset 20 to locate the 8-byte time step;
        // for example, an int of 4 reads the double at bytes 24–31.
        double time_step = ByteBuffer.wrap(row.get(), 12 + 8 + timestep_index, 8).getDouble();
        System.out.println("IDENTIFIED TIME STEP "+time_step);
//----- get partition id
        int partition_id = ByteBuffer.wrap(row.get(),24,4).getInt();

//--------Determination of search width
        double search_width = cutoff_factor*width*((coarse_graining_method.equals("Gaussian")) ? 1 : 0) + width*((coarse_graining_method.equals("Heaviside")) ? 1 : 0);
//--------Initialise values for summation over particles
        double d2c_mass_density=0;
        // Accumulators are shared by all mesh points and reset at the top of the node loop.
        double [] d2c_momentum = new double[3];
        double [] d2c_mean_vel = new double[3];
        // The kinetic method fills only the upper triangle (m ≤ n) of this matrix.
        double [][] d2c_covariance=new double[3][3];
        // Flattened 3×3 contact stress in row-major order: element (i,j) sits at index i*3+j.
        double [] d2c_contact_stress = new double[9];
//--------Determine and store all particle and contact data in the current partition using the HBase row and its results
        particles_in_this_partition= createParticlesFromHbaseResult(values);
        // Contact lists are built only when enabled; otherwise every contact step in the node loop
        // is skipped.
        if (process_contacts) {
            p2p_contacts_in_this_partition = create_p2p_ContactsFromHbaseResult(values);
            p2w_contacts_in_this_partition = create_p2w_ContactsFromHbaseResult(values);
        }
//--------Initialise local lists
        List<Integer> p2p_intersect_mesh_particle_ids = null;
        List<Integer> p2w_intersect_mesh_particle_ids = null;
//--------Outer loop for computing field values at each mesh point
        for (int m=1; m<static_mesh.size(); m++) {
            // Reset per mesh point; the compute methods add into these arrays, so without the
            // reset sums from the previous node would carry over.
            d2c_mass_density = 0;
            Arrays.fill(d2c_momentum, 0);
            Arrays.fill(d2c_mean_vel, 0);
            Arrays.fill(d2c_contact_stress,0);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    d2c_covariance[i][j]=0;
                }
            }
//--------- Identify particles which might potentially contribute to computation

            List<Integer> intersect_mesh_particle_ids = get_list_of_particles_ids_within_an_XYZ_range(particles_in_this_partition,
                    static_mesh.get(m).getCoordinates()[0] - search_width, static_mesh.get(m).getCoordinates()[0] + search_width,
                    static_mesh.get(m).getCoordinates()[1] - search_width, static_mesh.get(m).getCoordinates()[1] + search_width,
                    static_mesh.get(m).getCoordinates()[2] - search_width, static_mesh.get(m).getCoordinates()[2] + search_width);
            // The same cube is applied to contact positions, so contacts are selected by where the
            // contact lies, not by where its particles lie.
            if (process_contacts){
                p2p_intersect_mesh_particle_ids = get_list_of_contacts_ids_within_an_XYZ_range(p2p_contacts_in_this_partition,
                        static_mesh.get(m).getCoordinates()[0] - search_width, static_mesh.get(m).getCoordinates()[0] + search_width,
                        static_mesh.get(m).getCoordinates()[1] - search_width, static_mesh.get(m).getCoordinates()[1] + search_width,
                        static_mesh.get(m).getCoordinates()[2] - search_width, static_mesh.get(m).getCoordinates()[2] + search_width);
                p2w_intersect_mesh_particle_ids = get_list_of_contacts_ids_within_an_XYZ_range(p2w_contacts_in_this_partition,
                        static_mesh.get(m).getCoordinates()[0] - search_width, static_mesh.get(m).getCoordinates()[0] + search_width,
                        static_mesh.get(m).getCoordinates()[1] - search_width, static_mesh.get(m).getCoordinates()[1] + search_width,
                        static_mesh.get(m).getCoordinates()[2] - search_width, static_mesh.get(m).getCoordinates()[2] + search_width);
            }

//--------- 1st lot of inner loops for computing the parts of the processing that depend on particles that are close to the mesh point
            compute_d2c_massdensity_momentum_velocity_kineticstress(intersect_mesh_particle_ids, particles_in_this_partition, static_mesh.get(m), coarse_graining_method, width, cutoff_factor,
                    d2c_mass_density, d2c_momentum, d2c_mean_vel, d2c_covariance, double_values);

//--------- 2nd lot of inner loops for computing the parts of the processing that depend on the particles connected to contacts at sites that are close to the mesh point
            if (process_contacts){
                // Writes slots 13–18. When contacts are off, nothing sets these slots and they
                // keep the 0.0 given by setup.
                compute_d2c_contact_stress( p2p_intersect_mesh_particle_ids,p2p_contacts_in_this_partition,
                                            p2w_intersect_mesh_particle_ids,p2w_contacts_in_this_partition,
                                            particles_in_this_partition,static_mesh.get(m),
                                            coarse_graining_method, width, cutoff_factor,
                                            d2c_contact_stress, double_values);

            }

//--- Set the array of writables
            array_writable.set(double_values);
//--- Set the Timestep and Node IDs for the key
            timestep_node.setNodeId(static_mesh.get(m).getId());

            // Chooses the key time: the raw time step, one global midpoint, or the centre of the
            // bin that contains the step.
            if (temporal_averaging){
                if (temporal_averaging_option.equals("ALL")){
                    // Example: first 0.0 and last 2.0 give 1.0 for every row.
                    timestep_node.setTimestep(first_time_step + (last_time_step - first_time_step)/2);
                }
                else{
                    double [] bin = new double [2];
                    // The int cast truncates the offset to whole bins. With first 0.0, delta_t 0.5
                    // and time 1.3, 2.6 becomes 2, the bin is [1.0, 1.5] and the key time is 1.25.
                    // Truncation is toward zero, so a time of -0.2 also lands in the bin starting
                    // at 0.0.
                    bin[0] = first_time_step + ((int) ((time_step-first_time_step)/delta_t ))*delta_t;
                    bin[1] = bin[0]+delta_t;
                    timestep_node.setTimestep((bin[1] + bin[0])/2);                }
            }
            else {
                timestep_node.setTimestep(time_step);
            }
//--- Write final array in context
            context.write(timestep_node,array_writable);
//--- clean-up for next mesh point
            intersect_mesh_particle_ids.clear();
            if (process_contacts){
                p2p_intersect_mesh_particle_ids.clear();
            }
        }

    }

    /**
     * Branch vector for a wall contact: particle position minus the wall contact point.
     * particle_id is used directly as a list position.
     */
    public static double[] distance_between_particle_and_wall(List<Particle> particles, long particle_id, double [] wall_coordinate){
        Particle particle1 = particles.get((int) particle_id);
        return new double[] {particle1.getCoordinates()[0] - wall_coordinate[0], particle1.getCoordinates()[1] - wall_coordinate[1], particle1.getCoordinates()[2] - wall_coordinate[2]};
    }

    /**
     * Sums force times branch vector times a line-integrated kernel over nearby contacts, divides
     * by normalization_factor and stores the symmetric part. Contacts and particles are looked up
     * through the instance lists filled by map, indexed by the ids in the two id lists.
     */
    public void compute_d2c_contact_stress(List<Integer> p2p_intersect_mesh_particle_ids, List<Contact> p2p_contacts, List<Integer> p2w_intersect_mesh_particle_ids, List<Contact> p2w_contacts,
                                           List<Particle> particles, MeshPoint mesh_point, String coarse_graining_method, double w, double cutoff,
                                           double[] total_d2c_contact_stress, DoubleWritable [] output_writable){

        double [] distance_vector = new double[3];
        double [] distance_to_particle_i = new double[3];
        double [] distance_to_particle_j = new double[3];
        double normalized_distance=0;

        // Spherical cutoff radius, cutoff·w for Gaussian and w for Heaviside; contacts inside the
        // search cube but beyond this radius are dropped.
        double weighting_function_f = cutoff* w *((coarse_graining_method.equals("Gaussian")) ? 1 : 0) + w*((coarse_graining_method.equals("Heaviside")) ? 1 : 0);

        // Constants for the closed-form Gaussian line integrals below.
        double sqrt_pi_over_2= Math.sqrt(Math.PI/2);
        double sqrt_2= Math.sqrt(2);
        for (int q=0;q<p2p_intersect_mesh_particle_ids.size();q++) {
            distance_vector[0] = mesh_point.getCoordinates()[0]-p2p_contacts_in_this_partition.get(p2p_intersect_mesh_particle_ids.get(q)).getCoordinates()[0];
            distance_vector[1] = mesh_point.getCoordinates()[1]-p2p_contacts_in_this_partition.get(p2p_intersect_mesh_particle_ids.get(q)).getCoordinates()[1];
            distance_vector[2] = mesh_point.getCoordinates()[2]-p2p_contacts_in_this_partition.get(p2p_intersect_mesh_particle_ids.get(q)).getCoordinates()[2];
            normalized_distance = Math.sqrt(distance_vector[0]*distance_vector[0]+distance_vector[1]*distance_vector[1]+distance_vector[2]*distance_vector[2]);

            // Distance is measured from the mesh point to the contact position, not to either
            // particle.
            if (normalized_distance <= weighting_function_f){
//---             Determine distances vectors to each particle
                distance_to_particle_i = distance_between_particles(particles_in_this_partition, p2p_contacts_in_this_partition.get(p2p_intersect_mesh_particle_ids.get(q)).getParticle_ids()[0], p2p_contacts_in_this_partition.get(p2p_intersect_mesh_particle_ids.get(q)).getParticle_ids()[1]);
                // d = mesh point minus particle 1, so d + s·r for s in [0,1] is the offset from
                // the mesh point to each point on the segment from particle 1 to particle 2.
                distance_to_particle_j = distance_between_particle_and_mesh_node(particles_in_this_partition, p2p_contacts_in_this_partition.get(p2p_intersect_mesh_particle_ids.get(q)).getParticle_ids()[0], mesh_point.getCoordinates());

                double weighting_function_g;
                if (coarse_graining_method.equals("Heaviside")){
                    // The Heaviside weight is 1, whatever share of the segment lies inside the
                    // sphere.
                    weighting_function_g = 1;
                }
                else {
                    double distance_to_particle_j_square = distance_to_particle_j[0]*distance_to_particle_j[0]+distance_to_particle_j[1]*distance_to_particle_j[1]+distance_to_particle_j[2]*distance_to_particle_j[2];
                    double j_dot_r = distance_to_particle_j[0]*distance_to_particle_i[0]+distance_to_particle_j[1]*distance_to_particle_i[1]+distance_to_particle_j[2]*distance_to_particle_i[2];
                    double normalized_distance_square = distance_to_particle_i[0] * distance_to_particle_i[0] + distance_to_particle_i[1] * distance_to_particle_i[1] + distance_to_particle_i[2] * distance_to_particle_i[2];
                    // Closed form of the integral over s from 0 to 1 of exp(-|d + s·r|²/(2w²)),
                    // found by completing the square in s. The exp factor is the kernel at the
                    // closest point of the line, and the erf difference covers the range from s =
                    // 0 to s = 1.
                    weighting_function_g = sqrt_pi_over_2*w*Math.exp((j_dot_r*j_dot_r - distance_to_particle_j_square*normalized_distance_square)/(2*normalized_distance_square*w*w ) )/
                            Math.sqrt(normalized_distance_square)*
                            (erf((j_dot_r+normalized_distance_square)/(sqrt_2*Math.sqrt(normalized_distance_square)*w))-erf(j_dot_r/(sqrt_2*Math.sqrt(normalized_distance_square)*w)) )  ;
               }

                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        // Adds f_i·r_j·g to row i, column j of the flattened tensor.
                        total_d2c_contact_stress[i*3+j] += p2p_contacts_in_this_partition.get(p2p_intersect_mesh_particle_ids.get(q)).getForce()[i]*distance_to_particle_i[j] *weighting_function_g ;
                    }
                }
            }
        }
        for (int q=0;q<p2w_intersect_mesh_particle_ids.size();q++) {
            distance_vector[0] = mesh_point.getCoordinates()[0]-p2w_contacts_in_this_partition.get(p2w_intersect_mesh_particle_ids.get(q)).getCoordinates()[0];
            distance_vector[1] = mesh_point.getCoordinates()[1]-p2w_contacts_in_this_partition.get(p2w_intersect_mesh_particle_ids.get(q)).getCoordinates()[1];
            distance_vector[2] = mesh_point.getCoordinates()[2]-p2w_contacts_in_this_partition.get(p2w_intersect_mesh_particle_ids.get(q)).getCoordinates()[2];
            normalized_distance = Math.sqrt(distance_vector[0]*distance_vector[0]+distance_vector[1]*distance_vector[1]+distance_vector[2]*distance_vector[2]);
            if (normalized_distance <= weighting_function_f){
//---             Determine distances vectors to each particle
                distance_to_particle_i = distance_between_particle_and_wall(particles_in_this_partition, p2w_contacts_in_this_partition.get(p2w_intersect_mesh_particle_ids.get(q)).getParticle_ids()[0],p2w_contacts_in_this_partition.get(p2w_intersect_mesh_particle_ids.get(q)).getCoordinates());
                // d = mesh point minus particle, as in the p2p loop.
                distance_to_particle_j = distance_between_particle_and_mesh_node(particles_in_this_partition, p2w_contacts_in_this_partition.get(p2w_intersect_mesh_particle_ids.get(q)).getParticle_ids()[0], mesh_point.getCoordinates());

                double weighting_function_g;
                if (coarse_graining_method.equals("Heaviside")){
                    weighting_function_g = 1;
                }
                else {
                    double distance_to_particle_j_square = distance_to_particle_j[0]*distance_to_particle_j[0]+distance_to_particle_j[1]*distance_to_particle_j[1]+distance_to_particle_j[2]*distance_to_particle_j[2];
                    double j_dot_r = distance_to_particle_j[0]*distance_to_particle_i[0]+distance_to_particle_j[1]*distance_to_particle_i[1]+distance_to_particle_j[2]*distance_to_particle_i[2];
                    double normalized_distance_square = distance_to_particle_i[0] * distance_to_particle_i[0] + distance_to_particle_i[1] * distance_to_particle_i[1] + distance_to_particle_i[2] * distance_to_particle_i[2];
                    // Negated integral over s from 0 to infinity of exp(-|d + s·r|²/(2w²)), along
                    // the ray that starts at the particle and runs through the wall contact point
                    // and beyond. 1 - erf replaces the upper erf term because erf tends to 1.
                    weighting_function_g = -sqrt_pi_over_2*w*Math.exp((j_dot_r*j_dot_r - distance_to_particle_j_square*normalized_distance_square)/(2*normalized_distance_square*w*w ) )/
                            Math.sqrt(normalized_distance_square)*
                            (1-erf(j_dot_r/(sqrt_2*Math.sqrt(normalized_distance_square)*w))) ;
                }

                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        total_d2c_contact_stress[i*3+j] += p2w_contacts_in_this_partition.get(p2w_intersect_mesh_particle_ids.get(q)).getForce()[i]*distance_to_particle_i[j]*weighting_function_g ;
                    }
                }
            }
        }
        for (int i=0;i<3;i++){
            for (int j=0;j<3;j++){
                // Division happens once after both loops, since every term shares the same factor.
                total_d2c_contact_stress[i*3+j] = total_d2c_contact_stress[i*3+j] / normalization_factor;
            }
        }
        // Diagonal entries go straight to slots 13, 16 and 18; off-diagonal slots hold the average
        // of mirrored entries, for example (0,1)=2 and (1,0)=4 give 3 in slot 14.
        output_writable[13].set(total_d2c_contact_stress[0]);
        output_writable[14].set((total_d2c_contact_stress[0 * 3 + 1]+total_d2c_contact_stress[1 * 3 + 0])/2);
        output_writable[15].set((total_d2c_contact_stress[0 * 3 + 2]+total_d2c_contact_stress[2 * 3 + 0])/2);
        output_writable[16].set(total_d2c_contact_stress[1 * 3 + 1]);
        output_writable[17].set((total_d2c_contact_stress[1 * 3 + 2]+total_d2c_contact_stress[2 * 3 + 1])/2);
        output_writable[18].set(total_d2c_contact_stress[2 * 3 + 2]);
    }

    /**
     * Returns particle 1 minus particle 2; both ids are used as list positions.
     */
    public static double[] distance_between_particles(List<Particle> particles, long particle_id1, long particle_id2){
        Particle particle1 = particles.get((int) particle_id1);
        Particle particle2 = particles.get((int) particle_id2);
        return new double[] {particle1.getCoordinates()[0] - particle2.getCoordinates()[0], particle1.getCoordinates()[1] - particle2.getCoordinates()[1], particle1.getCoordinates()[2] - particle2.getCoordinates()[2]};
    }

    /**
     * Points from the particle to the mesh node (mesh minus particle), the reverse orientation of
     * the other two distance helpers.
     */
    public static double[] distance_between_particle_and_mesh_node(List<Particle> particles, long particle_id, double [] mesh_coordinate){
        Particle particle1 = particles.get((int) particle_id);
        return new double[] {mesh_coordinate[0] - particle1.getCoordinates()[0], mesh_coordinate[1] - particle1.getCoordinates()[1], mesh_coordinate[2] - particle1.getCoordinates()[2]};
    }

    /**
     * Makes two passes over the nearby particles. The first sums weighted mass and momentum and
     * derives mean velocity; the second needs that mean to sum weighted velocity fluctuations.
     * d2c_mass_density is a primitive, so the density sum lives in this method's copy and reaches
     * the output only through slot 0.
     */
    public void compute_d2c_massdensity_momentum_velocity_kineticstress(List<Integer> intersect_mesh_particle_ids, List<Particle> particles,
                                                                        MeshPoint mesh_point, String coarse_graining_method, double w, double cutoff,
                                                                        double d2c_mass_density, double [] d2c_momentum, double [] d2c_mean_vel, double [][] d2c_covariance, DoubleWritable [] output_writable) {

        double [] distance_vector = new double[3];
        double normalized_distance=0;
        // Same spherical radius as in the contact stress method.
        double weighting_function_f = cutoff*w*((coarse_graining_method.equals("Gaussian")) ? 1 : 0) + w*((coarse_graining_method.equals("Heaviside")) ? 1 : 0);

        for (int j=0;j<intersect_mesh_particle_ids.size();j++){
            distance_vector[0] = mesh_point.getCoordinates()[0]-particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getCoordinates()[0];
            distance_vector[1] = mesh_point.getCoordinates()[1]-particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getCoordinates()[1];
            distance_vector[2] = mesh_point.getCoordinates()[2]-particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getCoordinates()[2];
            normalized_distance = Math.sqrt(distance_vector[0]*distance_vector[0]+distance_vector[1]*distance_vector[1]+distance_vector[2]*distance_vector[2]);
            // Trims the search cube to a sphere of the cutoff radius.
            if (normalized_distance <= weighting_function_f){
                double weighting_function_g;
                if (coarse_graining_method.equals("Heaviside")){
                    weighting_function_g = 1;
                }else{
                    // Unnormalized Gaussian; normalization comes from dividing by
                    // normalization_factor.
                    weighting_function_g = gaussFunction(w,normalized_distance);
                }
                // the mass density field over the domain
                d2c_mass_density += particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getMass()*(weighting_function_g / normalization_factor);

                // the linear momentum field over the domain
                d2c_momentum[0] += particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getMass()*(weighting_function_g / normalization_factor)*
                        particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getVelocity()[0];
                d2c_momentum[1] += particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getMass()*(weighting_function_g / normalization_factor)*
                        particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getVelocity()[1];
                d2c_momentum[2] += particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getMass()*(weighting_function_g / normalization_factor)*
                        particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getVelocity()[2];

            }
        }
        //the mean velocity field over the domain
        if (d2c_mass_density > 0) {
            // When no particle lies within the radius, density stays 0 and mean velocity keeps the
            // zeros set by map, which avoids dividing by zero.
            for (int i=0;i<3;i++){
                d2c_mean_vel[i] = d2c_momentum[i] / d2c_mass_density;
            }
        }
        //the covariance matrix for the velocity field

        for (int j=0;j<intersect_mesh_particle_ids.size();j++){
            // Repeats the distance and weight computation because the mean velocity is known only
            // after the first pass ends.
            distance_vector[0] = mesh_point.getCoordinates()[0]-particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getCoordinates()[0];
            distance_vector[1] = mesh_point.getCoordinates()[1]-particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getCoordinates()[1];
            distance_vector[2] = mesh_point.getCoordinates()[2]-particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getCoordinates()[2];
            normalized_distance = Math.sqrt(distance_vector[0]*distance_vector[0]+distance_vector[1]*distance_vector[1]+distance_vector[2]*distance_vector[2]);
            if (normalized_distance <= weighting_function_f){
                double weighting_function_g;
                if (coarse_graining_method.equals("Heaviside")){
                    weighting_function_g = 1;
                }else{
                    weighting_function_g = gaussFunction(w,normalized_distance);
                }
                for (int m = 0; m < 3; m++) {
                    // n starts at m, so only the six independent entries of the symmetric matrix
                    // are summed.
                    for (int n = m; n < 3; n++) {
                        d2c_covariance[m][n] += particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getMass()*
                                (particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getVelocity()[m] - d2c_mean_vel[m]) *
                                (particles_in_this_partition.get(intersect_mesh_particle_ids.get(j)).getVelocity()[n] - d2c_mean_vel[n]) *
                                (weighting_function_g / normalization_factor);
                    }
                }
            }
        }
        // Slots 0–12: density, momentum x, y, z, mean velocity x, y, z, then covariance xx, xy,
        // xz, yy, yz, zz.
        output_writable[0].set(d2c_mass_density);
        output_writable[1].set(d2c_momentum[0]);
        output_writable[2].set(d2c_momentum[1]);
        output_writable[3].set(d2c_momentum[2]);
        output_writable[4].set(d2c_mean_vel[0]);
        output_writable[5].set(d2c_mean_vel[1]);
        output_writable[6].set(d2c_mean_vel[2]);
        output_writable[7].set(d2c_covariance[0][0]);
        output_writable[8].set(d2c_covariance[0][1]);
        output_writable[9].set(d2c_covariance[0][2]);
        output_writable[10].set(d2c_covariance[1][1]);
        output_writable[11].set(d2c_covariance[1][2]);
        output_writable[12].set(d2c_covariance[2][2]);
    }

    /**
     * Builds wall contacts from the row. 'c' cells with attribute 3 create contacts at a position;
     * 'r' attribute 5 then sets force and 'm' attribute 3 sets particle ids. Lookups by index work
     * because HBase returns cells sorted by qualifier, so 'c' cells precede 'm' and 'r' cells.
     * Contact ids must run 1, 2, 3… in that order so that they equal list positions.
     */
    List<Contact> create_p2w_ContactsFromHbaseResult(Result values) {

        List<Contact> contacts = new ArrayList<>();
        // Placeholder so that contact id 1 sits at position 1.
        contacts.add(null);

        // Iterate over all cells in the Result
        // Qualifier: object letter at byte 0, attribute digit at byte 6, id at byte 8 (coordinates) or 10 (other attributes)

        long index=0;
        byte [] cell_value;
        List<Cell> cells = values.listCells();
        for (Cell cell : cells) {
            char object = (char) CellUtil.cloneQualifier(cell)[0];
            int attribute = Character.getNumericValue((char)CellUtil.cloneQualifier(cell)[6]);
            if (object == 'c' && attribute==3) {
                index = ByteBuffer.wrap(CellUtil.cloneQualifier(cell), 8, 8).getLong();
                cell_value = CellUtil.cloneValue(cell);
                // The value is three big-endian doubles: x, y, z.
                contacts.add(new Contact(index,new double[] {ByteBuffer.wrap(cell_value, 0, 8).getDouble(), ByteBuffer.wrap(cell_value, 8, 8).getDouble(), ByteBuffer.wrap(cell_value, 16, 8).getDouble()}));
            }
            else if (object == 'r' && attribute==5) {
                index = ByteBuffer.wrap(CellUtil.cloneQualifier(cell), 10, 8).getLong();
                cell_value = CellUtil.cloneValue(cell);
                // Force vector, three doubles.
                contacts.get((int) index).setForce(new double[] {ByteBuffer.wrap(cell_value, 0, 8).getDouble(), ByteBuffer.wrap(cell_value, 8, 8).getDouble(), ByteBuffer.wrap(cell_value, 16, 8).getDouble()});
            }

            else if (object == 'm' && attribute==3) {
                index = ByteBuffer.wrap(CellUtil.cloneQualifier(cell), 10, 8).getLong();
                cell_value = CellUtil.cloneValue(cell);
                // Two longs holding particle ids; for wall contacts only the first is read later.
                contacts.get((int) index).setParticle_ids(new long [] {ByteBuffer.wrap(cell_value, 0, 8).getLong(), ByteBuffer.wrap(cell_value, 8, 8).getLong()});
            }
        }
        return contacts;
    }

    /**
     * Same decoding as the wall-contact builder, with attribute 2 for position and particle ids
     * and attribute 4 for force.
     */
    List<Contact> create_p2p_ContactsFromHbaseResult(Result values) {

        List<Contact> contacts = new ArrayList<>();
        // Placeholder so that contact id 1 sits at position 1.
        contacts.add(null);

        // Iterate over all cells in the Result

        long index=0;
        byte [] cell_value;
        List<Cell> cells = values.listCells();
        for (Cell cell : cells) {
            char object = (char) CellUtil.cloneQualifier(cell)[0];
            int attribute = Character.getNumericValue((char)CellUtil.cloneQualifier(cell)[6]);
            if (object == 'c' && attribute==2) {
                index = ByteBuffer.wrap(CellUtil.cloneQualifier(cell), 8, 8).getLong();
                cell_value = CellUtil.cloneValue(cell);
                contacts.add(new Contact(index,new double[] {ByteBuffer.wrap(cell_value, 0, 8).getDouble(), ByteBuffer.wrap(cell_value, 8, 8).getDouble(), ByteBuffer.wrap(cell_value, 16, 8).getDouble()}));
            }
            else if (object == 'r' && attribute==4) {
                index = ByteBuffer.wrap(CellUtil.cloneQualifier(cell), 10, 8).getLong();
                cell_value = CellUtil.cloneValue(cell);
                contacts.get((int) index).setForce(new double[] {ByteBuffer.wrap(cell_value, 0, 8).getDouble(), ByteBuffer.wrap(cell_value, 8, 8).getDouble(), ByteBuffer.wrap(cell_value, 16, 8).getDouble()});
            }

            else if (object == 'm' && attribute==2) {
                index = ByteBuffer.wrap(CellUtil.cloneQualifier(cell), 10, 8).getLong();
                cell_value = CellUtil.cloneValue(cell);
                contacts.get((int) index).setParticle_ids(new long [] {ByteBuffer.wrap(cell_value, 0, 8).getLong(), ByteBuffer.wrap(cell_value, 8, 8).getLong()});
            }
        }

        return contacts;
    }


    /**
     * Builds particles from 'c' attribute-1 position cells, then fills volume, mass and velocity
     * from 'r' cells with attributes 1, 2 and 3. The sort-order and id-equals-position rules of
     * the contact builders apply here too.
     */
    List<Particle> createParticlesFromHbaseResult(Result values) {

        List<Particle> particle_list = new ArrayList<>();
        // Placeholder so that particle id 1 sits at position 1.
        particle_list.add(null);

        // Iterate over all cells in the Result

        long index=0;
        byte [] cell_value;
        double volume=0;
        double mass=0;
        List<Cell> cells = values.listCells();
        for (Cell cell : cells) {
            char object = (char) CellUtil.cloneQualifier(cell)[0];
            int attribute = Character.getNumericValue((char)CellUtil.cloneQualifier(cell)[6]);
            if (object == 'c' && attribute==1) {
                index = ByteBuffer.wrap(CellUtil.cloneQualifier(cell), 8, 8).getLong();
                cell_value = CellUtil.cloneValue(cell);
                particle_list.add(new Particle(index,new double[] {ByteBuffer.wrap(cell_value, 0, 8).getDouble(), ByteBuffer.wrap(cell_value, 8, 8).getDouble(), ByteBuffer.wrap(cell_value, 16, 8).getDouble()}));
            }
            else if (object == 'r') {
                index = ByteBuffer.wrap(CellUtil.cloneQualifier(cell), 10, 8).getLong();
                if (attribute==1){
                    // Volume and mass cells hold a single double read from the start of the value.
                    volume = ByteBuffer.wrap(CellUtil.cloneValue(cell)).getDouble();
                    particle_list.get((int) index).setVolume(volume);
                }
                else if (attribute==2){
                    mass = ByteBuffer.wrap(CellUtil.cloneValue(cell)).getDouble();
                    particle_list.get((int) index).setMass(mass);
                }
                else if (attribute==3){
                    cell_value = CellUtil.cloneValue(cell);
                    // Velocity holds three doubles: x, y, z.
                    particle_list.get((int) index).setVelocity(new double[]{ByteBuffer.wrap(cell_value, 0, 8).getDouble(), ByteBuffer.wrap(cell_value, 8, 8).getDouble(), ByteBuffer.wrap(cell_value, 16, 8).getDouble()});
                }
            }
        }

        return particle_list;
    }

    /**
     * Reads the mesh row keyed by mesh id, partition 0, time 0.0 and header 1 through the static
     * table, keeping only the mesh-point coordinate columns. table must be opened by setup before
     * this is called.
     */
    public static List<MeshPoint> createStaticMeshFromHBase(byte [] static_mesh_id) throws IOException {

//      Mesh point list, with a placeholder at index 0
        List<MeshPoint> fixed_1d_static_mesh_points = new ArrayList<>();
        fixed_1d_static_mesh_points.add(null);
//--------Initialize static mesh
        byte [] mesh_time_step = Bytes.toBytes(0.);
        byte [] mesh_partition_id = Bytes.toBytes(0);
        byte [] mesh_header = Bytes.toBytes(1);
//--------Initialize array for key...
        ByteBuffer key_byte_buffer = ByteBuffer.allocate(16 + 4 + mesh_time_step.length + mesh_header.length);
        key_byte_buffer.put(static_mesh_id);
        key_byte_buffer.put(mesh_partition_id);
        key_byte_buffer.put(mesh_time_step);
        key_byte_buffer.put(mesh_header);
//--------Set the row for HBase
        Get g = new Get(key_byte_buffer.array());
//--------Set the column family to Mesh
        g.addFamily(Bytes.toBytes("M"));
//--------Set range filter on mesh columns for mesh points
        ColumnRangeFilter fixed_mesh_xyz_points_filter = new ColumnRangeFilter(Bytes.toBytes("c000001_"), true, Bytes.toBytes("c000002_"), false);
        // Keeps qualifiers that sort from "c000001_" inclusive up to "c000002_" exclusive, which
        // covers every qualifier beginning with "c000001_".
        g.setFilter(fixed_mesh_xyz_points_filter);
//--------Get the row
        Result r = table.get(g);
        System.out.println("SIZE" + r.size());
//--------Iterate over all the cells in the static mesh row
        long index=0;
        List<Cell> cells = r.listCells();
        for (Cell cell : cells) {
            // Get the cell value
            byte[] cell_value = CellUtil.cloneValue(cell);
            // The long at qualifier offset 8 becomes the MeshPoint id; list positions follow cell
            // order.
            index = ByteBuffer.wrap(CellUtil.cloneQualifier(cell),8,8).getLong();
            double m1 = ByteBuffer.wrap(cell_value, 0, 8).getDouble();
            double m2 = ByteBuffer.wrap(cell_value, 8, 8).getDouble();
            double m3 = ByteBuffer.wrap(cell_value, 16, 8).getDouble();
            // Each value holds three big-endian doubles for the point's x, y, z.
            fixed_1d_static_mesh_points.add(new MeshPoint(index, new double[]{m1, m2, m3}) );
        }
        System.out.println("created static mesh");
        return fixed_1d_static_mesh_points;

    }

    //Error function.
    public static double erf(double z) {
        // Rational approximation in t = 1/(1 + p·|z|), multiplied by exp(-z²). Only |z| enters,
        // and the sign is restored at the end since erf is odd. At z = 0, t = 1 and the polynomial
        // sums to 0.999999999, giving about 1e-9.
        double t = 1.0 / (1.0 + 0.3275911 * Math.abs(z));
        // use Horner's method
        double ans = 1 - (((((1.061405429  * t + -1.453152027) * t) + 1.421413741) * t
                + -0.284496736) * t + 0.254829592) * t * Math.exp(-z * z);
        return (z >= 0.0) ? ans : -ans;
    }

    /**
     * Returns list positions, starting at 1 to skip the placeholder, of contacts whose position
     * lies in the closed box; all six bounds are inclusive.
     */
    public static List<Integer> get_list_of_contacts_ids_within_an_XYZ_range(List<Contact> contacts_list,double minx,double maxx,
                                                                             double miny, double maxy,double minz,double maxz) {

        List<Integer> list_of_contact_ids = new ArrayList<>();
        for (int s=1;s<contacts_list.size();s++) {
            if (contacts_list.get(s).getCoordinates()[0] >= minx && contacts_list.get(s).getCoordinates()[0] <= maxx &&
                    contacts_list.get(s).getCoordinates()[1] >= miny && contacts_list.get(s).getCoordinates()[1] <= maxy &&
                    contacts_list.get(s).getCoordinates()[2] >= minz && contacts_list.get(s).getCoordinates()[2] <= maxz) {
                list_of_contact_ids.add(s);
            }
        }
        return list_of_contact_ids;
    }


    /**
     * Same closed-box test for particles; the returned positions index particle_list directly.
     */
    public static List<Integer> get_list_of_particles_ids_within_an_XYZ_range(List<Particle> particle_list,double minx,double maxx,
                                                                              double miny, double maxy,double minz,double maxz) {

        List<Integer> list_of_particle_ids = new ArrayList<>();
        for (int s=1;s<particle_list.size();s++) {
            if (particle_list.get(s).getCoordinates()[0] >= minx && particle_list.get(s).getCoordinates()[0] <= maxx &&
                    particle_list.get(s).getCoordinates()[1] >= miny && particle_list.get(s).getCoordinates()[1] <= maxy &&
                    particle_list.get(s).getCoordinates()[2] >= minz && particle_list.get(s).getCoordinates()[2] <= maxz) {
                list_of_particle_ids.add(s);
            }
        }
        return list_of_particle_ids;
    }

    /**
     * Unnormalized Gaussian exp(-d²/(2w²)): 1 at d = 0, about 0.6065 at d = w and about 0.0111 at
     * d = 3w.
     */
    public static double gaussFunction(double w,double d){
        return  Math.exp(-(d*d)/(2*w*w));
    }

    /**
     * Parses two hex characters per byte, high nibble first, so the input must have even length;
     * for example "0aff" gives {0x0a, 0xff}.
     */
    public static byte[] fromHexStringToByteArray(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }

}
