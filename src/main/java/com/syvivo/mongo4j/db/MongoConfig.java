/*
 * Holds connection settings for a MongoDB database and keeps them in step with a Properties object
 * that can be loaded from or stored to a file. The fields are the working copy. toProps copies
 * them into props, turning nulls into empty strings, and fromProps copies props back. Setters
 * touch only the fields, so props is synced on construction, in initDefaults and before every
 * write.
 */
package com.syvivo.mongo4j.db;

import com.mongodb.DB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

/**
 * Contem informações de configuração para uma conexão com MongoDB.
 *
 */
public class MongoConfig {

  public static final String KEY_SERVER = "server";
  public static final String KEY_PORT = "port";
  public static final String KEY_DBNAME = "dbname";
  public static final String KEY_USER = "user";
  public static final String KEY_PASSWD = "passwd";
  public static final String COMMENT
          = " ( com.syvivo.mongo4j )\n"
          + "Arquivo de configuração para conexões com MongoDB";

  public static final String DEFAULT_SERVER = "localhost";
  public static final String DEFAULT_DBNAME = "db";
  public static final String DEFAULT_USER = "";
  public static final String DEFAULT_PASSWD = "";
  public static final int DEFAULT_PORT = 27017;

  private String server;
  private int port;
  private String dbname;
  private String user;
  private String passwd;
  /**
   * Mirror of the fields, keyed by the KEY_ constants, and the target of readFrom.
   */
  private Properties props = new Properties();

  public MongoConfig() {
    initDefaults();
  }

  public MongoConfig(String server, int port, String dbname, String user, String passwd) {
    this();
    this.server = server;
    this.port = port;
    this.dbname = dbname;
    this.user = user;
    this.passwd = passwd;
    toProps();
  }

  private void toProps() {
    props.put(KEY_SERVER, Objects.toString(server, ""));
    props.put(KEY_PORT, String.valueOf(port));
    props.put(KEY_DBNAME, Objects.toString(dbname, ""));
    props.put(KEY_USER, Objects.toString(user, ""));
    props.put(KEY_PASSWD, Objects.toString(passwd, ""));
  }

  /**
   * Requires a non-blank server and dbname and a port of at least 0; user and password are not
   * checked. A port of 0 passes, and MongoHolder then connects by host alone.
   */
  public boolean validate() {
    if (server == null || server.trim().isEmpty()) {
      return false;
    }
    if (port < 0) {
      return false;
    }
    if (dbname == null || dbname.trim().isEmpty()) {
      return false;
    }
    return true;
  }

  /**
   * MongoFactory calls this to reset a configuration that fails validate before writing it to a
   * new file.
   */
  protected void initDefaults() {
    this.setDbname(DEFAULT_DBNAME);
    this.setServer(DEFAULT_SERVER);
    this.setUser(DEFAULT_USER);
    this.setPasswd(DEFAULT_PASSWD);
    this.setPort(DEFAULT_PORT);
    toProps();
  }

  private void fromProps() {
    server = props.getProperty(KEY_SERVER);
    // A missing or non-numeric port, such as "abc", throws NumberFormatException and leaves port
    // unchanged.
    try {
      port = Integer.parseInt(props.getProperty(KEY_PORT));
    } catch (NumberFormatException ex) {
      //porta inválida: mantém o valor anterior
    }
    dbname = props.getProperty(KEY_DBNAME);
    user = props.getProperty(KEY_USER);
    passwd = props.getProperty(KEY_PASSWD);
  }

  /**
   * Both user and password must be non-blank, so the empty defaults mean no authentication.
   */
  public boolean isAuthRequired() {
    return (user != null && !user.trim().isEmpty() && passwd != null && !passwd.trim().isEmpty());
  }

  public String getDbname() {
    return dbname;
  }

  /**
   * Returns false without calling the driver when no credentials are set or db is null; otherwise
   * returns the driver's authenticate result.
   */
  public boolean authenticate(DB db) {
    if (!isAuthRequired() || db == null) {
      return false;
    }
    return db.authenticate(user, passwd.toCharArray());
  }

  public void setDbname(String dbname) {
    this.dbname = dbname;
  }

  public String getServer() {
    return server;
  }

  /**
   * Define o endereço do servidor MongoDB (exemplo: "localhost")
   *
   * @param host endereço do servidor para conexão
   */
  public void setServer(String host) {
    this.server = host;
  }

  public void setPasswd(String passwd) {
    this.passwd = passwd;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public boolean readFrom(File f) {
    if (f == null || !f.exists()) {
      return false;
    }
    try (FileInputStream fis = new FileInputStream(f)) {
      // load adds to the existing entries, so keys absent from the file keep the values props
      // already held, and fromProps reads those back.
      props.load(fis);
      fromProps();
      return true;
    } catch (IOException ex) {
      //with error...
      return false;
    }
  }

  public boolean writeTo(File f) {
    if (f == null) {
      return false;
    }
    // Syncs first so values changed through setters since the last sync are written.
    toProps();
    try (FileOutputStream fos = new FileOutputStream(f)) {
      props.store(fos, COMMENT);
      return true;
    } catch (IOException ex) {
      //with error...
      return false;
    }
  }

  @Override
  public String toString() {
    return "----------------------------"
            + "\nMongoConfig {"
            + "\n  server: " + server + ";"
            + "\n  port  : " + port + ";"
            + "\n  dbname: " + dbname + ";"
            + "\n  user  : " + user + ";"
            + "\n  passwd: " + passwd + ";"
            + "\n}\n"
            + "----------------------------";
  }

}
