/*
 * Wraps the ResultSet that SqlliteConnTool.doQuery returns, and adds no behavior of its own.
 */
package com.garralin.onemap.stxf.utils;

import java.sql.ResultSet;

public class ResultSetInfo {

    private final ResultSet resultSet;

    public ResultSetInfo(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }
}
