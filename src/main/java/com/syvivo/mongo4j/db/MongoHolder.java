package com.syvivo.mongo4j.db;

import com.mongodb.Mongo;
import com.mongodb.MongoException;

import java.net.UnknownHostException;

/**
 * Responsável por fornecer a instancia <code>Mongo</code> individual (singleton
 * pattern).
 *
 */
public abstract class MongoHolder {

  private static Mongo mongo;

  /**
   * Obtem a instancia individual <code>Mongo</code>.
   *
   * @param conf configurações da conexão.
   *
   * @return <code>Mongo</code> DB ou null se não foi possível conectar.
   */
  public static Mongo getInstance(MongoConfig conf) {
    // The first successful call fixes the connection. Later calls return it and ignore conf. A
    // failed connection leaves mongo null, so the next call tries again.
    if (mongo == null) {
      if (conf == null || !conf.validate()) {
        return null;
      }
      //instanciando Mongo pela primeira vez....
      try {
        // Port 0 means the driver's default port.
        if (conf.getPort() == 0) {
          mongo = new Mongo(conf.getServer());
        } else {
          mongo = new Mongo(conf.getServer(), conf.getPort());
        }
      } catch (MongoException | UnknownHostException ex) {
        //LOG de erro...
        ex.printStackTrace();
      }
    }
    return mongo;
  }

  /**
   * Obtem a instancia individual <code>Mongo</code>.
   *
   * @return instancia individual do <code>Mongo</code> ou null se não existe
   * uma instância criada.
   */
  public static Mongo getInstance() {
    return mongo;
  }

}
