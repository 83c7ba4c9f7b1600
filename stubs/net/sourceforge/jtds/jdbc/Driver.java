// Stand-in for jTDS and the school's SQL Server: hands each jdbc:jtds:sqlserver:// URL on to an in-memory
// H2 database (MSSQLServer mode) named by its databaseName, kept alive and made from becas.sql; calls no host.
package net.sourceforge.jtds.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Driver extends org.h2.Driver {

    private static final Set<String> Creadas = new HashSet<>();

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public synchronized Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Matcher Nombre = Pattern.compile(";databaseName=([^;]+)").matcher(url);
        String Base = Nombre.find() ? Nombre.group(1) : "master";
        String H2 = "jdbc:h2:mem:" + Base + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
        if (Creadas.add(Base))
            H2 += ";INIT=CREATE SCHEMA IF NOT EXISTS dbo\\;RUNSCRIPT FROM 'classpath:becas.sql'";
        return super.connect(H2, new Properties());
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:jtds:sqlserver://");
    }
}
