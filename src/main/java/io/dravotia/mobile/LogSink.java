/*
 * Receiver for log output, one line at a time with an int level.
 */
package io.dravotia.mobile;

public interface LogSink {
	void write(int level, String line);
}
