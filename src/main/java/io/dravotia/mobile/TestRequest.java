/*
 * Holds the settings of one test run in a Go object and exposes them to Java as a gomobile proxy:
 * the Java object keeps only a reference number, and every getter and setter crosses into native
 * code to read or write the Go value. A caller builds one with the no-argument constructor, sets
 * the fields and calls the add methods, then passes the object on. equals, hashCode and toString
 * all read every field through the same getters, so each of them makes one native call per field.
 */
package io.dravotia.mobile;

import go.Seq;

import java.util.Arrays;

/** Java proxy for a Go-side TestRequest; all fields are read and written through native accessors. */
public final class TestRequest implements Seq.Proxy {
    static {
        // Calling a static method forces the Mobile class to initialize before any native method
        // of this class can run.
        Mobile.touch();
    }

    /**
     * Number that identifies the Go object; being final, it ties this proxy to the same Go value
     * for its whole life.
     */
    public final int refnum;

    /**
     * Registers one more Go reference for this proxy with Seq before returning the number, so the
     * Go object stays reachable while the number is handed across.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a Go object that already exists; trackGoRef records the pairing of this number and
     * this Java object with Seq.
     */
    public TestRequest(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Asks native code for a fresh Go object and tracks it the same way, so both constructors
     * leave the proxy in the same state.
     */
    public TestRequest() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    /**
     * Native allocation of a new Go TestRequest; its result becomes refnum.
     */
    private static native int __New();

    /**
     * String getters may return null, which equals, hashCode and toString all handle without
     * throwing.
     */
    public final native String getCoreConfig();
    public final native void setCoreConfig(String v);

    public final native String getXrayConfig();
    public final native void setXrayConfig(String v);

    public final native boolean getNeedXray();
    public final native void setNeedXray(boolean v);

    public final native String getXrayOutboundDNSStrategy();
    public final native void setXrayOutboundDNSStrategy(String v);

    public final native String getURL();
    public final native void setURL(String v);

    /**
     * Int fields such as MaxConcurrency and TimeoutMs have no range check on the Java side;
     * whatever is set goes straight to the Go object.
     */
    public final native int getMaxConcurrency();
    public final native void setMaxConcurrency(int v);

    public final native int getTimeoutMs();
    public final native void setTimeoutMs(int v);

    public final native boolean getUseDefaultOutbound();
    public final native void setUseDefaultOutbound(boolean v);

    public final native boolean getTestCurrent();
    public final native void setTestCurrent(boolean v);

    public final native boolean getTestDownload();
    public final native void setTestDownload(boolean v);

    public final native boolean getTestUpload();
    public final native void setTestUpload(boolean v);

    public final native boolean getSimpleDownload();
    public final native void setSimpleDownload(boolean v);

    public final native String getSimpleDownloadAddr();
    public final native void setSimpleDownloadAddr(String v);

    public final native boolean getOnlyCountry();
    public final native void setOnlyCountry(boolean v);

    public final native int getCountryConcurrency();
    public final native void setCountryConcurrency(int v);

    public final native String getIPProvider();
    public final native void setIPProvider(String v);

    public final native String getServiceChecks();
    public final native void setServiceChecks(String v);

    public final native boolean getSkipIPInfo();
    public final native void setSkipIPInfo(boolean v);

    public final native boolean getTraceColo();
    public final native void setTraceColo(boolean v);

    /**
     * Each add call passes one value into the Go object. Nothing in this class reads these values
     * back directly, and equals, hashCode and toString use only the getters.
     */
    public native void addXrayFullConfig(String json);

    public native void addOutboundTag(String tag);

    public native void addVPNEndpointTag(String tag);

    public native void addServiceCheck(String str);

    /**
     * Compares field by field in declaration order and returns false at the first difference; null
     * or a non-TestRequest is unequal. refnum is not compared, so two proxies for different Go
     * objects with the same field values are equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof TestRequest)) {
            return false;
        }
        TestRequest that = (TestRequest) o;
        // Null-safe string check: null matches only null, otherwise String.equals decides. The
        // same pattern repeats for every string field below.
        String x1 = this.getCoreConfig();
        String x2 = that.getCoreConfig();
        if (x1 == null) {
            if (x2 != null) {
                return false;
            }
        } else if (!x1.equals(x2)) {
            return false;
        }
        x1 = this.getXrayConfig();
        x2 = that.getXrayConfig();
        if (x1 == null) {
            if (x2 != null) {
                return false;
            }
        } else if (!x1.equals(x2)) {
            return false;
        }
        // Boolean and int fields are compared directly with !=.
        if (this.getNeedXray() != that.getNeedXray()) {
            return false;
        }
        x1 = this.getXrayOutboundDNSStrategy();
        x2 = that.getXrayOutboundDNSStrategy();
        if (x1 == null) {
            if (x2 != null) {
                return false;
            }
        } else if (!x1.equals(x2)) {
            return false;
        }
        x1 = this.getURL();
        x2 = that.getURL();
        if (x1 == null) {
            if (x2 != null) {
                return false;
            }
        } else if (!x1.equals(x2)) {
            return false;
        }
        if (this.getMaxConcurrency() != that.getMaxConcurrency()) {
            return false;
        }
        if (this.getTimeoutMs() != that.getTimeoutMs()) {
            return false;
        }
        if (this.getUseDefaultOutbound() != that.getUseDefaultOutbound()) {
            return false;
        }
        if (this.getTestCurrent() != that.getTestCurrent()) {
            return false;
        }
        if (this.getTestDownload() != that.getTestDownload()) {
            return false;
        }
        if (this.getTestUpload() != that.getTestUpload()) {
            return false;
        }
        if (this.getSimpleDownload() != that.getSimpleDownload()) {
            return false;
        }
        x1 = this.getSimpleDownloadAddr();
        x2 = that.getSimpleDownloadAddr();
        if (x1 == null) {
            if (x2 != null) {
                return false;
            }
        } else if (!x1.equals(x2)) {
            return false;
        }
        if (this.getOnlyCountry() != that.getOnlyCountry()) {
            return false;
        }
        if (this.getCountryConcurrency() != that.getCountryConcurrency()) {
            return false;
        }
        x1 = this.getIPProvider();
        x2 = that.getIPProvider();
        if (x1 == null) {
            if (x2 != null) {
                return false;
            }
        } else if (!x1.equals(x2)) {
            return false;
        }
        x1 = this.getServiceChecks();
        x2 = that.getServiceChecks();
        if (x1 == null) {
            if (x2 != null) {
                return false;
            }
        } else if (!x1.equals(x2)) {
            return false;
        }
        if (this.getSkipIPInfo() != that.getSkipIPInfo()) {
            return false;
        }
        if (this.getTraceColo() != that.getTraceColo()) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the same nineteen getters that equals compares, in the same order, so equal requests
     * always hash alike; primitives are boxed into the array and a null string contributes 0.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{
            getCoreConfig(),
            getXrayConfig(),
            getNeedXray(),
            getXrayOutboundDNSStrategy(),
            getURL(),
            getMaxConcurrency(),
            getTimeoutMs(),
            getUseDefaultOutbound(),
            getTestCurrent(),
            getTestDownload(),
            getTestUpload(),
            getSimpleDownload(),
            getSimpleDownloadAddr(),
            getOnlyCountry(),
            getCountryConcurrency(),
            getIPProvider(),
            getServiceChecks(),
            getSkipIPInfo(),
            getTraceColo()
        });
    }

    /**
     * Writes Name:value pairs inside TestRequest{...}, with a comma after every pair including the
     * last, so the text ends with ",}"; a null string prints as null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TestRequest").append("{");
        b.append("CoreConfig:").append(getCoreConfig()).append(",");
        b.append("XrayConfig:").append(getXrayConfig()).append(",");
        b.append("NeedXray:").append(getNeedXray()).append(",");
        b.append("XrayOutboundDNSStrategy:").append(getXrayOutboundDNSStrategy()).append(",");
        b.append("URL:").append(getURL()).append(",");
        b.append("MaxConcurrency:").append(getMaxConcurrency()).append(",");
        b.append("TimeoutMs:").append(getTimeoutMs()).append(",");
        b.append("UseDefaultOutbound:").append(getUseDefaultOutbound()).append(",");
        b.append("TestCurrent:").append(getTestCurrent()).append(",");
        b.append("TestDownload:").append(getTestDownload()).append(",");
        b.append("TestUpload:").append(getTestUpload()).append(",");
        b.append("SimpleDownload:").append(getSimpleDownload()).append(",");
        b.append("SimpleDownloadAddr:").append(getSimpleDownloadAddr()).append(",");
        b.append("OnlyCountry:").append(getOnlyCountry()).append(",");
        b.append("CountryConcurrency:").append(getCountryConcurrency()).append(",");
        b.append("IPProvider:").append(getIPProvider()).append(",");
        b.append("ServiceChecks:").append(getServiceChecks()).append(",");
        b.append("SkipIPInfo:").append(getSkipIPInfo()).append(",");
        b.append("TraceColo:").append(getTraceColo()).append(",");
        return b.append("}").toString();
    }
}
