/*
 * A JdbcTemplate bound to the given DataSource, adding no behaviour of its own.
 */
package com.shiji.core.component;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The framework's JdbcTemplate.
 */
public class JdbcTemplateImpl extends JdbcTemplate {
    public JdbcTemplateImpl(DataSource dataSource) {
        super(dataSource);
    }
}
