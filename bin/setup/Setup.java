// Setup step run by bin/setup.sh (java source launcher, project class path): applies
// lib/configuration/hbase_schema.txt for the shared tables and for the tenant given, through the
// program's own HbaseConnection, and makes the tenant's HDFS home /user/<tenant> owned by it.
// Creates only what is missing, so it can run again.
import com.ibm.pmq.common.utils.HbaseConnection;
import com.ibm.pmq.common.utils.HdfsConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;

public class Setup {
    public static void main(String[] args) throws Exception {
        // The tenant name from args[0] does two jobs: upper-cased, it prefixes tenant tables, and
        // as given, it names the HDFS user and group.
        String tenant = args[0];
        try (Admin admin = HbaseConnection.getHbaseConnection("pq").getAdmin()) {
            // The existing namespace names are gathered once, so each missing namespace is created
            // at most once across all schema lines.
            Set<String> namespaces = new HashSet<>();
            for (NamespaceDescriptor nd : admin.listNamespaceDescriptors()) {
                namespaces.add(nd.getName());
            }
            for (String line : Files.readAllLines(Paths.get("lib/configuration/hbase_schema.txt"))) {
                // Each line splits on whitespace. Field 0 is the scope, field 1 the table name,
                // and the rest are column families. For example, "tenant EVENTS d m" with tenant
                // "acme" yields table ACME_EVENTS with families d and m. Blank lines give an empty
                // first field and are skipped like comment lines.
                String[] f = line.trim().split("\\s+");
                if (f[0].isEmpty() || f[0].startsWith("#")) {
                    continue;
                }
                TableName tn = TableName.valueOf("tenant".equals(f[0]) ? tenant.toUpperCase() + "_" + f[1] : f[1]);
                // The namespace must exist before createTable below can place a table in it.
                if (namespaces.add(tn.getNamespaceAsString())) {
                    admin.createNamespace(NamespaceDescriptor.create(tn.getNamespaceAsString()).build());
                    System.out.println("created namespace " + tn.getNamespaceAsString());
                }
                if (!admin.tableExists(tn)) {
                    TableDescriptorBuilder b = TableDescriptorBuilder.newBuilder(tn);
                    for (int i = 2; i < f.length; i++) {
                        b.setColumnFamily(ColumnFamilyDescriptorBuilder.of(f[i]));
                    }
                    admin.createTable(b.build());
                    System.out.println("created table " + tn);
                    continue;
                }
                // An existing table only gains the listed families it lacks. Families that are not
                // listed are left in place.
                TableDescriptor td = admin.getDescriptor(tn);
                for (int i = 2; i < f.length; i++) {
                    if (!td.hasColumnFamily(f[i].getBytes("UTF-8"))) {
                        admin.addColumnFamily(tn, ColumnFamilyDescriptorBuilder.of(f[i]));
                        System.out.println("added family " + f[i] + " to " + tn);
                    }
                }
            }
        }
        FileSystem fs = HdfsConnection.getHDFSFileSystem("pq", "hdfs.headless.keytab", "hdfs");
        Path home = new Path("/user/" + tenant);
        fs.mkdirs(home);
        // Ownership is set again on every run, so a rerun restores it. Changing the owner needs
        // the HDFS superuser login used above.
        fs.setOwner(home, tenant, tenant);
        System.out.println("HDFS " + home + " owned by " + fs.getFileStatus(home).getOwner());
        fs.close();
        // The shared connection is closed last, after the Admin taken from it has been closed.
        HbaseConnection.closeConnection("pq");
    }
}
