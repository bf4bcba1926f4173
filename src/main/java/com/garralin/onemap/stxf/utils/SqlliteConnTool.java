/*
 * Each instance opens one connection when it is built, and it stays open until close is called.
 */
package com.garralin.onemap.stxf.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A JDBC connection to a SQLite file.
 */
public class SqlliteConnTool {

    private final Connection connection;

    public SqlliteConnTool(String dbPath) throws SQLException {
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
    }

    public ResultSetInfo doQuery(String sql) throws SQLException {
        // Each query creates a new Statement that is not closed here, so its result set stays
        // usable until the connection closes.
        return new ResultSetInfo(connection.createStatement().executeQuery(sql));
    }

    public void close() throws SQLException {
        connection.close();
    }
}
