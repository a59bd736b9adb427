/*
 * Helpers that turn Java network data into strings and into a StringIterator from
 * io.dravotia.mobile.
 */
package moe.landaro.nb4a;

import io.dravotia.mobile.StringIterator;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class NativeInterfaceKt {
    /**
     * Formats an address as host/prefix-length. An IPv6 address is first rebuilt from its raw 16
     * bytes, which drops any scope. For example, fe80::1%wlan0 with prefix 64 becomes
     * fe80:0:0:0:0:0:0:1/64, without the %wlan0.
     */
    static final String toPrefix(InterfaceAddress p) throws UnknownHostException {
        if (p.getAddress() instanceof Inet6Address) {
            return InetAddress.getByAddress(p.getAddress().getAddress()).getHostAddress() + '/' + p.getNetworkPrefixLength();
        }
        return p.getAddress().getHostAddress() + '/' + p.getNetworkPrefixLength();
    }

    static final StringIterator toStringIterator(Iterable<String> iterable) {
        // Copies the iterable into a list up front, so len() gives the total count and stays
        // unchanged as next() advances.
        final List values = CollectionsKt.toList(iterable);
        return new StringIterator() {
            private final Iterator<String> it;

            {
                this.it = values.iterator();
            }

            @Override
            public int len() {
                return values.size();
            }

            @Override
            public boolean hasNext() {
                return this.it.hasNext();
            }

            @Override
            public String next() {
                return this.it.next();
            }
        };
    }
}
