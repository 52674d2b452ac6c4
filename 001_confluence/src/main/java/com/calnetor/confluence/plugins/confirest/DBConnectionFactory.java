/*
 * Keeps one pooled DBCP data source for each configuration id and hands out JDBC connections from
 * it. getConnection looks up the id under the class lock. On a miss, createAndConnect,
 * synchronized on the same class monitor, checks again, loads the configured driver class and
 * builds the pool from the config's domain (used as the JDBC URL), username, password and optional
 * validation query. A pool is stored only after its first connection succeeds, so a config that
 * cannot connect is not cached. evict removes and closes a pool so that the next call builds a new
 * one.
 */
package com.calnetor.confluence.plugins.confirest;

import com.atlassian.core.util.ClassLoaderUtils;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.StringUtils;

public class DBConnectionFactory
{
    /**
     * Keyed by config id and guarded by the DBConnectionFactory class monitor, which both
     * synchronized methods and the lookup block share.
     */
    static Map<String, BasicDataSource> datasources = new HashMap<String, BasicDataSource>();

    public static Connection getConnection(ConfiDocConfig config) throws SQLException, ClassNotFoundException,
            IllegalAccessException, InstantiationException
    {
        // Only the map is locked while an existing pool is looked up, so waiting on one pool
        // doesn't hold up the others.
        BasicDataSource existing;
        synchronized (DBConnectionFactory.class)
        {
            existing = datasources.get(config.getId());
        }
        if (existing != null)
        {
            return existing.getConnection();
        }
        return createAndConnect(config);
    }

    private static synchronized Connection createAndConnect(ConfiDocConfig config) throws SQLException, ClassNotFoundException,
            IllegalAccessException, InstantiationException
    {

        String driverClassName = config.getDriver();
        String url = config.getDomain();
        String username = config.getUsername();
        String password = config.getPassword();
        String configId = config.getId();
        String validationQuery = config.getValidationQuery();
        // A second check, because another thread may have created the pool between the unlocked
        // miss and acquiring the lock.
        if (datasources.containsKey(configId))
        {
            return datasources.get(configId).getConnection();
        }

        BasicDataSource bds = new BasicDataSource();
        bds.setDriver((Driver) ClassLoaderUtils.loadClass(driverClassName, DBConnectionFactory.class).newInstance());
        bds.setUrl(url);
        bds.setUsername(username);
        bds.setPassword(password);
        if (StringUtils.isNotBlank(validationQuery))
        {
            bds.setValidationQuery(validationQuery);
        }

        // If this throws, the pool is never stored and the next call tries again from scratch.
        Connection connection = bds.getConnection();

        datasources.put(configId, bds);
        return connection;
    }

    public static synchronized void evict(String configId)
    {
        BasicDataSource removeDs = datasources.remove(configId);
        try
        {
            if (removeDs != null)
            {
                removeDs.close();
            }
        }
        catch (SQLException e)
        {
        }
    }
}
