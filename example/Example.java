// The library's example: a caller of the "example" pool, served by the stand-in in stubs/ on port 9090.
import com.cyrarex.tcommon.thrift.TServiceBase;
import com.cyrarex.tcommon.util.TClientManager;

public class Example {

    public static void main(String[] args) throws Exception {
        // Runs before setup, where the test expects null for a name that has no pool.
        System.out.println("getInstance before setup: " + TClientManager.getInstance("example"));
        TClientManager.setup("example", new TServiceBase.Client.Factory());
        TClientManager pool = TClientManager.getInstance("example");
        TServiceBase.Client first = pool.borrowClient();
        TServiceBase.Client second = pool.borrowClient();
        // Both pings need a server to answer, such as PingServer started on the pool's port.
        System.out.println("first ping: " + first.ping() + ", second ping: " + second.ping());
        pool.returnClient(first);
        // The second client is still connected, so, as in the test, invalidClient pools it again.
        pool.invalidClient(second);
        System.out.println("borrow again gives the returned first client: " + (pool.borrowClient() == first));
        System.out.println("borrow again gives the ping-checked second client: " + (pool.borrowClient() == second));
    }
}
