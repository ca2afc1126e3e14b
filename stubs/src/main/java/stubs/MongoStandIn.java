package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for a MongoDB server, which can't be had here: mongo-java-server keeps the data in
 * memory and answers the MongoDB wire protocol on 127.0.0.1, port 27017 or the first argument.
 */
public class MongoStandIn {
    public static void main(String[] args) throws InterruptedException {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("mongo stand-in on " + server.getLocalAddress());
        Thread.currentThread().join();
    }
}
