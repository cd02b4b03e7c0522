package com.syvivo.mongo4j.db;

import com.mongodb.DB;
import com.mongodb.Mongo;

import java.io.File;

/**
 *
 * Fabrica de instancias individuais <code>DB</code> do MongoDB.
 *
 */
public class MongoFactory {

  public static final String DEFAULT_CONFIG_FILE = "./mongo-config.properties";

  private MongoConfig config;
  private String configFile;
  private DB db;

  public MongoFactory() {
    this(DEFAULT_CONFIG_FILE);
  }

  /**
   * Cria uma instancia de <code>MongoFactory</code>.
   *
   * @param configFile arquivo de configuração para a instância <code>DB</code>
   */
  public MongoFactory(String configFile) {
    // config must exist before setConfigFile, because checkFile reads into it.
    this.config = new MongoConfig();
    this.setConfigFile(configFile);
  }

  /**
   * Cria uma instancia de <code>MongoFactory</code>.
   *
   * @param conf configuração para a instancia de <code>DB</code>.
   */
  public MongoFactory(MongoConfig conf) {
    this.setMongoConfig(conf);
  }

  /**
   * An existing file always replaces the loaded config. A missing file is created from the current
   * config, which is first reset to defaults if invalid. A blank name falls back to
   * DEFAULT_CONFIG_FILE.
   */
  private void checkFile() {
    if (configFile == null || configFile.trim().isEmpty()) {
      configFile = DEFAULT_CONFIG_FILE;
    }
    File f = new File(configFile);
    if (f.exists()) {
      config.readFrom(f);
    } else {// se não existir, cria
      if (!config.validate()) {
        config.initDefaults();
      }
      config.writeTo(f);//salva no disco as info default.
    }
  }

  /**
   * Define o arquivo de configuração da instância <code>DB</code>.
   *
   * @param confFile arquivo a ser lido/salvo com as configurações
   */
  public void setConfigFile(String confFile) {
    this.configFile = confFile;
    this.checkFile();
  }

  /**
   * Define a configuração para a instancia <code>DB</code>. Só uma
   * configuração inválida é completada pelo arquivo de configuração.
   *
   * @param conf configurações da conexão com o MongoDB.
   */
  public void setMongoConfig(MongoConfig conf) {
    this.config = conf;
    // A valid conf is used as it is, and no file is read or written.
    if (!conf.validate()) {
      this.checkFile();
    }
  }

  /**
   * Retorna a conexão direta com o <code>Mongo</code> ligado a esta fábrica.
   *
   * @return <code>Mongo</code> vinculado à esta fábrica
   */
  public Mongo getMongoInstance() {
    // All factories share the one Mongo in MongoHolder, so this config only matters if no instance
    // exists yet.
    return MongoHolder.getInstance(config);
  }

  /**
   * Obtem a instancia individual DB
   *
   * @return o <code>DB</code> ligado a esta fabrica, ou null se ocorrer erro.
   */
  public DB getDB() {
    // The DB is looked up once and cached. A null result is looked up again on the next call.
    if (this.db == null) {
      Mongo mongo = this.getMongoInstance();
      if (mongo != null) {
        db = mongo.getDB(config.getDbname());
      }
      if (db != null && config.isAuthRequired()) {
        if (!db.isAuthenticated()) {
          config.authenticate(db);
        }
      }
    }
    return this.db;
  }

}
