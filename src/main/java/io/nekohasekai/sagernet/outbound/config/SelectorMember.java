/*
 * One entry of a SelectorGroup's member list. It holds a member id, its Outbound, an int latency
 * with its latencyAt value, and a test country string. All fields are final.
 */
package io.nekohasekai.sagernet.outbound.config;

import io.nekohasekai.sagernet.outbound.Outbound;

public final class SelectorMember {

    public final long id;
    public final Outbound outbound;
    public final int latency;
    public final long latencyAt;
    public final String testCountry;

    public SelectorMember(long id, Outbound outbound, int latency, long latencyAt, String testCountry) {
        this.id = id;
        this.outbound = outbound;
        this.latency = latency;
        this.latencyAt = latencyAt;
        this.testCountry = testCountry;
    }
}
