/*
 * An example caller of the driver part (com.huawei.gaussdb.jdbc), not a test: a connection from a pooling DataSource, a prepared
 * statement with parameters, one row with a composite (struct) value and one with an array value built through
 * the descriptors, then the rows read back and printed. It needs the GaussDB stand-in started alone in
 * compatibility A with working version 92820 (README, "Driver example"); its port is the first argument.
 */
import com.huawei.gaussdb.jdbc.core.BaseConnection;
import com.huawei.gaussdb.jdbc.jdbc.ArrayDescriptor;
import com.huawei.gaussdb.jdbc.jdbc.GaussArray;
import com.huawei.gaussdb.jdbc.jdbc.GaussStruct;
import com.huawei.gaussdb.jdbc.jdbc.StructDescriptor;
import com.huawei.gaussdb.jdbc.jdbc2.optional.PoolingDataSource;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

public class DriverExample {
    @SuppressWarnings("deprecation") // PoolingDataSource
    public static void main(String[] args) throws Exception {
        PoolingDataSource dataSource = new PoolingDataSource();
        dataSource.setDataSourceName("driver-example");
        // The port is the first argument when one is given, otherwise 55434.
        dataSource.setUrl("jdbc:gaussdb://127.0.0.1:" + (args.length > 0 ? args[0] : "55434") + "/iiot");
        dataSource.setUser("iiot");
        dataSource.setPassword("iiot123");
        // Two pooled connections are allowed; the example holds only one, for the whole try block.
        dataSource.setMaxConnections(2);
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            // The descriptors need the driver's own connection, which the pool's handle wraps.
            BaseConnection driverConnection = c.unwrap(BaseConnection.class);
            // The table goes first because its column p uses the composite type, and the type
            // cannot be dropped while a table depends on it; both drops also pass on a first run
            // where nothing exists.
            st.execute("drop table if exists example_points");
            st.execute("drop type if exists example_point");
            st.execute("create type example_point as (x int, label varchar(20))");
            st.execute("create table example_points (id int, p example_point, tags int[])");
            // Each insert names only one of p and tags, so row 1 has no tags, row 2 has no point,
            // and the other column stays null.
            try (PreparedStatement ps = c.prepareStatement("insert into example_points (id, p) values (?, ?)")) {
                ps.setInt(1, 1);
                // The descriptor is found by the type's name, and the values follow its attribute
                // order: x = 5, label = "five".
                ps.setObject(2, new GaussStruct(StructDescriptor.getDescriptor("example_point", driverConnection), new Object[]{5, "five"}));
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement("insert into example_points (id, tags) values (?, ?)")) {
                ps.setInt(1, 2);
                // pg_catalog._int4 is the catalog name of the int array type that tags uses.
                ps.setArray(2, new GaussArray(ArrayDescriptor.getDescriptor("pg_catalog._int4", driverConnection), new Object[]{1, 2, 3}));
                ps.executeUpdate();
            }
            // (p).x reads one attribute of the composite column; with id >= 1, both rows come
            // back, 1 before 2.
            try (PreparedStatement ps = c.prepareStatement(
                    "select id, (p).x, (p).label, tags from example_points where id >= ? order by id")) {
                ps.setInt(1, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Row 1 prints tags=null, and row 2 prints tags=[1, 2, 3] with x and label
                        // printed as null.
                        Array tags = rs.getArray(4);
                        System.out.printf("id=%d x=%s label=%s tags=%s%n", rs.getInt(1), rs.getObject(2), rs.getString(3),
                                tags == null ? null : Arrays.toString((Object[]) tags.getArray()));
                    }
                }
            }
        } finally {
            // This runs even when a statement fails, so the data source is closed on every path.
            dataSource.close();
        }
    }
}
