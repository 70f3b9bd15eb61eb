/*
 * Prepares and runs an HBase MapReduce job over the Simulations_Data rows of one simulation, then
 * records the result-field descriptions in Simulations_Metadata. main validates the arguments,
 * checks that the simulation and static mesh exist and that the analysis name is unused, and
 * copies the parameters into the Configuration. It then builds a Scan limited by the time-step
 * option and counts the matching time steps with key-only scans to find the first and last time
 * values. The job is submitted with those values, and finally every data row carrying the new
 * analysis name gets one Put of fixed descriptors. The checks and Configuration settings must all
 * happen before Job.getInstance, because the job works on a copy of the Configuration.
 */
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.ColumnRangeFilter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;

/**
 * Holds only static methods; main is the entry point and the other methods build row keys, fill
 * the Configuration and validate input for it.
 */
public class D2C_mapreduce_main_3 {

	/**
	 * Arguments are positional (see check_input for their meaning); args[12] is optional and, when
	 * present, prefixes both table names.
	 */
	public static void main(String[] args) throws IOException, ClassNotFoundException, InterruptedException {

		// These stay 0 unless a time-step branch finds rows; an unrecognised args[3] stops the
		// process before the job is built.
		double time_range_min = 0d;
		double time_range_max = 0d;

		// Must run first: it exits on a wrong argument count or GUID length, so the fixed indexes
		// below are always in range.
		check_input(args);

		Configuration conf = HBaseConfiguration.create();

		String sim_data_table = "Simulations_Data";
		String sim_metadata_table = "Simulations_Metadata";

		if (args.length == 13) {
			System.out.println("TEST MODE ACTIVE");
			// a table prefix was given: working in test mode
			sim_data_table = args[12] + sim_data_table;
			sim_metadata_table = args[12] + sim_metadata_table;
			System.out.println("using simulation data table: " + sim_data_table);
			System.out.println("using simulation metadata table: " + sim_metadata_table);

		}

		conf.addResource(new Path("/localfs/home/appuser/common/hbase/conf/hbase-site.xml"));

		// Each 32-character GUID becomes a 16-byte array, e.g. "00ff…" gives {0x00, (byte)0xFF,
		// …}; every row-key offset below assumes this 16-byte length.
		byte[] sim_ID = fromHexStringToByteArray(args[0]);
		byte[] mesh_ID = fromHexStringToByteArray(args[2]);

		// Exits the process if the simulation or mesh is missing or the analysis name is reserved
		// or already taken, so nothing after this runs for such input.
		check_if_model_and_mesh_exist_and_analysis_name(conf, sim_ID, mesh_ID, sim_data_table, args[1]);

		// Stores the parameters as job settings; this has to happen before Job.getInstance copies
		// conf.
		set_configuration(conf, args);

		Scan scan = null;

		// REGION options: upper bounds of the column ranges
		String c_region_bound;
		String m_region_bound;
		String r_region_bound;

		// Take advantage of column name ordering(e.g., c000003ts,..., m000001uu,
		// ....) in the hbase table and identifies
		// the right option to define the upperbound of the column value array (e.g.,
		// m000009cn, r0000012dm, etc)
		if (Boolean.parseBoolean(args[8])) {
			c_region_bound = "c000004_";
			m_region_bound = "m000004cn_";
			r_region_bound = "r000006vl_";
		} else {
			c_region_bound = "c000002_";
			m_region_bound = "m000002cn_";
			r_region_bound = "r000004vl_";
		}

		// MUST_PASS_ONE keeps a column if it lies in any one of the three ranges. Each range
		// includes its lower bound and excludes its upper bound.
		FilterList filter_column = new FilterList(FilterList.Operator.MUST_PASS_ONE);

		// The underscore sorts after the digits, so with c_region_bound "c000004_" the columns
		// c000001… to c000003… pass and c000004… is cut off.
		ColumnRangeFilter c_filter1 = new ColumnRangeFilter(Bytes.toBytes("c000001_"), true,
				Bytes.toBytes(c_region_bound), false);
		ColumnRangeFilter r_filter1 = new ColumnRangeFilter(Bytes.toBytes("r000001vl_"), true,
				Bytes.toBytes(r_region_bound), false);
		// When args[8] is false, both bounds of this range are "m000002cn_", so the range is empty
		// and no m column is selected.
		ColumnRangeFilter m_filter1 = new ColumnRangeFilter(Bytes.toBytes("m000002cn_"), true,
				Bytes.toBytes(m_region_bound), false);

		filter_column.addFilter(c_filter1);
		filter_column.addFilter(r_filter1);
		filter_column.addFilter(m_filter1);

		// Row-level wrapper: in ALL mode a row-key prefix is added here, so a row must match the
		// prefix and also carry at least one selected column.
		FilterList filter_row = new FilterList(FilterList.Operator.MUST_PASS_ALL);

		filter_row.addFilter(filter_column);

		// FirstKeyOnlyFilter returns only the first cell of each row, which makes the counting
		// scans cheap because only row keys are needed.
		FilterList filter_key_only = new FilterList(FilterList.Operator.MUST_PASS_ALL);
		filter_key_only.addFilter(new FirstKeyOnlyFilter());

		HTable data_table = new HTable(conf, Bytes.toBytes(sim_data_table));

		HTable metadata_table = new HTable(conf, Bytes.toBytes(sim_metadata_table));

		if (args[3].equals("ALL"))// All time-steps
		{
			// "DEM" is the name segment of simulation rows; its UTF-8 length (3) is written into
			// the key as a 4-byte int.
			int sequence_length = Bytes.toBytes("DEM").length;

			// The prefix is 16 + 4 + 3 = 23 bytes: GUID, name length, name. It selects every DEM
			// row of this simulation whatever its time step.
			ByteBuffer buffer = ByteBuffer.allocate(sim_ID.length + 4 + sequence_length);
			buffer.put(sim_ID);
			buffer.put(Bytes.toBytes(sequence_length));
			buffer.put(Bytes.toBytes("DEM"));

			PrefixFilter prefix_tm_step = new PrefixFilter(buffer.array());

			// The same PrefixFilter instance goes into both lists, so the job scan and the
			// counting scans cover the same rows.
			filter_row.addFilter(prefix_tm_step);
			filter_key_only.addFilter(prefix_tm_step);

			scan = new Scan();
			// A separate key-only scan is used for counting, so the job scan keeps its full column
			// filter.
			Scan scanner = new Scan();
			scan.setFilter(filter_row);
			scanner.setFilter(filter_key_only);

			// Rows could be fast iterated ,here it is set 500 rows per iteration
			scanner.setCaching(500);

			ResultScanner rscan = data_table.getScanner(scanner);
			Result r = rscan.next();

			int count = 0;
			// Counts the number of time-step
			while (r != null) {
				// Only the first row is decoded. Rows come back in ascending key order, so it
				// holds the smallest time step.
				if (count == 0) {

					ByteBuffer buffer_time;
					// The time step is the 8-byte double right after the prefix, at offset 23 with
					// a 16-byte GUID.
					buffer_time = ByteBuffer.wrap(r.getRow(), sim_ID.length + 4 + sequence_length, 8);
					time_range_min = buffer_time.getDouble();
				}
				count++;
				r = rscan.next();
			}
			rscan.close();

			// With no rows, time_range_max stays 0 and number_of_timesteps is 0, yet the job is
			// still started.
			if (count > 0) {
				Scan scanner_max = new Scan();
				scanner_max.setFilter(filter_key_only);
				scanner_max.setMaxResultSize(1);
				// Reversed scanning returns the highest matching key first, so the first result
				// carries the largest time step.
				scanner_max.setReversed(true);

				ResultScanner result = data_table.getScanner(scanner_max);

				Result value_scan = result.next();
				result.close();

				ByteBuffer buffer_time = ByteBuffer.wrap(value_scan.getRow(),
						sim_ID.length + 4 + sequence_length, 8);

				time_range_max = buffer_time.getDouble();

			}

			System.out.println("Time step option: ALL");
			System.out.println("Number of identified time step in the current simulation = " + count);

			// Sets the total number of time-steps in the current simulation
			conf.setInt("number_of_timesteps", count);

		} else if (args[3].equals("SINGLE"))// Only one time-step
		{
			// Start and stop keys are identical: GUID, "DEM", the requested time and suffix 1, 35
			// bytes in all.
			ByteBuffer buffer_start_rk = create_rowkey(sim_ID, "DEM", Double.parseDouble(args[4]), 1);
			ByteBuffer buffer_end_rk = create_rowkey(sim_ID, "DEM", Double.parseDouble(args[4]), 1);

			scan = new Scan(buffer_start_rk.array(), buffer_end_rk.array());

			scan.setFilter(filter_row);

			// The counting scan covers the same key range as the job scan but keeps only the first
			// cell of each row.
			Scan scan_rowkey = new Scan(buffer_start_rk.array(), buffer_end_rk.array());
			scan_rowkey.setFilter(filter_key_only);

			// Rows could be fast iterated ,here it is set 500 rows per iteration
			scan_rowkey.setCaching(500);

			System.out.println("TIME STEP OPTION: SINGLE");
			ResultScanner rscan = data_table.getScanner(scan_rowkey);
			Result r = rscan.next();

			int count = 0;
			// Counts the number of time-step
			while (r != null) {
				count++;
				r = rscan.next();
			}
			rscan.close();

			// Zero rows means the exact key (time, suffix 1) is absent; the process stops with
			// status 0 before any job is submitted.
			if (count == 0) {
				System.out.println(
						"The time step " + Double.parseDouble(args[4]) + " is not present in the simulation whith ID "
								+ args[0]);
				System.exit(0);
			}

			// Sets the total number of time-steps in the current simulation for the
			// final merging
			conf.setInt("number_of_timesteps", 1);

			// For SINGLE, both bounds come straight from the argument, not from a decoded row key.
			time_range_min = Double.parseDouble(args[4]);
			time_range_max = Double.parseDouble(args[4]);
		} else if (args[3].equals("INTERVAL"))// Time-steps within the interval
		{
			int count = 0;
			// args[4] must hold exactly two comma-separated doubles. Fewer than two makes
			// split_input[1] throw, and a non-number makes parseDouble throw.
			String[] split_input = args[4].split(",");

			// Equal values pass, so a single time step can also be requested this way.
			if (Double.parseDouble(split_input[0]) > Double.parseDouble(split_input[1])) {
				System.out.println("THE TIME STEP INTERVAL HAS NOT BEEN WELL SPECIFIED (TIMESTEP[0] GREATER THAN TIMESTEP[1])");
				System.exit(0);
			}

			ByteBuffer buffer_start_rk = create_rowkey(sim_ID, "DEM", Double.parseDouble(split_input[0]), 1);
			// The stop key is exclusive, so 1.0E-5 is added to the upper bound. Example: "0.5,2.0"
			// gives a stop key at 2.00001, which keeps the row at exactly 2.0.
			ByteBuffer buffer_end_rk = create_rowkey(sim_ID, "DEM", Double.parseDouble(split_input[1]) + 1.0E-5, 1);

			scan = new Scan(buffer_start_rk.array(), buffer_end_rk.array());
			scan.setFilter(filter_row);

			Scan scan_rowkey = new Scan(buffer_start_rk.array(), buffer_end_rk.array());
			// Unlike the other branches, counting here uses filter_row. A row is counted only if
			// it has at least one column in the selected ranges.
			scan_rowkey.setFilter(filter_row);

			// Rows could be fast iterated ,here it is set 500 rows per iteration
			scan_rowkey.setCaching(500);

			ResultScanner rscan = data_table.getScanner(scan_rowkey);
			Result r = rscan.next();

			// Counts the number of rows, i.e., Time-Steps between two user-defined time
			// steps for the current simulation
			while (r != null) {
				// The first row returned is the lowest time step inside [start, stop), which
				// becomes time_range_min.
				if (count == 0) {
					int sequence_length = Bytes.toBytes("DEM").length;
					ByteBuffer buffer_time;
					buffer_time = ByteBuffer.wrap(r.getRow(), sim_ID.length + 4 + sequence_length, 8);
					time_range_min = buffer_time.getDouble();
				}
				count++;
				r = rscan.next();
			}
			rscan.close();

			if (count > 0) {
				int sequence_length = Bytes.toBytes("DEM").length;

				// Start and stop are swapped because a reversed scan begins at the higher key. The
				// result is the last row before buffer_end_rk, which holds the largest time step
				// in the interval. The stop row is exclusive here too, so it is set just below
				// buffer_start_rk (same time, suffix 0) to keep a row at exactly the lower bound.
				Scan scanner_max = new Scan(buffer_end_rk.array(),
						create_rowkey(sim_ID, "DEM", Double.parseDouble(split_input[0]), 0).array());
				scanner_max.setFilter(new FirstKeyOnlyFilter());
				scanner_max.setMaxResultSize(1);
				scanner_max.setReversed(true);
				ResultScanner result = data_table.getScanner(scanner_max);

				Result value_scan = result.next();
				result.close();

				ByteBuffer buffer_time = ByteBuffer.wrap(value_scan.getRow(),
						sim_ID.length + 4 + sequence_length, 8);

				time_range_max = buffer_time.getDouble();
			}

			// This check comes after the max lookup, which only runs when count > 0, so
			// result.next() is never read for an empty interval.
			if (count == 0) {
				System.out.println("There is no time step within the specified interval");
				System.exit(0);
			}

			// Sets the total number of time-steps in the current simulation for the
			// final merging
			conf.setInt("number_of_timesteps", count);
		} else {
			System.out.println("The time step option has to be \"ALL\", \"SINGLE\" or \"INTERVAL\"");
			System.exit(0);
		}

		System.out.println("Timesteps range to compute [ " + time_range_min + " , " + time_range_max + " ]");

		// The mapper and reducer can read these bounds and the count from the job Configuration.
		conf.setDouble("first_time_step", time_range_min);
		conf.setDouble("last_time_step", time_range_max);

		// The Job takes its own copy of conf here, so any conf.set calls after this line would not
		// reach the tasks.
		Job job = Job.getInstance(conf, "D2C_mapreduce");

		// Encapsulates the concrete locations of our user-defined classes, externally
		// loads its required jar components.
		job.setJarByClass(D2C_mapreduce_main_3.class);

		TableMapReduceUtil.addDependencyJars(job);

		// Tune in-memory cache size
		scan.setCaching(2);
		// Do not retire blocks during the sequential scan
		scan.setCacheBlocks(false);
		// Starting Map process

		TableMapReduceUtil.initTableMapperJob(sim_data_table, scan, HBaseMapper.class, TimestepNode.class,
				DoubleArrayWritable.class, job);

		// Starting Reduce process
		TableMapReduceUtil.initTableReducerJob(sim_data_table, HBaseReducer.class, job);

		long startTime = System.currentTimeMillis();
		// waitForCompletion(true) blocks and prints progress. On failure the IOException skips the
		// metadata update entirely.
		if (!job.waitForCompletion(true)) {
			throw new IOException("Error with job!");
		}
		long endTime = System.currentTimeMillis();
		long totalTime = endTime - startTime;
		double seconds = totalTime / 1000d;

		System.out.println("Updating the Simulations_Metadata table");

		// Builds the prefix mesh GUID + name length + analysis name. It matches the rows stored
		// under the static mesh with the new analysis name.
		int sequence_length = Bytes.toBytes(args[1]).length;
		ByteBuffer buffer = ByteBuffer.allocate(mesh_ID.length + 4 + sequence_length);
		buffer.put(mesh_ID);
		buffer.put(Bytes.toBytes(sequence_length));
		buffer.put(Bytes.toBytes(args[1]));

		PrefixFilter prefix_analysis_rows = new PrefixFilter(buffer.array());

		// The scan starts at the prefix itself, so rows sorting before it are never read, and the
		// PrefixFilter limits the results to rows that share it.
		Scan scan_analysis_rows = new Scan(buffer.array());

		FilterList filter_analysis_rows = new FilterList(FilterList.Operator.MUST_PASS_ALL);

		filter_analysis_rows.addFilter(new FirstKeyOnlyFilter());
		filter_analysis_rows.addFilter(prefix_analysis_rows);

		scan_analysis_rows.setFilter(filter_analysis_rows);

		ResultScanner rscan = data_table.getScanner(scan_analysis_rows);

		int count_metadata_saved = 0;

		for (Result result : rscan) {
			byte[] row = result.getRow();
			// Keeps GUID, length, name and the 8-byte time step, and drops any suffix. Example:
			// name "CG1" gives 16 + 4 + 3 + 8 = 31 bytes, so every row with the same time step
			// maps to the same metadata row.
			byte[] row_d = Arrays.copyOfRange(row, 0, mesh_ID.length + 4 + sequence_length + 8);

			// Several data rows with the same time step write identical Puts to one metadata row,
			// yet count_metadata_saved counts each of them.
			Put put_agregated_information = new Put(row_d);
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000001nm"), Bytes.toBytes("Bulk density"));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000001rt"), Bytes.toBytes("scalar"));
			// Component counts are stored as 4-byte ints from Bytes.toBytes(int), while every
			// other descriptor is a UTF-8 string.
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000001nc"), Bytes.toBytes(1));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000001lc"), Bytes.toBytes("OnNodes"));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000001un"), Bytes.toBytes(""));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000002nm"), Bytes.toBytes("Momentum"));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000002rt"), Bytes.toBytes("vector"));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000002nc"), Bytes.toBytes(3));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000002cn"),
					Bytes.toBytes("\"Momentum-X\",\"Momentum-Y\",\"Momentum-Z\""));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000002lc"), Bytes.toBytes("OnNodes"));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000002un"), Bytes.toBytes(""));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000003nm"), Bytes.toBytes("Velocity"));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000003rt"), Bytes.toBytes("vector"));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000003nc"), Bytes.toBytes(3));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000003cn"),
					Bytes.toBytes("\"Velocity-X\",\"Velocity-Y\",\"Velocity-Z\""));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000003lc"), Bytes.toBytes("OnNodes"));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000003un"), Bytes.toBytes(""));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000004nm"),
					Bytes.toBytes("Kinetic stress"));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000004rt"), Bytes.toBytes("matrix"));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000004nc"), Bytes.toBytes(6));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000004cn"),
					Bytes.toBytes("\"KS-XX\",\"KS-XY\",\"KS-XZ\",\"KS-YY\",\"KS-YZ\",\"KS-ZZ\""));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000004lc"), Bytes.toBytes("OnNodes"));
			put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000004un"), Bytes.toBytes(""));

			// The contact-stress field r000005 is described only when contacts were processed,
			// matching the wider column ranges chosen from the same args[8].
			if (Boolean.parseBoolean(args[8])) {
				put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000005nm"),
						Bytes.toBytes("Contact stress"));
				put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000005rt"), Bytes.toBytes("matrix"));
				put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000005nc"), Bytes.toBytes(6));
				put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000005cn"),
						Bytes.toBytes("\"S-XX\",\"S-XY\",\"S-XZ\",\"S-YY\",\"S-YZ\",\"S-ZZ\""));
				put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000005lc"), Bytes.toBytes("OnNodes"));
				put_agregated_information.add(Bytes.toBytes("R"), Bytes.toBytes("r000005un"), Bytes.toBytes(""));
			}

			metadata_table.put(put_agregated_information);
			count_metadata_saved++;
		}
		rscan.close();
		data_table.close();
		metadata_table.close();

		System.out.println("Job Finished in " + seconds + " seconds");

		// isSuccessful is always true here, since a failed job already threw above.
		if (job.isSuccessful()) {
			System.out.println("Query completed successfully, Results are stored in the Data Layer!  Model GUID :" + args[2]
					+ " Model Analysis " + args[1]);
			System.out.println(
					"Number of added rows in Simulations_Data and Simulations_Metadata tables: " + count_metadata_saved);
		}

		// Exits explicitly after the HBase work; every outcome of this program, including rejected
		// input, ends with status 0.
		System.exit(0);

	}

	// Row key layout: GUID, name length, name, time step, int suffix
	public static ByteBuffer create_rowkey(byte[] sim_id, String name, double timestep, int int_suffix) {
		// Layout: GUID | name length (4-byte int) | name | time step (8-byte double) | suffix
		// (4-byte int). With "DEM" and a 16-byte GUID this is 16 + 4 + 3 + 8 + 4 = 35 bytes. The
		// buffer is returned fully written, and callers use array(), not the position.
		int name_length = Bytes.toBytes(name).length;
		ByteBuffer rowkey = ByteBuffer.allocate(sim_id.length + 4 + name_length + 8 + 4);
		rowkey.put(sim_id);
		rowkey.put(Bytes.toBytes(name_length));
		rowkey.put(Bytes.toBytes(name));
		rowkey.put(Bytes.toBytes(timestep));
		rowkey.put(Bytes.toBytes(int_suffix));

		return rowkey;
	}

	/**
	 * Fills strings_parameters in a fixed order: analysis name, time option, coarse-graining
	 * method, averaging option, mesh GUID hex, data table name. Twelve arguments use the plain
	 * table name; otherwise args[12] is prepended, matching the table chosen in main.
	 */
	public static void set_configuration(Configuration conf, String[] my_args) {
		if (my_args.length == 12) {
			conf.setStrings("strings_parameters", new String[] { my_args[1], my_args[3], my_args[5], my_args[10],
					my_args[2], "Simulations_Data" });
			System.out.println("SONO 12");
		} else {
			conf.setStrings("strings_parameters",
					new String[] { my_args[1], my_args[3], my_args[5], my_args[10], my_args[2],
							my_args[12] + "Simulations_Data" });
		}

		// Numeric and boolean arguments are parsed here, so a malformed value throws before any
		// job is created.
		conf.setDouble("width", Double.parseDouble(my_args[6]));
		conf.setDouble("cutoff", Double.parseDouble(my_args[7]));
		conf.setBoolean("process_particles", Boolean.parseBoolean(my_args[8]));
		conf.setBoolean("temporal_averaging", Boolean.parseBoolean(my_args[9]));
		conf.setDouble("delta_t", Double.parseDouble(my_args[11]));
	}

	/**
	 * Makes four checks and stops the process at the first failure: the simulation has rows, the
	 * static mesh has rows, the analysis name is neither "DEM" nor empty, and no row with mesh +
	 * analysis name exists yet.
	 */
	public static void check_if_model_and_mesh_exist_and_analysis_name(Configuration conf, byte[] sim_id,
			byte[] mesh_guid, String sim_data_table, String anal_name) throws IOException {
		HTable table = new HTable(conf, Bytes.toBytes(sim_data_table));

		System.out.println("Checking if Simulation ID " + Bytes.toHex(sim_id) + " exists.....");

		// Sixteen bytes hold exactly one GUID from a 32-character hex string, so the prefix is the
		// whole simulation GUID.
		ByteBuffer rk_start = ByteBuffer.allocate(16);
		rk_start.put(sim_id);
		PrefixFilter main_rk = new PrefixFilter(rk_start.array());

		FilterList fl = new FilterList(FilterList.Operator.MUST_PASS_ALL);

		fl.addFilter(main_rk);
		fl.addFilter(new FirstKeyOnlyFilter());
		Scan scan = new Scan();
		scan.setFilter(fl);
		scan.setCaching(500);

		ResultScanner rscan_rowkey = null;
		ResultScanner results = table.getScanner(scan);

		// Only the first result matters. One row with this prefix is enough to prove the
		// simulation exists.
		if (results.next() == null) {
			System.out.println("The specified simulation ID does not exist!");
			System.exit(0);
		} else {
			System.out.println("Simulation ID found.....");
		}
		results.close();

		System.out.println("Checking if Mesh ID " + Bytes.toHex(mesh_guid) + " exists.....");

		// 20 = 16 GUID bytes + a 4-byte name length of zero, so the prefix matches static-mesh
		// rows whose name segment is empty.
		ByteBuffer buffer = ByteBuffer.allocate(20);
		buffer.put(mesh_guid);
		buffer.put(Bytes.toBytes(0));// Sequence lenght is zero
		PrefixFilter pf = new PrefixFilter(buffer.array());

		FilterList fl_static_mesh = new FilterList(FilterList.Operator.MUST_PASS_ALL);

		fl_static_mesh.addFilter(pf);
		fl_static_mesh.addFilter(new FirstKeyOnlyFilter());
		Scan scan_static_mesh = new Scan();
		scan_static_mesh.setFilter(fl_static_mesh);
		scan_static_mesh.setCaching(500);

		rscan_rowkey = table.getScanner(scan_static_mesh);
		Result results_static_mesh = rscan_rowkey.next();
		rscan_rowkey.close();

		if (results_static_mesh == null) {
			System.out.println("The specified static mesh ID does not exist!");
			System.exit(0);
		} else {
			System.out.println("Static mesh ID found.....");
		}

		// These names clash with the name segment of simulation rows ("DEM") and of static-mesh
		// rows (empty), so allowing them would mix the new results with existing rows.
		if (anal_name.equals("DEM")) {
			System.out
					.println("It is not allowed to use \"DEM\" as an analysis name: name reserved to simulation models");
			System.exit(0);
		}

		if (anal_name.equals("")) {
			System.out.println(
					"It is not allowed to use \"\" as an analysis name: name reserved to static meshes");
			System.exit(0);
		}

		System.out.println("Checking if the specified analysis name exists.....");

		// Same prefix layout as in main's metadata update. A match means results for this mesh and
		// analysis name already exist.
		int anal_name_lenght = Bytes.toBytes(anal_name).length;

		ByteBuffer buffer_anal_name = ByteBuffer.allocate(mesh_guid.length + 4 + anal_name_lenght);
		buffer_anal_name.put(mesh_guid);
		buffer_anal_name.put(Bytes.toBytes(anal_name_lenght));
		buffer_anal_name.put(Bytes.toBytes(anal_name));

		// The scan starts at the prefix, and the PrefixFilter drops any row that does not share
		// it.
		Scan scan_check_unique_name = new Scan(buffer_anal_name.array());
		PrefixFilter pf_anal_name = new PrefixFilter(buffer_anal_name.array());

		FilterList fl_check_anal_name = new FilterList(FilterList.Operator.MUST_PASS_ALL);

		fl_check_anal_name.addFilter(pf_anal_name);
		fl_check_anal_name.addFilter(new FirstKeyOnlyFilter());
		scan_check_unique_name.setFilter(fl_check_anal_name);
		scan_check_unique_name.setCaching(500);

		rscan_rowkey = table.getScanner(scan_check_unique_name);

		Result results_check_unique_name = rscan_rowkey.next();
		rscan_rowkey.close();

		if (results_check_unique_name != null) {
			System.out.println("Analysis name already used for this simulation!");
			System.exit(0);
		}
		table.close();
	}

	/**
	 * Accepts a single "version" argument or 12–13 arguments with both GUIDs exactly 32 characters
	 * long. Anything else prints the usage text and exits with status 0. The GUIDs are only
	 * checked for length, not for hex digits.
	 */
	public static void check_input(String[] my_args) {
		if (my_args.length == 1 && my_args[0].equals("version")) {
			System.out.println("D2C mapreduce version 1.6");
			System.exit(0);
		} else if (my_args.length == 12 || my_args.length == 13) {
			if (my_args[0].length() != 32 || my_args[2].length() != 32) {
				System.out.println("GUIDS not well defined...the length has to be 32 chars");
				System.exit(0);
			} else {
				System.out.println("Parameters well defined...");

			}

		} else {
			System.out.println("The number of parameters adopted is wrong");
			System.out.println("Usage of D2C computation version 1.0:");
			System.out.println(
					"args[0]  = (Hex String) Simulation GUID //ID of the Simulation used for the post-processing computation");
			System.out.println(
					"args[1]  = (String) Analysis Name //Analysis of the Simulation used for the post-processing computation");
			System.out.println(
					"args[2]  = (Hex String) Static Mesh GUID //ID of the Static Mesh used to compute the final results. If the mesh is not present will be generated");
			System.out.println(
					"args[3]  = (String) Time-step options // key word defining 3 different cases: \"ALL\", \"SINGLE\", \"INTERVAL\"");
			System.out.println(
					"args[4]  = (List of Double) Time-steps // It depends on the args[3]: case ALL:{any value will be ignored}, case SINGLE:{only one double value}, case INTERVAL {two doubles in this form value1,value2}");
			System.out.println("args[5]  = (String) Coarse_graining_method: Heaviside or Gaussian");
			System.out.println("args[6]  = (Double) Coarse_graining_option_1: Width");
			System.out.println(
					"args[7]  = (Double) Coarse_graining_option_2: Cutoff factor (if method equals to Heaviside this values will be ignored)");
			System.out.println(
					"args[8]  = (Boolean) Process_contacts: if false only particle information is processed");
			System.out.println("args[9]  = (Boolean) Do_temporal_averaging");
			System.out.println(
					"args[10] = (Boolean) temporal_averaging_options //key word defining 2 different cases: \"ALL\", \"TEMPORAL WINDOW\"");
			System.out.println(
					"args[11] = (Double) DeltaT: It dependes on the args[10]: case ALL:{any value will be ignored}, case TEMPORAL WINDOW:{only one double value}");
			System.out.println(
					"args[12](Optional) = (String) This parameter is used for testing mode and is the prefix of the test tables used: e.g. \"Test_\"Simulations_Data and \"Test_\"Simulations_Metadata");
			System.exit(0);
		}
	}

	/**
	 * Returns the MD5 digest of the UTF-8 bytes of input as 32 lowercase hex characters, and
	 * prints the input and the digest.
	 */
	public static String MD5(String input) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		md.update(Bytes.toBytes(input));
		byte[] digest = md.digest();
		StringBuffer sb = new StringBuffer();

		// Masking with 0xff stops negative bytes from sign-extending, so each byte gives exactly
		// two hex digits: (byte)0xAB becomes "ab", not a long negative number.
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xff));
		}

		System.out.println("original:" + input);
		System.out.println("digested(hex):" + sb.toString());
		return sb.toString();
	}

	/**
	 * Reads the string two characters at a time, high nibble first. Example: "0a1F" gives {0x0A,
	 * 0x1F}. An odd length throws on charAt(i + 1).
	 */
	public static byte[] fromHexStringToByteArray(String hexString) {
		int length = hexString.length();
		byte[] arr = new byte[length / 2];
		// The step of 2 with index i / 2 keeps the output index in step with each character pair.
		for (int i = 0; i < length; i = i + 2) {
			arr[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
					+ Character.digit(hexString.charAt(i + 1), 16));
		}
		return arr;
	}

}
