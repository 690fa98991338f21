/*
 * Runs the pool manager against an in-process PingServer on port 19090, which starts once before
 * any test. Every test shares the one "test" pool, whose maxpool of 1 lets each test tell a pooled
 * client from a new one by identity with assertSame and assertNotSame. One test holds the
 * TClientManager class lock so that two borrowers race for the single pooled client.
 */
package com.cyrarex.tcommon.util;

import static org.junit.Assert.*;

import com.cyrarex.tcommon.thrift.TServiceBase;
import com.cyrarex.tcommon.thrift.TServiceBase.Client;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.PingServer;

/** The pool "test" (maxpool 1) and the pool "down" are set in conf/config.properties. */
public class TClientManagerTest {

    private static TClientManager pool;

    @BeforeClass
    public static void startServer() throws Exception {
        // create binds 19090 before the thread starts, so the first borrow cannot run ahead of the
        // bind; the daemon thread lets the JVM exit while serve() blocks.
        Thread server = new Thread(PingServer.create(19090)::serve);
        server.setDaemon(true);
        server.start();
        TClientManager.setup("test", new TServiceBase.Client.Factory());
        pool = TClientManager.getInstance("test");
    }

    @Test
    public void setupKeepsTheFirstPoolAndAnUnknownNameGivesNull() {
        assertNull(TClientManager.getInstance("never"));
        // A second setup, even with a null factory, must leave the first pool in place.
        TClientManager.setup("test", null);
        assertSame(pool, TClientManager.getInstance("test"));
    }

    @Test
    public void borrowOpensAConnectionThenReusesTheReturnedClient() throws Exception {
        Client client = pool.borrowClient();
        assertTrue(client.ping());
        pool.returnClient(client);
        assertSame(client, pool.borrowClient());
    }

    @Test
    public void twoBorrowersOfTheOnePooledClientBothGetAClient() throws Exception {
        // Leaves exactly one client in the pool for both borrowers to see.
        pool.returnClient(pool.borrowClient());
        Client[] got = new Client[2];
        Thread[] borrowers = new Thread[2];
        // Holding this lock stops both borrowers at it, so each of them has passed the pool check
        // while only one client is pooled.
        synchronized (TClientManager.class) {
            for (int i = 0; i < 2; i++) {
                int n = i;
                borrowers[i] = new Thread(() -> got[n] = pool.borrowClient());
                borrowers[i].setDaemon(true);
                borrowers[i].start();
            }
            // Both have seen the pooled client and wait for the lock.
            while (borrowers[0].getState() != Thread.State.BLOCKED || borrowers[1].getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
        }
        // The timeout turns a hung borrower into a null result and a failure, not a stuck test.
        borrowers[0].join(5000);
        borrowers[1].join(5000);
        assertNotNull(got[0]);
        assertNotNull(got[1]);
    }

    @Test
    public void borrowGivesNullWhenNothingListens() {
        // Nothing listens for the "down" pool, so the connection fails and borrow returns null
        // instead of throwing.
        TClientManager.setup("down", new TServiceBase.Client.Factory());
        assertNull(TClientManager.getInstance("down").borrowClient());
    }

    @Test
    public void returnIgnoresNullAndAFullPool() {
        Client first = pool.borrowClient();
        Client second = pool.borrowClient();
        pool.returnClient(null);
        pool.returnClient(first);
        // With maxpool 1, first fills the pool, so second is dropped and the second borrow below
        // opens a new client.
        pool.returnClient(second);
        assertSame(first, pool.borrowClient());
        assertNotSame(second, pool.borrowClient());
    }

    @Test
    public void invalidClientPoolsALiveClientAndClosesADeadOne() {
        Client client = pool.borrowClient();
        pool.invalidClient(client);
        assertSame(client, pool.borrowClient());
        // Closing the transport kills the client, so invalidClient must drop it rather than pool
        // it.
        client.getInputProtocol().getTransport().close();
        pool.invalidClient(client);
        assertNotSame(client, pool.borrowClient());
    }
}
