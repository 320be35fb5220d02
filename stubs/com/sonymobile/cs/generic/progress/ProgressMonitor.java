// Stand-in for the maker's progress library; the monitor is only handed on.
package com.sonymobile.cs.generic.progress;

public interface ProgressMonitor {
}
