package stubserver;

/** Test side of the stub server: started once per JVM, its state reseeded before each test. */
public final class TestServer {
    private TestServer() {
    }

    public static void fresh() {
        StubServer.start(StubServer.defaultPort());
        Store.load();
    }
}
