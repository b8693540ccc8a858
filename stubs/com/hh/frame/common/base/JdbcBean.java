/*
 * Keeps the four settings passed to the constructor; nothing here changes them afterwards.
 */
package com.hh.frame.common.base;

/**
 * Stand-in for the maker's framework: the settings of one JDBC connection.
 */
public class JdbcBean {
    private String url;
    private String user;
    private String password;
    private String schema;

    public JdbcBean(String url, String user, String password, String schema) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.schema = schema;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getSchema() {
        return schema;
    }
}
