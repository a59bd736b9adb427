// Stand-in for the Go core binding type io.dravotia.mobile.NetworkInterface (outside code, no
// served package): one network interface as the platform side describes it to the core.
package io.dravotia.mobile;

public final class NetworkInterface {
    private String name = "";
    private int index;
    private int mtu;
    private StringIterator addresses;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getMTU() {
        return mtu;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public StringIterator getAddresses() {
        return addresses;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }
}
