/*
 * Stand-in for qiniu netdiag (not served): where a probe writes its report, a line at a time.
 */
package com.qiniu.android.netdiag;

public interface Output {
    void write(String line);
}
