package stub.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for a MongoDB server, which no package here provides: an in-memory server that speaks
 * the MongoDB wire protocol, for running the Mongo DAO. Usage: MongoServerLauncher [port]
 * (default 27017); it serves on 127.0.0.1 until the process ends.
 */
public final class MongoServerLauncher {
    private MongoServerLauncher() {
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
        System.out.println("in-memory MongoDB listening on 127.0.0.1:" + port);
    }
}
