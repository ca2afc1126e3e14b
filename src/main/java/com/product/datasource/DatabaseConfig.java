/*
 * Maps the database types mysql, oracle and dm to driver class names and JDBC URL templates, and
 * reads the type, schema, host, port and serverTimezone back out of a JDBC URL by splitting
 * strings. The static block fills the three maps once, and after that they are only read.
 * getSchemaFromJdbcUrl asks getDatabaseTypeFromJdbcUrl for the type so it can choose between the
 * dm query-parameter form and the path form.
 */
package com.product.datasource;

import com.shiji.core.utils.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据库配置
 */
public class DatabaseConfig {
  //驱动
  private static final Map<String, String> DB_DRIVER_MAP = new HashMap<>();
  //数据库连接信息
  private static final Map<String, String> DB_JDBC_URL_MAP = new HashMap<>();
  //数据源
  private static final Map<String,String>  DATABASE_TYPE_MAPPING = new HashMap<>();

  static {
    DB_DRIVER_MAP.put("mysql", "com.mysql.cj.jdbc.Driver");
    DB_DRIVER_MAP.put("oracle", "oracle.jdbc.driver.OracleDriver");
    DB_DRIVER_MAP.put("dm", "dm.jdbc.driver.DmDriver");

    // Templates take positional format arguments: %1$s host, %2$s port and %3$s database; dm
    // passes the database as the SCHEMA query parameter.
    DB_JDBC_URL_MAP.put("mysql",
            "jdbc:mysql://%1$s:%2$s/%3$s?useSSL=false&useUnicode=true&characterEncoding=utf8&autoReconnect=true&allowMultiQueries=true&useAffectedRows=true");
    DB_JDBC_URL_MAP.put("oracle", "jdbc:oracle:thin:@%1$s:%2$s/%3$s");
    DB_JDBC_URL_MAP.put("dm", "jdbc:dm://%1$s:%2$s?SCHEMA=%3$s");

    // Keys are URL prefixes. None is a prefix of another, so the order in which the HashMap is
    // iterated cannot change the match.
    DATABASE_TYPE_MAPPING.put("jdbc:mysql:", "mysql");
    DATABASE_TYPE_MAPPING.put("jdbc:oracle:", "oracle");
    DATABASE_TYPE_MAPPING.put("jdbc:dm:", "dm");
  }

  public static String getDriverClassName(String databaseType) {
    return DB_DRIVER_MAP.get(databaseType);
  }

  public static String getJdbcUrlTemplate(String databaseType) {
    return DB_JDBC_URL_MAP.get(databaseType);
  }
  public static String getDatabaseTypeFromJdbcUrl(String jdbcUrl){
    for (String prefix : DATABASE_TYPE_MAPPING.keySet()) {
      if (jdbcUrl.startsWith(prefix)) {
        return DATABASE_TYPE_MAPPING.get(prefix);
      }
    }
    return null;
  }

  //获取数据库
  public static String getSchemaFromJdbcUrl(String jdbcUrl) {
    String schema = null;
    String ss =  DatabaseConfig.getDatabaseTypeFromJdbcUrl(jdbcUrl);
    if("dm".equals(ss)){  // DM jdbc:dm://127.0.0.1:5236?SCHEMA=SHOPPING&compatibleMode=mysql
        // Takes the query after the first '?', finds the first parameter containing SCHEMA or
        // schema, and returns the text after '='. For example '?SCHEMA=SHOP&compatibleMode=mysql'
        // gives 'SHOP'.
        String url = jdbcUrl.split("\\?")[1];
      if(!StringUtil.isEmpty(url)){
        String[] urls = url.split("&");
        String temp = Arrays.stream(urls).filter(e -> e.indexOf("SCHEMA") >= 0 || e.indexOf("schema") >= 0).findFirst().get();
        return temp.split("=")[1];
      }
    }else{ // mysql oracle  jdbc:mysql://ip:3306/shopping?useSSL=false
      String[] parts = jdbcUrl.split("/", 4);
      if (parts.length >= 4) {
        schema = parts[3].split("\\?")[0];
      }
    }
    return schema;
  }

  public static String getIpFromJdbcUrl(String jdbcUrl) {
    // An Oracle thin URL "...:@ip:1521/orcl" is read as "...:@//ip:1521/orcl".
    String str = jdbcUrl.split("\\?")[0].replace(":@//", ":@").replace(":@", ":@//"); //去除?后面的
    String[] parts = str.split("/", 4);
    return parts[2].split(":")[0];
  }

  public static int getPortFromJdbcUrl(String jdbcUrl) {
    String str = jdbcUrl.split("\\?")[0].replace(":@//", ":@").replace(":@", ":@//"); //去除?后面的
    String[] parts = str.split("/", 4);
    // Takes the text after the first ':' in 'host:3306', giving 3306; a port that is not numeric
    // throws NumberFormatException.
    return Integer.parseInt(parts[2].split(":")[1]);
  }

  public static String extractServerTimezone(String jdbcUrl) {
    String serverTimezone = null;
    // 将字符串按照"?"分割成两部分
    String[] parts = jdbcUrl.split("\\?");
    if (parts.length > 1) {
      // 获取参数部分
      String queryString = parts[1];
      // 将参数组按照"&"分割成单个参数
      String[] queryParams = queryString.split("&");
      // 遍历参数组，查找serverTimezone参数
      for (String queryParam : queryParams) {
        String[] paramParts = queryParam.split("=");
        // Only exact key=value pairs count, so '?useSSL=false&serverTimezone=UTC' gives 'UTC'. The
        // result is null when there is no query or no such parameter.
        if (paramParts.length == 2 && paramParts[0].equals("serverTimezone")) {
          serverTimezone = paramParts[1];
          break;
        }
      }
    }
    return serverTimezone;
  }
}
