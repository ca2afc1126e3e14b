package com.product.timezone;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A Hikari pool whose connections work in the time zone of the current request, or in the
 * server's own when the request names none.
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
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
        return connection;
    }
}
