// Stand-in for a service built on TServiceBase: a thread-pool Thrift server (framed transport,
// binary protocol) whose ping answers true, on the port given as its argument.
package stubs;

import com.cyrarex.tcommon.thrift.TServiceBase;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;

public class PingServer {

    public static void main(String[] args) throws Exception {
        create(Integer.parseInt(args[0])).serve();
    }

    /** Binds the port now; serve() answers. */
    public static TServer create(int port) throws Exception {
        TServiceBase.Iface handler = () -> true;
        return new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(port))
                .processor(new TServiceBase.Processor<>(handler))
                .transportFactory(new TFramedTransport.Factory()));
    }
}
