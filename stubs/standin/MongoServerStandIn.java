/*
 * Stand-in for a MongoDB server: mongo-java-server with its memory backend, bound
 * to localhost. It speaks as MongoDB 2.6 (wire version 2), the era of the 2.14
 * driver, and accepts any sign-in (getnonce / authenticate) without checking it.
 */
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class MongoServerStandIn {

    private static final MongoVersion MONGO_2_6 = new MongoVersion() {
        @Override
        public List<Integer> getVersionArray() {
            return Arrays.asList(2, 6, 0);
        }

        @Override
        public int getWireVersion() {
            return 2;
        }
    };

    /**
     * Starts the stand-in on localhost.
     *
     * @param port the port, or 0 for a free one.
     * @return the running server.
     */
    public static MongoServer start(int port) {
        MemoryBackend backend = new MemoryBackend() {
            @Override
            public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
                if (command.equalsIgnoreCase("getnonce")) {
                    return new Document("nonce", UUID.randomUUID().toString()).append("ok", 1.0);
                } else if (command.equalsIgnoreCase("authenticate")) {
                    return new Document("ok", 1.0);
                }
                return super.handleCommand(channel, databaseName, command, query);
            }
        };
        backend.version(MONGO_2_6);
        MongoServer server = new MongoServer(backend);
        server.bind("localhost", port);
        return server;
    }

    /**
     * Runs the stand-in until the process is stopped.
     *
     * @param args the port (default 27017).
     */
    public static void main(String[] args) {
        MongoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
    }
}
