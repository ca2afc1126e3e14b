package com.product.timezone;

import com.mysql.cj.NativeSession;
import com.mysql.cj.jdbc.JdbcConnection;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.ZoneId;
import java.util.TimeZone;

/**
 * A Hikari pool whose connections work in the time zone of the current request, or in the
 * server's own when the request names none: the database session, and the MySQL driver, which
 * converts the program's dates in that zone too.
 */
public class TimeZoneHikariDataSource extends HikariDataSource {

    @Override
    public Connection getConnection() throws SQLException {
        Connection connection = super.getConnection();
        String timeZone = TimeZoneUtil.getCurrentTimeZone();
        try (PreparedStatement statement = connection.prepareStatement(
                timeZone == null ? "SET time_zone = @@global.time_zone" : "SET time_zone = ?")) {
            if (timeZone != null) {
                statement.setString(1, timeZone);
            }
            statement.execute();
            NativeSession session = (NativeSession) connection.unwrap(JdbcConnection.class).getSession();
            if (timeZone == null) {
                session.getProtocol().configureTimeZone();
            } else {
                session.getServerSession().setSessionTimeZone(TimeZone.getTimeZone(ZoneId.of(timeZone)));
            }
        } catch (SQLException | RuntimeException e) {
            connection.close();
            throw e;
        }
        return connection;
    }
}
