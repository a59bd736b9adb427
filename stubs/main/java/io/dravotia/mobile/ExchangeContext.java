// Stand-in for the Go core binding type io.dravotia.mobile.ExchangeContext (outside code, no served package).
// No caller in the build reads a member of it yet.
package io.dravotia.mobile;

public final class ExchangeContext {
}
