package com.cyrarex.tcommon.util;

import com.cyrarex.framework.common.Config;
import com.cyrarex.framework.common.LogUtil;
import com.cyrarex.framework.util.ConvertUtils;
import com.cyrarex.tcommon.thrift.TServiceBase.Client;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.cliffc.high_scale_lib.NonBlockingHashMap;

public class TClientManager {

    private static Logger logger = LogUtil.getLogger(TClientManager.class.getCanonicalName());
    private static Map<String, TClientManager> instances = new NonBlockingHashMap();

    private ArrayBlockingQueue<Client> queue;
    private TServiceClientFactory factory;

    private String host;
    private Integer port;
    private Integer maxPool;
    private Integer minPool;

    public static TClientManager getInstance(String name) {
        // This returns null when setup has not been called for this name.
        TClientManager instance = instances.get(name);
        if (instance == null) {
            logger.error("Call function setup before getInstance(String name)");
        }
        return instance;
    }

    /**
     * The first lookup skips the lock once the name is registered. The second lookup, inside the
     * lock, keeps two concurrent setups from each creating an instance. The first factory
     * registered for a name wins, and later calls are ignored.
     */
    public static void setup(String name, TServiceClientFactory factory) {
        TClientManager instance = instances.get(name);
        if (instance != null) {
            return;
        }
        synchronized (TClientManager.class) {
            instance = instances.get(name);
            if (instance == null) {
                instance = new TClientManager(name, factory);
                instances.put(name, instance);
            }
        }
    }

    public TClientManager(String name, TServiceClientFactory factory) {
        // Settings are read once per name. The defaults are port 0, maxpool 1024 and minpool 256.
        host = Config.getParam(name, "host");
        port = ConvertUtils.toInt(Config.getParam(name, "port"), 0);
        maxPool = ConvertUtils.toInt(Config.getParam(name, "maxpool"), 1024);
        minPool = ConvertUtils.toInt(Config.getParam(name, "minpool"), 256);
        // The pool capacity equals maxPool, so returnClient never queues more than that.
        queue = new ArrayBlockingQueue<Client>(maxPool);
        this.factory = factory;
    }

    /**
     * Takes a pooled client if one is available, otherwise opens a new connection.
     *
     * @return the client, or null if no connection could be opened
     */
    public Client borrowClient() {
        Client client = null;
        if (queue.size() > 0) {
            // The pooled client is polled without waiting, so a borrower that finds it already
            // taken by another opens a new connection below.
            synchronized (TClientManager.class) {
                try {
                    client = queue.poll(0, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    logger.error(ex.getMessage());
                }
            }
        }
        // A fresh framed binary connection is opened when the pool was empty or the poll was
        // interrupted.
        if (client == null) {
            TTransport transport = new TFramedTransport(new TSocket(this.host, this.port));
            TProtocol protocol = new TBinaryProtocol(transport);
            // If the open or the factory call fails, the error is logged and null is returned.
            try {
                transport.open();
                client = (Client) this.factory.getClient(protocol);
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        return client;
    }

    public void returnClient(Client client) {
        try {
            // Null clients are ignored, clients are queued while the pool is below maxPool, and
            // others are closed.
            if (client != null && queue.size() < maxPool) {
                queue.put(client);
            } else {
                destroyClient(client);
            }
        } catch (InterruptedException e) {
            logger.error("Exception in put", e);
        }
    }

    /**
     * Returns the client to the pool if it still answers a ping, otherwise closes it.
     */
    public void invalidClient(Client client) {
        if (client != null) {
            try {
                // A false ping or any exception from the ping counts as a dead connection, and
                // that client is closed rather than pooled.
                if (!client.ping()) {
                    destroyClient(client);
                } else {
                    returnClient(client);
                }
            } catch (Exception ex) {
                destroyClient(client);
            }
        }
    }

    private void destroyClient(Client client) {
        if (client != null) {
            TTransport itrans = client.getInputProtocol().getTransport();
            TTransport otrans = client.getOutputProtocol().getTransport();
            if (itrans != null) {
                itrans.close();
            }
            // The output transport is closed only when it is a different object, so a shared
            // transport is not closed twice.
            if (otrans != null && otrans != itrans) {
                otrans.close();
            }
        }
    }
}
