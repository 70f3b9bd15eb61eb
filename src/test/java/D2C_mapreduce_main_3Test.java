/*
 * Tests the job end to end: it starts ZooKeeper and a one-region-server HBase in this JVM, writes
 * an hbase-site.xml naming the ZooKeeper port, and loads the same simulation into the default
 * tables and into the Test_ tables. Each test then launches D2C_mapreduce_main_3 in a child JVM
 * through run or job, checks its printed output, and reads the result rows back through the shared
 * static connection to compare them with values worked out by hand. The cluster, connection and
 * conf_dir are set once in start_hbase before any test and released in stop_hbase.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs D2C_mapreduce_main_3 in a child JVM, as a user does, against an in-process HBase holding a
 * small simulation: three time steps (0.5, 1.0, 1.5) of two particles, p1 at (0.1, 0, 0) with mass
 * 2 and velocity (2t, 0, 0) and p2 at (-0.2, 0, 0) with mass 1 and velocity (0, 2, 0), one
 * particle-particle contact between them at (-0.05, 0, 0) with force (0, 1, 0), and one wall
 * contact of p2 at (-0.3, 0, 0) with force (1, 0, 0). The mesh has node 1 at the origin and node 2
 * at (1, 0, 0). Every run uses width 0.5 and cutoff factor 3.
 */
public class D2C_mapreduce_main_3Test {

    /**
     * 32 hex characters each, the GUID length the program checks for.
     */
    static final String SIM = "0123456789abcdef0123456789abcdef";
    static final String MESH = "fedcba9876543210fedcba9876543210";
    static final String DATA = "Test_Simulations_Data";
    static final String METADATA = "Test_Simulations_Metadata";
    static final double W = 0.5;
    // Heaviside kernel volume 4/3 pi w^3
    static final double V = 4. / 3. * Math.PI * W * W * W;
    /**
     * Tolerance for every array comparison, so kernel sums may differ in rounding.
     */
    static final double EPS = 1e-9;

    static MiniZooKeeperCluster zookeeper;
    static LocalHBaseCluster hbase;
    static Connection connection;
    static File conf_dir;

    @BeforeClass
    public static void start_hbase() throws Exception {
        // ZooKeeper data, the HBase root directory on the local file system and the child's config
        // all live in one temporary directory.
        File dir = Files.createTempDirectory("d2c").toFile();
        Configuration conf = HBaseConfiguration.create();
        zookeeper = new MiniZooKeeperCluster(conf);
        int port = zookeeper.startup(new File(dir, "zookeeper"));
        conf.setInt("hbase.zookeeper.property.clientPort", port);
        conf.set("hbase.rootdir", new File(dir, "hbase").toURI().toString());
        // A port of -1 turns off the master and region server web UIs, so parallel runs do not
        // clash over fixed ports.
        conf.setInt("hbase.master.info.port", -1);
        conf.setInt("hbase.regionserver.info.port", -1);
        hbase = new LocalHBaseCluster(conf, 1);
        hbase.startup();
        connection = ConnectionFactory.createConnection(conf);
        // the child JVM finds the cluster through this hbase-site.xml, first on its classpath
        conf_dir = new File(dir, "conf");
        conf_dir.mkdir();
        // Loading no defaults keeps the written XML down to the client port, so nothing here
        // overrides the child's own HBase defaults.
        Configuration site = new Configuration(false);
        site.setInt("hbase.zookeeper.property.clientPort", port);
        try (OutputStream out = new FileOutputStream(new File(conf_dir, "hbase-site.xml"))) {
            site.writeXml(out);
        }
        // The unprefixed tables serve the run without the Test_ argument, and the Test_ tables
        // serve every test-mode job.
        load_simulation("");
        load_simulation("Test_");
    }

    @AfterClass
    public static void stop_hbase() throws Exception {
        connection.close();
        hbase.shutdown();
        hbase.join();
        zookeeper.shutdown();
    }

    static void load_simulation(String prefix) throws IOException {
        try (Admin admin = connection.getAdmin()) {
            // Both tables get families M and R, but only the data table is filled here; the
            // program writes the metadata table itself.
            for (String name : new String[] { "Simulations_Data", "Simulations_Metadata" }) {
                HTableDescriptor table = new HTableDescriptor(TableName.valueOf(prefix + name));
                table.addFamily(new HColumnDescriptor("M"));
                table.addFamily(new HColumnDescriptor("R"));
                admin.createTable(table);
            }
        }
        try (Table table = connection.getTable(TableName.valueOf(prefix + "Simulations_Data"))) {
            // Mesh row key: the 16 GUID bytes, a zero name length with no name bytes, time 0.0 and
            // the trailing int 1, so 16 + 4 + 8 + 4 = 32 bytes.
            Put mesh = new Put(ByteBuffer.allocate(32).put(bytes(MESH)).putInt(0).putDouble(0.).putInt(1).array());
            mesh.addColumn(Bytes.toBytes("M"), qualifier("c000001_", 1), doubles(0, 0, 0));
            mesh.addColumn(Bytes.toBytes("M"), qualifier("c000001_", 2), doubles(1, 0, 0));
            table.put(mesh);
            for (double t : new double[] { 0.5, 1.0, 1.5 }) {
                Put step = new Put(D2C_mapreduce_main_3.create_rowkey(bytes(SIM), "DEM", t, 1).array());
                step.addColumn(Bytes.toBytes("M"), qualifier("c000001_", 1), doubles(0.1, 0, 0));
                step.addColumn(Bytes.toBytes("M"), qualifier("c000001_", 2), doubles(-0.2, 0, 0));
                // r000001vl_ is the volume, r000002vl_ the mass and r000003vl_ the velocity of
                // each particle, as Particle reads them.
                step.addColumn(Bytes.toBytes("R"), qualifier("r000001vl_", 1), doubles(0.001));
                step.addColumn(Bytes.toBytes("R"), qualifier("r000001vl_", 2), doubles(0.001));
                step.addColumn(Bytes.toBytes("R"), qualifier("r000002vl_", 1), doubles(2));
                step.addColumn(Bytes.toBytes("R"), qualifier("r000002vl_", 2), doubles(1));
                step.addColumn(Bytes.toBytes("R"), qualifier("r000003vl_", 1), doubles(2 * t, 0, 0));
                step.addColumn(Bytes.toBytes("R"), qualifier("r000003vl_", 2), doubles(0, 2, 0));
                // particle-particle contact 1 between p1 and p2
                step.addColumn(Bytes.toBytes("M"), qualifier("c000002_", 1), doubles(-0.05, 0, 0));
                step.addColumn(Bytes.toBytes("R"), qualifier("r000004vl_", 1), doubles(0, 1, 0));
                // Two 8-byte particle ids, 1 then 2, naming the bodies the contact joins.
                step.addColumn(Bytes.toBytes("M"), qualifier("m000002cn_", 1), Bytes.add(Bytes.toBytes(1L), Bytes.toBytes(2L)));
                // wall contact 1 of p2
                step.addColumn(Bytes.toBytes("M"), qualifier("c000003_", 1), doubles(-0.3, 0, 0));
                step.addColumn(Bytes.toBytes("R"), qualifier("r000005vl_", 1), doubles(1, 0, 0));
                // The second id is 0 because a wall contact uses only its first id.
                step.addColumn(Bytes.toBytes("M"), qualifier("m000003cn_", 1), Bytes.add(Bytes.toBytes(2L), Bytes.toBytes(0L)));
                table.put(step);
            }
        }
    }

    static byte[] bytes(String guid) {
        return D2C_mapreduce_main_3.fromHexStringToByteArray(guid);
    }

    /**
     * Same qualifier layout as HBaseReducer.qualifier: the field prefix, then the 8-byte
     * big-endian id.
     */
    static byte[] qualifier(String field, long id) {
        return Bytes.add(Bytes.toBytes(field), Bytes.toBytes(id));
    }

    /**
     * ByteBuffer writes big-endian, the byte order Bytes.toBytes(double) uses, so the program
     * reads these cells as its own.
     */
    static byte[] doubles(double... values) {
        ByteBuffer buffer = ByteBuffer.allocate(8 * values.length);
        for (double value : values) {
            buffer.putDouble(value);
        }
        return buffer.array();
    }

    // Runs the program with the space-separated arguments and returns what it printed.
    static String run(String arguments) throws Exception {
        // conf_dir comes first so its hbase-site.xml is the one found; target/classpath.txt must
        // already hold the dependency classpath.
        String classpath = conf_dir + File.pathSeparator + "target/classes" + File.pathSeparator
                + new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim();
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath, "D2C_mapreduce_main_3"));
        // Arguments are split on single spaces, so no argument may contain one.
        command.addAll(Arrays.asList(arguments.split(" ")));
        // Merging stderr keeps the program's error messages in the returned text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // Even a refused input must exit with 0; on any other code the printed output becomes the
        // failure message.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    // A test-mode job on the Test_ tables: rest holds args[3] to args[11].
    static String job(String name, String rest) throws Exception {
        // Gives args[0] to args[2] and args[12]; the trailing Test_ switches the child to the
        // Test_ tables.
        return run(SIM + " " + name + " " + MESH + " " + rest + " Test_");
    }

    // The doubles of one result cell, or null when the cell is absent.
    static double[] cell(String table, String name, double time, String field, long node) throws IOException {
        // Result rows are keyed by the mesh GUID, not the simulation GUID, as HBaseReducer builds
        // them.
        Result row = connection.getTable(TableName.valueOf(table))
                .get(new Get(D2C_mapreduce_main_3.create_rowkey(bytes(MESH), name, time, 1).array()));
        byte[] value = row.getValue(Bytes.toBytes("R"), qualifier(field, node));
        if (value == null) {
            return null;
        }
        // Each 8 bytes of the cell are one big-endian double, so a 24-byte momentum cell gives
        // three values.
        double[] values = new double[value.length / 8];
        ByteBuffer.wrap(value).asDoubleBuffer().get(values);
        return values;
    }

    // The time steps of the result rows written under the mesh and the analysis name.
    static List<Double> result_times(String table, String name) throws IOException {
        // The name length is part of the prefix, so "interval" (length 8) never matches rows of
        // "interval_one" (length 12).
        byte[] prefix = Bytes.add(bytes(MESH), Bytes.toBytes(Bytes.toBytes(name).length), Bytes.toBytes(name));
        Scan scan = new Scan(prefix);
        scan.setFilter(new PrefixFilter(prefix));
        List<Double> times = new ArrayList<>();
        for (Result result : connection.getTable(TableName.valueOf(table)).getScanner(scan)) {
            // Positive doubles sort in big-endian byte order the same as by value, so the times
            // come back ascending, e.g. 0.5, 1.0, 1.5.
            times.add(ByteBuffer.wrap(result.getRow(), prefix.length, 8).getDouble());
            assertEquals(1, ByteBuffer.wrap(result.getRow(), prefix.length + 8, 4).getInt());
        }
        return times;
    }

    // The metadata row of one time step: mesh GUID | name length | name | time step.
    static Result metadata(String name, double time) throws IOException {
        byte[] row = D2C_mapreduce_main_3.create_rowkey(bytes(MESH), name, time, 1).array();
        // The metadata key is the data key without its trailing 4-byte int.
        return connection.getTable(TableName.valueOf(METADATA)).get(new Get(Arrays.copyOf(row, row.length - 4)));
    }

    static String descriptor(Result metadata, String qualifier) {
        return Bytes.toString(metadata.getValue(Bytes.toBytes("R"), Bytes.toBytes(qualifier)));
    }

    @Test
    public void version_and_argument_checks() throws Exception {
        assertTrue(run("version").contains("D2C mapreduce version 1.6"));
        String usage = run("version 1");
        assertTrue(usage.contains("The number of parameters adopted is wrong"));
        assertTrue(usage.contains("args[12](Optional)"));
        // SIM.substring(1) is 31 characters, one short of a GUID.
        assertTrue(run(SIM.substring(1) + " cg " + MESH + " ALL 0 Heaviside 0.5 3 false false ALL 0")
                .contains("GUIDS not well defined...the length has to be 32 chars"));
    }

    @Test
    public void input_checks() throws Exception {
        // A well-formed 32-character id that no loaded row uses, as simulation and then as mesh.
        String unknown = "00000000000000000000000000000000";
        assertTrue(run(unknown + " cg " + MESH + " ALL 0 Heaviside 0.5 3 false false ALL 0 Test_")
                .contains("The specified simulation ID does not exist!"));
        assertTrue(run(SIM + " cg " + unknown + " ALL 0 Heaviside 0.5 3 false false ALL 0 Test_")
                .contains("The specified static mesh ID does not exist!"));
        // "DEM" is the name the raw time-step rows are stored under, so an analysis may not take
        // it.
        assertTrue(job("DEM", "ALL 0 Heaviside 0.5 3 false false ALL 0")
                .contains("It is not allowed to use \"DEM\" as an analysis name"));
    }

    @Test
    public void all_time_steps_heaviside() throws Exception {
        // From args[3]: every time step, Heaviside kernel, width 0.5, cutoff factor 3, contacts
        // off, no temporal averaging, then the averaging option and window, unused here.
        String output = job("heaviside_all", "ALL 0 Heaviside 0.5 3 false false ALL 0");
        assertTrue(output.contains("TEST MODE ACTIVE"));
        assertTrue(output.contains("Number of identified time step in the current simulation = 3"));
        assertTrue(output.contains("Timesteps range to compute [ 0.5 , 1.5 ]"));
        assertEquals(Arrays.asList(0.5, 1.0, 1.5), result_times(DATA, "heaviside_all"));
        // node 1 holds both particles: masses 2 + 1 over the kernel volume
        assertArrayEquals(new double[] { 3 / V }, cell(DATA, "heaviside_all", 1.0, "r000001vl_", 1), EPS);
        // At t = 0.5 p1 gives 2 * (1, 0, 0) and p2 gives 1 * (0, 2, 0), so the momentum is (2, 2,
        // 0) / V.
        assertArrayEquals(new double[] { 2 * 1 / V, 2 / V, 0 }, cell(DATA, "heaviside_all", 0.5, "r000002vl_", 1), EPS);
        // At t = 1.5 momentum (6, 2, 0) / V over density 3 / V gives velocity (2, 2/3, 0).
        assertArrayEquals(new double[] { 2, 2 / 3., 0 }, cell(DATA, "heaviside_all", 1.5, "r000003vl_", 1), EPS);
        // at t = 0.5 the mean velocity is (2/3, 2/3, 0): sum of m (v - mean)(v - mean) over V
        assertArrayEquals(new double[] { 2 / 3. / V, -4 / 3. / V, 0, 8 / 3. / V, 0, 0 },
                cell(DATA, "heaviside_all", 0.5, "r000004vl_", 1), EPS);
        // node 2 is out of reach of every particle
        assertArrayEquals(new double[] { 0 }, cell(DATA, "heaviside_all", 0.5, "r000001vl_", 2), EPS);
        // Zero density gives zero velocity rather than a division by zero.
        assertArrayEquals(new double[] { 0, 0, 0 }, cell(DATA, "heaviside_all", 0.5, "r000003vl_", 2), EPS);
        // With contacts off the reducer writes no r000005vl_ cell.
        assertNull(cell(DATA, "heaviside_all", 0.5, "r000005vl_", 1));
        for (double time : new double[] { 0.5, 1.0, 1.5 }) {
            Result metadata = metadata("heaviside_all", time);
            assertEquals("Bulk density", descriptor(metadata, "r000001nm"));
            assertEquals("Momentum", descriptor(metadata, "r000002nm"));
            assertEquals("Velocity", descriptor(metadata, "r000003nm"));
            assertEquals("Kinetic stress", descriptor(metadata, "r000004nm"));
            // The contact stress descriptor is likewise absent when contacts are off.
            assertFalse(metadata.containsColumn(Bytes.toBytes("R"), Bytes.toBytes("r000005nm")));
        }
        // the same analysis name a second time is refused
        assertTrue(job("heaviside_all", "ALL 0 Heaviside 0.5 3 false false ALL 0")
                .contains("Analysis name already used for this simulation!"));
    }

    @Test
    public void single_time_step_on_the_default_tables() throws Exception {
        // No Test_ argument, so the job reads and writes the unprefixed tables.
        String output = run(SIM + " single " + MESH + " SINGLE 1.0 Heaviside 0.5 3 false false ALL 0");
        assertFalse(output.contains("TEST MODE ACTIVE"));
        assertTrue(output.contains("Timesteps range to compute [ 1.0 , 1.0 ]"));
        assertEquals(Arrays.asList(1.0), result_times("Simulations_Data", "single"));
        // Nothing of this run reaches the Test_ data table.
        assertEquals(Arrays.asList(), result_times(DATA, "single"));
        // At t = 1.0 p1 gives momentum 2 * 2 = 4 along x, and p2 gives 2 along y.
        assertArrayEquals(new double[] { 4 / V, 2 / V, 0 }, cell("Simulations_Data", "single", 1.0, "r000002vl_", 1), EPS);
        // 0.7 is not one of the loaded steps 0.5, 1.0 and 1.5.
        assertTrue(job("single_missing", "SINGLE 0.7 Heaviside 0.5 3 false false ALL 0")
                .contains("The time step 0.7 is not present in the simulation whith ID " + SIM));
    }

    @Test
    public void interval() throws Exception {
        // Bounds are inclusive: 0.5 lies below 0.6, while 1.0 and 1.5 are kept.
        assertTrue(job("interval", "INTERVAL 0.6,1.5 Heaviside 0.5 3 false false ALL 0")
                .contains("Timesteps range to compute [ 1.0 , 1.5 ]"));
        assertEquals(Arrays.asList(1.0, 1.5), result_times(DATA, "interval"));
        // a single time step requested as equal bounds
        assertTrue(job("interval_one", "INTERVAL 0.5,0.5 Heaviside 0.5 3 false false ALL 0")
                .contains("Timesteps range to compute [ 0.5 , 0.5 ]"));
        assertEquals(Arrays.asList(0.5), result_times(DATA, "interval_one"));
        assertArrayEquals(new double[] { 3 / V }, cell(DATA, "interval_one", 0.5, "r000001vl_", 1), EPS);
        // A lower bound above the upper bound is refused.
        assertTrue(job("interval_reversed", "INTERVAL 1.5,0.5 Heaviside 0.5 3 false false ALL 0")
                .contains("THE TIME STEP INTERVAL HAS NOT BEEN WELL SPECIFIED"));
        // No loaded step lies in [0.6, 0.9], and no result rows follow.
        assertTrue(job("interval_empty", "INTERVAL 0.6,0.9 Heaviside 0.5 3 false false ALL 0")
                .contains("There is no time step within the specified interval"));
        assertEquals(Arrays.asList(), result_times(DATA, "interval_empty"));
    }

    @Test
    public void gaussian_with_contacts() throws Exception {
        // args[8] true turns on contact stress, at the single step 0.5.
        job("gaussian", "SINGLE 0.5 Gaussian 0.5 3 true false ALL 0");
        // The expected values divide by the Gaussian integral over [-3w, 3w] per axis, sqrt(2 pi)
        // w erf(3 / sqrt 2), cubed.
        double norm = Math.pow(Math.sqrt(2 * Math.PI) * W * HBaseMapper.erf(3 / Math.sqrt(2)), 3);
        double erf_01 = HBaseMapper.erf(0.1 / (Math.sqrt(2) * W));
        double erf_02 = HBaseMapper.erf(0.2 / (Math.sqrt(2) * W));
        // particles at 0.1 and 0.2 from node 1, weighted by exp(-d^2 / 2w^2)
        assertArrayEquals(new double[] { (2 * Math.exp(-0.01 / 0.5) + Math.exp(-0.04 / 0.5)) / norm },
                cell(DATA, "gaussian", 0.5, "r000001vl_", 1), EPS);
        // Node 1 lies on the branch p1-p2 (r = p1 - p2 = (0.3, 0, 0)) and on the line from p2 to
        // its wall contact (r = p2 - wall = (0.1, 0, 0)), so each kernel line integral reduces to
        // erf terms. Particle-particle: force (0, 1, 0) gives S-YX = 0.3 g, halved into S-XY, with
        // g = sqrt(pi/2) w (erf(0.2/(sqrt2 w)) + erf(0.1/(sqrt2 w))) / 0.3.
        double s_xy = Math.sqrt(Math.PI / 2) * W * (erf_02 + erf_01) / 2 / norm;
        // Wall: force (1, 0, 0) gives S-XX = 0.1 g, g = -sqrt(pi/2) w (1 - erf(0.2/(sqrt2 w))) / 0.1.
        double s_xx = -Math.sqrt(Math.PI / 2) * W * (1 - erf_02) / norm;
        assertArrayEquals(new double[] { s_xx, s_xy, 0, 0, 0, 0 }, cell(DATA, "gaussian", 0.5, "r000005vl_", 1), EPS);
        Result metadata = metadata("gaussian", 0.5);
        assertEquals("Contact stress", descriptor(metadata, "r000005nm"));
        // Column names follow the slot order xx, xy, xz, yy, yz, zz.
        assertEquals("\"S-XX\",\"S-XY\",\"S-XZ\",\"S-YY\",\"S-YZ\",\"S-ZZ\"", descriptor(metadata, "r000005cn"));
    }

    @Test
    public void temporal_averaging() throws Exception {
        // ALL: one row at the middle of [0.5, 1.5], each field summed over the 3 steps and divided by 3
        job("average_all", "ALL 0 Heaviside 0.5 3 false true ALL 0");
        // args[9] true turns on averaging with option ALL, so all three steps collapse into one
        // row.
        assertEquals(Arrays.asList(1.0), result_times(DATA, "average_all"));
        assertArrayEquals(new double[] { 3 / V }, cell(DATA, "average_all", 1.0, "r000001vl_", 1), EPS);
        // Momentum x is 2 * (1 + 2 + 3) / 3 = 4 over V; y stays 2 / V at each step.
        assertArrayEquals(new double[] { 4 / V, 2 / V, 0 }, cell(DATA, "average_all", 1.0, "r000002vl_", 1), EPS);
        // Velocity is recomputed from the averaged sums: (4, 2, 0) / V over 3 / V gives (4/3, 2/3,
        // 0).
        assertArrayEquals(new double[] { 4 / 3., 2 / 3., 0 }, cell(DATA, "average_all", 1.0, "r000003vl_", 1), EPS);
        // windows of 1.0 from 0.5: [0.5, 1.5) holds 0.5 and 1.0, keyed 1.0; [1.5, 2.5) holds 1.5, keyed 2.0
        job("average_window", "ALL 0 Heaviside 0.5 3 false true WINDOW 1.0");
        // Each window row is divided by the number of steps merged into it, not by 3.
        assertEquals(Arrays.asList(1.0, 2.0), result_times(DATA, "average_window"));
        assertArrayEquals(new double[] { 3 / V }, cell(DATA, "average_window", 1.0, "r000001vl_", 1), EPS);
        // The first window averages momentum x to (2 + 4) / 2 = 3 over V, giving velocity 3 / 3 =
        // 1.
        assertArrayEquals(new double[] { 1, 2 / 3., 0 }, cell(DATA, "average_window", 1.0, "r000003vl_", 1), EPS);
        // The second window holds only t = 1.5, so it matches that step's velocity.
        assertArrayEquals(new double[] { 2, 2 / 3., 0 }, cell(DATA, "average_window", 2.0, "r000003vl_", 1), EPS);
    }
}
